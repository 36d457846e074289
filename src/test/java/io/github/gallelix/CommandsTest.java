/*
 * Drives the /lc subcommands end to end on a TestServer and checks the text that comes back. Each
 * test builds a server, most of them through twoCrates, and starts it. It then feeds script lines
 * to run, which returns the output of every line passed to it. "as X" runs a command as player X,
 * "tab" returns completions, and "wait N" advances ticks so that stored keys, logs and menus can
 * answer before the output is read. Players, permissions, blocks and gaze are set up with join,
 * perm, block and look before the commands that depend on them.
 */
package io.github.gallelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The /lc subcommands as the console and players use them: gates, answers, completion and language. */
class CommandsTest {

    /**
     * A minimal crate file: one reward, weight 1, with the instant animation so opens do not wait
     * on a sequence. The text "one" appears only in the id line and "One" only in the name line,
     * which lets twoCrates derive a second crate by replacing those two strings.
     */
    private static final String ONE = "id: one\nname: One\nanimation: instant\nrewards:\n"
            + "  gold: {weight: 1, display: {material: GOLD_INGOT}, give-display: true}\n";

    /** A server with crate one and crate vip (written Vip in its file, permission crate.vip) only. */
    private static TestServer twoCrates() throws Exception {
        // The replaces give the second file the id Vip and the name VIP. The permission line is
        // appended after the rewards block, so it sits at the top level of the file. Later output
        // such as completion shows the id as vip, so ids are matched in lower case.
        return new TestServer().file("crates/one.yml", ONE)
                .file("crates/vip.yml", ONE.replace("one", "Vip").replace("One", "VIP") + "permission: crate.vip\n");
    }

    /**
     * The help text is the fallback for an unknown subcommand. Refusals are checked in a fixed
     * order: admin permission first, then gallelix.use, then the Premium gate. Console-only and
     * player-only commands are refused on the wrong side.
     */
    @Test
    void helpVersionPremiumAndGates() throws Exception {
        try (TestServer s = twoCrates()) {
            s.start();
            String help = s.run("lc");
            assertTrue(help.contains("[console] /lc preview <crate>") && help.contains("Admin:")
                    && help.contains("come with the Premium edition"), help);
            assertEquals(help, s.run("lc bogus"));
            assertTrue(s.run("lc version").contains("GalleLix 1.0.0 (Free)."));
            assertTrue(s.run("lc top one").contains("That is a Premium feature."));
            // Bob keeps the default permissions, Ann gains gallelix.command.list, which adds the
            // Admin section to her help, and Eve loses gallelix.use.
            s.run("join Bob", "join Ann perm gallelix.command.list", "join Eve", "perm Eve gallelix.use false");
            String bob = s.run("as Bob lc help");
            assertTrue(bob.contains("[Bob] /lc keys") && !bob.contains("Admin:"), bob);
            assertTrue(s.run("as Ann lc help").contains("[Ann] Admin:"));
            // admin permission, then gallelix.use, then premium
            assertTrue(s.run("as Bob lc edit one").contains("[Bob] [GalleLix] You don't have permission."));
            // Bob passes the gallelix.use check, so withdraw reaches the Premium gate; Eve fails
            // that same check, so top never gets as far as the Premium gate.
            assertTrue(s.run("as Bob lc withdraw one").contains("[Bob] [GalleLix] That is a Premium feature."));
            assertTrue(s.run("as Eve lc top one").contains("[Eve] [GalleLix] You don't have permission."));
            // Each of these needs a player as sender, so the console gets the same refusal for all
            // five.
            for (String sub : new String[] {"set one", "remove", "massopen one", "additem one x", "preview one"})
                assertTrue(s.run("lc " + sub).contains("[console] [GalleLix] Only players can do that."), sub);
            assertTrue(s.run("lc keys").contains("Usage: /lc keys <player>"));
            // Pending from the console prints nothing at all, unlike the player case below, where
            // "(open)" marks the menu being shown.
            assertEquals("", s.run("lc pending"));
            assertTrue(s.run("as Bob lc pending").contains("[Bob] (open) Pending rewards"));
            // The test server's default storage is not sqlite, so import refuses before it does
            // anything.
            assertTrue(s.run("lc import").contains("Import needs storage.type sqlite"));
            assertTrue(s.run("lc recover").contains("Usage: /lc recover <player>"));
            assertTrue(s.run("lc recover Bob").contains("Bob has nothing to recover."));
        }
    }

