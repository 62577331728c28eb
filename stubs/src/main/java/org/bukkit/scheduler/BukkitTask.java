// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.scheduler;

public class BukkitTask {
    final int id;
    final Runnable task;
    final boolean async;
    final long period;
    long due;
    private volatile boolean cancelled;

    BukkitTask(int id, Runnable task, boolean async, long due, long period) {
        this.id = id; this.task = task; this.async = async; this.due = due; this.period = period;
    }

    public int getTaskId() { return id; }
    public boolean isSync() { return !async; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
