// Stand-in for the Bukkit API type org.bukkit.plugin.Plugin (test host).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getLogger();

    Server getServer();

    File getDataFolder();

    PluginDescriptionFile getDescription();
}
