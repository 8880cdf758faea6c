/*
 * An IOException subclass that carries only a caller-supplied message.
 */
package pulsar.pulsar.nms;

import java.io.IOException;

public final class InactiveLicenseException extends IOException {
    public InactiveLicenseException(String message) {
        super(message);
    }
}
