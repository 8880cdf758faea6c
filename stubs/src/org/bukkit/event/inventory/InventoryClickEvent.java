// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryClickEvent (test host).
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private boolean cancelled;

    /**
     * Bukkit's constructor also takes a SlotType argument, which this one lacks.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public InventoryView getView() { return view; }
    /**
     * Bukkit declares HumanEntity as the return type here.
     */
    public Player getWhoClicked() { return view.getPlayer(); }
    public int getSlot() { return view.convertSlot(rawSlot); }
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    /** No number key is modelled. */
    public int getHotbarButton() { return -1; }
    public ItemStack getCursor() { return view.getPlayer().getItemOnCursor(); }

    public ItemStack getCurrentItem() {
        Inventory inv = getClickedInventory();
        return inv == null ? null : inv.getItem(getSlot());
    }

    public boolean isCancelled() { return cancelled; }
    /**
     * This is only a flag, whereas Bukkit turns it into an Event.Result of DENY or ALLOW.
     */
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
