// Stand-in for the Bukkit API type org.bukkit.entity.Projectile (test host).
package org.bukkit.entity;

import org.bukkit.Location;

public class Projectile extends Entity {
    private Entity shooter;

    public Projectile(Location at) { super(at); }

    public Entity getShooter() { return shooter; }
    public void setShooter(Entity s) { shooter = s; }
}
