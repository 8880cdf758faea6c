// Stand-in for the Bukkit API type org.bukkit.OfflinePlayer (test host).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
