// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitTask (test host).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit's BukkitTask interface, this class lacks getTaskId, getOwner and isSync.
 */
public class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final long period;
    final boolean async;
    long nextTick;
    volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, long nextTick, long period, boolean async) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
        this.async = async;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
