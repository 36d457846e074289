/*
 * Checks how crate, rarity and animation files are loaded. Files are written before the server
 * starts, and the lc list, lc check, preview and open output then show which values got defaults,
 * which were skipped with a warning, and which Premium parts were switched off. It also covers the
 * shipped files and templates, lower-cased ids in placeholders, and picking up edits on reload.
 */
package io.github.gallelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The loader's rules through the server: defaults, skipped values and files, Free-edition limits, shipped files, reload. */
class CrateLoaderTest {

    @Test
    void fillsDefaultsAndSkipsBadValuesAndFilesWithWarnings() throws Exception {
        try (TestServer s = new TestServer()) {
            // plain relies on defaults for reward b; bad packs one bad value per key; broken is
            // not valid YAML; zdup reuses the id plain and sorts after plain.yml, and the check
            // expects zdup to be the one skipped.
            s.file("rarities.yml", "gem: {name: Gem}\nx: 5\n")
                    .file("crates/plain.yml", "worlds: [WORLD]\nrewards: {a: {weight: 30, rarity: gem}, b: {}}\n")
                    .file("crates/bad.yml", """
                            animation: nosuch
                            rewards:
                              neg: {weight: -1}
                              odd: {rarity: mythic, display: {material: NOPE}}
                              flat: 5
                            milestones: {m: {every: 0}}
                            idle: {particles: {type: NOPE}}
                            costs: {gold: 5}
                            """)
                    .file("crates/broken.yml", "rewards: [unclosed\n")
                    .file("crates/zdup.yml", "id: plain\nrewards: {c: {}}\n");
            s.start();
            String list = s.run("lc list");
            // No animation is given for plain, so it gets spin.
            assertTrue(list.contains("- plain plain (2 rewards, animation spin)"), list);
            // Only odd survives in bad: neg has a negative weight and flat is not a section. The
            // unknown animation leaves bad with instant.
            assertTrue(list.contains("- bad bad (1 rewards, animation instant)"), list);
            // Only plain and bad load; broken and zdup are skipped.
            assertTrue(list.contains("2 crates:"), list);
            String check = s.run("lc check");
            for (String w : new String[] {"rarities.yml: «x» is not a section; skipped.",
                    "Crate «bad»: unknown animation «nosuch»; opening without animation.",
                    "Crate «bad»: reward «neg» has the weight -1.0; skipped.",
                    "Crate «bad»: reward «odd» has the unknown rarity «mythic»; using common.",
                    "Unknown material «NOPE» at rewards.odd.display; using STONE.",
                    "Crate «bad»: reward «flat» is not a section; skipped.",
                    "Crate «bad»: milestone «m» needs a positive every; skipped.",
                    "Crate «bad»: «gold: 5» needs money, points, tokens or coins:<id> and a positive amount; ignored.",
                    "Crate «bad»: unknown particle «NOPE»; no idle particles.",
                    "crates/broken.yml could not be read",
                    "crates/zdup.yml: the id «plain» is already used by another file; skipped."}) {
                assertTrue(check.contains(w), w + "\n" + check);
            }
            // Weight 10 by default against 30, the default common rarity (rarities.yml lacks it) and a stone display.
            String view = s.run("join Steve", "as Steve lc preview plain", "view Steve");
            // Reward a has weight 30 against the default 10 of reward b: 30/40 is 75.00%, and
            // 10/40 is 25.00%.
            assertTrue(view.contains("0: STONE x1 [ | Rarity: Gem | Chance: 75.00%]"), view);
            assertTrue(view.contains("1: STONE x1 [ | Rarity: Common | Chance: 25.00%]"), view);
            // The world list is lower-cased, so WORLD lets Steve (no bypass) open in "world", with spin.
            String open = s.run("close Steve", "lc open plain Steve -nokey", "wait 20");
            // The chest sound comes from spin, the default animation.
            assertTrue(open.contains("block.chest.open"), open);
        }
    }

