// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerSwapHandItemsEvent (test host).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    /**
     * Unlike Bukkit, there are no setters, so listeners cannot change the swapped items.
     */
    private final ItemStack mainHand, offHand;
    private boolean cancelled;

    public PlayerSwapHandItemsEvent(Player player, ItemStack mainHand, ItemStack offHand) { super(player); this.mainHand = mainHand; this.offHand = offHand; }

    public ItemStack getMainHandItem() { return mainHand; }

    public ItemStack getOffHandItem() { return offHand; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
