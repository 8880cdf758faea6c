// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityShootBowEvent (test host).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * The projectile is fixed at construction, since this stub lacks Bukkit's setProjectile, force,
 * hand and consumable.
 */
public class EntityShootBowEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private final ItemStack bow;
    private final Entity projectile;
    private boolean cancelled;

    public EntityShootBowEvent(LivingEntity entity, ItemStack bow, Entity projectile) { this.entity = entity; this.bow = bow; this.projectile = projectile; }

    public LivingEntity getEntity() { return entity; }

    public ItemStack getBow() { return bow; }

    public Entity getProjectile() { return projectile; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
