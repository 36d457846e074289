/*
 * Stores the player data that several servers share in SQL, through a Dialect that supplies the
 * driver, the URL, the schema and the few statements whose syntax differs. open loads the driver,
 * builds the instance and runs init. init creates the tables, migrates older schemas, measures the
 * database clock and frees the locks this server left behind. Every later call runs on the calling
 * thread's own connection. A player is locked by acquire, renewed by sync or save, and freed by
 * release or by save with release set; every deadline is compared with now(), which adds the
 * measured clock offset. Queued openings enter through queue, are read by read or sync, and are
 * moved by save into the applied table, where a retried queue can find them.
 */
package io.github.gallelix.data.sql;

import java.io.File;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The SQL storage of the player data shared by the servers: the player rows with their locks, the queued
 * crate openings, the openings counters, the statistics and the openings log.
 *
 * <p>Every method blocks on the database. Each thread keeps its own connection.
 */
public final class Database
{
    /** A dialect the database can run against. */
    public interface Dialect
    {
        /** Human readable dialect name. */
        String name();

        /** JDBC driver class name. */
        String driver();

        /** JDBC url built from the config section and the plugin folder. */
        String url(ConfigurationSection storage, File dataFolder);

        /** Connection properties. */
        Properties properties(ConfigurationSection storage);

        /** Statements creating the tables, with the given table prefix. */
        java.util.List<String> schema(String prefix);

        /** The insert-if-absent verb, followed by {@code INTO} in the statements. */
        String insertIgnore();

        /** Suffixes turning an {@code INSERT} into an upsert on {@code keys}: add to or overwrite {@code value}. */
        String upsertAdd(String keys, String value);
        /**
         * Overwrites value when the keys already exist; it is used for the schema stamp and the
         * openings counters, while upsertAdd is used by addStats so deltas accumulate.
         */
        String upsertSet(String keys, String value);

        /** Sets up a newly opened connection. */
        default void prepare(java.sql.Connection connection) throws SQLException
        {
        }

        /** Whether more than one server may share this database at once. */
        boolean shared();

        /** Idempotent {@code CREATE INDEX}. A dialect without {@code IF NOT EXISTS} keeps the default and
         * swallows the resulting "already exists" via {@link #indexExists}. */
        default String createIndex(String index, String table, String columns)
        {
            // With IF NOT EXISTS a second run does nothing and does not fail, so indexExists is
            // never needed with this default.
            return "CREATE INDEX IF NOT EXISTS " + index + " ON " + table + " (" + columns + ")";
        }

        /** Whether a {@link #createIndex} failure just means the index is already there. */
        default boolean indexExists(SQLException error)
        {
            // Returning false makes the private createIndex rethrow every failure, which fits the
            // IF NOT EXISTS default because that statement does not fail on an existing index.
            return false;
        }

        /** Deletes at most {@code limit} rows matching {@code where}. The default bounds the delete through a
         * subselect on the id. */
        default String deleteLimited(String table, String where)
        {
            // Parameters bind in order: first those inside where, then the LIMIT. cleanLog(long,
            // int) sets the cutoff at 1 and the limit at 2, so an override must keep that order.
            return "DELETE FROM " + table + " WHERE id IN (SELECT id FROM " + table
                    + " WHERE " + where + " LIMIT ?)";
        }

        /** SQL returning the clock of the database itself in milliseconds (one row), or {@code null} when the
         * clock of this server is used. The player locks carry deadlines written by other servers, so they are
         * compared against the clock of the database rather than each server's own. */
        default String clock()
        {
            // A null here makes refreshClock return at once and leaves clockOffset at 0, so now()
            // is then this server's own clock.
            return null;
        }
    }

    /** A crate opening queued for a player. */
    public record Op(long id, UUID uuid, String crate, int amount)
    {
    }

    /** A player's stored data ({@code ""} when there is none) and the openings queued for them. */
    public record Row(String data, java.util.List<Op> ops)
    {
    }

    /** One statistics counter: a reward given for a crate within a named calendar period. */
    public record StatKey(String period, String crate, String reward)
    {
    }

    /**
     * One row of the openings history: who opened {@code crate}, when, and what the opening gave
     * ({@code rewards}).
     */
    public record LogEntry(long when, UUID uuid, String name, String crate,
                           String rewards)
    {
    }

    /** One open JDBC connection and when it was last used, for the staleness check. */
    private static final class Link
    {
        /**
         * Null until the first connection() call on the thread, and again after a failed check,
         * until the next call opens a replacement.
         */
        java.sql.Connection connection;
        /**
         * Updated on every connection() call. A gap of 30 seconds or more since then makes the
         * next call run isValid before reusing the connection.
         */
        long lastUse;
    }

    /**
     * Used for the data folder, the logger and, when the id file fails, the server port in
     * serverId.
     */
    private final JavaPlugin plugin;
    private final Dialect dialect;
    /**
     * Built once by the dialect; every connection on every thread is opened with this url and the
     * properties below.
     */
    private final String url;
    private final Properties properties;
    /**
     * Already stripped to letters, digits and underscores; it is put in front of every table and
     * index name.
     */
    private final String tablePrefix;
    /**
     * Written into lock_server and used as the source of queued ops, so every lock, renewal and
     * release is matched against it.
     */
    private final String server;
    /** Identifies THIS server process, so the database can spot when two servers answer to the same
     * {@link #server} id. */
    private final String instance = java.util.UUID.randomUUID().toString();
    /** How long a player lock is valid without a renewal (milliseconds). */
    private final long lockMillis;
    /** One connection per thread. */
    private final ThreadLocal<Link> links = ThreadLocal.withInitial(Link::new);
    /** Every connection opened, to close them all on disable. */
    private final java.util.List<java.sql.Connection> all = java.util.Collections.synchronizedList(
            new java.util.ArrayList<>());
    /** Set once the first heartbeat wrote its row: a later take-over by a different instance then means
     * another running server is sharing this {@code server} id. */
    private volatile boolean heartbeatWritten;
    /** Whether that duplicate warning was already printed (once per run, not every sync). */
    private volatile boolean duplicateWarned;
    /** The database's clock minus this server's one, measured at {@code clockChecked}: locks are
     * compared against the clock of the database, so servers with different system times agree on
     * whether a lock is still live. */
    private volatile long clockOffset;
    /**
     * Wall time of the last refreshClock attempt; sync measures again once it is more than 60
     * seconds old.
     */
    private volatile long clockChecked;
    /**
     * Makes a failing clock query log its warning only once per run.
     */
    private volatile boolean clockWarned;
    /** What was last written for each player: synced openings are re-sent only when they changed. */
    private final java.util.Map<UUID, java.util.Map<String, Integer>> savedOpenings = new java.util.concurrent.ConcurrentHashMap<>();
    /** Whether the players table carries the lowercase name column. */
    private volatile boolean nameColumn;
    /**
     * True only when name_lower exists and the schema stamp is 1 or more, meaning the column was
     * backfilled and indexed; uuidByName then queries name_lower first.
     */
    private volatile boolean nameIndexed;

