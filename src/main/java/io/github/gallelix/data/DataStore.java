/*
 * Keeps the loaded players' pages in memory and stores them, one YAML file per player under
 * data/players or, with a Database, as the page text of the player's row. Every read and write is
 * handed to one daemon executor thread in submission order; once it has shut down, a rejected
 * read answers with a completed fallback and a write runs on the caller. Under SQL a player is
 * locked on load and freed on unload, keys for a player not loaded here are queued, and sync
 * applies the queued keys to the loaded pages once. close must come after the queued opens are
 * saved and before the database closes: it waits for the thread, then writes what is left.
 */
package io.github.gallelix.data;

import io.github.gallelix.data.sql.Database;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Datos de jugador guardados en un archivo YAML por jugador, o en la base de datos si la hay.
 *
 * <p>Los jugadores cargados mantienen sus datos en memoria. La escritura a
 * disco va a <b>una única hebra</b> en orden FIFO, así que los escritos no se
 * adelantan unos a otros. Los guardados urgentes esperan a que el disco
 * termine, pero con tiempo límite, para que un disco lento o bloqueado no
 * congele el hilo que los pide.
 */
public final class DataStore {

    /** Un puesto del ranking: quién, su último nombre guardado (o null) y cuántas veces abrió una caja. */
    public record Rank(UUID player, String name, int openings) {}

    /** What importYaml did: players imported, files that failed, files skipped. */
    public record Import(int players, int failed, int skipped) {}

    /** A page serialized on the calling thread, with what Database.save needs beside it. */
    private record Page(PlayerData data, String text, String name, Map<String, Integer> openings,
                        List<Long> ops, boolean release) {}

    private final JavaPlugin plugin;
    /** Database (null when we use the files). */
    private final Database db;
    private final File folder;
    private final Map<UUID, PlayerData> loaded = new ConcurrentHashMap<>();
    /** Last known name of each player seen: the page stores it, so a player is found by name offline. */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    /** Told when sync brings queued keys to an online player (SQL only). */
    private volatile BiConsumer<Player, Database.Op> keysArrived;
    /**
     * A single thread runs every load and write in submission order. It is a daemon, so it never
     * keeps the JVM alive on its own.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GalleLix-data");
        t.setDaemon(true);
        return t;
    });

    public DataStore(JavaPlugin plugin, Database db) {
        this.plugin = plugin;
        this.db = db;
        this.folder = new File(plugin.getDataFolder(), "data/players");
        // The result is not checked; an existing folder is left as it is.
        if (db == null) folder.mkdirs();
    }

    /** Datos en memoria de un jugador en línea, o {@code null} si no lo están. */
    public PlayerData online(UUID uuid) {
        return loaded.get(uuid);
    }

    /**
     * Carga los datos del jugador. Si ya están en memoria se devuelven al
     * momento; si no, se leen (y bajo SQL se bloquean) en el hilo asíncrono y
     * se entregan de vuelta en el hilo principal.
     */
    public CompletableFuture<PlayerData> load(UUID uuid) {
        PlayerData ready = loaded.get(uuid);
        if (ready != null) {
            return CompletableFuture.completedFuture(ready);
        }
        // The read runs on the writer thread. A load queued after a pending save of the same
        // player therefore reads the page that save just wrote.
        return async(() -> read(uuid, true), null).thenApplyAsync(d -> {
            // This runs on the main thread. If two loads of the same player overlap, the first one
            // stored wins and both callers get that same object.
            name(uuid); // remembered now: the page is mostly written after the player has left
            PlayerData previous = loaded.putIfAbsent(uuid, d);
            return previous != null ? previous : d;
        }, this::onMain);
    }

    /**
     * Aplica {@code change} a los datos del jugador y los salva. Si no estaban
     * cargados, se leen, se cambian en el hilo principal, se escriben y, si el
     * jugador no está en línea, se sueltan de memoria.
     */
    public void modify(UUID uuid, Consumer<PlayerData> change) {
        // If the data was already in memory, this runs at once on the calling thread. Otherwise it
        // runs on the main thread after the read.
        load(uuid).thenAccept(d -> {
            change.accept(d);
            d.markDirty();
            // For an offline player, the data is saved and dropped (under SQL its lock is freed).
            if (Bukkit.getPlayer(uuid) == null) {
                unload(uuid);
            } else {
                save(d);
            }
        });
    }

    /**
     * Adds keys, or takes them with a negative {@code n}. A page loaded here is changed and saved;
     * under SQL a player not loaded here gets them through the queue, applied by whoever loads them.
     */
    public void addKeys(UUID uuid, String crate, int n) {
        PlayerData d = loaded.get(uuid);
        if (d != null) {
            d.addKeys(crate, n);
            save(d);
        } else if (db == null) {
            modify(uuid, dd -> dd.addKeys(crate, n));
        } else {
            execute(() -> {
                try {
                    db.queue(uuid, crate, n);
                } catch (SQLException e) {
                    plugin.getLogger().severe("Could not queue " + n + " keys of " + crate + " for " + uuid + ": " + e.getMessage());
                }
            });
        }
    }

