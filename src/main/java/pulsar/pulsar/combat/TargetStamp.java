/*
 * Records which target was involved, and at what millisecond time.
 */
package pulsar.pulsar.combat;

import java.util.UUID;

public final class TargetStamp {
    public final UUID targetId;
    public final long ms;

    public TargetStamp(UUID id, long ms) { this.targetId = id; this.ms = ms; }
}
