// Stand-in for the Bukkit API type org.bukkit.entity.Arrow (test host).
package org.bukkit.entity;

import org.bukkit.Location;

public class Arrow extends AbstractArrow {
    public Arrow(Location at) { super(at); }
}
