/*
 * Holder for one page of the player list, mapping inventory slots to the UUID of the player shown
 * there.
 */
package pulsar.pulsar.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;

public final class ListGuiHolder extends AcGuiHolder {
    public final int page;
    public final Map<Integer, UUID> slotTargets = new HashMap<>();
    /**
     * This field shadows the parent's inv; getInventory returns it, or the parent's copy while it
     * is still null.
     */
    public Inventory inv;
    public ListGuiHolder(int page){ this.page=page; }
    @Override
    public void setInventory(Inventory i){ this.inv=i; super.setInventory(i); }
    @Override
    public Inventory getInventory(){ return inv != null ? inv : super.getInventory(); }
}
