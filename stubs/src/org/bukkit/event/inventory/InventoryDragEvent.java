// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryDragEvent (test host).
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final Map<Integer, ItemStack> newItems;
    private final ItemStack oldCursor;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        this.view = view;
        this.newItems = newItems;
        // Reads the player's cursor at construction, unlike Bukkit's constructor argument; build
        // the event before the cursor changes.
        this.oldCursor = view.getPlayer().getItemOnCursor();
    }

    public InventoryView getView() { return view; }
    public Player getWhoClicked() { return view.getPlayer(); }
    public ItemStack getOldCursor() { return oldCursor; }
    public Set<Integer> getRawSlots() { return newItems.keySet(); }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
