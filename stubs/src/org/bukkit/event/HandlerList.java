// Stand-in for the Bukkit API type org.bukkit.event.HandlerList (test host).
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    /**
     * Bukkit gives each event type its own HandlerList instance; this stub offers only the static
     * removals.
     */
    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterAll(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        Bukkit.getPluginManager().unregisterAll(plugin);
    }
}
