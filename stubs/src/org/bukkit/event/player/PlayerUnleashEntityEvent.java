// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerUnleashEntityEvent (test host).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * This extends PlayerEvent, whereas Bukkit's extends EntityUnleashEvent.
 */
public class PlayerUnleashEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity entity;
    private boolean cancelled;

    public PlayerUnleashEntityEvent(Player player, Entity entity) { super(player); this.entity = entity; }

    public Entity getEntity() { return entity; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
