/*
 * Callback that receives one hit as a map of JSON field names to values.
 */
package pulsar.pulsar.combat;

import java.util.Map;

public interface HitConsumer {
    void accept(Map<String, Object> hitJson);
}
