package io.github.gallelix.data;

import io.github.gallelix.data.sql.Database;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Un recuento de lo que pasa en el servidor con las cajas: cuánto se abre cada
 * una y cuánto cae cada premio, por día, semana, mes y en total.
 *
 * <h3>Cómo se guarda</h3>
 * Un único archivo (stats.yml). Los contadores viven en memoria; al guardar
 * se serializan y el archivo se escribe en un hilo aparte mientras el plugin
 * está activo. De cada período solo se conserva el actual: al cambiar el día,
 * la semana o el mes, su contador empieza de cero.
 *
 * <p>With a database the counters are its stats table, shared by every server: each save adds
 * what was counted since the last one and reads the current periods back. A crate's openings are
 * the rows with an empty reward; the total's period is "total".
 */
public final class Statistics {

    /** Hasta dónde mira cada consulta: hoy, la semana, el mes, o siempre. */
    public enum Period { DAILY, WEEKLY, MONTHLY, TOTAL }

    /** The total's period in the database: its length (5) tells it from the day, week and month keys. */
    private static final String TOTAL_KEY = "total";

    /**
     * LinkedHashMap keeps insertion order, so the written file lists entries in the order they
     * first appeared.
     */
    private static final class Contadores {
        final Map<String, Long> aperturas = new LinkedHashMap<>();
        final Map<String, Map<String, Long>> premios = new LinkedHashMap<>();

        void sumarApertura(String caja, long n) {
            aperturas.merge(caja, n, Long::sum);
        }

        void sumarPremio(String caja, String premio, long n) {
            premios.computeIfAbsent(caja, k -> new LinkedHashMap<>())
                .merge(premio, n, Long::sum);
        }

        long aperturas(String caja) {
            return aperturas.getOrDefault(caja, 0L);
        }

        long premios(String caja, String premio) {
            Map<String, Long> mapa = premios.get(caja);
            return mapa == null ? 0L : mapa.getOrDefault(premio, 0L);
        }

        boolean vacio() {
            return aperturas.isEmpty() && premios.isEmpty();
        }

        void limpiar() {
            aperturas.clear();
            premios.clear();
        }
    }

    private final JavaPlugin plugin;
    /** Database (null when we use stats.yml) and what was counted since the last save to it. */
    private final Database db;
    private Map<Database.StatKey, Long> pending = new HashMap<>();
    /** One save to the database at a time; a later timer tick takes what is left. */
    private volatile boolean saving;
    /** The day whose closed periods were last removed from the database. */
    private String cleaned;
    /** A save is already queued by saveSoon. */
    private volatile boolean soon;
    private final File archivo;
    // Serializa las escrituras: todas usan el mismo archivo temporal y, a la
    // vez, se pisarían el stats.yml.
    private final Object bloqueoEscritura = new Object();

    /**
     * These keys are the periods currently being counted. A different key for today means that
     * period has ended.
     */
    private String claveDiaria;
    private String claveSemanal;
    private String claveMensual;

    private final Contadores diario = new Contadores();
    private final Contadores semanal = new Contadores();
    private final Contadores mensual = new Contadores();
    private final Contadores total = new Contadores();

    private boolean sucio;

    /**
     * The keys are set here so queries made before load already count against today.
     */
    public Statistics(JavaPlugin plugin, Database db) {
        this.plugin = plugin;
        this.db = db;
        this.archivo = new File(plugin.getDataFolder(), "stats.yml");
        LocalDate hoy = LocalDate.now();
        claveDiaria = claveDia(hoy);
        claveSemanal = claveSemana(hoy);
        claveMensual = claveMes(hoy);
    }

    /** Lee los contadores del disco (o de la base) y marca la fecha contra la que se cuenta. */
    public synchronized void load() {
        LocalDate hoy = LocalDate.now();
        claveDiaria = claveDia(hoy);
        claveSemanal = claveSemana(hoy);
        claveMensual = claveMes(hoy);
        // The counters are cleared so calling load again replaces them instead of adding the
        // disk values on top.
        diario.limpiar();
        semanal.limpiar();
        mensual.limpiar();
        total.limpiar();
        sucio = false;
        if (db != null) {
            try {
                replace(db.readStats(periods()));
            } catch (SQLException e) {
                plugin.getLogger().severe("Could not read the statistics: " + e.getMessage());
            }
            return;
        }
        if (!archivo.exists()) {
            return; // primera vez, o estadísticas borradas a mano: empezar en cero
        }
        YamlConfiguration y = YamlConfiguration.loadConfiguration(archivo);
        // The total has no period key; it is read as is.
        leerContadores(y.getConfigurationSection("total"), total);
        // De cada período solo se recupera la clave actual (mismo día, misma
        // semana, mismo mes); las demás se descartan.
        cargarPeriodo(y.getConfigurationSection("daily"), claveDiaria, diario);
        cargarPeriodo(y.getConfigurationSection("weekly"), claveSemanal, semanal);
        cargarPeriodo(y.getConfigurationSection("monthly"), claveMensual, mensual);
    }

