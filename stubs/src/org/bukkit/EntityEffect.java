// Stand-in for the Bukkit API type org.bukkit.EntityEffect (test host).
package org.bukkit;

public enum EntityEffect {
    HURT, TOTEM_RESURRECT
}
