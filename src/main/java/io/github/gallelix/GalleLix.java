/*
 * Main plugin class that builds every subsystem at startup, wires them together and tears them
 * down in reverse order at shutdown. onEnable reads settings, copies example files, and opens
 * optional SQL storage; if storage fails, the plugin disables itself and returns before anything
 * else exists. It then builds data, stats and log stores on that database, loads configuration
 * through loadAll, and registers listeners and the command. Last, it starts the visuals and the
 * engine and schedules the timers. A single static instance and the shared subsystem fields are
 * reached by the rest of the plugin through the getters at the end.
 */
package io.github.gallelix;

import io.github.gallelix.anim.CameraRig;
import io.github.gallelix.anim.Engine;
import io.github.gallelix.crate.Crate;
import io.github.gallelix.crate.CrateLoader;
import io.github.gallelix.data.DataStore;
import io.github.gallelix.data.OpeningLog;
import io.github.gallelix.data.Statistics;
import io.github.gallelix.edition.Edition;
import io.github.gallelix.gui.MenuListener;
import io.github.gallelix.gui.MenuReroll;
import io.github.gallelix.gui.Menus;
import io.github.gallelix.hook.PapiExpansion;
import io.github.gallelix.key.Keys;
import io.github.gallelix.opening.Opening;
import io.github.gallelix.util.Texts;
import io.github.gallelix.visual.Locations;
import io.github.gallelix.visual.Visuals;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class GalleLix extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so it is null outside the
     * enabled lifetime.
     */
    private static GalleLix instance;

    private Messages messages;
    private Menus menus;
    private CrateLoader crates;
    private DataStore data;
    private Statistics statistics;
    private OpeningLog log;
    private Keys keys;
    private Locations locations;
    private Visuals visuals;
    private Engine engine;
    private Opening opening;
    private Settings settings;
    /**
     * The three timers are kept so scheduleSave can cancel them before creating new ones, which
     * prevents duplicates when reload runs.
     */
    private org.bukkit.scheduler.BukkitTask saveTask;
    private org.bukkit.scheduler.BukkitTask syncTask;
    private org.bukkit.scheduler.BukkitTask cleanTask;
    private io.github.gallelix.data.sql.Database database;
    /**
     * Only assigned inside openDatabase when a SQL type is chosen; it stays 0 under YAML storage,
     * where no sync timer is created.
     */
    private int syncSeconds;

    public static GalleLix instance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;

        saveDefaultConfig();
        settings = Settings.read(getConfig());

        // Edición del jar (free/premium).
        Edition.detect(getClassLoader(), getLogger());

        // Copia los ejemplos (crates/, animations/, rarities.yml) a la carpeta del plugin.
        copyExamples();

        Texts.detectPapi();
        messages = new Messages(this);
        menus = new Menus(this);
        crates = new CrateLoader(this);
        try {
            // Must run before the data, statistics and log stores are built, because each receives
            // this database, or null for YAML storage.
            database = openDatabase();
        } catch (java.sql.SQLException e) {
            getLogger().severe("Storage (" + getConfig().getString("storage.type", "?")
                    + ") could not be started: " + e.getMessage());
            getLogger().severe("GalleLix is disabled so players do not see empty data."
                    + " Fix storage in config.yml (or set storage.type: yaml) and restart.");
            // Disabling here leaves data, engine and the other fields null, which is why onDisable
            // checks each one for null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        data = new DataStore(this, database);
        statistics = new Statistics(this, database);
        log = new OpeningLog(this, database);
        if (database != null) {
            // Llaves que llegaron desde la base compartida: se avisa al jugador.
            data.onKeysArrived((player, event) -> {
                Crate c = crates.crate(event.crate());
                messages.send(player, "key-received",
                        Map.of("crate", c != null ? c.name : event.crate(),
                                "amount", Integer.toString(event.amount())));
            });
            importOnFirstStart();
        }
        keys = new Keys(this);
        locations = new Locations(this);
        visuals = new Visuals(this);
        engine = new Engine(this);
        opening = new Opening(this);

        // Contadores de recompensas: por jugador (solo conectados, 0 si no
        // hay datos) y globales (estadísticas totales).
        io.github.gallelix.crate.Crate.useTally(new io.github.gallelix.crate.Crate.Tally() {
            @Override
            public int ofPlayer(UUID player, String crate, String reward) {
                var d = data.online(player);
                return d == null ? 0 : d.won.getOrDefault(crate + "." + reward, 0);
            }

            @Override
            public long global(String crate, String reward) {
                return statistics.rewards(crate, reward, Statistics.Period.TOTAL);
            }
        });

        // Loaded after every subsystem exists, since crates need the engine's animation ids;
        // statistics load after that.
        loadAll();
        statistics.load();
        startMetrics();

        PluginManager pm = getServer().getPluginManager();
        // Listeners are registered before visuals and the engine start, so their events are
        // handled from the first tick they run.
        pm.registerEvents(new Listeners(this), this);
        pm.registerEvents(new MenuListener(), this);
        pm.registerEvents(new MenuReroll.Events(), this);
        pm.registerEvents(visuals, this);
        pm.registerEvents(engine, this);

        PluginCommand cmd = getCommand("gallelix");
        if (cmd != null) {
            LcCommand c = new LcCommand(this);
            cmd.setExecutor(c);
            cmd.setTabCompleter(c);
        }

        if (pm.isPluginEnabled("PlaceholderAPI")) {
            new PapiExpansion(this).register();
            getLogger().info("PlaceholderAPI found: %gallelix_...% placeholders registered.");
        }

        // Los visuales se montan al final, cuando todo lo demás ya existe.
        visuals.start();
        engine.start();

        // Cargas tardías: jugadores ya conectados.
        for (org.bukkit.entity.Player p : getServer().getOnlinePlayers()) {
            // Restaura a quien haya quedado con una cámara pendiente.
            CameraRig.restorePending(this, p);
            data.load(p.getUniqueId());
        }

        scheduleSave();
        // Runs once at startup; the daily timer in scheduleSave handles later cleanups.
        log.cleanOld(settings.logDays());
    }

    /** Programa el vuelco periódico de datos y del registro (y su limpieza). */
    private void scheduleSave() {
        // autosaveMinutes is at least 1, so the period is never zero; the default 5 minutes gives
        // 5 * 60 * 20 = 6000 ticks.
        if (saveTask != null) saveTask.cancel();
        long ticks = settings.autosaveMinutes() * 60L * 20L;
        saveTask = getServer().getScheduler().runTaskTimer(this, () -> {
            data.saveDirty();
            statistics.save();
        }, ticks, ticks);
        if (cleanTask != null) cleanTask.cancel();
        // Una vez al día.
        cleanTask = getServer().getScheduler().runTaskTimer(this,
                () -> log.cleanOld(settings.logDays()), 20L * 86400, 20L * 86400);
        // Sincronización periódica: solo con base de datos.
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
        if (database != null) {
            // With the default of 3 seconds this is 60 ticks; syncing also saves statistics so
            // other servers see them.
            long sync = syncSeconds * 20L;
            syncTask = getServer().getScheduler().runTaskTimer(this, () -> {
                data.sync();
                statistics.save();
            }, sync, sync);
        }
    }

    /**
     * storage.type: yaml (por defecto, sin base de datos), sqlite o
     * mysql/mariadb (Premium). Un valor que no reconozca es error.
     */
    private io.github.gallelix.data.sql.Database openDatabase() throws java.sql.SQLException {
        var section = getConfig().getConfigurationSection("storage");
        // A scalar "storage: sqlite" gives no section but is set, and it is rejected instead of
        // silently falling back to YAML.
        if (section == null && getConfig().isSet("storage")) {
            throw new java.sql.SQLException(
                    "'storage' in config.yml must be a section (storage: / type: sqlite), not a single value");
        }
        String type = section == null
                ? "yaml"
                : section.getString("type", "yaml").toLowerCase(Locale.ROOT).trim();
        // A null return means YAML storage, and every caller that checks the database for null
        // takes that branch.
        if (section == null || type.equals("yaml") || type.isEmpty()) return null;
        // Intervalo de sincronización: entre 1 y 60 segundos (por defecto 3).
        syncSeconds = Math.max(1, Math.min(60, section.getInt("sync-seconds", 3)));
        io.github.gallelix.data.sql.Database.Dialect dialect;
        switch (type) {
            case "sqlite" -> dialect = new io.github.gallelix.data.sql.SqliteDialect();
            case "mysql", "mariadb" -> {
                var premium = io.github.gallelix.edition.Edition.features();
                // A null feature set means this jar lacks the MySQL dialect; the error message
                // adds the store text only when it is not blank.
                if (premium == null) {
                    throw new java.sql.SQLException(
                            "storage.type: " + type + " (shared database for BungeeCord/Velocity networks)"
                          + " is a Premium feature"
                          + (io.github.gallelix.edition.Edition.store().isBlank()
                                ? "" : ": " + io.github.gallelix.edition.Edition.store()));
                }
                dialect = premium.mysql();
            }
            default -> throw new java.sql.SQLException(
                    "unknown storage.type '" + type + "' (use yaml, sqlite or mysql)");
        }
        // The chosen dialect and clamped sync interval are passed together so the database can use
        // the same period as the sync timer.
        var db = io.github.gallelix.data.sql.Database.open(this, section, dialect, syncSeconds);
        getLogger().info("Storage: " + db.type() + " (server-id " + db.server() + ").");
        return db;
    }

    /**
     * Si la base no tiene jugadores y hay datos YAML de esta instalación,
     * los importa; los archivos viejos se mueven a un lado. Avisa si hay un
     * data.db de SQLite que no se migra, o YAML que quedó fuera de la base.
     */
    private void importOnFirstStart() {
        try {
            java.io.File players = new java.io.File(getDataFolder(), "data/players");
            // list returns null when the folder is missing, which the null check below treats as
            // no player files.
            String[] files = players.list((dir, name) -> name.endsWith(".yml"));
            boolean anything = (files != null && files.length > 0)
                    || new java.io.File(getDataFolder(), "stats.yml").exists()
                    || new java.io.File(getDataFolder(), "logs/openings.log").exists();
            // Los datos de SQLite no se migran solos a otra base.
            if (!"sqlite".equalsIgnoreCase(database.type())
                    && new java.io.File(getDataFolder(),
                            getConfig().getString("storage.sqlite.file", "data.db")).exists()
                    && database.noPlayers()) {
                getLogger().severe("This server has a SQLite file (data.db) with player data,"
                        + " but storage.type is now " + database.type() + " and that database is empty."
                        + " SQLite data is NOT migrated automatically: players will see 0 keys."
                        + " Ask for help on the support Discord before letting players in.");
            }
            // Imports only into an empty database; a populated one keeps its data and gets only a
            // warning, so a second server sharing it never imports over existing rows.
            if (!anything || !database.noPlayers()) {
                // Con la base ya poblada no se importa solo: se avisa y se
                // importa a mano con /lc import.
                if (anything) {
                    getLogger().warning("This server still has YAML data (data/players, stats.yml or"
                            + " logs/openings.log) that is not in the database. Run /lc import to add it.");
                }
                return;
            }
            getLogger().info("Empty database: importing the YAML data of this server...");
            // get waits for the whole asynchronous import before enabling continues; r holds
            // players, log entries and failures in that order.
            var r = importYaml().get();
            getLogger().info("Imported " + r[0] + " players, " + r[1] + " log entries"
                    + (r[2] > 0 ? ", " + r[2] + " failed" : "")
                    + ". The old files were moved to data/players-imported, stats.yml.imported"
                    + " and openings.log.imported.");
        } catch (java.sql.SQLException | InterruptedException | java.util.concurrent.ExecutionException e) {
            getLogger().severe("Could not import the YAML data: " + e.getMessage());
        }
    }

    /**
     * Importa los YAML de esta instalación a la base: datos, stats.yml y el
     * registro. El resumen sale como [jugadores, entradas de registro,
     * errores, omitidos]. Solo si hay base.
     */
    public java.util.concurrent.CompletableFuture<int[]> importYaml() {
        // Returns an all-zero summary without touching any files when storage is YAML.
        if (database == null) return java.util.concurrent.CompletableFuture.completedFuture(new int[]{0, 0, 0, 0});
        // Arranca stats y registro antes, para que avancen en paralelo.
        var stats = statistics.importYamlAsync();
        var logs = log.importYamlAsync();
        // The log future reports a negative count on failure, which becomes 0 entries and one
        // extra failure; e.g. players 12 and n = -1 gives {12, 0, failed + 1, skipped}. The stats
        // future is waited for, but its value is dropped.
        return data.importYaml().thenCombine(logs, (r, n) -> new int[]{
                r.players(), Math.max(0, n),
                r.failed() + (n < 0 ? 1 : 0), r.skipped()
        }).thenCombine(stats, (r, s) -> r);
    }

    /** La base de datos (null si storage.type: yaml). */
    public io.github.gallelix.data.sql.Database database() {
        return database;
    }

    /** Métricas de bStats: edición y tipo de almacenamiento. */
    private void startMetrics() {
        try {
            // Any failure, including a missing class, is caught as Throwable and logged only at
            // fine level.
            Metrics metrics = new Metrics(this, 35876);
            metrics.addCustomChart(new SimplePie("edition", () ->
                    io.github.gallelix.edition.Edition.premium() ? "Premium" : "Free"));
            metrics.addCustomChart(new SimplePie("storage", () ->
                    getConfig().getString("storage.type", "yaml").toLowerCase(Locale.ROOT)));
        } catch (Throwable t) {
            // Nunca tira el plugin por no poder medir.
            getLogger().fine("Statistics could not be started: " + t.getMessage());
        }
    }

    @Override
    public void onDisable() {
        // Each step is null-checked because onEnable may have stopped early after a storage
        // failure.
        if (engine != null) engine.stop();
        // Entrega las recompensas pendientes de la ruleta.
        MenuReroll.claimAll(getServer());
        if (visuals != null) visuals.stop();
        // Antes de cerrar data: guarda las aperturas en cola.
        if (opening != null) opening.saveAllQueued();
        if (data != null) data.close();
        if (statistics != null) statistics.close();
        if (log != null) log.close();
        // Al final: los anteriores cierran sobre la base.
        if (database != null) database.close();
        // Cleared last so static access no longer returns a plugin that has shut down.
        instance = null;
    }

    // Avisos de configuración de la última carga, capturados del propio log
    // (los muestra /lc check).
    private final java.util.List<String> loadWarnings = new java.util.ArrayList<>();

    /**
     * Carga completa y ordenada: las crates necesitan el catálogo de
     * animaciones. Al final reintenta los ítems personalizados que no se
     * pudieron resolver en el arranque.
     */
    private void loadAll() {
        // Se reinicia el contador de ítems sin resolver antes de cargar.
        io.github.gallelix.util.Items.resetUnresolved();
        // Order matters inside the capture: messages and menus, then the engine catalog, then
        // crates that reference engine ids, then locations.
        withWarnings(() -> {
            messages.load();
            menus.load();
            engine.load();
            crates.load(engine.ids(), engine::isPremium);
            locations.load();
        });
        // Copia los modelos a BetterModel y ModelEngine, si están.
        installModels();
        retryCustomItems();
    }

    /**
     * Reintentos a los 5s y a los 30s, mientras queden ítems personalizados
     * sin resolver.
     */
    private void retryCustomItems() {
        if (io.github.gallelix.util.Items.unresolved() == 0) return;
        // At 20 ticks per second, 100 and 600 ticks are 5 and 30 seconds; each retry checks the
        // count again, so it is skipped once everything resolves.
        for (long delay : new long[] {100L, 600L}) {
            getServer().getScheduler().runTaskLater(this, () -> {
                if (io.github.gallelix.util.Items.unresolved() > 0) reloadCrates();
            }, delay);
        }
    }

    /** Recarga solo las crates. */
    public void reloadCrates() {
        io.github.gallelix.util.Items.resetUnresolved();
        // Clears the engine's cached reward names before crates load again, so names from the
        // previous load are not kept.
        engine.forgetRewardNames();
        withWarnings(() -> crates.load(engine.ids(), engine::isPremium));
    }

    private void withWarnings(Runnable load) {
        loadWarnings.clear();
        // A temporary handler on the plugin logger captures WARNING and higher, with the
        // plugin-name prefix removed, e.g. "[GalleLix] Bad crate" is stored as "Bad crate".
        java.util.logging.Handler h = new java.util.logging.Handler() {
            @Override public void publish(java.util.logging.LogRecord r) {
                if (r.getLevel().intValue() >= java.util.logging.Level.WARNING.intValue()
                        && r.getMessage() != null) {
                    loadWarnings.add(r.getMessage().replace("[" + getName() + "] ", ""));
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        };
        getLogger().addHandler(h);
        try {
            load.run();
        } finally {
            // Removed in finally, so warnings logged after this load are never captured, even if
            // the load throws.
            getLogger().removeHandler(h);
        }
        // Resumen en consola de los avisos capturados.
        if (!loadWarnings.isEmpty()) {
            getLogger().warning(loadWarnings.size()
                    + " configuration warning(s): run /lc check to see them.");
        }
    }

    /** Mensajes de configuración de la última carga. */
    public java.util.List<String> warnings() {
        // Returns the live list, which the next load clears and fills again.
        return loadWarnings;
    }

    public void reload() {
        reloadConfig();
        settings = Settings.read(getConfig());
        // Restarts the timers so a changed autosave interval takes effect at once.
        scheduleSave();
        // El Engine se detiene durante la recarga y vuelve a arrancar con el
        // catálogo nuevo.
        engine.stop();
        try {
            // Quita los visuales y el top en caché antes de recargar.
            visuals.removeAll();
            data.forgetTop();
            loadAll();
        } finally {
            // In finally, so the engine runs again even when loading the new configuration throws.
            engine.start();
        }
    }

    /**
     * Copia a la carpeta del plugin los ejemplos que falten, en su versión
     * localizada si la hay. Los de crates/ solo se copian si la carpeta no
     * existe, así no se reviven los ejemplos de alguien que los borró.
     */
    private void copyExamples() {
        String[] files = {
                "rarities.yml",
                "crates/example.yml", "crates/cinematic.yml",
                "animations/spin.yml", "animations/cinematic.yml",
                "animations/quick.yml", "animations/roulette.yml"
        };
        // Preguntar si existe crates/ ANTES de copiar: las copias de más
        // abajo crean su carpeta y arruinarían el criterio.
        boolean fresh = !new java.io.File(getDataFolder(), "crates").exists();
        for (String f : files) {
            boolean example = f.startsWith("crates/");
            if ((!example || fresh)
                    && !new java.io.File(getDataFolder(), f).exists()) {
                // localized picks the language copy of the file when the jar has one and falls
                // back to the English path otherwise.
                copyResource(localized(f), new java.io.File(getDataFolder(), f));
            }
        }
        copyResource("models/lumen_chest.bbmodel",
                new java.io.File(getDataFolder(), "models/lumen_chest.bbmodel"));
        // Runs here as well as in loadAll, so models reach BetterModel or ModelEngine already on
        // first start.
        installModels();
    }

    /**
     * Copia los .bbmodel de models/ a las carpetas de modelos de
     * BetterModel (models/) y ModelEngine (blueprints/), sin pisar lo que
     * ya haya ahí, y les pide que los recarguen.
     */
    private void installModels() {
        java.io.File[] mine = new java.io.File(getDataFolder(), "models").listFiles(
                (dir, name) -> name.endsWith(".bbmodel"));
        // listFiles returns null when the models folder does not exist, and then nothing is
        // installed.
        if (mine == null) return;
        installModels(mine, "BetterModel", "models", "bettermodel reload");
        installModels(mine, "ModelEngine", "blueprints", "meg reload");
    }

    private void installModels(java.io.File[] files, String pluginName, String folder,
                              String reloadCommand) {
        org.bukkit.plugin.Plugin target = getServer().getPluginManager().getPlugin(pluginName);
        // Skips silently when the target plugin is not installed.
        if (target == null) return;
        boolean copied = false;
        for (java.io.File model : files) {
            java.io.File to = new java.io.File(target.getDataFolder(), folder + "/" + model.getName());
            // A file of the same name in the target folder is never overwritten, which keeps edits
            // made there.
            if (to.exists()) continue;
            try {
                to.getParentFile().mkdirs();
                java.nio.file.Files.copy(model.toPath(), to.toPath());
                getLogger().info("Model " + model.getName() + " copied to " + pluginName + ".");
                copied = true;
            } catch (java.io.IOException e) {
                getLogger().warning("Could not copy the model " + model.getName()
                        + " to " + pluginName + ": " + e.getMessage());
            }
        }
        // Un segundo después, para que el comando de recarga exista.
        if (copied) getServer().getScheduler().runTaskLater(this, () -> {
            // Checked again at run time, since the target plugin may be disabled during that
            // second.
            if (getServer().getPluginManager().isPluginEnabled(pluginName)) {
                getServer().dispatchCommand(getServer().getConsoleSender(), reloadCommand);
            }
        }, 20L);
    }

    /** El idioma efectivo: el ajuste de config gana; vacío cae a messages-file. */
    public String language() {
        String raw = getConfig().getString("language", "").trim().toLowerCase(Locale.ROOT);
        // Only en and es are accepted; any other value falls through to the messages-file check,
        // e.g. "fr" with messages-file "Custom_ES.yml" gives "es".
        if (raw.equals("en") || raw.equals("es")) return raw;
        // Compatibilidad: quien ya tenía messages_es.yml cargado sigue en español.
        return getConfig().getString("messages-file", "messages.yml")
                .toLowerCase(Locale.ROOT).endsWith("_es.yml") ? "es" : "en";
    }

    /** Ruta bundled localizada ("crates/x.yml" -> "lang/es/crates/x.yml"). */
    public String localized(String path) {
        String lang = language();
        if (lang.equals("en")) return path;
        // E.g. "crates/x.yml" in Spanish becomes "lang/es/crates/x.yml" if the jar contains that
        // resource, otherwise the English path is kept.
        String p = "lang/" + lang + "/" + path;
        try (java.io.InputStream in = getResource(p)) {
            return in != null ? p : path;
        } catch (java.io.IOException e) {
            return path;
        }
    }

    /** Copia un recurso bundleado al disco si no existe; chequea y loguea. */
    public boolean copyResource(String path, java.io.File target) {
        try (java.io.InputStream in = getResource(path)) {
            // Returns false both when the jar lacks the resource and when the target already
            // exists, so existing files are never replaced.
            if (in == null || target.exists()) return false;
            target.getParentFile().mkdirs();
            java.nio.file.Files.copy(in, target.toPath());
            return true;
        } catch (java.io.IOException e) {
            getLogger().warning("Could not copy " + path + ": " + e.getMessage());
            return false;
        }
    }

    public Settings settings() {
        return settings;
    }

    public Menus menus() {
        return menus;
    }

    public Messages messages() {
        return messages;
    }

    public CrateLoader crates() {
        return crates;
    }

    public DataStore data() {
        return data;
    }

    public Statistics statistics() {
        return statistics;
    }

    public OpeningLog log() {
        return log;
    }

    public Keys keys() {
        return keys;
    }

    public Locations locations() {
        return locations;
    }

    public Visuals visuals() {
        return visuals;
    }

    public Engine engine() {
        return engine;
    }

    public Opening opening() {
        return opening;
    }

}
