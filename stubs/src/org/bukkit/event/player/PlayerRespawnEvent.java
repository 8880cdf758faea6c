// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerRespawnEvent (test host).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    public PlayerRespawnEvent(Player player) { super(player); }
}
