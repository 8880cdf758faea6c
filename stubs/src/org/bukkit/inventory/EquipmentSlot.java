// Stand-in for the Bukkit API type org.bukkit.inventory.EquipmentSlot (test host).
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
