// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityUnleashEvent (test host).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityUnleashEvent extends Event {
    private final Entity entity;

    public EntityUnleashEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
}
