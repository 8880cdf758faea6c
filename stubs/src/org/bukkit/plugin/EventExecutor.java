// Stand-in for the Bukkit API type org.bukkit.plugin.EventExecutor (test host).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface EventExecutor {
    /**
     * Declares any Exception, where Bukkit's declares EventException.
     */
    void execute(Listener listener, Event event) throws Exception;
}