    /**
     * Keys are given, taken and listed for online and offline players. A second server is then
     * started on the same folder to show that an offline name is still resolved from the plug-in's
     * own data.
     */
    @Test
    void giveTakeAndKeysOnlineAndOffline() throws Exception {
        // Declared outside the first try so the second server can reuse the same folder after the
        // first one closes.
        Path folder;
        try (TestServer s = twoCrates()) {
            folder = s.folder;
            s.start();
            // Alex joins and quits so that he exists only as an offline player; Steve and Bob stay
            // online, and the waits let their data load.
            s.run("join Alex", "wait 5", "quit Alex", "join Steve", "join Bob", "wait 5");
            assertTrue(s.run("lc give Alex one 3 virtual", "wait 20").contains("Gave 3 One key(s) to 1 player(s)."));
            // With no key type given, an offline target is refused, because only virtual keys can
            // go to offline players.
            assertTrue(s.run("lc give Alex one").contains("Alex is offline; offline players get virtual keys only."));
            // Alex goes from 3 to 2 virtual keys, the figure checked for him a few lines further
            // down.
            assertTrue(s.run("lc take Alex one 1", "wait 20").contains("Took 1 One key(s) from Alex."));
            // The type defaults to physical, as Steve's 2 physical keys show, and "v" is accepted
            // as short for virtual, giving him 4 virtual VIP keys.
            String given = s.run("lc give Steve one 2", "lc give Steve Vip 4 v", "wait 20");
            assertTrue(given.contains("[Steve] [GalleLix] You got 2 One key(s).") && given.contains("You got 4 VIP"), given);
            String keys = s.run("lc keys Steve", "wait 20");
            assertTrue(keys.contains("One: 0 virtual, 2 physical") && keys.contains("VIP: 4 virtual, 0 physical"), keys);
            assertTrue(s.run("lc keys Alex", "wait 20").contains("One: 2 virtual, 0 physical"));
            // Without the admin permission, naming another player is ignored and Bob is shown his
            // own keys.
            assertTrue(s.run("as Bob lc keys Steve", "wait 20").contains("[Bob] [GalleLix] Keys of Bob:"));
            // Only online players count: Steve and Bob make 2, so offline Alex gets nothing from
            // giveall.
            assertTrue(s.run("lc giveall one 1 virtual").contains("to 2 player(s)."));
            assertTrue(s.run("lc give Steve one 0").contains("Invalid number: 0"));
            assertTrue(s.run("lc give Steve one abc").contains("Invalid number: abc"));
            // 577 is one more than the limit the message names.
            assertTrue(s.run("lc give Steve one 577").contains("At most 576 physical keys"));
            assertTrue(s.run("lc give Steve nope").contains("Unknown crate: nope"));
            assertTrue(s.run("lc give Steve").contains("Usage: /lc give <player> <crate>"));
            assertTrue(s.run("lc give Nobody one 1 virtual", "wait 20").contains("Unknown player: Nobody"));
            assertTrue(s.run("lc take Nobody one", "wait 20").contains("Unknown player: Nobody"));
            assertTrue(s.run("as Bob lc give Bob one").contains("[Bob] [GalleLix] You don't have permission."));
        }
        // The server forgot Alex: the name is found in the plug-in's own data.
        try (var files = Files.list(folder.resolve("players"))) {
            // Emptying players/ removes the server's record of Alex; only the plug-in's files
            // under plugins/ keep his name.
            for (Path p : files.toList()) Files.delete(p);
        }
        // This constructor reopens the existing folder rather than creating a fresh one.
        try (TestServer s = new TestServer(folder)) {
            s.start();
            // The lower-case alex still resolves. The total is 3 given, minus 1 taken, plus these
            // 5, which makes 7; the giveall did not reach Alex because he was offline.
            assertTrue(s.run("lc give alex one 5 virtual", "wait 20").contains("to 1 player(s)."));
            assertTrue(s.run("lc keys Alex", "wait 20").contains("One: 7 virtual, 0 physical"));
        }
    }