    /**
     * Target schema version: step 1 adds and indexes name_lower, step 2 indexes the log by crate.
     * migrate returns at once when the stamp already reaches it.
     */
    private static final int SCHEMA = 2;
    /** Players renewed per lock renewal {@code UPDATE}. */
    private static final int RENEW_BATCH = 200;

    /**
     * Reached only through open, which has loaded the driver and resolved the server id; no
     * connection is opened here.
     */
    private Database(final JavaPlugin plugin, final Dialect dialect, final ConfigurationSection storage,
                     final String server, final long lockMillis)
    {
        this.plugin = plugin;
        this.dialect = dialect;
        this.url = dialect.url(storage, plugin.getDataFolder());
        this.properties = dialect.properties(storage);
        // The prefix is concatenated into the statements, not bound, so the next line keeps only
        // letters, digits and underscores: a configured "my-lc." becomes "mylc".
        this.tablePrefix = storage.getString("table-prefix", "lc_").replaceAll("[^A-Za-z0-9_]", "");
        this.server = server;
        this.lockMillis = lockMillis;
    }

    /** Opens the database, creates the schema as needed and clears the locks this server held. Throws a
     * {@link SQLException} when it cannot connect. */
    public static Database open(final JavaPlugin plugin, final ConfigurationSection storage, final Dialect dialect,
                                final int syncSeconds) throws SQLException
    {
        try
        {
            // Loading the class by name registers the driver with DriverManager before any
            // connection is requested.
            Class.forName(dialect.driver());
        }
        catch (final ClassNotFoundException error)
        {
            // A missing driver becomes an SQLException, so callers handle every startup failure
            // through the one type open declares.
            throw new SQLException("JDBC driver " + dialect.driver() + " not found (it comes with Paper).");
        }
        final String id = serverId(plugin, storage);
        // A held lock lives 10 sync intervals (at least 30 seconds) without a renewal.
        final long lock = Math.max(30000L, syncSeconds * 10000L);
        final Database db = new Database(plugin, dialect, storage, id, lock);
        // init runs before the instance is returned, so no caller sees a Database whose tables or
        // lock release are still pending; its SQLException leaves open unchanged.
        db.init();
        return db;
    }

    /** This server's identity: the configured {@code storage.server-id}, otherwise a random id persisted
     * to {@code server-id.txt} (so reloads and restarts keep one identity). */
    private static String serverId(final JavaPlugin plugin, final ConfigurationSection storage)
    {
        // A missing or blank setting falls back to the persisted id; a configured id longer than
        // 64 characters is cut to its first 64.
        final String id = storage.getString("server-id", "").trim();
        if (!id.isEmpty())
            return id.length() > 64 ? id.substring(0, 64) : id;
        final java.io.File f = new java.io.File(plugin.getDataFolder(), "server-id.txt");
        try
        {
            // A file that exists but holds only whitespace is ignored and overwritten with a new
            // id below.
            if (f.exists())
            {
                final String saved = java.nio.file.Files.readString(f.toPath(),
                        java.nio.charset.StandardCharsets.UTF_8).trim();
                if (!saved.isEmpty())
                    return saved;
            }
            // "server-" plus the first 8 characters of a random UUID. The trailing line separator
            // is removed by trim on the next read.
            final String generated = "server-" + java.util.UUID.randomUUID().toString().substring(0, 8);
            java.nio.file.Files.writeString(f.toPath(), generated + System.lineSeparator(),
                    java.nio.charset.StandardCharsets.UTF_8);
            return generated;
        }
        catch (final java.io.IOException error)
        {
            // When the file cannot be read or written, the id comes from the port instead; it is
            // not persisted and stays the same only as long as the port does.
            return "server-" + plugin.getServer().getPort();
        }
    }

    /** This server's id in the shared database. */
    public String server()
    {
        return this.server;
    }

    /** The name of the dialect in use. */
    public String type()
    {
        return this.dialect.name();
    }

    /** Whether several servers may share this database. */
    public boolean shared()
    {
        return this.dialect.shared();
    }

    /**
     * The order of steps matters. The tables come first, then the applied table and its index,
     * then the week sweep and migrate. The column probes read what migrate left, and the clock is
     * measured before this server's locks are released.
     */
    private void init() throws SQLException
    {
        java.sql.Connection c = this.connection();
        try (final Statement st = c.createStatement())
        {
            // Each dialect statement runs on its own. init runs on every start, so these
            // statements must succeed against existing tables.
            for (final String sql : this.dialect.schema(this.tablePrefix))
                st.execute(sql);
        }
        // Applied ops table: the queued openings already applied, so a retried queue is not applied twice.
        try (final Statement st = c.createStatement())
        {
            // source and created are kept, so queue with retry can still find an op after save has
            // deleted it from the ops table.
            st.execute("CREATE TABLE IF NOT EXISTS " + this.tablePrefix + "ops_done ("
                    + "source VARCHAR(64) NOT NULL, created BIGINT NOT NULL, uuid CHAR(36) NOT NULL, "
                    + "crate VARCHAR(64) NOT NULL, amount INT NOT NULL, done BIGINT NOT NULL)");
        }
        // Sweep the applied ops older than a week.
        this.createIndex(c, this.tablePrefix + "ops_done_key", this.tablePrefix + "ops_done",
                "source, created");
        try (final PreparedStatement ps = c.prepareStatement("DELETE FROM " + this.tablePrefix
                + "ops_done WHERE done < ?"))
        {
            // 604800000 ms is 7 × 24 × 3600 × 1000, one week, measured on this server's clock
            // rather than now().
            ps.setLong(1, System.currentTimeMillis() - 604800000L);
            ps.executeUpdate();
        }
        this.migrate(c);
        // Fetched again through connection() so that a closed link is replaced before the probes
        // below.
        c = this.connection();
        this.nameColumn = this.hasColumn(c, this.tablePrefix + "players", "name_lower");
        // A column added while the migration failed before its stamp leaves version 0, so lookups
        // keep using LOWER(name) until the index is stamped.
        this.nameIndexed = this.nameColumn && this.schemaVersion(c) >= 1;
        // Measured here, before the release below, so every later lock comparison already uses the
        // database's clock.
        this.refreshClock(c);
        // Locks without a renewal expire by themselves; the ones of this server are released at once.
        try (final PreparedStatement ps = c.prepareStatement("UPDATE " + this.tablePrefix
                + "players SET lock_server = NULL, lock_until = 0 WHERE lock_server = ?"))
        {
            // Only locks naming this server id are cleared, whatever their deadline; locks of
            // other servers are left to expire.
            ps.setString(1, this.server);
            final int n = ps.executeUpdate();
            if (n > 0)
                this.plugin.getLogger().info("Released " + n + " player lock(s) left by this server (" + this.server + ").");
        }
    }

