/*
 * Per-player counters of consecutive hits and detections plus the last hit time, all starting at
 * zero.
 */
package pulsar.pulsar.admin;

import java.util.UUID;

public final class SpecSuspect {

    public final UUID playerId;
    public int consecutiveHits;
    public int detects;
    public long lastHitMs;

    public SpecSuspect(UUID playerId) {
        this.playerId = playerId;
    }
}
