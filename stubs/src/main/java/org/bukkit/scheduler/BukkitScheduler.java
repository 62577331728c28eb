// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

/** Tasks fall due as tick() is called; sync ones run on the ticking thread, async ones on a pool thread. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private long tick;
    private int ids;

    /**
     * The plugin argument is ignored in this stub, while Bukkit's scheduler rejects a null plugin
     * and throws for a disabled one.
     */
    public BukkitTask runTask(Plugin p, Runnable r) { return add(r, false, 1, -1); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(r, false, delay, -1); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(r, false, delay, period); }
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(r, true, 0, -1); }
    public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return add(r, true, delay, -1); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(r, true, delay, period); }

    public synchronized void cancelTask(int id) {
        for (BukkitTask t : tasks) if (t.id == id) t.cancel();
    }

    public synchronized void cancelTasks() {
        for (BukkitTask t : tasks) t.cancel();
        tasks.clear();
    }

    private synchronized BukkitTask add(Runnable r, boolean async, long delay, long period) {
        // A period of 0 or less means run once here, whereas Paper's scheduler turns a period of 0
        // into a task that repeats every tick.
        BukkitTask t = new BukkitTask(++ids, r, async, tick + Math.max(async ? 0 : 1, delay), period <= 0 ? -1 : period);
        if (t.due <= tick) {
            submit(t);
            t.due += t.period;
        }
        if (t.due > tick) tasks.add(t);
        return t;
    }

    /** Lets one tick pass. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : new ArrayList<>(tasks)) {
                if (t.due > tick) continue;
                due.add(t);
                if (t.period > 0) t.due += t.period; else tasks.remove(t);
            }
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            if (t.async) submit(t); else run(t);
        }
    }

    public synchronized long getCurrentTick() { return tick; }

    /** Waits until every async task started so far has finished. */
    public void awaitAsync() throws Exception {
        while (true) {
            Future<?> f;
            synchronized (this) {
                running.removeIf(Future::isDone);
                if (running.isEmpty()) return;
                f = running.get(0);
            }
            f.get();
        }
    }

    public void shutdown() {
        cancelTasks();
        pool.shutdownNow();
        try { pool.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private synchronized void submit(BukkitTask t) { running.add(pool.submit(() -> run(t))); }

    private static void run(BukkitTask t) {
        try {
            t.task.run();
        } catch (Throwable e) {
            Logger.getLogger("Server").log(Level.WARNING, "Task #" + t.id + " threw an exception", e);
        }
    }
}
