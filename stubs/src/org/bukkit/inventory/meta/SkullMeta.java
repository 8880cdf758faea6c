// Stand-in for the Bukkit API type org.bukkit.inventory.meta.SkullMeta (test host).
package org.bukkit.inventory.meta;

/**
 * Declares none of Bukkit's skull methods, such as setOwningPlayer.
 */
public interface SkullMeta extends ItemMeta {
}
