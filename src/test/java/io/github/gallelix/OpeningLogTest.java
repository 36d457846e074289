/*
 * Checks the opening log under both storage types. A log file is seeded with one entry ten days
 * old and one a day old. With logs.keep-days 5, the start drops only the older entry. After Steve
 * opens gem, lc logs lists his new entry and the kept one.
 */
package io.github.gallelix;

import static io.github.gallelix.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.UUID;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The opening log: lc logs after openings, and the clean-up after logs.keep-days. */
class OpeningLogTest {

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite"})
    void logsOpeningsAndDropsEntriesOlderThanKeepDays(String type) throws Exception {
        // Log times are in milliseconds: now minus 10 days is past the 5-day limit, and now minus
        // 1 day is inside it.
        long day = 86_400_000L, now = System.currentTimeMillis();
        String id = UUID.randomUUID().toString();
        try (TestServer s = new TestServer(Files.createTempDirectory("gallelix"))
                .file("config.yml", "logs:\n  keep-days: 5\nstorage:\n  type: " + type + "\n")
                .file("crates/gem.yml", StatisticsTest.GEM)
                .file("logs/openings.log", (now - 10 * day) + "|" + id + "|Old|gem|stone\n"
                        + (now - day) + "|" + id + "|Recent|gem|stone\n")) {
            has(s.start() + s.run("wait 20"), "Opening log: 1 old entries removed.");
            s.run("join Steve op", "wait 20", "lc give Steve gem 1 virtual", "as Steve lc open gem");
            String all = has(s.run("lc logs", "wait 20"), "Last 2 openings:");
            has(all, "Steve gem: stone");
            has(all, "Recent gem: stone");
            assertFalse(all.contains("Old"), all);
        }
    }
}
