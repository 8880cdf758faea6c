/*
 * Per-zombie record of its last attack time, last distance to the target and last progress time.
 */
package pulsar.pulsar.admin;

import java.util.UUID;

public final class AdminZombieUnit {

    public final UUID zombieUuid;

    public long lastAttackMs;
    public double lastDistanceToTarget;
    public long lastProgressMs;

    public AdminZombieUnit(UUID zombieUuid, long now) {
        this.zombieUuid = zombieUuid;
        this.lastAttackMs = 0L;
        // MAX_VALUE makes any first measured distance smaller.
        this.lastDistanceToTarget = Double.MAX_VALUE;
        this.lastProgressMs = now;
    }
}
