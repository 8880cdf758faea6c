// Stand-in for the Bukkit API type org.bukkit.event.Listener (test host).
package org.bukkit.event;

public interface Listener {
}