    /** Upgrades a database left behind by an older version (additive only): adds the indexed lowercase
     * name column, and builds the openings log index by crate in the background. A failure here is not
     * fatal: it is tried again on the next start. */
    private void migrate(final java.sql.Connection c) throws SQLException
    {
        // An unreadable or missing stamp reads as 0, so every step below is tried.
        final int version = this.schemaVersion(c);
        // Version 2 or above skips everything, including the background thread.
        if (version >= SCHEMA)
            return;
        if (version < 1)
        {
            final String players = this.tablePrefix + "players";
            try
            {
                // The probe runs first so a database that already has the column skips the ALTER.
                if (!this.hasColumn(c, players, "name_lower"))
                    try
                    {
                        try (final Statement st = c.createStatement())
                        {
                            // VARCHAR(32) matches the 32-character cut that save applies to
                            // lowercase names.
                            st.execute("ALTER TABLE " + players + " ADD COLUMN name_lower VARCHAR(32)");
                        }
                    }
                    catch (final SQLException error)
                    {
                        // Another server may have added the column meanwhile.
                        if (!this.hasColumn(c, players, "name_lower"))
                            throw error;
                    }
                // Only rows with a name and no lowercase copy are filled, so a rerun after a
                // partial failure leaves filled rows alone.
                try (final Statement st = c.createStatement())
                {
                    st.executeUpdate("UPDATE " + players + " SET name_lower = LOWER(name) "
                            + "WHERE name IS NOT NULL AND name_lower IS NULL");
                }
                // Goes through createIndex, so an index that already exists is tolerated where the
                // dialect says so.
                this.createIndex(c, this.tablePrefix + "players_name", players, "name_lower");
                // Stamped 1 only after the column, the backfill and the index all succeeded; a
                // start that finds version 1 skips this block.
                this.setSchemaVersion(c, 1);
            }
            catch (final SQLException error)
            {
                this.plugin.getLogger().warning("Could not add the indexed name column to the players table "
                        + "(it is tried again on the next start; looking players up by name stays slow "
                        + "meanwhile): " + error.getMessage());
                // Returning here also skips the log index build, so version 2 is never stamped
                // while step 1 is undone.
                return;
            }
        }
        // compareAndSet lets at most one build run in this process at a time; a second call while
        // one is still running starts nothing.
        if (version < 2 && this.migratingLog.compareAndSet(false, true))
        {
            // Building the log index by crate can take long on a big log: a daemon thread does it so startup
            // never waits, and every start retries until the version is stamped.
            final Thread t = new Thread(() ->
            {
                try
                {
                    // The migration thread gets its own connection through the ThreadLocal, so the
                    // long build never holds the startup thread's connection. The connection stays
                    // tracked in all until close.
                    final java.sql.Connection mc = this.connection();
                    // No network timeout on this connection: the index build may take long.
                    try
                    {
                        // The executor with timeout 0 means no network timeout. Drivers that
                        // reject the call, or do not implement it, leave the connection as it was.
                        mc.setNetworkTimeout(Runnable::run, 0);
                    }
                    catch (final SQLException | UnsupportedOperationException | AbstractMethodError ignored)
                    {
                    }
                    this.createIndex(mc, this.tablePrefix + "log_crate", this.tablePrefix + "log", "crate, id");
                    // SCHEMA is stamped only after the index exists, so a failure or shutdown
                    // during the build leaves version 1 and the next start tries again.
                    this.setSchemaVersion(mc, SCHEMA);
                    this.plugin.getLogger().info("Openings log index by crate created.");
                }
                catch (final SQLException | RuntimeException error)
                {
                    this.plugin.getLogger().warning("Could not create the index of the openings log by crate "
                            + "(it is tried again on the next start): " + error.getMessage());
                }
                finally
                {
                    // Cleared in finally, whether the build succeeded or not, so a later attempt
                    // may start.
                    this.migratingLog.set(false);
                }
            }, "GalleLix-migrate");
            // As a daemon the thread does not keep the JVM alive if shutdown comes during a long
            // build.
            t.setDaemon(true);
            t.start();
        }
    }

    /** Guards the single-flight of the background index build. */
    private final java.util.concurrent.atomic.AtomicBoolean migratingLog = new java.util.concurrent.atomic.AtomicBoolean();

    /** The schema version stamped in {@code <prefix>meta}; a missing or unreadable value counts as 0, so
     * every upgrade is tried again. */
    private int schemaVersion(final java.sql.Connection c) throws SQLException
    {
        try (final PreparedStatement ps = c.prepareStatement(
                "SELECT v FROM " + this.tablePrefix + "meta WHERE k = ?"))
        {
            // The version lives in the key/value meta table under the key "schema".
            ps.setString(1, "schema");
            try (final ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                    try
                    {
                        // String.valueOf turns a NULL value into the text "null", which fails to
                        // parse and falls through to 0 like any other bad value.
                        return Integer.parseInt(String.valueOf(rs.getString(1)).trim());
                    }
                    catch (final NumberFormatException ignored)
                    {
                    }
            }
        }
        return 0;
    }

    /** Stamps the schema version (portable upsert, same template as every other table). */
    private void setSchemaVersion(final java.sql.Connection c, final int version) throws SQLException
    {
        // The version is stored as text in v; upsertSet overwrites an existing "schema" row, so
        // repeated stamps keep a single row.
        try (final PreparedStatement ps = c.prepareStatement("INSERT INTO " + this.tablePrefix + "meta (k, v) "
                + "VALUES (?, ?)" + this.dialect.upsertSet("k", "v")))
        {
            ps.setString(1, "schema");
            ps.setString(2, Integer.toString(version));
            ps.executeUpdate();
        }
    }

    /** Whether a table already carries a column (a metadata probe, no rows read). */
    private boolean hasColumn(final java.sql.Connection c, final String table, final String column)
    {
        // WHERE 1 = 0 reads no rows, but the query still fails when the column or table is absent.
        // Any SQLException, not only a missing column, reads as false.
        try (final Statement st = c.createStatement();
             final ResultSet rs = st.executeQuery("SELECT " + column + " FROM " + table + " WHERE 1 = 0"))
        {
            return true;
        }
        catch (final SQLException error)
        {
            return false;
        }
    }