    /** Se sumó la apertura de {@code n} llaves de {@code caja} (todo el lote
     *  junto). El total general y los tres períodos suben a la vez: son
     *  contadores distintos del mismo suceso, no repartos. */
    public synchronized void addOpening(String caja, int n) {
        // A count of zero or less is ignored, so the counters only grow.
        if (caja == null || caja.isEmpty() || n <= 0) return;
        // Periods are rolled first, so a count made after midnight does not land in the previous
        // day.
        actualizarPeriodos();
        // Crate ids are lowercased when adding, querying and loading, so "Oro" and "oro" share a
        // counter. Prize names keep their case.
        String id = caja.toLowerCase(Locale.ROOT);
        diario.sumarApertura(id, n);
        semanal.sumarApertura(id, n);
        mensual.sumarApertura(id, n);
        total.sumarApertura(id, n);
        queue(id, "", n);
        sucio = true;
    }

    /** Salió el premio {@code premio} de una tirada de {@code caja}. */
    public synchronized void addReward(String caja, String premio) {
        if (caja == null || caja.isEmpty() || premio == null || premio.isEmpty()) return;
        actualizarPeriodos();
        String id = caja.toLowerCase(Locale.ROOT);
        diario.sumarPremio(id, premio, 1);
        semanal.sumarPremio(id, premio, 1);
        mensual.sumarPremio(id, premio, 1);
        total.sumarPremio(id, premio, 1);
        queue(id, premio, 1);
        sucio = true;
    }

    /** Aperturas de {@code caja} en el período. 0 si nadie la ha abierto,
     *  también si no existe. */
    public synchronized long openings(String caja, Period p) {
        if (caja == null || caja.isEmpty() || p == null) return 0L;
        actualizarPeriodos();
        return contadores(p).aperturas(caja.toLowerCase(Locale.ROOT));
    }

    /** Cuántas veces salió {@code premio} de {@code caja} en el período. */
    public synchronized long rewards(String caja, String premio, Period p) {
        if (caja == null || caja.isEmpty() || premio == null || premio.isEmpty() || p == null) return 0L;
        actualizarPeriodos();
        return contadores(p).premios(caja.toLowerCase(Locale.ROOT), premio);
    }

