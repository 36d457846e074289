/*
 * Checks server-wide opening counts and the player placeholders under both storage types and
 * across a restart, and checks that the autosave writes stats.yml while the server runs. GEM is a
 * crate with daily-limit 5 whose reward message reads a keys placeholder. server builds a server
 * on a given folder with that crate, so two servers in turn act as a restart. GLOBAL asks the papi
 * verb for the four global_opened_gem counts.
 */
package io.github.gallelix;

import static io.github.gallelix.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Server-wide statistics (/lc stats, global_opened_ placeholders), the other placeholders, and the autosave. */
class StatisticsTest {

    static final String GEM = "id: gem\nname: \"<aqua>Gem Crate\"\nkey: {material: TRIPWIRE_HOOK}\nanimation: instant\n"
            + "daily-limit: 5\nrewards:\n  stone:\n    display: {material: STONE}\n    messages: [\"Keys left: %gallelix_keys_gem%\"]\n";
    static final String GLOBAL = "papi Steve %gallelix_global_opened_gem% %gallelix_global_opened_gem_daily% "
            + "%gallelix_global_opened_gem_weekly% %gallelix_global_opened_gem_monthly%";

    static TestServer server(Path folder, String config) throws Exception {
        return new TestServer(folder).file("config.yml", config).file("crates/gem.yml", GEM);
    }

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite"})
    void statsAndGlobalOpenedCountEveryPlayerAndSurviveARestart(String type) throws Exception {
        Path folder = Files.createTempDirectory("gallelix");
        String config = "storage:\n  type: " + type + "\n";
        try (TestServer s = server(folder, config)) {
            s.start();
            s.run("join Steve op", "join Alex op", "wait 20", "lc give Steve gem 2 virtual", "lc give Alex gem 1 virtual");
            // Steve's 2 keys give 2 openings and Alex's 1 key gives a third, so every count reads
            // 3.
            s.run("as Steve lc massopen gem");
            // Keys left reads 0, because Alex's one key is spent before the message is formed.
            has(s.run("as Alex lc open gem"), "[Alex] Keys left: 0"); // placeholders in configured texts
            // The extra key sets Steve's keys placeholder to 1 below, where daily_left is 5 − 2 =
            // 3 and opened is 2.
            s.run("lc give Steve gem 1 virtual", "wait 20");
            has(s.run("lc stats gem"), "Gem Crate: 3 today, 3 this week, 3 this month, 3 total\n[console] - stone: 3");
            assertEquals("[papi] 3 3 3 3\n", s.run(GLOBAL));
            // the player's own placeholders; pity is off in the Free edition, unknown crates stay as written
            assertEquals("[papi] 1||3|2|Gem Crate|%gallelix_crate_name_nope%\n", s.run("papi Steve %gallelix_keys_gem%|"
                    + "%gallelix_pity_gem%|%gallelix_daily_left_gem%|%gallelix_opened_gem%|%gallelix_crate_name_gem%|"
                    + "%gallelix_crate_name_nope%"));
        }
        // A second server on the same folder reads back what the first one saved at its stop.
        try (TestServer s = server(folder, config)) {
            s.start();
            has(s.run("lc keys Steve", "wait 20"), "Gem Crate: 1 virtual"); // online at the stop
            has(s.run("lc stats gem"), "Gem Crate: 3 today, 3 this week, 3 this month, 3 total\n[console] - stone: 3");
            assertEquals("[papi] 3 3 3 3\n", s.run(GLOBAL));
        }
    }

    @Test
    void autosaveWritesStatisticsWhileRunning() throws Exception {
        Path folder = Files.createTempDirectory("gallelix");
        Path stats = folder.resolve("plugins/GalleLix/stats.yml");
        // With autosave every minute, stats.yml is not yet written right after the opening; a wait
        // of 1210 passes one minute of 1200 ticks at 20 ticks a second.
        try (TestServer s = server(folder, "autosave-minutes: 1\n")) {
            s.start();
            s.run("join Steve op", "wait 20", "lc give Steve gem 1 virtual", "as Steve lc open gem");
            assertFalse(Files.exists(stats));
            s.run("wait 1210");
            assertTrue(Files.readString(stats).contains("gem: 1"));
        }
    }
}
