// Stand-in for the host (the console server), not part of the plug-in: the scheduler, run by tick on the main thread.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final HostServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Host async task");
        t.setDaemon(true);
        return t;
    });
    private int ids;
    volatile long tick;

    Scheduler(HostServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id = ++ids;
        final Plugin plugin;
        final Runnable run;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable run, long delay, long period) {
            this.plugin = plugin;
            this.run = run;
            this.next = tick + Math.max(1, delay);
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }
    }

    /** A task of the host itself (plugin null) or of an enabled plug-in; Bukkit refuses disabled ones. */
    synchronized Task add(Plugin plugin, Runnable run, long delay, long period) {
        if (plugin != null && !plugin.isEnabled())
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        Task t = new Task(plugin, run, delay, period);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, 0); }

    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        var f = async.submit(task);
        return () -> f.cancel(false);
    }

    /** Runs the tasks due at this tick, in the order they were scheduled. */
    void tick(long now) {
        tick = now;
        List<Task> due;
        synchronized (this) {
            due = tasks.stream().filter(t -> t.next <= now).toList();
        }
        for (Task t : due) {
            if (t.cancelled || t.plugin != null && !t.plugin.isEnabled()) continue;
            try {
                t.run.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + t.id + " for "
                        + (t.plugin == null ? "the host" : t.plugin.getName()) + " generated an exception", e);
            }
            if (t.period > 0) t.next = now + t.period;
            else t.cancelled = true;
        }
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled || t.plugin != null && !t.plugin.isEnabled());
        }
    }

    synchronized void cancel(Plugin plugin) { tasks.removeIf(t -> t.plugin == plugin); }

    void shutdown() { async.shutdownNow(); }
}
