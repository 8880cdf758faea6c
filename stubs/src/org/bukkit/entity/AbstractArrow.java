// Stand-in for the Bukkit API type org.bukkit.entity.AbstractArrow (test host).
package org.bukkit.entity;

import org.bukkit.Location;

/** No flight or pickup in the stand-in, so pickup, critical and damage settings have no effect. */
public class AbstractArrow extends Projectile {
    public enum PickupStatus { DISALLOWED, ALLOWED }

    public AbstractArrow(Location at) { super(at); }

    public void setPickupStatus(PickupStatus s) {}
    public void setCritical(boolean c) {}
    public void setDamage(double d) {}
}
