// Stand-in for the Bukkit API type org.bukkit.entity.Firework (test host).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMetaImpl;

public class Firework extends Entity {
    private FireworkMeta meta = new ItemMetaImpl();

    public Firework(Location at) { super(at); }

    public FireworkMeta getFireworkMeta() { return meta; }
    public void setFireworkMeta(FireworkMeta m) { meta = m; }

    /** Bursts at once: the rocket is gone. */
    public void detonate() { remove(); }
}
