// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerItemHeldEvent (test host).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemHeldEvent extends PlayerEvent {
    private final int previous, next;

    public PlayerItemHeldEvent(Player player, int previousSlot, int newSlot) { super(player); previous = previousSlot; next = newSlot; }

    public int getPreviousSlot() { return previous; }

    public int getNewSlot() { return next; }
}
