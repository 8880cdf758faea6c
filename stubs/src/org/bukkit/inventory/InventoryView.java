// Stand-in for the Bukkit API type org.bukkit.inventory.InventoryView (test host).
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/** Raw slots: the top inventory first, then the player's 27 storage slots (9-35), then the hotbar (0-8). */
public class InventoryView {
    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Player getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public String getTitle() { return top == null ? "" : top.getTitle(); }
    private int topSize() { return top == null || top == getBottomInventory() ? 0 : top.getSize(); }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        if (rawSlot < topSize()) return top;
        return rawSlot - topSize() < 36 ? getBottomInventory() : null;
    }

    public int convertSlot(int rawSlot) {
        int r = rawSlot - topSize();
        if (rawSlot < 0 || r < 0 || r >= 36) return rawSlot;
        return r < 27 ? r + 9 : r - 27;
    }
}
