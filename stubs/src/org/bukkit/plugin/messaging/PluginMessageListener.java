// Stand-in for the Bukkit API type org.bukkit.plugin.messaging.PluginMessageListener (test host).
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
