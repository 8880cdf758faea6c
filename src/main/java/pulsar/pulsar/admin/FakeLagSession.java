/*
 * Records a timed session for one player: start and end times, a copy of the location at creation,
 * and tick and mode counters.
 */
package pulsar.pulsar.admin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class FakeLagSession {

    public final UUID playerUuid;
    public final long startMs;
    public final long endMs;
    public Location frozenLocation;
    public int tick;
    public int mode;

    public FakeLagSession(Player player, long now, long durationMs) {
        this.playerUuid = player.getUniqueId();
        this.startMs = now;
        // The duration is at least one second, so a durationMs of 200 gives endMs = now + 1000.
        this.endMs = now + Math.max(1000L, durationMs);
        this.frozenLocation = player.getLocation().clone();
        this.tick = 0;
        this.mode = 0;
    }
}
