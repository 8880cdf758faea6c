// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityDamageByEntityEvent (test host).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity entity, Entity damager, DamageCause cause, double damage) { super(entity, cause, damage); this.damager = damager; }

    public Entity getDamager() { return damager; }
}
