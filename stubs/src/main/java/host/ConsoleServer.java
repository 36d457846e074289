// Stand-in for the host (the console server), not part of the plug-in: starts a server on a folder, loads
// plugins/*.jar, runs the main thread by tick and runs console lines on it (from standard input, or from a test).
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;

/**
 * {@code java -jar host-1.0-server.jar [folder]} reads console lines from standard input until {@code stop} or
 * its end. Tests use {@code new ConsoleServer(folder, out, 1)}, {@link #start}, {@link #run(String)},
 * {@link #run(Runnable)} and {@link #stop}.
 */
public final class ConsoleServer {
    private final File folder;
    private final PrintStream out;
    private final long tickNanos;
    private HostServer server;
    private Verbs verbs;
    private Thread thread;
    private final BlockingQueue<Runnable> lines = new LinkedBlockingQueue<>();
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    /** Threads that were there before the server: settle() does not wait for them. */
    private final Set<Thread> baseline = new HashSet<>();
    private volatile boolean running;
    private final Object ticks = new Object();
    private long done;
    private Handler[] rootHandlers;
    private final Handler log = new Handler() {
        private final SimpleFormatter format = new SimpleFormatter();

        @Override public void publish(LogRecord r) {
            String plugin = server.plugins.plugins.containsKey(r.getLoggerName()) ? "[" + r.getLoggerName() + "] " : "";
            server.print("log", r.getLevel() + " " + plugin + format.formatMessage(r), r.getThrown());
        }

        @Override public void flush() {}
        @Override public void close() {}
    };

    /** Ticks 50 ms apart, or as the system property host.tick.ms says. */
    public ConsoleServer(Path folder, PrintStream out) { this(folder, out, Long.getLong("host.tick.ms", 50)); }

    public ConsoleServer(Path folder, PrintStream out, long tickMillis) {
        this.folder = folder.toFile();
        this.out = out;
        this.tickNanos = tickMillis * 1_000_000L;
    }

    public static void main(String[] args) throws IOException {
        ConsoleServer s = new ConsoleServer(Path.of(args.length > 0 ? args[0] : "server"), System.out);
        s.start();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; s.running && (line = in.readLine()) != null; ) {
                System.out.println("> " + line);
                s.run(line);
            }
        } finally {
            s.stop();
        }
    }

    /** Loads and enables the plug-ins on the main thread, then lets it tick. */
    public void start() {
        try {
            Path bstats = folder.toPath().resolve("plugins/bStats/config.yml");
            Files.createDirectories(bstats.getParent());
            if (!Files.exists(bstats)) Files.writeString(bstats, "enabled: false\n");
            server = new HostServer(folder, out);
            File[] players = new File(folder, "players").listFiles((d, n) -> n.endsWith(".yml"));
            if (players != null) for (File f : players) {
                try (Reader r = Files.newBufferedReader(f.toPath())) {
                    Map<?, ?> m = new Yaml().load(r);
                    server.known.put(UUID.fromString(f.getName().replace(".yml", "")), (String) m.get("name"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Bukkit.setServer(server);
        verbs = new Verbs(server);
        Logger root = Logger.getLogger("");
        rootHandlers = root.getHandlers();
        for (Handler h : rootHandlers) root.removeHandler(h);
        root.addHandler(log);
        baseline.addAll(threads());
        running = true;
        thread = new Thread(this::loop, "Server thread");
        baseline.add(thread);
        thread.start();
        started.join();
    }

    private void loop() {
        try {
            server.plugins.loadAll(new File(folder, "plugins"));
        } finally {
            started.complete(null);
        }
        long next = System.nanoTime();
        while (running) {
            long tick = server.scheduler.tick + 1;
            server.scheduler.tick = tick;
            for (Runnable r; (r = lines.poll()) != null; ) r.run();
            server.scheduler.tick(tick);
            settle();
            synchronized (ticks) {
                done = tick;
                ticks.notifyAll();
            }
            next += tickNanos;
            if (next - System.nanoTime() <= 0) next = System.nanoTime();
            // A tick lasts its whole time even when the park returns early.
            for (long wait; (wait = next - System.nanoTime()) > 0; ) LockSupport.parkNanos(wait);
        }
        server.plugins.disableAll();
        for (var p : server.getOnlinePlayers()) ((HostPlayer) p).saveData();
        server.scheduler.shutdown();
    }

    private static List<Thread> threads() {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        while (g.getParent() != null) g = g.getParent();
        Thread[] all = new Thread[g.activeCount() + 16];
        return Arrays.asList(all).subList(0, g.enumerate(all, true));
    }

    /**
     * Waits until the work the plug-in started off the main thread (executors, futures) is done: no newer thread
     * runs, twice in a row. A thread that runs on for 2 s is not waited for again.
     */
    private void settle() {
        long end = System.nanoTime() + 2_000_000_000L;
        for (int quiet = 0; quiet < 2; ) {
            boolean busy = !ForkJoinPool.commonPool().isQuiescent();
            for (Thread t : threads()) {
                if (baseline.contains(t) || t.getState() != Thread.State.RUNNABLE) continue;
                if (System.nanoTime() > end) baseline.add(t);
                else busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            LockSupport.parkNanos(100_000);
        }
    }

    private void awaitTick(long tick) {
        synchronized (ticks) {
            while (running && done < tick) {
                try {
                    ticks.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Runs a console line and returns what was printed meanwhile: {@code wait <ticks>} lets that many ticks pass,
     * {@code stop} stops; any other line runs on the main thread, and this returns once the next tick is over (so
     * work the line handed to other threads and back to the main thread is done).
     */
    public String run(String line) {
        String l = line.replace("\r", "").stripLeading();
        String[] a = l.trim().split("\\s+");
        if (l.isBlank() || l.startsWith("#")) return "";
        if (a[0].equals("stop")) {
            server.startCapture();
            stop();
            return server.endCapture();
        }
        if (a[0].equals("wait")) {
            server.startCapture();
            long from;
            synchronized (ticks) {
                from = done;
            }
            try {
                awaitTick(from + Long.parseLong(a[1]));
            } catch (RuntimeException e) {
                server.print("error", "wait <ticks>");
            }
            return server.endCapture();
        }
        return run(() -> verbs.run(l));
    }

    /** Runs the action on the main thread as a console line does, and returns what was printed meanwhile. */
    public String run(Runnable action) {
        server.startCapture();
        if (running) {
            CompletableFuture<Long> ran = new CompletableFuture<>();
            lines.add(() -> {
                try {
                    action.run();
                } catch (Throwable e) {
                    server.print("error", e instanceof IllegalArgumentException ? e.getMessage()
                            : e instanceof ArrayIndexOutOfBoundsException ? "missing arguments" : e.toString());
                } finally {
                    ran.complete(server.scheduler.tick);
                }
            });
            awaitTick(ran.join() + 1);
        } else {
            server.print("error", "the server is stopped");
        }
        return server.endCapture();
    }

    /** Disables the plug-ins and saves the players. */
    public void stop() {
        if (!running) return;
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Logger root = Logger.getLogger("");
        root.removeHandler(log);
        for (Handler h : rootHandlers) root.addHandler(h);
    }
}
