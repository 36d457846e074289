/*
 * Records crate openings and lets them be searched, pruned and migrated, either through a Database
 * or in a pipe-separated text file under the plugin data folder. Every write, read and cleanup is
 * handed to one daemon executor thread, so file and database work runs in submission order and
 * never on the caller's thread. In database mode, record only enqueues into a concurrent deque,
 * and flush drains it in batches; flushQueued keeps at most one flush task pending.
 * importYamlAsync copies an existing file into the database and keeps a progress file so a retry
 * resumes. close must come last: it stops the executor and writes whatever is still queued.
 */
package io.github.gallelix.data;

import io.github.gallelix.data.sql.Database;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Crate opening log. With a database configured, it is written to the database:
 * we can filter and import or clean up efficiently with SQL.
 * Without a database, it appends to logs/openings.log, one opening per line:
 * {@code epochMs|uuid|name|crate|reward,reward}. Writes go through a single
 * thread so they do not block the server.
 */
public final class OpeningLog {

    /** A log entry for {@link #search}. */
    public record Entry(long when, UUID uuid, String name, String crate, List<String> rewards) {
        /**
         * Null rewards become an empty list, and any other list is copied into an unmodifiable
         * one, so the list passed in cannot change an Entry later.
         */
        public Entry {
            rewards = rewards == null ? List.of() : List.copyOf(rewards);
        }
    }

    private final JavaPlugin plugin;
    private final File file;
    /**
     * One worker thread serializes all work. Because it is a daemon, it does not keep the JVM
     * alive if close is never called.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GalleLix-log");
        t.setDaemon(true);
        return t;
    });

    /** Database (null when we use the file) and the entries waiting to be written. */
    private final Database db;
    /**
     * Pending database rows are added by record on any thread and consumed by flush and close.
     * Failed batches are pushed back onto the front, so order is kept across retries.
     */
    private final ConcurrentLinkedDeque<Database.LogEntry> queue = new ConcurrentLinkedDeque<>();
    /**
     * This is true while a flush task is submitted but not yet started, which stops every record
     * call from submitting its own task.
     */
    private final AtomicBoolean flushQueued = new AtomicBoolean();
    /**
     * It starts at 0, so the first failure is always reported. Repeat messages are then held back
     * for 60 seconds unless entries were dropped.
     */
    private volatile long lastError;

    /** Entries sent to the database at once. */
    private static final int BATCH = 500;
    /** Maximum entries kept in memory while they are written (if it fails, the oldest ones are dropped). */
    private static final int MAX_QUEUE = 20_000;
    /** Rows deleted per call when cleaning up the database log. */
    private static final int CLEAN_BATCH = 5_000;
    /** Shutdown timeout; shutdownNow beyond this returns control to the server. */
    private static final long CLOSE_SECONDS = 20;

    public OpeningLog(JavaPlugin plugin, Database db) {
        this.plugin = plugin;
        this.db = db;
        this.file = new File(plugin.getDataFolder(), "logs/openings.log");
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
    }

    /**
     * Records one opening. Builds a short line and enqueues it for asynchronous
     * writing.
     */
    public void record(Player p, String crate, List<String> rewards) {
        // Nothing is logged without a player and a non-empty crate id.
        if (p == null || crate == null || crate.isEmpty()) return;
        long now = System.currentTimeMillis();
        UUID uuid = p.getUniqueId();
        // Fields are cleaned so that a name or crate containing a pipe or a line break cannot
        // shift the columns of a file line.
        String name = cleanField(p.getName());
        String crateId = cleanField(crate);
        String rewardList = joinRewards(rewards);
        // The line is used only in file mode; the database path stores the same cleaned fields as
        // separate values.
        String line = now + "|" + uuid + "|" + name + "|" + crateId + "|" + rewardList + "\n";
        if (db != null) {
            // The entry is enqueued before scheduling, so a flush that is already pending will
            // still pick it up.
            queue.addLast(new Database.LogEntry(now, uuid, name, crateId, rewardList));
            scheduleFlush();
            return;
        }
        try {
            // Each line becomes its own task, and on the single thread the appends land in call
            // order.
            thread.execute(() -> writeLine(line));
        } catch (RejectedExecutionException ignored) {
            // Shutting down: the record is lost, and it must not break gameplay.
        }
    }

