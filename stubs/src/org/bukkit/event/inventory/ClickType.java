// Stand-in for the Bukkit API type org.bukkit.event.inventory.ClickType (test host).
package org.bukkit.event.inventory;

public enum ClickType { LEFT, SHIFT_LEFT, SHIFT_RIGHT, DROP, CONTROL_DROP }
