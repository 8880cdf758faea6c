/*
 * Holder for a paged history screen about one named target, with a changeable page number and an
 * action string for each slot.
 */
package pulsar.pulsar.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;

public final class HistoryGuiHolder extends AcGuiHolder {
    public final UUID target; public final String name;
    public int page;
    public final Map<Integer, String> slotActions = new HashMap<>();
    public Inventory inv;
    /**
     * A negative page is clamped to 0, so page -3 becomes 0; later assignments to page are not
     * clamped.
     */
    public HistoryGuiHolder(UUID target, String name, int page){ this.target=target; this.name=name; this.page=Math.max(0,page); }
    @Override
    public void setInventory(Inventory i){ this.inv=i; super.setInventory(i); }
    @Override
    public Inventory getInventory(){ return inv != null ? inv : super.getInventory(); }
}
