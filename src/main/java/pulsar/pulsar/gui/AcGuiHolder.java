/*
 * Base holder for the GUI inventories; getInventory returns null until setInventory has been
 * called.
 */
package pulsar.pulsar.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public abstract class AcGuiHolder implements InventoryHolder {
    public Inventory inv;
    public void setInventory(Inventory inventory) { inv = inventory; }
    public Inventory getInventory() { return inv; }
}
