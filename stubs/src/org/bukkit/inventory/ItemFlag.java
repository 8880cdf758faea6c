// Stand-in for the Bukkit API type org.bukkit.inventory.ItemFlag (test host).
package org.bukkit.inventory;

/**
 * Only two of Bukkit's item flags are defined here.
 */
public enum ItemFlag { HIDE_ATTRIBUTES, HIDE_ENCHANTS }
