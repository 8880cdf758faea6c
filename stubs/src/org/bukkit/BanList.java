// Stand-in for the Bukkit API type org.bukkit.BanList (test host).
package org.bukkit;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BanList {
    public enum Type { NAME, IP }

    private final Set<String> banned = ConcurrentHashMap.newKeySet();

    public void pardon(String target) { banned.remove(target.toLowerCase(java.util.Locale.ROOT)); }
}