    /**
     * The target is the block the player looks at; a refused set, an unknown crate id, a
     * permission refusal and a repeated remove are all covered.
     */
    @Test
    void setAndRemoveTheBlockLookedAt() throws Exception {
        try (TestServer s = twoCrates()) {
            s.start();
            // Steve is op and Bob is not; two chests stand side by side at z 6 and z 7.
            s.run("join Steve op", "join Bob", "block 0 65 6 CHEST", "block 0 65 7 CHEST");
            assertTrue(s.run("as Steve lc set one").contains("Look at a block."));
            s.run("look Steve 0 65 7");
            // Even while Steve aims at the chest at z 7, set still answers "Look at a block."
            assertTrue(s.run("as Steve lc set one").contains("Look at a block."));
            assertTrue(s.run("as Steve lc remove").contains("That block is not a crate."));
            s.run("look Steve 0 65 6");
            assertTrue(s.run("as Steve lc set nope").contains("Unknown crate: nope"));
            assertTrue(s.run("as Steve lc set one").contains("[Steve] [GalleLix] One placed."));
            // A successful set is written to locations.yml straight away.
            assertTrue(Files.readString(s.folder.resolve("plugins/GalleLix/locations.yml")).contains("one"));
            s.run("look Bob 0 65 6");
            assertTrue(s.run("as Bob lc remove").contains("You don't have permission."));
            assertTrue(s.run("as Steve lc remove").contains("Crate removed."));
            // After the first removal the block is no longer a crate, so a second remove answers
            // the same as for any other block.
            assertTrue(s.run("as Steve lc remove").contains("That block is not a crate."));
        }
    }

    /**
     * Uses the default server with its shipped crate "example" and no crates written by the test.
     */
    @Test
    void openFromTheConsoleThenLogsByPlayerAndCrate() throws Exception {
        try (TestServer s = new TestServer()) {
            s.start();
            s.run("join Alex", "wait 5", "quit Alex", "join Steve op", "wait 5");
            // Alex is offline after his quit, so open treats the name as unknown.
            assertTrue(s.run("lc open example Alex").contains("Unknown player: Alex"));
            // With no player named from the console, the message shows "-" in the player's place.
            assertTrue(s.run("lc open example").contains("Unknown player: -"));
            String nokey = s.run("as Steve lc open example");
            assertTrue(nokey.contains("You need 1 Example Crate key(s)."), nokey);
            // a free open from the console (the queue across a quit is OpeningTest's)
            assertTrue(s.run("lc open example Steve -nokey", "wait 400").contains("[Steve] (title)"));
            // The single free open above is the only one logged for Steve.
            assertTrue(s.run("lc logs Steve", "wait 10").contains("Last 1 openings:"));
            // With "-" in the player's place and the crate cinematic, the log counts 0, because
            // only example has been opened.
            assertTrue(s.run("lc logs - cinematic", "wait 10").contains("Last 0 openings:"));
            assertTrue(s.run("lc stats").contains("Usage: /lc stats <crate>"));
        }
    }

    @Test
    void previewGates() throws Exception {
        try (TestServer s = twoCrates()) {
            s.start();
            // Bob has default permissions, Ann has gallelix.preview.others and Ops is op.
            s.run("join Bob", "join Ann perm gallelix.preview.others", "join Ops op");
            // vip requires crate.vip, which Bob lacks.
            assertTrue(s.run("as Bob lc preview vip").contains("[Bob] [GalleLix] You can't use VIP."));
            assertTrue(s.run("as Ann lc preview vip Bob").contains("[Ann] [GalleLix] You can't use VIP."));
            // With preview.others the menu opens for Bob, the target, and the output line is
            // tagged with Bob's name rather than Ann's.
            assertTrue(s.run("as Ann lc preview one Bob").contains("[Bob] (open) One"));
            assertTrue(s.run("as Ops lc preview vip").contains("[Ops] (open) VIP"));
            // An unknown target name gets the same answer as a console sender.
            assertTrue(s.run("as Ann lc preview one Nobody").contains("Only players can do that."));
            assertTrue(s.run("as Ann lc preview nope").contains("Unknown crate: nope"));
        }
    }

    /**
     * Completion output is compared as exact text, so the order and the set of suggestions both
     * matter.
     */
    @Test
    void tabCompletion() throws Exception {
        try (TestServer s = twoCrates()) {
            s.start();
            s.run("join Steve op", "join Bob perm gallelix.command.list");
            // Bob's gallelix.command.list adds list, and only list, to the player commands.
            assertEquals("[tab] help, preview, keys, pending, massopen, withdraw, deposit, top, version, list\n",
                    s.run("tab Bob lc "));
            assertTrue(s.run("tab console lc ").contains("version, give, giveall, take, set, remove, open"));
            assertEquals("[tab] give, giveall\n", s.run("tab Steve lc gi"));
            assertEquals("[tab] Steve, Bob\n", s.run("tab Steve lc give "));
            // The recover argument matches player names without regard to case: "b" completes to
            // Bob.
            assertEquals("[tab] Bob\n", s.run("tab Steve lc recover b"));
            // Bob lacks permission for take, so nothing at all is offered after it.
            assertEquals("[tab] \n", s.run("tab Bob lc take "));
            assertEquals("[tab] one, vip\n", s.run("tab Steve lc take Bob "));
            // vip is left out for Bob because he lacks crate.vip.
            assertEquals("[tab] one\n", s.run("tab Bob lc preview "));
            // The subcommand matches regardless of case, and "V" matches the lower-cased id vip.
            assertEquals("[tab] vip\n", s.run("tab Steve lc OPEN V"));
            assertEquals("[tab] physical, virtual\n", s.run("tab Steve lc give Bob one 1 "));
            assertEquals("[tab] virtual\n", s.run("tab Steve lc giveall one 1 v"));
            assertEquals("[tab] basic, cinematic, roulette, daily\n", s.run("tab Steve lc create x "));
            // keys completes no names, even for an op.
            assertEquals("[tab] \n", s.run("tab Steve lc keys "));
        }
    }

