/*
 * Immutable holder of a target UUID, a spectator flag and a createdAtMs timestamp, each set once
 * in the constructor.
 */
package pulsar.pulsar.net;

import java.util.UUID;

public final class PendingTeleportIntent {
    public final UUID targetUuid;
    public final boolean spectator;
    public final long createdAtMs;
    public PendingTeleportIntent(UUID targetUuid, boolean spectator, long createdAtMs) {
        this.targetUuid = targetUuid;
        this.spectator = spectator;
        this.createdAtMs = createdAtMs;
    }
}
