// Stand-in for the Bukkit API type org.bukkit.entity.Snowball (test host).
package org.bukkit.entity;

import org.bukkit.Location;

public class Snowball extends Projectile {
    public Snowball(Location at) { super(at); }
}