    /** Salva este jugador en segundo plano y sigue conservando sus datos. */
    public void save(PlayerData d) {
        save(d, false);
    }

    /** Salva en segundo plano; {@code release} frees the player's SQL lock with the write. */
    private void save(PlayerData d, boolean release) {
        Page p = page(d, release);
        execute(() -> write(p));
    }

    /**
     * Salva y espera a que el disco termine, con tiempo límite.
     *
     * <p>Si el guardado no se completa a tiempo, los datos quedan marcados
     * como sucios para que un guardado posterior los vuelva a intentar.
     */
    public boolean saveNow(PlayerData d) {
        Page p = page(d, false);
        try {
            // This waits at most 10 s. On a timeout the write stays queued and may still finish
            // later.
            return thread.submit(() -> write(p)).get(10, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // El hilo de escritura ya cerró: escribo directamente.
            return write(p);
        } catch (TimeoutException | ExecutionException e) {
            plugin.getLogger().severe("Could not save the data of " + d.uuid + " in time: " + e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the data is treated as unsaved.
            Thread.currentThread().interrupt();
        }
        // This is reached on a timeout, an exception or an interrupt. Marking the data dirty again
        // lets the periodic save retry it.
        d.dirty = true;
        return false;
    }

    /** Caché del ranking por caja: {timestamp, lista ordenada}. */
    private final Map<String, Map.Entry<Long, List<Rank>>> topCache = new ConcurrentHashMap<>();

    /**
     * Ranking de aperturas de una caja. Combina lo que hay en memoria con lo
     * que guardan los archivos (o la base) de los que están desconectados; se
     * leen en el hilo asíncrono. El resultado se cachea un minuto.
     */
    public CompletableFuture<List<Rank>> top(String crate, int n) {
        Map.Entry<Long, List<Rank>> cache = topCache.get(crate);
        // Each crate's cache lives 60 000 ms whatever n is. A hit returns a prefix view of the
        // stored list.
        if (cache != null && System.currentTimeMillis() - cache.getKey() < 60_000L) {
            return CompletableFuture.completedFuture(
                cache.getValue().subList(0, Math.min(n, cache.getValue().size())));
        }
        // Los datos en memoria se copian ya, en este hilo; los ceros se
        // descartan después, al ordenar.
        Map<UUID, Integer> inMemory = new HashMap<>();
        // This copy is taken on the calling thread, so the async step never touches loaded
        // players' maps.
        for (PlayerData d : loaded.values()) {
            inMemory.put(d.uuid, d.openings.getOrDefault(crate, 0));
        }
        return async(() -> {
            Map<UUID, Integer> all = new HashMap<>(inMemory);
            Map<UUID, String> known = new HashMap<>();
            if (db != null) {
                // A loaded player's stored count is never above the one in memory, so the
                // database's best n still hold everyone who belongs in the top n.
                for (Database.TopRow row : db.top(crate, n)) {
                    all.putIfAbsent(row.uuid(), row.amount());
                    known.put(row.uuid(), row.name());
                }
            } else for (File f : files()) {
                try {
                    // This strips ".yml" (4 chars). A name that is not a UUID makes fromString
                    // throw IllegalArgumentException.
                    UUID id = UUID.fromString(f.getName().substring(0, f.getName().length() - 4));
                    if (all.containsKey(id)) {
                        continue; // los de memoria mandan: su archivo va un poco atrás
                    }
                    YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
                    all.put(id, y.getInt("opens." + crate, 0));
                    known.put(id, y.getString("name"));
                } catch (IllegalArgumentException ignored) {
                    // Un archivo cuyo nombre no es un uuid: se ignora.
                }
            }
            // Counts of 0 or less are dropped. The rest are sorted by opens, highest first.
            List<Rank> r = all.entrySet().stream()
                .filter(e -> e.getValue() > 0)
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .map(e -> new Rank(e.getKey(), known.get(e.getKey()), e.getValue()))
                .toList();
            topCache.put(crate, Map.entry(System.currentTimeMillis(), r));
            return r.subList(0, Math.min(n, r.size()));
        }, List.of());
    }

    /** Drops the cached rankings (on reload). */
    public void forgetTop() {
        topCache.clear();
    }

    /** The uuid of a player who joined this storage, by name (null when unknown), on the main thread. */
    public CompletableFuture<UUID> findByName(String name) {
        return findByNameDirect(name).thenApplyAsync(id -> id, this::onMain);
    }

    /** findByName completed on the writer thread, for callers that wait on it. */
    public CompletableFuture<UUID> findByNameDirect(String name) {
        return async(() -> {
            if (db != null) return db.uuidByName(name);
            // The file saved last wins when several players once had the name.
            UUID found = null;
            long newest = -1;
            for (File f : files()) {
                if (f.lastModified() > newest
                        && name.equalsIgnoreCase(YamlConfiguration.loadConfiguration(f).getString("name"))) {
                    found = UUID.fromString(f.getName().substring(0, f.getName().length() - 4));
                    newest = f.lastModified();
                }
            }
            return found;
        }, null);
    }

    /** A player's page to read, on the main thread: the loaded one, or the stored one. */
    public CompletableFuture<PlayerData> view(UUID uuid) {
        return viewDirect(uuid).thenApplyAsync(d -> d, this::onMain);
    }

    /** view completed without the main thread, for callers that wait on it. */
    public CompletableFuture<PlayerData> viewDirect(UUID uuid) {
        PlayerData d = loaded.get(uuid);
        return d != null ? CompletableFuture.completedFuture(d) : async(() -> read(uuid, false), new PlayerData(uuid));
    }

    /** Salva y suelta sus datos de memoria (jugador desconectado); bajo SQL libera su bloqueo. */
    public void unload(UUID uuid) {
        // The player is removed first. A later load goes to the writer thread behind this save, so
        // it reads the saved page.
        PlayerData d = loaded.remove(uuid);
        if (d != null) {
            save(d, true); // en segundo plano, sin trabar la desconexión
            names.remove(uuid);
        }
    }

    /** Guardado periódico: solo salva a los que cambiaron. */
    public void saveDirty() {
        for (PlayerData d : loaded.values()) {
            if (d.dirty) {
                save(d);
            }
        }
    }

    /**
     * SQL only: renews the locks of the loaded players and applies, once, the keys queued for
     * them; each online player who got keys is reported to the onKeysArrived callback.
     */
    public void sync() {
        List<UUID> held = List.copyOf(loaded.keySet());
        async(() -> db.sync(held), List.<Database.Op>of()).thenAcceptAsync(ops -> {
            for (Database.Op op : ops) {
                PlayerData d = loaded.get(op.uuid());
                Player p = Bukkit.getPlayer(op.uuid());
                if (d != null && apply(d, op) && p != null && keysArrived != null) keysArrived.accept(p, op);
            }
        }, this::onMain);
    }

    /** Who is told when sync brings keys to an online player. */
    public void onKeysArrived(BiConsumer<Player, Database.Op> callback) {
        keysArrived = callback;
    }

    /** This server's id in the shared database; null under YAML (no stamp counts as this server). */
    public String serverId() {
        return db != null ? db.server() : null;
    }

    /** Whether other servers share this storage; under YAML this server is the only one. */
    public boolean sharedStorage() {
        return db != null && db.shared();
    }

    /**
     * SQL only: folds every data/players/*.yml into the database (merged into a page already
     * there) and moves each file done, or empty, to data/players-imported, so it is not added twice.
     */
    public CompletableFuture<Import> importYaml() {
        if (db == null) return CompletableFuture.completedFuture(new Import(0, 0, 0));
        return async(() -> {
            int players = 0, failed = 0, skipped = 0;
            File done = new File(folder.getParentFile(), "players-imported");
            for (File f : files()) {
                try {
                    UUID id = UUID.fromString(f.getName().substring(0, f.getName().length() - 4));
                    YamlConfiguration y = new YamlConfiguration();
                    y.load(f);
                    PlayerData page = PlayerData.read(id, y);
                    PlayerData live = loaded.get(id);
                    if (page.empty()) {
                        skipped++;
                    } else if (live != null) {
                        // A player loaded here keeps the page in memory, so the file joins it there.
                        Bukkit.getScheduler().runTask(plugin, () -> live.mergeFrom(page));
                        players++;
                    } else if (db.acquire(id, true)) {
                        PlayerData stored = PlayerData.fromText(id, db.read(id).data());
                        stored.mergeFrom(page);
                        db.save(id, y.getString("name"), stored.toText(), stored.openings, List.of(), true);
                        players++;
                    } else {
                        plugin.getLogger().warning("Could not import " + f.getName() + ": another server holds the player.");
                        failed++;
                        continue;
                    }
                    done.mkdirs();
                    Files.move(f.toPath(), new File(done, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IllegalArgumentException e) {
                    skipped++; // un archivo cuyo nombre no es un uuid
                } catch (Exception e) {
                    plugin.getLogger().warning("Could not import " + f.getName() + ": " + e.getMessage());
                    failed++;
                }
            }
            // Only removed once empty.
            folder.delete();
            return new Import(players, failed, skipped);
        }, new Import(0, 1, 0));
    }

    /**
     * Salvado final al apagar: espera, con tiempo límite, a que la cola termine, y escribe aquí lo
     * que queda en memoria (bajo SQL, liberando los bloqueos) antes de que la base se cierre.
     */
    public void close() {
        // shutdown still runs the tasks already queued, so the saves waiting there are not discarded.
        thread.shutdown();
        try {
            if (!thread.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Writing the player data took more than 10 s at shutdown.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (PlayerData d : loaded.values()) {
            write(page(d, true));
        }
    }

    /**
     * Reads a stored page on the writer thread. Under SQL the player is first locked when
     * {@code lock} is set, and the keys queued for them are applied to the page.
     */
    private PlayerData read(UUID uuid, boolean lock) throws Exception {
        if (db == null) {
            File f = file(uuid);
            YamlConfiguration y = new YamlConfiguration();
            if (f.exists()) y.load(f);
            if (y.getString("name") != null) names.putIfAbsent(uuid, y.getString("name"));
            return PlayerData.read(uuid, y);
        }
        if (lock && !db.acquire(uuid, true)) {
            throw new IllegalStateException("the data of " + uuid + " is held by server " + db.holder(uuid));
        }
        Database.Row row = db.read(uuid);
        PlayerData d = PlayerData.fromText(uuid, row.data());
        for (Database.Op op : row.ops()) apply(d, op);
        return d;
    }

    /** Applies a queued key operation to a page, once; true if it was new to the page. */
    private static boolean apply(PlayerData d, Database.Op op) {
        if (!d.appliedOps.add(op.id())) return false;
        d.addKeys(op.crate(), op.amount());
        d.unsavedOps.add(op.id());
        return true;
    }

    /**
     * The data is serialized on the calling thread, so the writer thread only ever gets a
     * finished string and never the live maps.
     */
    private Page page(PlayerData d, boolean release) {
        String name = name(d.uuid);
        YamlConfiguration y = new YamlConfiguration();
        d.write(y);
        y.set("name", name);
        // The flag is cleared before the write is queued, so a change made after this point marks
        // the data again and is saved next time.
        d.dirty = false;
        return new Page(d, y.saveToString(), name, Map.copyOf(d.openings), List.copyOf(d.unsavedOps), release);
    }

    /** The player's name while online, remembered; otherwise the last one seen (or null). */
    private String name(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) names.put(uuid, p.getName());
        return names.get(uuid);
    }

    /** Writes a page; true once it is stored. Under SQL the queued keys it holds leave the queue. */
    private boolean write(Page p) {
        if (db == null) return writeSafely(file(p.data().uuid), p.text());
        try {
            // False means this server no longer holds the player: nothing was written.
            if (db.save(p.data().uuid, p.name(), p.text(), p.openings(), p.ops(), p.release())) {
                p.data().unsavedOps.removeAll(p.ops());
                return true;
            }
            plugin.getLogger().severe("The data of " + p.data().uuid + " was not saved: another server holds it.");
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not save the data of " + p.data().uuid + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Runs a read on the writer thread. A failure is logged and fails the future; once the thread
     * has shut down, the fallback answers at once.
     */
    private <T> CompletableFuture<T> async(Callable<T> task, T fallback) {
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return task.call();
                } catch (Exception e) {
                    plugin.getLogger().severe("Player data: " + e);
                    throw new CompletionException(e);
                }
            }, thread);
        } catch (RejectedExecutionException e) {
            return CompletableFuture.completedFuture(fallback);
        }
    }

    /** Runs a write on the writer thread, or here once that thread has shut down. */
    private void execute(Runnable task) {
        try {
            thread.execute(task);
        } catch (RejectedExecutionException e) {
            task.run();
        }
    }

    private void onMain(Runnable r) {
        Bukkit.getScheduler().runTask(plugin, r);
    }

    /** The player files; listFiles returns null if the folder is missing or unreadable. */
    private File[] files() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        return files != null ? files : new File[0];
    }

    private File file(UUID uuid) {
        return new File(folder, uuid + ".yml");
    }

    /**
     * Escribe primero en un archivo temporal y luego reemplaza al bueno. Si el
     * servidor cae a medio escribir, se queda el viejo y válido, sin medio
     * archivo ilegible.
     */
    private boolean writeSafely(File f, String text) {
        try {
            // The temp file sits in the same folder as the target, so the move is a rename on the
            // same file system.
            File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
            Files.writeString(tmp.toPath(), text, StandardCharsets.UTF_8);
            try {
                // REPLACE_EXISTING is needed because the target exists after the first save.
                Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException atomicMoveNotSupported) {
                // Algún sistema de archivos no garantiza mover atómicamente;
                // usamos el reemplazo normal, que al menos ya no escribe
                // directamente sobre el archivo bueno.
                Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save the data of " + f.getName() + ": " + e.getMessage());
            return false;
        }
    }
}
