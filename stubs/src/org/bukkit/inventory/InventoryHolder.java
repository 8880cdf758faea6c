// Stand-in for the Bukkit API type org.bukkit.inventory.InventoryHolder (test host).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
