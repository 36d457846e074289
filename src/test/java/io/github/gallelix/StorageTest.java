/*
 * Checks that player data survives under yaml and sqlite: keys, opening counts and pending rewards
 * through quits, offline gifts and restarts. It also checks that sqlite picks up keys queued by
 * another server. Yaml data is imported into sqlite on the first start and later only by /lc
 * import. Mysql, a Premium type, disables the plug-in. server starts on a given folder with a
 * one-second sync and the GEM crate, so two servers in turn act as a restart.
 */
package io.github.gallelix;

import static io.github.gallelix.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Player storage under yaml and sqlite: restarts, offline players, the import, and the Premium-only types. */
class StorageTest {

    /** One reward of 40 stacks: an opening fills the inventory and leaves 4 stacks pending. */
    static final String GEM = "id: gem\nname: \"<aqua>Gem Crate\"\nkey: {material: TRIPWIRE_HOOK}\nanimation: instant\n"
            + "rewards:\n  stone:\n    display: {material: STONE}\n    amount: 40\n    items:\n      s: {material: STONE, amount: 64}\n";

    static TestServer server(Path folder, String type) throws Exception {
        return new TestServer(folder).file("config.yml", "storage:\n  type: " + type + "\n  sync-seconds: 1\n")
                .file("crates/gem.yml", GEM);
    }

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite"})
    void keysOpeningsAndPendingSurviveQuitRejoinAndRestart(String type) throws Exception {
        Path folder = Files.createTempDirectory("gallelix");
        try (TestServer s = server(folder, type)) {
            s.start();
            // Of the 2 keys one is spent, leaving 1, and 4 of the 40 stacks go pending.
            s.run("join Steve op", "wait 20", "lc give Steve gem 2 virtual");
            has(s.run("as Steve lc open gem"), "rewards waiting");
            s.run("quit Steve", "wait 5");
            has(s.run("join Steve", "wait 20"), "rewards waiting");
            s.run("quit Steve", "wait 5");
            // offline, joined before: the keys wait for them (under sqlite in the queue)
            has(s.run("lc give Steve gem 3 virtual", "wait 20"), "Gave 3 Gem Crate key(s) to 1 player(s)"); // written before keys reads the file
            // The 1 key left plus 3 given while offline makes 4 virtual.
            has(s.run("lc keys Steve", "wait 20"), "Gem Crate: 4 virtual, 0 physical");
        }
        try (TestServer s = server(folder, type)) {
            s.start();
            has(s.run("lc keys Steve", "wait 20"), "Gem Crate: 4 virtual");
            has(s.run("join Steve", "wait 20"), "rewards waiting");
            has(s.run("as Steve lc keys", "wait 20"), "Gem Crate: 4 virtual");
            assertEquals("[papi] 4 1\n", s.run("papi Steve %gallelix_keys_gem% %gallelix_opened_gem%"));
            String view = s.run("as Steve lc pending", "wait 20", "view Steve");
            // The pending stacks sit in view slots 0 to 3: four, and no more after the restart.
            assertTrue(view.contains("3: STONE x64") && !view.contains("4: STONE"), view);
        }
    }

    @Test
    void sqliteSyncBringsKeysQueuedElsewhereToAnOnlinePlayer() throws Exception {
        Path folder = Files.createTempDirectory("gallelix");
        try (TestServer s = server(folder, "sqlite")) {
            s.start();
            // Once Steve is online, this server holds the lock on his player row, which the insert
            // below uses to find him.
            s.run("join Steve", "wait 20");
            // another server queues keys for Steve, whom this server holds
            try (var c = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/GalleLix/data.db"));
                 var ps = c.prepareStatement("INSERT INTO lc_ops (uuid, crate, amount, created, source) "
                         + "SELECT uuid, 'gem', 5, 1, 'other' FROM lc_players WHERE lock_server IS NOT NULL")) {
                // Exactly one player row is locked, so exactly one op row is added.
                assertEquals(1, ps.executeUpdate());
            }
            // The sync, set to every second here, delivers the queued 5 keys within the wait.
            has(s.run("wait 40"), "[Steve] [GalleLix] You got 5 Gem Crate key(s).");
            // the later syncs still see the op until the page is saved: it counts once
            has(s.run("wait 40", "as Steve lc keys", "wait 20"), "Gem Crate: 5 virtual");
        }
    }

    @Test
    void importMovesYamlPlayersStatsAndLogIntoSqlite() throws Exception {
        Path folder = Files.createTempDirectory("gallelix");
        Path data = folder.resolve("plugins/GalleLix");
        try (TestServer s = server(folder, "yaml")) {
            s.start();
            // Under yaml, Steve gets 3 keys and opens one, leaving 2 keys and one log entry.
            s.run("join Steve op", "wait 20", "lc give Steve gem 3 virtual", "as Steve lc open gem", "quit Steve", "wait 5");
        }
        // first start on an empty database: imported at once
        try (TestServer s = server(folder, "sqlite")) {
            // The empty database takes the yaml data on the first start and renames the players
            // folder, stats file and log to their imported names.
            has(s.start(), "Imported 1 players, 1 log entries.");
            has(s.run("lc keys Steve", "wait 20"), "Gem Crate: 2 virtual");
        }
        assertFalse(Files.exists(data.resolve("data/players")));
        // the same files again, into a database that has players now: only /lc import adds them
        Files.move(data.resolve("data/players-imported"), data.resolve("data/players"));
        Files.move(data.resolve("stats.yml.imported"), data.resolve("stats.yml"));
        Files.move(data.resolve("logs/openings.log.imported"), data.resolve("logs/openings.log"));
        try (TestServer s = server(folder, "sqlite")) {
            has(s.start(), "Run /lc import to add it.");
            has(s.run("lc import", "wait 5"), "Imported 1 players and 1 log entries (0 skipped, 0 failed).");
            // Imported keys add to those already stored, 2 + 2 = 4; likewise, 1 + 1 openings make
            // 2 total and 2 log entries.
            has(s.run("lc keys Steve", "wait 20"), "Gem Crate: 4 virtual");
            has(s.run("wait 40", "lc stats gem"), "2 total"); // read back at the next sync
            has(s.run("lc logs Steve", "wait 20"), "Last 2 openings");
        }
        // Each imported source is renamed again, and players-imported holds Steve's single file.
        assertTrue(Files.exists(data.resolve("stats.yml.imported")) && !Files.exists(data.resolve("stats.yml")));
        assertTrue(Files.exists(data.resolve("logs/openings.log.imported")));
        assertEquals(1, Files.list(data.resolve("data/players-imported")).count());
    }

    @Test
    void mysqlIsPremiumAndDisablesThePlugin() throws Exception {
        // storage.type mysql is refused in the Free edition, so the plug-in disables at start and
        // commands answer that it is disabled.
        try (TestServer s = server(Files.createTempDirectory("gallelix"), "mysql")) {
            String start = s.start();
            has(start, "Storage (mysql) could not be started: storage.type: mysql");
            has(start, "is a Premium feature");
            has(start, "Disabling GalleLix");
            has(s.run("lc version"), "plugin is disabled");
        }
    }
}
