// Stand-in for the Bukkit API type org.bukkit.GameMode (test host).
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
