// Stand-in for the Bukkit API type org.bukkit.entity.Zombie (test host).
package org.bukkit.entity;

import org.bukkit.Location;

public class Zombie extends LivingEntity {
    private LivingEntity target;

    public Zombie(Location at) { super(at); }

    /** No daylight and no size change in the stand-in. */
    public void setBaby(boolean b) {}
    public void setShouldBurnInDay(boolean b) {}
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity t) { target = t; }
}