    /** {@code CREATE INDEX}, swallowing only the "already exists" answer of the dialect. */
    private void createIndex(final java.sql.Connection c, final String name, final String table,
                             final String columns) throws SQLException
    {
        try (final Statement st = c.createStatement())
        {
            // The dialect decides the statement text; the default carries IF NOT EXISTS.
            st.execute(this.dialect.createIndex(name, table, columns));
        }
        catch (final SQLException error)
        {
            // Only failures the dialect recognises as an existing index are swallowed; anything
            // else reaches the caller.
            if (!this.dialect.indexExists(error))
                throw error;
        }
    }

    /** Re-reads the clock of the database so the player locks are compared against one agreed moment,
     * not against whatever each server's own clock claims. */
    private void refreshClock(final java.sql.Connection c)
    {
        // Dialects without a clock query keep offset 0 and never set clockChecked, so sync calls
        // here every time and returns at once.
        final String sql = this.dialect.clock();
        if (sql == null)
            return;
        // Read before and after the query so the database value can be compared with the midpoint
        // of the round trip.
        final long before = System.currentTimeMillis();
        try (final Statement st = c.createStatement(); final ResultSet rs = st.executeQuery(sql))
        {
            final long after = System.currentTimeMillis();
            // A round trip longer than two seconds says nothing about the database's clock: keep the
            // previous offset rather than measuring one against a congested moment.
            if (rs.next() && after - before < 2000L)
            {
                // For example, with before = T and after = T + 200 the midpoint is T + 100, and a
                // database value of T + 350 sets the offset to +250. This assumes the database
                // answered halfway through the round trip.
                final long database = rs.getLong(1);
                if (database > 1500000000000L) // plausibly millis, not a misconfigured column
                    this.clockOffset = database - (before + after) / 2L;
            }
        }
        catch (final SQLException error)
        {
            // On failure the previous offset is kept, and the warning is logged only once.
            if (!this.clockWarned)
            {
                this.clockWarned = true;
                this.plugin.getLogger().warning("Could not read the clock of the database (using the clock of "
                        + "this server for the player locks): " + error.getMessage());
            }
        }
        // Stamped even after a failure or a discarded sample, so sync tries again at most about
        // once a minute instead of on every call.
        this.clockChecked = System.currentTimeMillis();
    }

    /** The clock the player locks are compared against (the plain clock when no offset was measured). */
    private long now()
    {
        // The offset is 0 until a sample is accepted, so the plain clock of this server is used
        // until then.
        return System.currentTimeMillis() + this.clockOffset;
    }

    // ---- connection --------------------------------------------------------

    /**
     * The thread's connection. A closed connection, or one idle for 30 seconds or more that no longer
     * validates, is replaced by a new one.
     */
    private java.sql.Connection connection() throws SQLException
    {
        // Each thread has its own Link, so threads never share a connection or its autocommit
        // state.
        final Link l = this.links.get();
        // Wall time, not now(): how long a connection has been idle is local to this server.
        final long now = System.currentTimeMillis();
        if (l.connection != null)
        {
            boolean ok;
            try
            {
                // Connections unused for 30s or more are validated first.
                ok = !l.connection.isClosed() && (now - l.lastUse < 30000L || l.connection.isValid(3));
            }
            catch (final SQLException closed)
            {
                // An exception from isClosed or isValid counts as a dead connection.
                ok = false;
            }
            if (!ok)
            {
                // closeQuietly also drops the connection from all, so close() does not visit it
                // later.
                this.closeQuietly(l.connection);
                l.connection = null;
            }
        }
        if (l.connection == null)
        {
            // The new connection gets the dialect's setup before its first statement and is
            // registered in all, so close() reaches connections opened on any thread.
            l.connection = DriverManager.getConnection(this.url, this.properties);
            this.dialect.prepare(l.connection);
            this.all.add(l.connection);
        }
        // Set on every call, so the idle check measures the time since the last request for a
        // connection.
        l.lastUse = now;
        return l.connection;
    }

    /** Closes a connection that is no longer needed and stops tracking it. */
    private void closeQuietly(final java.sql.Connection c)
    {
        // Removed from the list before closing, so the tracked list stays in step even if close
        // throws.
        this.all.remove(c);
        try
        {
            c.close();
        }
        catch (final SQLException ignored)
        {
        }
    }

    /** Closes every connection this database opened. */
    public void close()
    {
        // Iterating a synchronizedList needs its lock, which also holds back add and remove from
        // other threads until the loop ends. Threads keep their closed Link, and their next
        // connection() sees isClosed and opens a new one.
        synchronized (this.all)
        {
            for (final java.sql.Connection c : this.all)
                try
                {
                    c.close();
                }
                catch (final SQLException ignored)
                {
                }
            this.all.clear();
        }
    }

    // ---- locks -------------------------------------------------------------

    /**
     * Locks a player for this server. {@code allowOwn} lets the server that already holds the lock
     * take it again. Without it only a free or expired lock is taken. Returns {@code false} when another
     * server holds the player.
     */
    public boolean acquire(final UUID uuid, final boolean allowOwn) throws SQLException
    {
        // A new player needs both statements below on the same connection: the row insert, then
        // the conditional take.
        final java.sql.Connection c = this.connection();
        // One now() reading serves both the expiry comparison and the new deadline.
        final long now = this.now();
        // The insert-if-absent creates a row with empty data, no holder and lock_until 0 for an
        // unknown player and does nothing for a known one, so the UPDATE below always has a row to
        // test.
        try (final PreparedStatement ps = c.prepareStatement(this.dialect.insertIgnore()
                + " INTO " + this.tablePrefix + "players (uuid, data, updated, lock_until) VALUES (?, '', 0, 0)"))
        {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        }
        final String own = allowOwn ? " OR lock_server = ?" : "";
        // The WHERE makes the take a single conditional statement: it matches when there is no
        // holder, when the deadline has passed, or, with allowOwn, when this server already holds
        // the lock. Example: another server holds it until 5000; at now 6000, 5000 < 6000 and the
        // lock is taken, but at now 4000 nothing matches and false is returned.
        try (final PreparedStatement ps = c.prepareStatement("UPDATE " + this.tablePrefix
                + "players SET lock_server = ?, lock_until = ? WHERE uuid = ? AND "
                + "(lock_server IS NULL OR lock_until < ?" + own + ")"))
        {
            ps.setString(1, this.server);
            ps.setLong(2, now + this.lockMillis);
            ps.setString(3, uuid.toString());
            ps.setLong(4, now);
            if (allowOwn)
                ps.setString(5, this.server);
            // Exactly one changed row means this server now holds the lock; 0 means another server
            // holds it and its deadline has not passed.
            if (ps.executeUpdate() != 1)
                return false;
        }
        // Another server may have written the player meanwhile: forget our openings memory so the next
        // save writes the counters fresh.
        this.savedOpenings.remove(uuid);
        return true;
    }

