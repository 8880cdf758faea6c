// Stand-in for the Bukkit API type org.bukkit.plugin.PluginDescriptionFile (test host).
package org.bukkit.plugin;

import org.bukkit.configuration.ConfigurationSection;

/** The plugin.yml fields the host reads: name, version, main and the commands section. */
public class PluginDescriptionFile {
    private final ConfigurationSection yml;

    public PluginDescriptionFile(ConfigurationSection yml) {
        this.yml = yml;
    }

    public String getName() {
        return yml.getString("name");
    }

    public String getVersion() {
        // A missing version gives an empty string, where Bukkit refuses a plugin.yml without one.
        return yml.getString("version", "");
    }

    public String getMain() {
        return yml.getString("main");
    }

    ConfigurationSection getCommands() {
        return yml.getConfigurationSection("commands");
    }
}
