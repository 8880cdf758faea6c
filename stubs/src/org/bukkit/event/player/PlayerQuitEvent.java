// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerQuitEvent (test host).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) { super(player); }
}