    @Test
    void premiumPartsStayOffInTheFreeEdition() throws Exception {
        try (TestServer s = new TestServer()) {
            s.file("crates/prem.yml", """
                    animation: cinematic
                    pity: {rarity: legendary, after: 5}
                    reroll: true
                    reroll-groups: {default: 2}
                    rewards:
                      gem: {rarity: legendary, display: {material: EMERALD}, give-display: true, player-limit: 1, global-limit: 1}
                    """);
            s.start();
            String check = s.run("lc check");
            // One warning covers the animation; pity, limits and rerolls share the other.
            assertTrue(check.contains("2 warning(s)"), check);
            assertTrue(check.contains("Crate «prem»: the animation «cinematic» is Premium; the Free edition plays spin instead."), check);
            assertTrue(check.contains("Crate «prem»: pity, reward limits and rerolls are Premium features; they stay off in the Free edition."), check);
            String view = s.run("join Steve", "as Steve lc preview prem", "view Steve", "close Steve");
            // None of the lore for pity or limits appears in the preview.
            assertFalse(view.contains("guaranteed in") || view.contains("Left for you") || view.contains("Left on the server"), view);
            // Spin plays (its chest sound, not the cinematic beacon), no reroll menu, and the limit of 1 does not hold.
            String opens = s.run("lc open prem Steve -nokey", "wait 200", "lc open prem Steve -nokey", "wait 200", "inv Steve");
            assertTrue(opens.contains("block.chest.open") && !opens.contains("block.beacon.activate"), opens);
            assertFalse(opens.contains("reroll"), opens);
            // Both opens pay out the emerald, so global-limit 1 is not enforced.
            assertTrue(opens.contains("EMERALD x2"), opens);
        }
    }

    @Test
    void shippedCratesTemplatesAndAnimationsLoadWithOnlyThePremiumWarnings() throws Exception {
        try (TestServer s = new TestServer()) {
            String start = s.start();
            // Counting "WARNING" as the pieces of split minus one gives 2 warnings at start for
            // the shipped files.
            assertEquals(2, start.split("WARNING", -1).length - 1, start);
            assertTrue(start.contains("Crate «cinematic»: the animation «cinematic» is Premium"), start);
            for (String t : new String[] {"basic", "daily", "cinematic", "roulette"}) {
                try (InputStream in = getClass().getResourceAsStream("/templates/" + t + ".yml")) {
                    // Each template is copied with its {id} and {Name} placeholders filled, giving
                    // ids such as tbasic.
                    s.file("crates/t" + t + ".yml", new String(in.readAllBytes(), StandardCharsets.UTF_8)
                            .replace("{id}", "t" + t).replace("{Name}", "T" + t));
                }
            }
            s.run("lc reload");
            String check = s.run("lc check"), list = s.run("lc list");
            assertTrue(check.contains("5 warning(s)"), check);
            // Counts the occurrences of "Premium" in the same way as the warnings above.
            assertEquals(5, check.split("Premium", -1).length - 1, check);
            // 6 crates are the 2 shipped ones plus the 4 template copies.
            assertTrue(list.contains("6 crates:") && list.contains("tdaily Tdaily (4 rewards, animation quick)"), list);
        }
    }

    @Test
    void crateAndRarityIdsAreLowerCasedAsPlaceholdersAndTasksMatchThem() throws Exception {
        try (TestServer s = new TestServer()) {
            s.file("rarities.yml", "Epic: {name: Epic}\n")
                    .file("animations/shout.yml", "phases: {open: [{type: MESSAGE, text: Epic win, if-winner-rarity: Epic}]}\n")
                    .file("crates/Vote.yml", "animation: shout\nrewards: {d: {rarity: Epic}}\n").start();
            // The mixed-case Vote in the placeholder still returns 2, and the animation's Epic
            // condition matches the lower-cased rarity of the winner.
            String out = s.run("join Eve", "wait 3", "lc give Eve vote 2 virtual", "papi Eve %gallelix_keys_Vote%",
                    "lc open vote Eve -nokey", "wait 30"); // a queued open retries every 10 ticks until the data is loaded
            assertTrue(out.contains("[papi] 2") && out.contains("[Eve] Epic win"), out);
        }
    }

    @Test
    void reloadPicksUpAnEditedCrateFile() throws Exception {
        try (TestServer s = new TestServer()) {
            s.file("crates/one.yml", "name: One\nrewards: {a: {}}\n").start();
            assertTrue(s.run("lc list").contains("- one One (1 rewards"));
            // file returns the server, so the reload runs straight after the file is rewritten.
            s.file("crates/one.yml", "name: Two\nrewards: {a: {}, b: {}}\n").run("lc reload");
            String list = s.run("lc list");
            assertTrue(list.contains("- one Two (2 rewards"), list);
        }
    }
}
