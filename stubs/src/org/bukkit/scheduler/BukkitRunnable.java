// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitRunnable (test host).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;
    private boolean cancelled;

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
        if (cancelled) task.cancel();
        return task;
    }

    /**
     * Works before the runnable is scheduled, where Bukkit throws IllegalStateException.
     */
    public void cancel() {
        cancelled = true;
        if (task != null) task.cancel();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
