// Stand-in for the Bukkit API type org.bukkit.entity.Pig (test host).
package org.bukkit.entity;

import org.bukkit.Location;

public class Pig extends LivingEntity {
    public Pig(Location at) { super(at); }

    /** Riding needs no saddle in the stand-in. */
    public void setSaddle(boolean s) {}
}
