// Stand-in for the Bukkit API type org.bukkit.entity.TNTPrimed (test host).
package org.bukkit.entity;

import org.bukkit.Location;

/** Never explodes in the stand-in (no fuse countdown), so the settings have no effect. */
public class TNTPrimed extends Entity {
    public TNTPrimed(Location at) { super(at); }

    public void setFuseTicks(int t) {}
    public void setYield(float y) {}
    public void setIsIncendiary(boolean b) {}
}
