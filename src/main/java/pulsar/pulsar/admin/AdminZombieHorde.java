/*
 * Holds the changing state of one zombie group aimed at a target player: its owner, its zombies by
 * UUID, a desired group size, kill tracking, and a probe mode with its own time and UUID. Only the
 * target and creation time are fixed once built.
 */
package pulsar.pulsar.admin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AdminZombieHorde {

    public UUID ownerUuid;
    public final UUID targetUuid;
    public final long createdMs;

    public int desiredCount;
    /**
     * Keyed by each zombie's UUID; it is a concurrent map, so different threads can read and
     * change it.
     */
    public final Map<UUID, AdminZombieUnit> units = new ConcurrentHashMap<>();
    public final Set<UUID> eggRemoved = ConcurrentHashMap.newKeySet();

    public int consecutiveKills;
    public long lastKillMs;
    public boolean probeMode;
    public long lastProbeMs;
    public UUID probeUuid;

    public AdminZombieHorde(UUID ownerUuid, UUID targetUuid, long createdMs) {
        this.ownerUuid = ownerUuid;
        this.targetUuid = targetUuid;
        this.createdMs = createdMs;
        this.desiredCount = 0;
        this.consecutiveKills = 0;
        this.lastKillMs = 0L;
        this.probeMode = false;
        this.lastProbeMs = 0L;
        this.probeUuid = null;
    }
}