    /** Vuelca los contadores a su archivo. Sin cambios que guardar, no hace
     *  nada. With a database, adds what was counted to it and reads every server's counts back. */
    public void save() {
        Runnable escritura = prepare();
        if (escritura == null) return;
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, escritura);
        } else {
            // Con el plugin desactivado no se pueden programar tareas:
            // se escribe en este mismo hilo.
            escritura.run();
        }
    }

    /** Saves on the next tick, once however many limited rewards were given in this one. */
    public void saveSoon() {
        // While disabling no task can be scheduled; close saves then.
        if (soon || !plugin.isEnabled()) return;
        soon = true;
        Bukkit.getScheduler().runTask(plugin, () -> {
            soon = false;
            save();
        });
    }

    /** Writes what is pending on this thread, after a save still running. */
    public void close() {
        synchronized (bloqueoEscritura) {
            saving = false;
            Runnable escritura = prepare();
            if (escritura != null) escritura.run();
        }
    }

    /** The write that a save hands off, taken under the lock; null when there is nothing to do. */
    private synchronized Runnable prepare() {
        // A roll-over can set sucio with no new counts. That lets a closed period be removed from
        // the file.
        actualizarPeriodos();
        if (db != null) {
            if (saving) return null;
            saving = true;
            Map<Database.StatKey, Long> deltas = pending;
            pending = new HashMap<>();
            return () -> push(deltas);
        }
        if (!sucio) return null;
        YamlConfiguration y = new YamlConfiguration();
        // Empty counters write no section. Only the current key of each period is written, so
        // older keys drop out of the file.
        if (!total.vacio()) escribirContadores(y.createSection("total"), total);
        if (!diario.vacio()) escribirContadores(y.createSection("daily").createSection(claveDiaria), diario);
        if (!semanal.vacio()) escribirContadores(y.createSection("weekly").createSection(claveSemanal), semanal);
        if (!mensual.vacio()) escribirContadores(y.createSection("monthly").createSection(claveMensual), mensual);
        String texto = y.saveToString();
        // The flag is cleared before the write is handed off. Counts added afterwards mark it
        // dirty again.
        sucio = false;
        return () -> escribirSeguro(texto);
    }

    /** Adds the deltas to the stats table, then reads back every server's counts. */
    private void push(Map<Database.StatKey, Long> deltas) {
        synchronized (bloqueoEscritura) {
            Map<Database.StatKey, Long> left = deltas;
            try {
                db.addStats(left);
                left = Map.of();
                List<String> k = periods();
                // Once a day the rows of closed periods are removed (the total's key is never older).
                if (!k.get(1).equals(cleaned)) {
                    db.cleanStats(k.get(1), k.get(2), k.get(3));
                    cleaned = k.get(1);
                }
                replace(db.readStats(k));
            } catch (SQLException e) {
                // What was not added waits for the next save, with what was counted meanwhile.
                synchronized (this) {
                    left.forEach((key, n) -> pending.merge(key, n, Long::sum));
                }
                plugin.getLogger().severe("Could not save the statistics: " + e.getMessage());
            } finally {
                saving = false;
            }
        }
    }

    /** With a database, a count is also kept for the next save under each period's key. */
    private void queue(String crate, String reward, long n) {
        if (db == null) return;
        for (String period : periods()) pending.merge(new Database.StatKey(period, crate, reward), n, Long::sum);
    }

    private synchronized List<String> periods() {
        return List.of(TOTAL_KEY, claveDiaria, claveSemanal, claveMensual);
    }

    /** The counters become the database's rows plus what is still pending. */
    private synchronized void replace(Map<Database.StatKey, Long> rows) {
        diario.limpiar();
        semanal.limpiar();
        mensual.limpiar();
        total.limpiar();
        rows.forEach(this::add);
        pending.forEach(this::add);
    }

    /** Adds one row to the counter of its period; rows of other periods are skipped. */
    private void add(Database.StatKey k, long n) {
        String p = k.period();
        Contadores c = p.equals(TOTAL_KEY) ? total : p.equals(claveDiaria) ? diario
                : p.equals(claveSemanal) ? semanal : p.equals(claveMensual) ? mensual : null;
        if (c == null) return;
        // An empty reward is the crate's openings counter.
        if (k.reward().isEmpty()) c.sumarApertura(k.crate(), n);
        else c.sumarPremio(k.crate(), k.reward(), n);
    }

    /** Adds stats.yml to the database and renames it stats.yml.imported. Without a database or
     *  file, 0; -1 if it failed. */
    public CompletableFuture<Integer> importYamlAsync() {
        if (db == null || !archivo.exists()) return CompletableFuture.completedFuture(0);
        return CompletableFuture.supplyAsync(this::importFile);
    }

    /** Every period key of the file is added as it is; closed ones go at the next clean-up. */
    private int importFile() {
        synchronized (bloqueoEscritura) {
            // An earlier import may have moved the file already.
            if (!archivo.exists()) return 0;
            YamlConfiguration y = YamlConfiguration.loadConfiguration(archivo);
            Map<Database.StatKey, Long> rows = new HashMap<>();
            Contadores c = new Contadores();
            leerContadores(y.getConfigurationSection("total"), c);
            toRows(TOTAL_KEY, c, rows);
            for (String name : List.of("daily", "weekly", "monthly")) {
                ConfigurationSection sec = y.getConfigurationSection(name);
                if (sec == null) continue;
                for (String period : sec.getKeys(false)) {
                    c = new Contadores();
                    leerContadores(sec.getConfigurationSection(period), c);
                    toRows(period, c, rows);
                }
            }
            try {
                db.addStats(rows);
            } catch (SQLException e) {
                plugin.getLogger().severe("Could not import stats.yml (the file was kept): " + e.getMessage());
                return -1;
            }
            try {
                Files.move(archivo.toPath(), archivo.toPath().resolveSibling("stats.yml.imported"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                plugin.getLogger().warning("stats.yml was imported but could not be renamed to"
                        + " stats.yml.imported: " + e.getMessage());
            }
            return rows.size();
        }
    }

    private static void toRows(String period, Contadores c, Map<Database.StatKey, Long> out) {
        c.aperturas.forEach((crate, n) -> out.put(new Database.StatKey(period, crate, ""), n));
        c.premios.forEach((crate, map) -> map.forEach((reward, n) ->
                out.put(new Database.StatKey(period, crate, reward), n)));
    }

    private Contadores contadores(Period p) {
        return switch (p) {
            case DAILY -> diario;
            case WEEKLY -> semanal;
            case MONTHLY -> mensual;
            case TOTAL -> total;
        };
    }

    /**
     * Si ha cambiado el día, la semana o el mes, el contador de ese período
     * empieza de cero. Si tenía datos, se marca como sucio para que el
     * siguiente guardado quite del archivo el período cerrado.
     */
    private void actualizarPeriodos() {
        // LocalDate.now uses the system default time zone, so periods roll at local midnight.
        LocalDate hoy = LocalDate.now();
        String d = claveDia(hoy);
        if (!d.equals(claveDiaria)) {
            // Only a closed period that had data needs rewriting. An empty one was never in the
            // file.
            if (!diario.vacio()) sucio = true;
            claveDiaria = d;
            diario.limpiar();
        }
        String s = claveSemana(hoy);
        if (!s.equals(claveSemanal)) {
            if (!semanal.vacio()) sucio = true;
            claveSemanal = s;
            semanal.limpiar();
        }
        String m = claveMes(hoy);
        if (!m.equals(claveMensual)) {
            if (!mensual.vacio()) sucio = true;
            claveMensual = m;
            mensual.limpiar();
        }
    }

    /** Del bloque de un período en el disco se recuerda solo la clave que
     *  cuenta. Las demás son viejas: se purgan en el siguiente guardado. */
    private void cargarPeriodo(ConfigurationSection sec, String claveActual, Contadores destino) {
        if (sec == null) return;
        for (String clave : sec.getKeys(false)) {
            if (clave.equals(claveActual)) {
                leerContadores(sec.getConfigurationSection(clave), destino);
            } else {
                // Any stale key makes the data dirty, so the next save rewrites the file without
                // it.
                sucio = true;
            }
        }
    }

    private static void leerContadores(ConfigurationSection sec, Contadores destino) {
        if (sec == null) return;
        ConfigurationSection opens = sec.getConfigurationSection("opens");
        if (opens != null) {
            for (String caja : opens.getKeys(false)) {
                long v = opens.getLong(caja);
                // Counts of zero or less are skipped. Crate keys are lowercased to match the other
                // paths.
                if (v > 0) destino.aperturas.put(caja.toLowerCase(Locale.ROOT), v);
            }
        }
        ConfigurationSection rewards = sec.getConfigurationSection("rewards");
        if (rewards != null) {
            for (String caja : rewards.getKeys(false)) {
                ConfigurationSection sc = rewards.getConfigurationSection(caja);
                // An entry that is not a section is skipped.
                if (sc == null) continue;
                Map<String, Long> mapa = destino.premios.computeIfAbsent(
                    caja.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
                for (String premio : sc.getKeys(false)) {
                    long v = sc.getLong(premio);
                    if (v > 0) mapa.put(premio, v);
                }
            }
        }
    }

    /** opens.&lt;caja&gt; + rewards.&lt;caja&gt;.&lt;premio&gt;: la misma forma para
     *  los cuatro contadores. */
    private static void escribirContadores(ConfigurationSection destino, Contadores c) {
        if (!c.aperturas.isEmpty()) {
            ConfigurationSection opens = destino.createSection("opens");
            c.aperturas.forEach(opens::set);
        }
        if (!c.premios.isEmpty()) {
            ConfigurationSection rewards = destino.createSection("rewards");
            c.premios.forEach((caja, mapa) -> {
                if (mapa.isEmpty()) return;
                ConfigurationSection sc = rewards.createSection(caja);
                mapa.forEach(sc::set);
            });
        }
    }

    // Mismo criterio que DataStore: archivo temporal y renombre, para que
    // un corte a medio guardado deje intacto el stats.yml anterior.
    private void escribirSeguro(String texto) {
        // Async tasks can overlap. The lock keeps two writers off the shared .tmp file.
        synchronized (bloqueoEscritura) {
            try {
                File padre = archivo.getParentFile();
                if (padre != null) padre.mkdirs();
                File tmp = new File(padre, archivo.getName() + ".tmp");
                Files.writeString(tmp.toPath(), texto, StandardCharsets.UTF_8);
                try {
                    Files.move(tmp.toPath(), archivo.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException atomicidadNoSoportada) {
                    // Algún sistema de archivos no garantiza mover atómicamente;
                    // usamos el reemplazo normal, que al menos ya no escribe
                    // directamente sobre el archivo bueno.
                    Files.move(tmp.toPath(), archivo.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save the statistics: " + e.getMessage());
            }
        }
    }

    private static String claveDia(LocalDate fecha) {
        // The ISO form yyyy-mm-dd is unique per day and sorts as plain text.
        return fecha.toString(); // aaaa-mm-dd: ordena sola y no se repite
    }

    // Semana ISO: año basado en semanas y número de semana, con la forma
    // aaaa-Www.
    private static String claveSemana(LocalDate fecha) {
        // The week-based year is used instead of getYear because the first days of January can
        // belong to the previous year's last week.
        int anio = fecha.get(IsoFields.WEEK_BASED_YEAR);
        int semana = fecha.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        // Zero padding keeps the keys of equal length, for example week 5 becomes W05.
        return String.format(Locale.ROOT, "%04d-W%02d", anio, semana);
    }

    private static String claveMes(LocalDate fecha) {
        // The month is zero-padded, so March becomes "-03".
        return String.format(Locale.ROOT, "%04d-%02d", fecha.getYear(), fecha.getMonthValue());
    }
}
