// Stand-in for the Bukkit API type org.bukkit.plugin.messaging.Messenger (test host).
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();
    private final Set<String> outgoing = new CopyOnWriteArraySet<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(plugin.getName() + "|" + channel);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(plugin.getName() + "|" + channel);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // No channel name is checked and duplicates are kept, while Bukkit validates the name and
        // refuses a second identical registration.
        incoming.add(new Incoming(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Incoming(plugin, channel, listener));
    }

    /** Host: whether the plug-in registered the outgoing channel. */
    /** Host: a client (or proxy) sends a plugin message; every listener of the channel gets it. */
    public void deliver(String channel, Player player, byte[] message) {
        for (Incoming in : incoming) {
            if (!in.channel.equals(channel) || !in.plugin.isEnabled()) continue;
            try {
                in.listener.onPluginMessageReceived(channel, player, message);
            } catch (Throwable t) {
                in.plugin.getLogger().log(Level.SEVERE, "Could not pass plugin message on " + channel, t);
            }
        }
    }
}