    /**
     * Create covers its id, template and Premium checks; additem works from the held item; reload
     * picks up a broken file and then the repaired one.
     */
    @Test
    void createAddItemCheckAndReload() throws Exception {
        try (TestServer s = twoCrates()) {
            s.start();
            assertTrue(s.run("lc check").contains("No problems; 2 crates loaded."));
            assertTrue(s.run("lc create").contains("Usage: /lc create <id> [basic|cinematic|roulette|daily]"));
            assertTrue(s.run("lc create bad!id").contains("Ids are 1-32 of a-z"));
            assertTrue(s.run("lc create x weird").contains("Templates: basic, cinematic, roulette, daily"));
            assertTrue(s.run("lc create x cinematic").contains("That is a Premium feature."));
            // The id Vote is lower-cased before the file is named, so the later "lc create vote"
            // counts as a duplicate.
            assertTrue(s.run("lc create Vote").contains("Crate vote created from basic; edit crates/vote.yml"));
            assertTrue(s.run("lc create day daily").contains("Crate day created from daily"));
            assertTrue(s.run("lc create vote").contains("A crate vote already exists."));
            // The 4 crates are one, vip, vote and day.
            assertTrue(s.run("lc list").contains("4 crates:"));
            s.run("join Steve op");
            assertTrue(s.run("as Steve lc additem one gem").contains("Hold the item in your hand."));
            // Steve now holds 5 diamonds, and the amount of 5 is what ends up in the crate file.
            s.run("hold Steve DIAMOND 5");
            assertTrue(s.run("as Steve lc additem one").contains("Usage: /lc additem"));
            // A negative number in the third argument is rejected with the usage line.
            assertTrue(s.run("as Steve lc additem one gem -1").contains("Usage: /lc additem"));
            assertTrue(s.run("as Steve lc additem one gem 5 rare").contains("Added gem to One."));
            assertTrue(s.run("as Steve lc additem one gem").contains("Reward gem already exists."));
            // A reward just added shows 0 in the stats.
            assertTrue(s.run("lc stats one").contains("- gem: 0"));
            String file = Files.readString(s.folder.resolve("plugins/GalleLix/crates/one.yml"));
            assertTrue(file.contains("type: DIAMOND") && file.contains("amount: 5") && file.contains("rarity: rare"), file);
            // The rewrite keeps the id vip but names an animation that does not exist, which
            // produces the one warning checked next.
            s.file("crates/vip.yml", ONE.replace("one", "vip").replace("instant", "nothere"));
            assertTrue(s.run("lc reload").contains("Reloaded with 1 warning(s): /lc check"));
            assertTrue(s.run("lc check").contains("1 warning(s):"));
            s.file("crates/vip.yml", ONE.replace("one", "vip"));
            assertTrue(s.run("lc reload").contains("[console] [GalleLix] Reloaded."));
        }
    }

    @Test
    void spanishAfterReload() throws Exception {
        try (TestServer s = twoCrates()) {
            s.start();
            Path config = s.folder.resolve("plugins/GalleLix/config.yml");
            // This only takes effect if the generated config contains exactly language: "".
            Files.writeString(config, Files.readString(config).replace("language: \"\"", "language: es"));
            assertTrue(s.run("lc reload").contains("Recargado."));
            assertTrue(s.run("lc list").contains("2 cajas:"));
            // The crate is checked before the player, so the offline Bob does not change the
            // answer.
            assertTrue(s.run("lc give Bob nope").contains("Caja desconocida: nope"));
            assertTrue(s.run("lc").contains("/lc keys - tus llaves"));
        }
    }
}
