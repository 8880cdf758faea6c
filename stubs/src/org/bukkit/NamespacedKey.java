// Stand-in for the Bukkit API type org.bukkit.NamespacedKey (test host).
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(Plugin plugin, String key) {
        // There is no check of characters or length here, unlike Bukkit.
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public String getKey() { return key; }

    @Override
    public String toString() { return namespace + ":" + key; }
}