    /** Schedules one single flush on the database thread. */
    private void scheduleFlush() {
        // Only the caller that flips the flag from false to true submits a task; the others rely
        // on that pending flush.
        if (!flushQueued.compareAndSet(false, true)) return;
        try {
            thread.execute(this::flush);
        } catch (RejectedExecutionException ignored) {
            // The flag is reset so a later call is not blocked by a flag that no task will ever
            // clear.
            flushQueued.set(false);
        }
    }

    /** Writes a batch from the queue to the database. Only runs on the database thread. */
    private void flush() {
        // The flag is cleared before polling, so an entry added after this point triggers a new
        // task instead of being missed.
        flushQueued.set(false);
        List<Database.LogEntry> batch = new ArrayList<>();
        Database.LogEntry e;
        while (batch.size() < BATCH && (e = queue.pollFirst()) != null) batch.add(e);
        if (batch.isEmpty()) return;
        try {
            db.log(batch);
        } catch (SQLException ex) {
            // The batch is re-added in reverse with addFirst, so it regains its original order at
            // the head of the queue.
            for (int i = batch.size() - 1; i >= 0; i--) queue.addFirst(batch.get(i));
            int dropped = 0;
            // For example, 20,300 entries after a failure gives an excess of 300, so the 300
            // oldest are discarded.
            int excess = queue.size() - MAX_QUEUE;
            while (excess-- > 0 && queue.pollFirst() != null) dropped++;
            if (dropped > 0 || System.currentTimeMillis() - lastError > 60_000) {
                lastError = System.currentTimeMillis();
                plugin.getLogger().severe("Could not write to the openings log (retrying"
                        + (dropped > 0 ? "; " + dropped + " of the oldest entries were dropped" : "")
                        + "): " + ex.getMessage());
            }
            // Nothing is rescheduled on failure; the retry happens when the next record call
            // schedules a flush.
            return;
        }
        // Remaining entries get a fresh task instead of a loop, so searches and cleanups queued in
        // the meantime run between batches.
        if (!queue.isEmpty()) scheduleFlush();
    }

    /**
     * Searches the log asynchronously, newest first or oldest first. With SQL the
     * filter and the limit are applied by the database; with the file it is read
     * line by line on the log thread.
     */
    public CompletableFuture<List<Entry>> search(String playerOrNull, String crateOrNull,
                                                 int limit, boolean newestFirst) {
        // A limit of 0 returns an empty result at once; a negative limit means no limit.
        if (limit == 0) return CompletableFuture.completedFuture(List.of());
        // Blank filters become null, meaning no filter, and the others are lower-cased so matching
        // ignores case.
        String playerFilter = normalizeFilter(playerOrNull);
        String crateFilter = normalizeFilter(crateOrNull);
        int max = limit < 0 ? Integer.MAX_VALUE : limit;
        try {
            if (db != null) {
                return CompletableFuture.supplyAsync(() -> {
                    try {
                        List<Entry> out = new ArrayList<>();
                        // The database query is capped at 10,000 rows even when max is larger.
                        for (Database.LogEntry e : db.searchLog(playerFilter, crateFilter,
                                Math.min(max, 10_000), newestFirst)) {
                            out.add(new Entry(e.when(), e.uuid(), e.name(), e.crate(),
                                    e.rewards().isEmpty() ? List.of() : Arrays.asList(e.rewards().split(","))));
                        }
                        return out;
                    } catch (SQLException ex) {
                        // SQL errors are logged and turned into an empty list, so the future
                        // completes normally.
                        plugin.getLogger().severe("Could not read the openings log: " + ex.getMessage());
                        return List.of();
                    }
                }, thread);
            }
            return CompletableFuture.supplyAsync(() ->
                    readFiltered(playerFilter, crateFilter, max, newestFirst), thread);
        } catch (RejectedExecutionException e) {
            // Once the executor is shut down, the caller gets an empty result instead of an
            // exception.
            return CompletableFuture.completedFuture(List.of());
        }
    }

