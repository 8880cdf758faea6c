// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitScheduler (test host).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private volatile int tick;
    private int nextId = 1;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 1, -1, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1, false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A zero or negative period becomes one tick, so the task repeats; in Bukkit a negative
        // period makes it run only once.
        return add(plugin, task, delay, Math.max(1, period), false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = add(plugin, task, 0, -1, true);
        submit(t);
        return t;
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1, true);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period), true);
    }

    /** Host: cancels every task of the plug-in. */
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel();
        }
    }

    /** Host: the number of ticks run so far. */
    /** Host: advances one tick; due sync tasks run on the calling thread, due async tasks on daemon threads. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (tasks) {
            tick++;
            tasks.removeIf(t -> t.cancelled);
            for (BukkitTask t : tasks) if (t.nextTick <= tick) due.add(t);
        }
        for (BukkitTask t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.nextTick = tick + t.period;
            else t.cancelled = true;
            if (t.async) submit(t);
            else run(t);
        }
    }

    /**
     * Tasks are accepted for a disabled plug-in too, while Bukkit refuses to schedule them.
     */
    private BukkitTask add(Plugin plugin, Runnable task, long delay, long period, boolean isAsync) {
        synchronized (tasks) {
            BukkitTask t = new BukkitTask(nextId++, plugin, task, tick + Math.max(1, delay), period, isAsync);
            if (!isAsync || delay > 0 || period > 0) tasks.add(t);
            return t;
        }
    }

    private void submit(BukkitTask t) {
        async.execute(() -> run(t));
    }

    private void run(BukkitTask t) {
        try {
            t.task.run();
        } catch (Throwable e) {
            t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " threw an exception", e);
        }
    }
}
