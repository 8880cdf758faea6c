// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityDismountEvent (test host).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Extends Event directly, not EntityEvent, and has no HandlerList as Bukkit events must.
 */
public class EntityDismountEvent extends Event implements Cancellable {
    private final Entity entity, dismounted;
    private boolean cancelled;

    public EntityDismountEvent(Entity entity, Entity dismounted) { this.entity = entity; this.dismounted = dismounted; }

    public Entity getEntity() { return entity; }

    public Entity getDismounted() { return dismounted; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