    /** The name of the server currently holding a valid lock for the player, or {@code null}. */
    public String holder(final UUID uuid) throws SQLException
    {
        try (final PreparedStatement ps = this.connection().prepareStatement(
                "SELECT lock_server, lock_until FROM " + this.tablePrefix + "players WHERE uuid = ?"))
        {
            ps.setString(1, uuid.toString());
            try (final ResultSet rs = ps.executeQuery())
            {
                // A deadline equal to now still counts as held, the mirror of acquire's strict
                // lock_until < now. A holder whose deadline has passed yields null even though
                // lock_server is still set.
                if (rs.next() && rs.getLong(2) >= this.now())
                    return rs.getString(1);
            }
        }
        return null;
    }

    /**
     * The uuid a player name was last stored under, or {@code null} when no stored player has that name.
     * The last writer wins when several players once shared a name.
     */
    public UUID uuidByName(final String name) throws SQLException
    {
        // Players whose lowercase name was not filled in yet are still found via LOWER.
        UUID found = this.uuidByName(name, this.nameIndexed ? "name_lower" : "LOWER(name)");
        // The second, unindexed pass covers rows whose name_lower is still NULL, and runs only
        // when the indexed query found nothing.
        if (found == null && this.nameIndexed)
            found = this.uuidByName(name, "LOWER(name)");
        return found;
    }

    /**
     * column is one of two fixed expressions chosen by uuidByName(String); only the name is bound
     * as a parameter.
     */
    private UUID uuidByName(final String name, final String column) throws SQLException
    {
        try (final PreparedStatement ps = this.connection().prepareStatement("SELECT uuid FROM "
                + this.tablePrefix + "players WHERE " + column + " = ? ORDER BY updated DESC LIMIT 1"))
        {
            // Locale.ROOT keeps the lowercasing independent of the server's default locale, the
            // same rule save uses for name_lower.
            ps.setString(1, name.toLowerCase(java.util.Locale.ROOT));
            try (final ResultSet rs = ps.executeQuery())
            {
                // With ORDER BY updated DESC LIMIT 1, the row saved most recently wins when
                // several rows carry the name.
                return rs.next() ? UUID.fromString(rs.getString(1)) : null;
            }
        }
        catch (final IllegalArgumentException error)
        {
            // A stored uuid that is not a valid UUID string reads as not found instead of failing.
            return null;
        }
    }

    /** Releases the lock if held by this server. */
    public void release(final UUID uuid) throws SQLException
    {
        // The lock_server = ? condition leaves untouched a lock another server has taken
        // meanwhile.
        try (final PreparedStatement ps = this.connection().prepareStatement("UPDATE " + this.tablePrefix
                + "players SET lock_server = NULL, lock_until = 0 WHERE uuid = ? AND lock_server = ?"))
        {
            ps.setString(1, uuid.toString());
            ps.setString(2, this.server);
            ps.executeUpdate();
        }
        // The openings memory is dropped even when no row changed, so the next save after an
        // acquire writes every counter.
        this.savedOpenings.remove(uuid);
    }

    // ---- reading and saving ------------------------------------------------

    /** Loads a player: their stored data and the openings queued for them. */
    public Row read(final UUID uuid) throws SQLException
    {
        final java.sql.Connection c = this.connection();
        // Stays "" when the player has no row or the data column is NULL.
        String data = "";
        try (final PreparedStatement ps = c.prepareStatement("SELECT data FROM " + this.tablePrefix
                + "players WHERE uuid = ?"))
        {
            ps.setString(1, uuid.toString());
            try (final ResultSet rs = ps.executeQuery())
            {
                if (rs.next() && rs.getString(1) != null)
                    data = rs.getString(1);
            }
        }
        final java.util.List<Op> ops = new java.util.ArrayList<>();
        // Sorted by id, oldest first. The rows are not removed here; save moves them to the
        // applied table once they have been applied.
        try (final PreparedStatement ps = c.prepareStatement("SELECT id, crate, amount FROM " + this.tablePrefix
                + "ops WHERE uuid = ? ORDER BY id"))
        {
            ps.setString(1, uuid.toString());
            try (final ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                    ops.add(new Op(rs.getLong(1), uuid, rs.getString(2), rs.getInt(3)));
            }
        }
        return new Row(data, ops);
    }

