// Stand-in for the Bukkit API type org.bukkit.event.Cancellable (test host).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
