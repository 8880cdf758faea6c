/*
 * Holder for a detail screen about one target. It keeps the list page to return to and an action
 * string for each slot.
 */
package pulsar.pulsar.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;

public final class DetailGuiHolder extends AcGuiHolder {
    public final UUID target; public final int returnPage;
    public final Map<Integer, String> slotActions = new HashMap<>();
    /**
     * This field hides the parent's inv; setInventory writes both, and getInventory falls back to
     * the parent's copy while this one is null.
     */
    public Inventory inv;
    public DetailGuiHolder(UUID target, int returnPage){ this.target=target; this.returnPage=returnPage; }
    @Override
    public void setInventory(Inventory i){ this.inv=i; super.setInventory(i); }
    @Override
    public Inventory getInventory(){ return inv != null ? inv : super.getInventory(); }
}