    /** Removes entries from the log older than {@code days} days. */
    public void cleanOld(int days) {
        if (days <= 0) return;
        // The cutoff is in epoch milliseconds, and the long literal keeps the product from
        // overflowing int. For 30 days the cutoff is now minus 2,592,000,000.
        long limit = System.currentTimeMillis() - days * 86_400_000L;
        if (db != null) {
            cleanBatch(limit, 0);
            return;
        }
        try {
            thread.execute(() -> {
                if (!file.exists()) return;
                Path path = file.toPath();
                // Kept lines are copied to openings.log.tmp beside the log, which replaces it only
                // after the whole read succeeds.
                Path tmp = path.resolveSibling(file.getName() + ".tmp");
                int removed = 0;
                try (BufferedReader br = Files.newBufferedReader(path, StandardCharsets.UTF_8);
                     BufferedWriter bw = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        Entry e = parse(line);
                        // Lines that fail to parse are counted as removed and dropped along with
                        // the old ones.
                        if (e != null && e.when() >= limit) {
                            bw.write(line);
                            bw.write('\n');
                        } else {
                            removed++;
                        }
                    }
                } catch (IOException ex) {
                    plugin.getLogger().warning("Could not clean up the openings log: " + ex.getMessage());
                    // On a read or write error the original log stays untouched, and a leftover
                    // tmp file is overwritten on the next cleanup.
                    return;
                }
                try {
                    if (removed > 0) {
                        // The log is replaced in one move, and appends from record cannot
                        // interleave because they run on this same thread.
                        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
                        plugin.getLogger().info("Opening log: " + removed + " old entries removed.");
                    } else {
                        // When nothing was removed, the copy is discarded and the log is left as
                        // is.
                        Files.deleteIfExists(tmp);
                    }
                } catch (IOException ex) {
                    plugin.getLogger().warning("Could not clean up the openings log: " + ex.getMessage());
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Shutting down: the cleanup is skipped.
        }
    }

    /** Deletes old entries batch by batch until none are left, without one long delete. */
    private void cleanBatch(long limit, int removedBefore) {
        try {
            thread.execute(() -> {
                try {
                    int removed = db.cleanLog(limit, CLEAN_BATCH);
                    // A full batch means more rows may remain, so another task is queued instead
                    // of looping, and pending writes run in between. With 12,000 old rows the
                    // rounds remove 5,000, 5,000 and 2,000, and one message reports 12,000.
                    if (removed >= CLEAN_BATCH) {
                        cleanBatch(limit, removedBefore + removed);
                    } else if (removedBefore + removed > 0) {
                        plugin.getLogger().info("Opening log: "
                                + (removedBefore + removed) + " old entries removed.");
                    }
                } catch (SQLException ex) {
                    // The message includes the rows removed by earlier rounds, since those
                    // deletions were already done.
                    plugin.getLogger().warning("Could not clean up the openings log ("
                            + removedBefore + " old entries removed): " + ex.getMessage());
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Shutting down: the rest of the cleanup is skipped.
        }
    }

    /**
     * Loads openings.log into the database and, if it works, renames the file to
     * openings.log.imported. It only does something with a database configured.
     * Blocks until the task on the log thread ends.
     *
     * @return number of imported entries, 0 if there is no file or no database, -1 if it failed.
     */
    public int importYaml() {
        try {
            // This blocks the caller until importFile finishes on the log thread; an interruption
            // or a failed task both return -1.
            return importYamlAsync().get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
            return -1;
        } catch (ExecutionException e) {
            return -1;
        }
    }

    /** importYaml without blocking the calling thread. */
    public CompletableFuture<Integer> importYamlAsync() {
        // With no database or no file there is nothing to do, which is reported as 0 rather than
        // as a failure.
        if (db == null || !file.exists()) return CompletableFuture.completedFuture(0);
        try {
            return CompletableFuture.supplyAsync(this::importFile, thread);
        } catch (RejectedExecutionException e) {
            return CompletableFuture.completedFuture(-1);
        }
    }

    /**
     * Imports batch by batch: reads with BufferedReader and writes to the
     * database in groups of BATCH, so only one batch is held in memory.
     *
     * <p>If it fails mid-way (for example, the database throws an error), the
     * number of the last imported line is saved in openings.log.importing: the
     * file is kept, and the next import skips the already imported lines instead
     * of duplicating them.</p>
     */
    private int importFile() {
        // The file is checked again on the log thread, because an earlier import queued ahead of
        // this one may already have moved it.
        if (!file.exists()) return 0;
        Path progress = file.toPath().resolveSibling("openings.log.importing");
        long skip = 0;
        try {
            if (Files.exists(progress)) {
                skip = Long.parseLong(Files.readString(progress, StandardCharsets.UTF_8).trim());
            }
        } catch (IOException | NumberFormatException ignored) {
            skip = 0;
        }
        int n = 0;
        long lineNumber = 0;
        List<Database.LogEntry> batch = new ArrayList<>();
        try (BufferedReader br = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = br.readLine()) != null) {
                lineNumber++;
                // Line numbers count every line, malformed ones included, so the skip stays
                // aligned with the file.
                if (lineNumber <= skip) continue;
                Entry e = parse(line);
                if (e != null) {
                    batch.add(new Database.LogEntry(e.when(), e.uuid(), e.name(), e.crate(),
                            String.join(",", e.rewards())));
                }
                if (batch.size() >= BATCH) {
                    db.log(batch);
                    n += batch.size();
                    batch.clear();
                    // Progress is saved only after the batch is stored, so a crash can at worst
                    // repeat one batch but never skip one.
                    Files.writeString(progress, Long.toString(lineNumber), StandardCharsets.UTF_8);
                }
            }
            // The final batch may be partial or empty, and db.log is called either way.
            db.log(batch);
            n += batch.size();
            Files.writeString(progress, Long.toString(lineNumber), StandardCharsets.UTF_8);
        } catch (IOException | SQLException e) {
            plugin.getLogger().severe("Could not import openings.log (" + n
                    + " entries copied; the file was kept and the next"
                    + " import continues where this one stopped): " + e.getMessage());
            // On failure both the file and the progress marker are kept for the next attempt.
            return -1;
        }
        // Everything imported: renamed so it is not imported twice.
        try {
            // If the rename fails, the progress file is not deleted and still holds the last line
            // number, so a retry skips every line and imports nothing twice.
            Files.move(file.toPath(), file.toPath().resolveSibling("openings.log.imported"),
                    StandardCopyOption.REPLACE_EXISTING);
            Files.deleteIfExists(progress);
        } catch (IOException e) {
            plugin.getLogger().warning("openings.log was imported but could not be renamed to"
                    + " openings.log.imported: " + e.getMessage());
        }
        return n;
    }

    /** Drains and shuts down the thread, waiting a bit for pending writes. */
    public void close() {
        // No new tasks are accepted after this, so record, search, cleanOld and importYamlAsync
        // fall into their RejectedExecutionException branches.
        thread.shutdown();
        boolean finished = false;
        try {
            // More than CLOSE_SECONDS means that the disk (or the database) is stuck: we
            // cannot block the server shutdown. shutdownNow interrupts the write, and the
            // entries still queued are lost; it is better than "could not disable a plugin".
            long start = System.currentTimeMillis();
            // The wait runs in 5-second slices with a progress message and stops once roughly
            // CLOSE_SECONDS have passed.
            while (!(finished = thread.awaitTermination(5, TimeUnit.SECONDS))
                    && System.currentTimeMillis() - start < CLOSE_SECONDS * 1000) {
                plugin.getLogger().info("Still writing the openings log...");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!finished) {
            // Queued entries are counted before the interrupt, because they will not be written.
            int lost = queue.size();
            plugin.getLogger().warning("The openings log took more than " + CLOSE_SECONDS
                    + " s to shut down" + (lost > 0 ? ": " + lost + " entries were not written." : "."));
            thread.shutdownNow();
            return;
        }
        // The queue does not shrink at this point (flush only runs on the database thread),
        // so we can drain it directly here.
        if (db != null && !queue.isEmpty()) {
            // Leftovers exist when a failed flush was never rescheduled, or when a flush was
            // rejected during shutdown. Here they are written in one call on the closing thread.
            List<Database.LogEntry> rest = new ArrayList<>(queue);
            queue.clear();
            try {
                db.log(rest);
            } catch (SQLException e) {
                plugin.getLogger().severe("Could not write the last " + rest.size()
                        + " entries of the openings log: " + e.getMessage());
            }
        }
    }

    // --- Background thread only ---

    private void writeLine(String line) {
        try {
            Path path = file.toPath();
            Path parent = path.getParent();
            // The folder is created again so that deleting it at runtime does not make every later
            // append fail.
            if (parent != null) Files.createDirectories(parent);
            // CREATE with APPEND opens, appends and closes for each line, so the file is never
            // held open between openings.
            Files.writeString(path, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not write to the openings log: " + e.getMessage());
        }
    }

    /** Reads and filters the file line by line. Newest first uses a bounded deque. */
    private List<Entry> readFiltered(String playerFilter, String crateFilter, int max, boolean newestFirst) {
        if (!file.exists()) return List.of();
        if (newestFirst) {
            // Only the last max matches are kept, and the initial capacity is capped at 256 so a
            // huge limit does not preallocate.
            Deque<Entry> window = new ArrayDeque<>(Math.min(max, 256));
            try (BufferedReader br = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                String line;
                while ((line = br.readLine()) != null) {
                    Entry e = parse(line);
                    if (e == null || !matches(e, playerFilter, crateFilter)) continue;
                    // With max 3 and matches A, B, C, D, A is evicted when D arrives, leaving B,
                    // C, D, which is returned as D, C, B.
                    if (window.size() >= max) window.pollFirst();
                    window.addLast(e);
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Could not read the openings log: " + e.getMessage());
                return List.of();
            }
            List<Entry> result = new ArrayList<>(window.size());
            // The file is in append order, so reversing the window puts the newest entries first.
            Iterator<Entry> it = window.descendingIterator();
            while (it.hasNext()) result.add(it.next());
            return result;
        }
        List<Entry> result = new ArrayList<>(Math.min(max, 256));
        try (BufferedReader br = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            // Oldest-first reading stops as soon as max matches are collected.
            while ((line = br.readLine()) != null && result.size() < max) {
                Entry e = parse(line);
                if (e != null && matches(e, playerFilter, crateFilter)) result.add(e);
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Could not read the openings log: " + e.getMessage());
            return List.of();
        }
        return result;
    }

    private static boolean matches(Entry e, String playerFilter, String crateFilter) {
        // Filters are exact lower-case matches on the whole name or crate id, not substrings.
        if (playerFilter != null && !e.name().toLowerCase(Locale.ROOT).equals(playerFilter)) return false;
        if (crateFilter != null && !e.crate().toLowerCase(Locale.ROOT).equals(crateFilter)) return false;
        return true;
    }

    /**
     * Parses a log line. Returns null for malformed lines (they are skipped).
     * Malformed UUIDs are treated as bad lines, not as errors.
     */
    private static Entry parse(String line) {
        if (line == null || line.isEmpty()) return null;
        // The limit of 5 keeps any further pipe inside the reward column instead of splitting it
        // off.
        String[] parts = line.split("\\|", 5);
        if (parts.length < 5) return null;
        try {
            long when = Long.parseLong(parts[0]);
            UUID uuid = UUID.fromString(parts[1]);
            String name = parts[2];
            String crate = parts[3];
            List<String> rewards = parts[4].isEmpty()
                    ? List.of() : Arrays.asList(parts[4].split(","));
            return new Entry(when, uuid, name, crate, rewards);
        } catch (IllegalArgumentException e) {
            // Malformed number or invalid UUID: line skipped.
            return null;
        }
    }

    private static String normalizeFilter(String s) {
        return s == null || s.isBlank() ? null : s.toLowerCase(Locale.ROOT);
    }

    private static String cleanField(String s) {
        if (s == null) return "";
        // Pipes and line breaks are replaced rather than escaped, so parse needs no unescaping.
        return s.replace('|', '_').replace('\n', ' ').replace('\r', ' ');
    }

    private static String joinRewards(List<String> rewards) {
        if (rewards == null || rewards.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rewards.size(); i++) {
            if (i > 0) sb.append(',');
            // Commas inside a reward become underscores, so splitting the list on commas gives
            // back the same items.
            sb.append(cleanField(rewards.get(i)).replace(',', '_'));
        }
        return sb.toString();
    }
}
