/*
 * Saves a moderator's state when a spectate session starts so it can be restored later: location,
 * game mode, holographic flag and prior notify setting.
 */
package pulsar.pulsar.admin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class SpecSession {

    public final UUID moderatorId;
    public final Location returnLocation;
    public final GameMode returnGameMode;
    public final boolean hadHolographic;
    public final boolean hadNotifySetting;
    public final HitNotifySetting previousNotifySetting;
    /**
     * Maps player UUIDs to millisecond times; concurrent, so several threads can use it.
     */
    public final Map<UUID, Long> skippedUntilMs = new ConcurrentHashMap<>();
    /**
     * Volatile, so a target change written on one thread is seen by reads on other threads.
     */
    public volatile UUID targetId;
    public volatile long targetAssignedMs;

    public SpecSession(Player moderator, boolean hadHolographic, HitNotifySetting previousNotifySetting) {
        this.moderatorId = moderator.getUniqueId();
        // Cloned so the saved return point doesn't follow the moderator's later movement.
        this.returnLocation = moderator.getLocation().clone();
        this.returnGameMode = moderator.getGameMode();
        this.hadHolographic = hadHolographic;
        // Derived from null: passing null records that no notify setting existed before.
        this.hadNotifySetting = previousNotifySetting != null;
        this.previousNotifySetting = previousNotifySetting;
    }
}
