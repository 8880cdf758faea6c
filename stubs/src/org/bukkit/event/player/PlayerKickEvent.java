// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerKickEvent (test host).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    private final String reason;
    private boolean cancelled;

    public PlayerKickEvent(Player player, String reason) { super(player); this.reason = reason; }

    /**
     * There is no setReason, unlike Bukkit.
     */
    public String getReason() { return reason; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
