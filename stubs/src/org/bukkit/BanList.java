// Stand-in for the Bukkit API type org.bukkit.BanList (test host).
package org.bukkit;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BanList {
    public enum Type { NAME, IP }

    private final Set<String> banned = ConcurrentHashMap.newKeySet();

    public void pardon(String target) { banned.remove(target.toLowerCase(java.util.Locale.ROOT)); }
    /** Host side: the server's own ban command adds here. */
    public void addBan(String target) { banned.add(target.toLowerCase(java.util.Locale.ROOT)); }
    public boolean isBanned(String target) { return banned.contains(target.toLowerCase(java.util.Locale.ROOT)); }
}