    /**
     * Saves the player's data under this server's lock, renewing it or, with {@code release}, releasing it.
     * {@code name} is stored next to the data so the player can be found again by name. The applied queued
     * openings ({@code ops}) are moved to the applied table and the changed {@code openings} counters are
     * written, all in one transaction. Returns {@code false} when this server no longer holds the lock.
     */
    public boolean save(final UUID uuid, final String name, final String data,
                        final java.util.Map<String, Integer> openings,
                        final java.util.Collection<Long> ops, final boolean release) throws SQLException
    {
        final java.sql.Connection c = this.connection();
        final long now = this.now();
        // A null value means nothing is remembered (a fresh lock, a release or an earlier
        // failure), so every counter is written below.
        final java.util.Map<String, Integer> written = this.savedOpenings.get(uuid);
        // Read once so that the SQL text and the parameter binding below agree, even if nameColumn
        // changes while the save runs.
        final boolean lower = this.nameColumn;

        // One transaction: either everything lands or nothing does.
        c.setAutoCommit(false);
        try
        {
            // With release the lock columns are cleared and there is no deadline parameter;
            // otherwise the deadline moves to now + lockMillis. The index i below follows the same
            // two choices.
            final String lock = release ? "lock_server = NULL, lock_until = 0" : "lock_until = ?";
            // COALESCE keeps the stored name when name is null. The lock_server = ? condition ties
            // the whole transaction to still holding the lock.
            try (final PreparedStatement ps = c.prepareStatement("UPDATE " + this.tablePrefix
                    + "players SET data = ?, name = COALESCE(?, name), "
                    + (lower ? "name_lower = COALESCE(?, name_lower), " : "")
                    + "updated = ?, " + lock + " WHERE uuid = ? AND lock_server = ?"))
            {
                int i = 1;
                ps.setString(i++, data);
                ps.setString(i++, name);
                if (lower)
                    ps.setString(i++, name == null ? null : cut(name.toLowerCase(java.util.Locale.ROOT), 32));
                ps.setLong(i++, now);
                if (!release)
                    ps.setLong(i++, now + this.lockMillis);
                ps.setString(i++, uuid.toString());
                ps.setString(i, this.server);
                // Zero rows means another server holds the player, or the row is gone; the
                // rollback undoes nothing written yet, but it ends the transaction.
                if (ps.executeUpdate() != 1)
                {
                    // Lock lost: write nothing.
                    c.rollback();
                    // Dropped so that a later save, after a new acquire, writes every counter.
                    this.savedOpenings.remove(uuid);
                    return false;
                }
            }
            // Record the applied ops as done before deleting them from the queue.
            if (!ops.isEmpty())
            {
                // INSERT ... SELECT copies each op with done = now before the delete below. Rows
                // whose source is NULL are not copied, so a retry can never match them.
                try (final PreparedStatement ps = c.prepareStatement("INSERT INTO " + this.tablePrefix
                        + "ops_done (source, created, uuid, crate, amount, done) "
                        + "SELECT source, created, uuid, crate, amount, ? FROM " + this.tablePrefix
                        + "ops WHERE id = ? AND source IS NOT NULL"))
                {
                    for (final long id : ops)
                    {
                        ps.setLong(1, now);
                        ps.setLong(2, id);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                // The delete shares the transaction with the copy, so an op is never both queued
                // and recorded as applied, nor gone without its record.
                try (final PreparedStatement ps = c.prepareStatement("DELETE FROM "
                        + this.tablePrefix + "ops WHERE id = ?"))
                {
                    for (final long id : ops)
                    {
                        ps.setLong(1, id);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            // A counter is sent when nothing is remembered or its value differs. Example:
            // remembered {a=3, b=1} and openings {a=4, b=1} send only a=4. Remembered counters
            // missing from openings are left as they are.
            final java.util.List<java.util.Map.Entry<String, Integer>> changed = new java.util.ArrayList<>();
            for (final java.util.Map.Entry<String, Integer> e : openings.entrySet())
                if (written == null || !e.getValue().equals(written.get(e.getKey())))
                    changed.add(e);
            if (!changed.isEmpty())
            {
                try (final PreparedStatement ps = c.prepareStatement("INSERT INTO " + this.tablePrefix
                        + "openings (uuid, crate, amount) VALUES (?, ?, ?)"
                        + this.dialect.upsertSet("uuid, crate", "amount")))
                {
                    for (final java.util.Map.Entry<String, Integer> e : changed)
                    {
                        ps.setString(1, uuid.toString());
                        // The crate key is cut to 64 characters, like every other crate column.
                        ps.setString(2, cut(e.getKey(), 64));
                        ps.setInt(3, e.getValue());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            // The lock renewal, the move of the ops and the counters become visible together here.
            c.commit();
            // After a release the memory is dropped, since another server may write the player
            // next. Otherwise Map.copyOf stores a snapshot, so later changes to the caller's map
            // do not alter what counts as already written.
            if (release)
                this.savedOpenings.remove(uuid);
            else if (!changed.isEmpty() || written == null)
                // Remember what the store now holds, so unchanged counters are not written again.
                this.savedOpenings.put(uuid, java.util.Map.copyOf(openings));
            return true;
        }
        catch (final SQLException error)
        {
            // Forget what was written: the next save writes every counter again.
            this.savedOpenings.remove(uuid);
            try
            {
                // A failing rollback is swallowed so the original error is the one that is thrown.
                c.rollback();
            }
            catch (final SQLException ignored)
            {
            }
            throw error;
        }
        finally
        {
            try
            {
                // The connection belongs to the thread and is reused by every other method, which
                // expects each statement to commit on its own.
                c.setAutoCommit(true);
            }
            catch (final SQLException ignored)
            {
            }
        }
    }

    // ---- the queued openings -----------------------------------------------

    /** Queues openings of the crate for a player, marked with this server as their source. */
    public void queue(final UUID uuid, final String crate, final int amount) throws SQLException
    {
        // created comes from this server's clock, not now(). It only serves as an identity, paired
        // with source, for later retries.
        this.queue(uuid, crate, amount, System.currentTimeMillis(), false);
    }

    /**
     * Queues openings with their origin time. A {@code retry} first looks for a row this server already
     * wrote under the same {@code (source, created)}, queued or applied, and queues nothing then.
     */
    public void queue(final UUID uuid, final String crate, final int amount, final long created,
                      final boolean retry) throws SQLException
    {
        final java.sql.Connection c = this.connection();
        // Cut before both the retry lookup and the insert, so the lookup compares against the
        // value actually stored.
        final String crateId = cut(crate, 64);
        // Without retry nothing is looked up, so two identical calls queue twice.
        if (retry)
            // Look in the applied table too: an op already applied must not be queued a second time.
            for (final String table : new String[] {"ops", "ops_done"})
                try (final PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + this.tablePrefix + table
                        + " WHERE source = ? AND created = ? AND uuid = ? AND crate = ? "
                        + "AND amount = ? LIMIT 1"))
                {
                    // An op matches only when every stored field is equal: source, created,
                    // player, crate and amount.
                    ps.setString(1, this.server);
                    ps.setLong(2, created);
                    ps.setString(3, uuid.toString());
                    ps.setString(4, crateId);
                    ps.setInt(5, amount);
                    try (final ResultSet rs = ps.executeQuery())
                    {
                        if (rs.next())
                            return; // the earlier attempt already wrote it
                    }
                }
        // The row carries this server as source and the given created, the pair that a retry and
        // the applied table use to recognise it.
        try (final PreparedStatement ps = c.prepareStatement("INSERT INTO " + this.tablePrefix
                + "ops (uuid, crate, amount, created, source) VALUES (?, ?, ?, ?, ?)"))
        {
            ps.setString(1, uuid.toString());
            ps.setString(2, crateId);
            ps.setInt(3, amount);
            ps.setLong(4, created);
            ps.setString(5, this.server);
            ps.executeUpdate();
        }
    }

    /**
     * Renews the locks of the {@code held} players, writes this server's heartbeat and fetches the
     * openings queued for the players this server holds.
     */
    public java.util.List<Op> sync(final java.util.Collection<UUID> held) throws SQLException
    {
        final java.sql.Connection c = this.connection();
        // Re-measured when the last attempt is more than a minute old.
        if (System.currentTimeMillis() - this.clockChecked > 60000L)
            this.refreshClock(c);
        // Read after the refresh so the renewals use the latest offset.
        final long now = this.now();

        // Renew in batches: a large held set never becomes one oversized statement.
        final java.util.List<UUID> ids = new java.util.ArrayList<>(held);
        // Example: 450 held players give three UPDATEs, with 200, 200 and 50 placeholders.
        for (int from = 0; from < ids.size(); from += RENEW_BATCH)
        {
            final java.util.List<UUID> part = ids.subList(from, Math.min(ids.size(), from + RENEW_BATCH));
            final String marks = String.join(", ", java.util.Collections.nCopies(part.size(), "?"));
            try (final PreparedStatement ps = c.prepareStatement("UPDATE " + this.tablePrefix
                    + "players SET lock_until = ? WHERE lock_server = ? AND uuid IN (" + marks + ")"))
            {
                ps.setLong(1, now + this.lockMillis);
                ps.setString(2, this.server);
                int i = 3;
                for (final UUID id : part)
                    ps.setString(i++, id.toString());
                ps.executeUpdate();
            }
        }
        // The heartbeat uses the same now as the renewals.
        this.heartbeat(c, now);

        final java.util.List<Op> ops = new java.util.ArrayList<>();
        // The join matches on lock_server alone, not lock_until, so it returns queued ops for
        // every player whose row names this server, not only those in held.
        try (final PreparedStatement ps = c.prepareStatement("SELECT o.id, o.uuid, o.crate, o.amount FROM "
                + this.tablePrefix + "ops o JOIN " + this.tablePrefix
                + "players pl ON pl.uuid = o.uuid WHERE pl.lock_server = ? ORDER BY o.id"))
        {
            ps.setString(1, this.server);
            try (final ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                    try
                    {
                        // Rows whose uuid does not parse are skipped.
                        ops.add(new Op(rs.getLong(1), UUID.fromString(rs.getString(2)), rs.getString(3), rs.getInt(4)));
                    }
                    catch (final IllegalArgumentException ignored)
                    {
                    }
            }
        }
        return ops;
    }

    /** Renews this server's heartbeat, and warns once when a second running server shows up under the
     * same {@code server-id}. */
    private void heartbeat(final java.sql.Connection c, final long now) throws SQLException
    {
        // Detect another running instance BEFORE overwriting: our own instance id is unique, so a row
        // belonging to anyone else (after we have written ours once) shares our server id.
        try (final PreparedStatement ps = c.prepareStatement("SELECT instance FROM " + this.tablePrefix
                + "servers WHERE server_id = ?"))
        {
            ps.setString(1, this.server);
            try (final ResultSet rs = ps.executeQuery())
            {
                // Before the first write the row found may come from an earlier run under the same
                // id, so it only counts once heartbeatWritten is set. duplicateWarned limits the
                // message to once.
                if (rs.next() && this.heartbeatWritten && !this.instance.equals(rs.getString(1))
                        && !this.duplicateWarned)
                {
                    this.duplicateWarned = true;
                    this.plugin.getLogger().severe("Another running server uses the same server-id ("
                            + this.server + "). Give each server its own storage.server-id in config.yml "
                            + "(or delete server-id.txt in one of them) and restart: two servers with the "
                            + "same id can overwrite each other's player data.");
                }
            }
        }

        int n;
        // The row is updated first and inserted only when no row matched; the insert-if-absent
        // tolerates a row created in between by another process.
        try (final PreparedStatement ps = c.prepareStatement("UPDATE " + this.tablePrefix
                + "servers SET instance = ?, heartbeat = ? WHERE server_id = ?"))
        {
            ps.setString(1, this.instance);
            ps.setLong(2, now);
            ps.setString(3, this.server);
            n = ps.executeUpdate();
        }
        if (n == 0)
            try (final PreparedStatement ps = c.prepareStatement(this.dialect.insertIgnore()
                    + " INTO " + this.tablePrefix + "servers (server_id, instance, heartbeat) VALUES (?, ?, ?)"))
            {
                ps.setString(1, this.server);
                ps.setString(2, this.instance);
                ps.setLong(3, now);
                ps.executeUpdate();
            }
        // Set after the first write, so from the next sync on, a different instance in the row
        // means another live server under this id.
        this.heartbeatWritten = true;
    }

    // ---- top players -------------------------------------------------------

    /** One row of the crate's top listing: a player and how often they opened the crate, plus their last
     * known name (from the players table, {@code null} when never seen). */
    public record TopRow(UUID uuid, int amount, String name)
    {
    }

    /** The {@code limit} players who opened {@code crate} most often, best first. Empty when nobody has. */
    public java.util.List<TopRow> top(final String crate, final int limit) throws SQLException
    {
        final java.util.List<TopRow> r = new java.util.ArrayList<>();
        // The LEFT JOIN keeps counters of players without a players row, giving a null name.
        // amount > 0 drops zeroed counters, and limit caps the rows.
        try (final PreparedStatement ps = this.connection().prepareStatement("SELECT o.uuid, o.amount, pl.name FROM "
                + this.tablePrefix + "openings o LEFT JOIN " + this.tablePrefix
                + "players pl ON pl.uuid = o.uuid WHERE o.crate = ? AND o.amount > 0 ORDER BY o.amount DESC LIMIT ?"))
        {
            // The crate is bound as given; it matches only when it equals the 64-character-cut key
            // that save stored.
            ps.setString(1, crate);
            ps.setInt(2, limit);
            try (final ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                    try
                    {
                        r.add(new TopRow(UUID.fromString(rs.getString(1)), rs.getInt(2), rs.getString(3)));
                    }
                    catch (final IllegalArgumentException ignored)
                    {
                    }
            }
        }
        return r;
    }

    /** Whether the players table holds no saved player yet. Rows created by {@link #acquire} keep an empty
     * {@code data} until their first save, so they do not count. */
    public boolean noPlayers() throws SQLException
    {
        try (final Statement st = this.connection().createStatement();
             final ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + this.tablePrefix
                     + "players WHERE data <> ''"))
        {
            // An empty result also counts as no players.
            return !rs.next() || rs.getLong(1) == 0L;
        }
    }

    // ---- the openings statistics --------------------------------------------

    /**
     * Adds {@code deltas} to the shared counters in one transaction, with the dialect's adding upsert
     * (see {@link Dialect#upsertAdd}).
     */
    public void addStats(final java.util.Map<StatKey, Long> deltas) throws SQLException
    {
        // Returns before the connection is touched when there is nothing to add.
        if (deltas.isEmpty())
            return;
        final java.sql.Connection c = this.connection();
        // The batch runs in one transaction, so either every delta lands or none does.
        c.setAutoCommit(false);
        try (final PreparedStatement ps = c.prepareStatement("INSERT INTO " + this.tablePrefix
                + "stats (period, crate, reward, amount) VALUES (?, ?, ?, ?)"
                + this.dialect.upsertAdd("period, crate, reward", "amount")))
        {
            for (final java.util.Map.Entry<StatKey, Long> e : deltas.entrySet())
            {
                ps.setString(1, e.getKey().period());
                // Crate and reward are cut to 64 characters; the period is bound as it is.
                ps.setString(2, cut(e.getKey().crate(), 64));
                ps.setString(3, cut(e.getKey().reward(), 64));
                ps.setLong(4, e.getValue());
                ps.addBatch();
            }
            ps.executeBatch();
            c.commit();
        }
        catch (final SQLException error)
        {
            try
            {
                c.rollback();
            }
            catch (final SQLException ignored)
            {
            }
            throw error;
        }
        finally
        {
            try
            {
                // Restores the default the other methods rely on, on this thread's shared
                // connection.
                c.setAutoCommit(true);
            }
            catch (final SQLException ignored)
            {
            }
        }
    }

    /** The shared counters for the wanted {@code periods}. */
    public java.util.Map<StatKey, Long> readStats(final java.util.Collection<String> periods) throws SQLException
    {
        final java.util.Map<StatKey, Long> r = new java.util.HashMap<>();
        // An empty collection would produce IN (), so an empty map is returned first.
        if (periods.isEmpty())
            return r;
        // One placeholder per period, e.g. three periods give IN (?, ?, ?).
        final String marks = String.join(", ", java.util.Collections.nCopies(periods.size(), "?"));
        try (final PreparedStatement ps = this.connection().prepareStatement("SELECT period, crate, reward, amount "
                + "FROM " + this.tablePrefix + "stats WHERE period IN (" + marks + ")"))
        {
            int i = 1;
            for (final String period : periods)
                ps.setString(i++, period);
            try (final ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                    r.put(new StatKey(rs.getString(1), rs.getString(2), rs.getString(3)), rs.getLong(4));
            }
        }
        return r;
    }

    /** Deletes the shared rows of daily/weekly/monthly periods older than the given cutoffs: one DELETE,
     * matching the period shape by length. */
    public void cleanStats(final String day, final String week, final String month) throws SQLException
    {
        // A period's kind is told by its length: 10, 8 and 7 characters compare against the day,
        // week and month cutoff. The comparison is text ordering, so each cutoff must be in the
        // same format as the periods it is compared with.
        try (final PreparedStatement ps = this.connection().prepareStatement("DELETE FROM " + this.tablePrefix
                + "stats WHERE (LENGTH(period) = 10 AND period < ?) OR (LENGTH(period) = 8 AND period < ?)"
                + " OR (LENGTH(period) = 7 AND period < ?)"))
        {
            ps.setString(1, day);
            ps.setString(2, week);
            ps.setString(3, month);
            ps.executeUpdate();
        }
    }

    // ---- the openings log ---------------------------------------------------

    /** Appends applied openings to the shared log in one transaction. {@code name} is stored lowercase too
     * so a lookup matches any letter case. */
    public void log(final java.util.List<LogEntry> entries) throws SQLException
    {
        // Returns before the connection is touched when there is nothing to log.
        if (entries.isEmpty())
            return;
        final java.sql.Connection c = this.connection();
        c.setAutoCommit(false);
        try (final PreparedStatement ps = c.prepareStatement("INSERT INTO " + this.tablePrefix
                + "log (at, uuid, name, name_lower, crate, rewards, server) VALUES (?, ?, ?, ?, ?, ?, ?)"))
        {
            for (final LogEntry e : entries)
            {
                ps.setLong(1, e.when());
                ps.setString(2, e.uuid().toString());
                // name and its lowercase copy are both cut to 32 characters; toLowerCase is called
                // on e.name() directly, so the name must not be null.
                ps.setString(3, cut(e.name(), 32));
                ps.setString(4, cut(e.name().toLowerCase(java.util.Locale.ROOT), 32));
                ps.setString(5, cut(e.crate(), 64));
                ps.setString(6, e.rewards());
                // Each entry records which server wrote it.
                ps.setString(7, this.server);
                ps.addBatch();
            }
            // The batch commits as one transaction, and any failure rolls the whole batch back
            // before rethrowing.
            ps.executeBatch();
            c.commit();
        }
        catch (final SQLException error)
        {
            try
            {
                c.rollback();
            }
            catch (final SQLException ignored)
            {
            }
            throw error;
        }
        finally
        {
            try
            {
                c.setAutoCommit(true);
            }
            catch (final SQLException ignored)
            {
            }
        }
    }

    /**
     * The log entries matching the filters ({@code null} matches any), newest first or oldest first in
     * insertion order, up to {@code limit}.
     */
    public java.util.List<LogEntry> searchLog(final String nameLower, final String crate, final int limit,
                                              final boolean newestFirst) throws SQLException
    {
        // WHERE 1 = 1 lets each filter be appended with AND, whichever filters are present.
        final StringBuilder sql = new StringBuilder("SELECT at, uuid, name, crate, rewards FROM "
                + this.tablePrefix + "log WHERE 1 = 1");
        if (nameLower != null)
            sql.append(" AND name_lower = ?");
        if (crate != null)
            sql.append(" AND crate = ?");
        // Ordered by id, so insertion order decides, not the at timestamp.
        sql.append(" ORDER BY id ").append(newestFirst ? "DESC" : "ASC").append(" LIMIT ?");
        final java.util.List<LogEntry> r = new java.util.ArrayList<>();
        try (final PreparedStatement ps = this.connection().prepareStatement(sql.toString()))
        {
            // Parameters are bound in the same order the clauses were appended, with LIMIT always
            // last.
            int i = 1;
            if (nameLower != null)
                ps.setString(i++, nameLower);
            if (crate != null)
                ps.setString(i++, crate);
            ps.setInt(i, limit);
            try (final ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                    try
                    {
                        r.add(new LogEntry(rs.getLong(1), UUID.fromString(rs.getString(2)),
                                rs.getString(3), rs.getString(4), rs.getString(5)));
                    }
                    catch (final IllegalArgumentException ignored)
                    {
                    }
            }
        }
        return r;
    }

    /** Deletes all log entries older than {@code before}; returns how many rows were removed. */
    public int cleanLog(final long before) throws SQLException
    {
        // Everything older than the cutoff goes in one statement, however many rows that is.
        try (final PreparedStatement ps = this.connection().prepareStatement("DELETE FROM " + this.tablePrefix
                + "log WHERE at < ?"))
        {
            ps.setLong(1, before);
            return ps.executeUpdate();
        }
    }

    /** Deletes at most {@code limit} log entries older than {@code before}, so a big backlog is removed in
     * short passes. Returns the rows actually removed. */
    public int cleanLog(final long before, final int limit) throws SQLException
    {
        // The dialect supplies the bounded delete. It removes fewer than limit rows once the
        // backlog is exhausted.
        try (final PreparedStatement ps = this.connection().prepareStatement(
                this.dialect.deleteLimited(this.tablePrefix + "log", "at < ?")))
        {
            ps.setLong(1, before);
            ps.setInt(2, limit);
            return ps.executeUpdate();
        }
    }

    /**
     * null becomes "", and longer text is cut to max characters, e.g. cut("abcdef", 4) gives
     * "abcd"; the count is in Java chars.
     */
    private static String cut(final String s, final int max)
    {
        return s == null ? "" : s.length() > max ? s.substring(0, max) : s;
    }
}
