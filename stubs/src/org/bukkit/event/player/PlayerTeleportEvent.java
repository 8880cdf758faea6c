// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerTeleportEvent (test host).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * This extends PlayerEvent, not PlayerMoveEvent as in Bukkit, and has no setTo.
 */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    public enum TeleportCause { PLUGIN, UNKNOWN }

    private final Location from, to;
    private final TeleportCause cause;
    private boolean cancelled;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player);
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Location getFrom() { return from; }

    public Location getTo() { return to; }

    public TeleportCause getCause() { return cause; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
