// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryOpenEvent (test host).
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryOpenEvent extends Event implements Cancellable {
    private final InventoryView view;
    private boolean cancelled;

    public InventoryOpenEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }
    /**
     * This returns Player, whereas Bukkit's getPlayer returns HumanEntity.
     */
    public Player getPlayer() { return view.getPlayer(); }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
