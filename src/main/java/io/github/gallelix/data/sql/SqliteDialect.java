package io.github.gallelix.data.sql;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.bukkit.configuration.ConfigurationSection;

/**
 * SQLite dialect: a single file, WAL for concurrent reads, and a busy timeout so writers
 * queue instead of failing. It's local-file only, so {@link #shared()} is false.
 */
public final class SqliteDialect implements Database.Dialect {

    @Override
    public String name() {
        return "sqlite";
    }

    @Override
    public String driver() {
        return "org.sqlite.JDBC";
    }

    @Override
    public String url(ConfigurationSection storage, File dataFolder) {
        // The path comes from sqlite.file, defaulting to data.db; a relative value such as data.db
        // becomes <dataFolder>/data.db, while an absolute one is kept as it is.
        String file = storage.getString("sqlite.file", "data.db");
        File f = new File(file);
        if (!f.isAbsolute()) f = new File(dataFolder, file);
        return "jdbc:sqlite:" + f.getAbsolutePath();
    }

    @Override
    public Properties properties(ConfigurationSection storage) {
        return new Properties();
    }

    @Override
    public void prepare(Connection c) throws SQLException {
        // The busy timeout is set first, so the journal-mode switch that follows can also wait on
        // a lock for up to 5000 ms instead of failing at once.
        try (Statement st = c.createStatement()) {
            st.execute("PRAGMA busy_timeout=5000");
            st.execute("PRAGMA journal_mode=WAL");
            // In WAL mode, NORMAL syncs less often than FULL, so writes are cheaper.
            st.execute("PRAGMA synchronous=NORMAL");
        }
    }

    @Override
    public List<String> schema(String p) {
        // Every statement is idempotent, so the list can run on each start; indexes come after the
        // tables they cover. The prefix p is concatenated directly, so p "lc_" yields tables such
        // as lc_players and index lc_players_lock.
        return List.of(
                "CREATE TABLE IF NOT EXISTS " + p + "meta (k VARCHAR(64) PRIMARY KEY, v VARCHAR(255))",
                "CREATE TABLE IF NOT EXISTS " + p + "players (uuid CHAR(36) PRIMARY KEY, name VARCHAR(32), data TEXT NOT NULL, "
                        + "updated BIGINT NOT NULL DEFAULT 0, lock_server VARCHAR(64), lock_until BIGINT NOT NULL DEFAULT 0)",
                "CREATE INDEX IF NOT EXISTS " + p + "players_lock ON " + p + "players (lock_server)",
                "CREATE TABLE IF NOT EXISTS " + p + "ops (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid CHAR(36) NOT NULL, "
                        + "crate VARCHAR(64) NOT NULL, amount INT NOT NULL, created BIGINT NOT NULL, source VARCHAR(64))",
                "CREATE INDEX IF NOT EXISTS " + p + "ops_uuid ON " + p + "ops (uuid)",
                "CREATE TABLE IF NOT EXISTS " + p + "openings (uuid CHAR(36) NOT NULL, crate VARCHAR(64) NOT NULL, "
                        + "amount INT NOT NULL, PRIMARY KEY (uuid, crate))",
                "CREATE INDEX IF NOT EXISTS " + p + "openings_top ON " + p + "openings (crate, amount)",
                "CREATE TABLE IF NOT EXISTS " + p + "stats (period VARCHAR(16) NOT NULL, crate VARCHAR(64) NOT NULL, "
                        + "reward VARCHAR(64) NOT NULL, amount BIGINT NOT NULL, PRIMARY KEY (period, crate, reward))",
                "CREATE TABLE IF NOT EXISTS " + p + "log (id INTEGER PRIMARY KEY AUTOINCREMENT, at BIGINT NOT NULL, "
                        + "uuid CHAR(36) NOT NULL, name VARCHAR(32) NOT NULL, name_lower VARCHAR(32) NOT NULL, "
                        + "crate VARCHAR(64) NOT NULL, rewards TEXT NOT NULL, server VARCHAR(64))",
                "CREATE INDEX IF NOT EXISTS " + p + "log_at ON " + p + "log (at)",
                "CREATE INDEX IF NOT EXISTS " + p + "log_name ON " + p + "log (name_lower)",
                "CREATE TABLE IF NOT EXISTS " + p + "servers (server_id VARCHAR(64) PRIMARY KEY, instance CHAR(36) NOT NULL, "
                        + "heartbeat BIGINT NOT NULL)"
        );
    }

    @Override
    public String insertIgnore() {
        // A keyword prefix that replaces a plain INSERT, so rows whose key already exists are
        // skipped silently.
        return "INSERT OR IGNORE";
    }

    @Override
    public String upsertAdd(String keys, String column) {
        // The fragment starts with a space so it can be appended to an INSERT. For keys "uuid,
        // crate" and column "amount" it yields " ON CONFLICT (uuid, crate) DO UPDATE SET amount =
        // amount + excluded.amount", where excluded is the row that failed to insert.
        return " ON CONFLICT (" + keys + ") DO UPDATE SET " + column + " = " + column + " + excluded." + column;
    }

    @Override
    public String upsertSet(String keys, String column) {
        // Same shape as upsertAdd, but the stored value is overwritten with the new one instead of
        // being summed.
        return " ON CONFLICT (" + keys + ") DO UPDATE SET " + column + " = excluded." + column;
    }

    @Override
    public boolean shared() {
        return false;
    }
}
