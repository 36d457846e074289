/*
 * Drives crate openings through a console server that each test builds and closes itself: crate
 * files are written, the server is started, and console lines then join players, place and click
 * blocks, run lc commands and read inventories, balances and printed text. Each test covers one
 * stage of an opening: the admission rules, the roll and delivery, pending storage, mass openings,
 * queued and recovered openings, and each animation's end. The crate helper builds minimal crate
 * files, and config edits the copied config.yml and reloads, so settings change on a running
 * server.
 */
package io.github.gallelix;

import static io.github.gallelix.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Opening a crate through the server: admission, roll and delivery, pending, mass, queued, recovery, animations. */
class OpeningTest {

    /** A crate file with one reward that gives the display item. */
    private static String crate(String name, String animation, String material, String extra) {
        // Extra settings go before the rewards block. The single reward always wins and, through
        // give-display, hands over one item of its display material, so an inventory check shows
        // whether and how often the crate delivered.
        return "name: " + name + "\nanimation: " + animation + "\n" + extra
                + "rewards:\n  only: {display: {material: " + material + "}, give-display: true}\n";
    }

    /** Rewrites config.yml (as the plug-in copied it) with one change, then reloads. */
    private static void config(TestServer s, String from, String to) throws Exception {
        Path c = s.folder.resolve("plugins/GalleLix/config.yml");
        // This is a plain text replace: if from is not in the file, nothing changes and the reload
        // keeps the old value.
        Files.writeString(c, Files.readString(c).replace(from, to));
        s.run("lc reload");
    }

    @Test
    void admissionRulesInOrder() throws Exception {
        try (TestServer s = new TestServer()) {
            // A fresh player fails every rule of Gate at once, so each grant below reveals the
            // next refusal in the checked order: permission, levels, money, key, cooldown, daily
            // limit, world.
            s.file("crates/gate.yml", crate("Gate", "instant", "DIAMOND", """
                    permission: gate.use
                    cooldown-seconds: 60
                    daily-limit: 1
                    xp-levels: 5
                    costs: {money: 100}
                    no-key: {knockback: 0.6, sound: entity.villager.no}
                    """)).file("crates/far.yml", crate("Far", "instant", "DIRT", "key-cost: 0\nworlds: [the_nether]\n"));
            s.start();
            s.run("join Op op", "block 0 65 3 CHEST", "look Op 0 65 3", "as Op lc set gate", "join Alex", "wait 5");
            String click = "click Alex right 0 65 3";
            // Each refusal shows only the first rule that fails, though the later ones fail too.
            has(s.run(click), "[Alex] [GalleLix] You can't use Gate.");
            s.run("perm Alex gate.use", "wait 300");
            has(s.run(click), "You need 5 levels to open Gate.");
            s.run("level Alex 5", "wait 300");
            has(s.run(click), "You need 100.00 to open Gate.");
            s.run("money Alex 100", "wait 300");
            String noKey = s.run(click);
            has(noKey, "You need 1 Gate key(s).", "(sound) entity.villager.no", "(velocity) 0.00 0.30 -0.60");
            // With everything met, the click opens Gate and takes the 5 levels and the 100, hence
            // level 0, balance 0.00 and the one DIAMOND.
            s.run("lc give Alex gate 1 virtual", "wait 300", click, "wait 2");
            has(s.run("inv Alex", "money Alex"), "level 0", "0: DIAMOND x1", "Alex 0.00");
            s.run("wait 300");
            has(s.run(click), "s before opening Gate again.");
            // Bypassing the cooldown lets the check reach daily-limit 1, which the opening above
            // already used.
            s.run("perm Alex gallelix.bypass.cooldown", "wait 300");
            has(s.run(click), "You opened Gate 1 times today.");
            // The open command permission lets Alex try Far by command, but Far allows only
            // the_nether, so it is refused by world.
            s.run("perm Alex gallelix.command.open", "wait 300");
            has(s.run("as Alex lc open far"), "Crates can't be opened in this world.");
            config(s, "disabled-worlds: []", "disabled-worlds: [world]");
            s.run("wait 300");
            has(s.run(click), "Crates can't be opened in this world.");
        }
    }

    @Test
    void rollsAndDeliversEveryPart() throws Exception {
        try (TestServer s = new TestServer()) {
            // Only gem can roll, because never has weight 0; bonus is guaranteed, so the opening
            // also gives its EMERALD.
            s.file("crates/prize.yml", """
                    name: Prize
                    animation: instant
                    rewards:
                      gem:
                        weight: 5
                        rarity: rare
                        amount: 3
                        display: {material: DIAMOND, name: Gem}
                        items: {a: {material: DIAMOND, amount: 2}}
                        commands: ["xp add {player} 5 levels"]
                        messages: ["<green>{reward} is {rarity}"]
                        broadcast: ["{player} won {reward} from {crate}"]
                        payouts: {money: 50}
                      never: {weight: 0, display: {material: DIRT}, give-display: true}
                      bonus: {guaranteed: true, display: {material: EMERALD}, give-display: true}
                    milestones:
                      first: {every: 1, messages: ["<gold>{opens} opening of {crate}"]}
                    """);
            s.start();
            s.run("join Bob", "wait 5", "lc give Bob prize 1 virtual");
            String out = s.run("lc open prize Bob", "wait 2");
            has(out, "[Bob] Gem is Rare", "[broadcast] Bob won Gem from Prize", "Gave 5 experience levels to Bob", "[Bob] 1 opening of Prize");
            String inv = s.run("inv Bob", "money Bob", "lc keys Bob");
            // Gem's amount 3 times its item of 2 diamonds makes DIAMOND x6; the command adds level
            // 5, the payout gives 50.00, and the one virtual key is spent.
            has(inv, "level 5", "0: DIAMOND x6", "1: EMERALD x1", "Bob 50.00", "Prize: 0 virtual");
            assertFalse(inv.contains("DIRT"), inv);
        }
    }

    @Test
    void prizesThatDoNotFitGoToPending() throws Exception {
        try (TestServer s = new TestServer()) {
            // 40 stacks of 64 stone meet a 36-slot inventory: slots 0 to 35 fill, and the other 4
            // stacks wait as pending.
            s.file("crates/heap.yml", "name: Heap\nanimation: instant\nkey-cost: 0\nrewards:\n"
                    + "  stone: {amount: 40, display: {material: STONE}, items: {s: {material: STONE, amount: 64}}}\n")
                    .file("crates/tight.yml", crate("Tight", "instant", "DIRT", "key-cost: 0\nrequires-free-slot: true\n"));
            s.start();
            s.run("join Pat");
            has(s.run("lc open heap Pat", "wait 2"), "[Pat] [GalleLix] You have rewards waiting: /lc pending");
            has(s.run("inv Pat"), "35: STONE x64");
            // lc pending opens the pending view, which lists exactly those 4 leftover stacks.
            String view = s.run("as Pat lc pending", "view Pat");
            assertEquals(4, view.lines().filter(l -> l.contains("STONE x64")).count(), view);
            // Tight needs a free slot before it opens, and the stone has filled every slot.
            has(s.run("lc open tight Pat", "wait 2"), "[Pat] [GalleLix] Your inventory is full.");
        }
    }

    @Test
    void massOpenKeepsToTheCrateAndServerLimits() throws Exception {
        try (TestServer s = new TestServer()) {
            // The crate allows 3 per mass opening while the copied config allows 256, so the
            // crate's limit caps it first.
            s.file("crates/many.yml", crate("Many", "spin", "EMERALD", "mass-open-limit: 3\n"));
            s.start();
            s.run("join Max", "wait 5", "lc give Max many 2 virtual", "lc give Max many 3 physical");
            String out = s.run("as Max lc massopen many");
            // 5 keys are held, but only 3 openings run: they spend both virtual keys and 1 of the
            // 3 physical ones, leaving 0 and 2.
            has(out, "Opened Many 3 times:", "- Emerald x3");
            // The virtual balance pays first, then the physical keys.
            has(s.run("inv Max", "lc keys Max"), "1: EMERALD x3", "Many: 0 virtual, 2 physical");
            // With 5 virtual keys and the server limit lowered to 2, the smaller limit now caps
            // the run: 5 − 2 leaves 3 virtual, and the physical keys stay untouched.
            s.run("lc give Max many 5 virtual");
            config(s, "mass-open-limit: 256", "mass-open-limit: 2");
            s.run("wait 1600");
            has(s.run("as Max lc massopen many"), "Opened Many 2 times:");
            has(s.run("lc keys Max"), "Many: 3 virtual, 2 physical");
        }
    }

    @Test
    void consoleOpenWaitsForAPlayerWhoLeft() throws Exception {
        try (TestServer s = new TestServer()) {
            // Slow spins before it delivers DIRT, and Later is instant with EMERALD; both are
            // opened with -nokey, so no keys are given first.
            s.file("crates/slow.yml", crate("Slow", "spin", "DIRT", ""))
                    .file("crates/later.yml", crate("Later", "instant", "EMERALD", ""));
            s.start();
            // The second open waits behind the running animation; the player leaves, the queue is stored.
            s.run("join Quin", "lc open slow Quin -nokey", "lc open later Quin -nokey", "wait 5", "quit Quin");
            s.run("join Quin", "wait 30");
            String inv = s.run("inv Quin");
            // After the rejoin, each prize arrives once: DIRT in slot 0, EMERALD in slot 1 and
            // nothing in slot 2, so the stored queue neither loses nor repeats an opening.
            assertTrue(inv.contains("0: DIRT x1") && inv.contains("1: EMERALD x1") && !inv.contains("2:"), inv);
        }
    }

    @Test
    void recoversAnOpeningCutShortByACrash() throws Exception {
        // The copy folder outlives the first server and becomes the folder of the second, which
        // starts as if after a crash.
        Path copy = Files.createTempDirectory("gallelix-crash");
        try (TestServer s = new TestServer()) {
            s.file("crates/slow.yml", crate("Slow", "spin", "DIAMOND", ""));
            // Paid's reward command gives Ned a virtual Slow key, so the restart shows whether
            // that command ran.
            s.file("crates/paid.yml", "name: Paid\nanimation: spin\nrewards:\n  only: {display: {material: EMERALD}, give-display: true,"
                    + " commands: ['lc give {player} slow 1 virtual']}\n");
            s.start();
            // Two physical keys, saved in the player file; the open takes one.
            s.run("join Rex", "lc give Rex slow 2 physical", "quit Rex", "join Rex", "lc open slow Rex", "join Ned", "lc open paid Ned -nokey", "wait 20");
            s.run(() -> org.bukkit.Bukkit.getPlayerExact("Rex").saveData()); // the server saves player files meanwhile
            // The files as a crash in the middle of the animation leaves them.
            try (Stream<Path> all = Files.walk(s.folder)) {
                // Files.walk also yields directories; only regular files are copied, each to the
                // same relative path under copy, with its parent folders created first.
                for (Path p : all.toList()) if (!Files.isDirectory(p))
                    Files.copy(p, Files.createDirectories(copy.resolve(s.folder.relativize(p)).getParent())
                            .resolve(p.getFileName()));
            }
            // Ned's player file as the delivery saved it, with the prize, before the reward's command ran.
            s.run("wait 300");
            try (Stream<Path> all = Files.list(s.folder.resolve("players"))) {
                // Only the player file whose text names Ned replaces its crash copy, while Rex's
                // copy stays as saved mid-animation.
                for (Path p : all.toList()) if (Files.readString(p).contains("name: Ned"))
                    Files.copy(p, copy.resolve("players").resolve(p.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        try (TestServer s = new TestServer(copy)) {
            s.start();
            // Ned's copy already holds the EMERALD, so recovery must not give it again, yet it
            // still runs the command that yields the one virtual Slow key.
            has(s.run("join Ned", "wait 5", "inv Ned", "lc keys Ned"), "0: EMERALD x1", "Slow: 1 virtual");
            has(s.run("join Rex", "wait 5"), "[Rex] [GalleLix] Rewards of your unfinished Slow opening delivered.");
            // Rex's copy keeps 1 physical key in slot 0, so the recovered DIAMOND lands in slot 1;
            // lc recover then finds nothing, because the join already delivered it.
            String after = s.run("inv Rex", "lc keys Rex", "lc recover Rex");
            assertTrue(after.contains("1: DIAMOND x1") && !after.contains("2:") && after.contains("Slow: 0 virtual, 1 physical")
                    && after.contains("Rex has nothing to recover."), after);
        }
    }

    @Test
    void animationsPlayToTheirEndAndDeliverOnce() throws Exception {
        try (TestServer s = new TestServer()) {
            // Each row holds the crate id, the animation and the material of its only prize;
            // cinematic and roulette are Premium and play spin here.
            String[][] crates = {{"inst", "instant", "DIAMOND"}, {"spin", "spin", "EMERALD"}, {"quick", "quick", "GOLD_INGOT"},
                    {"cine", "cinematic", "IRON_INGOT"}, {"roul", "roulette", "COAL"}, {"slide", "slide", "REDSTONE"}};
            for (String[] c : crates) s.file("crates/" + c[0] + ".yml", crate(c[0], c[1], c[2], ""));
            // The slide's open phase moves the shown item 1 block along x at once and shows its
            // name at height 0, which is why the name text stands at x 1.50, one block from the
            // item's 0.50.
            s.file("animations/slide.yml", "phases:\n  open:\n    tasks:\n      - {type: MOVE, offset: \"1;0;0\", duration: 0}\n"
                    + "      - {type: SHOW_NAME, height: 0}\n    length: 200\n");
            String start = s.start();
            has(start, "the animation «cinematic» is Premium; the Free edition plays spin instead.");
            for (String[] c : crates) s.run("join P" + c[0], "lc open " + c[0] + " P" + c[0] + " -nokey");
            // Right after the open the spin is still running, so no prize has been delivered yet.
            assertFalse(s.run("inv Pspin").contains("EMERALD"));
            // Moved to the right of a crate that faces its player (no placed crate: yaw 180), the item is drawn under its name.
            has(s.run("wait 30", "entities"), "at 0.50 66.20 3.50 item REDSTONE x1 not-persistent seen by Pslide moved 1.00 0.00 0.00",
                    "at 1.50 66.20 3.50 text \"Redstone\"");
            String out = s.run("wait 300");
            // Premium animations play spin: no spectator camera, no roulette menu; its firework hurts nobody.
            has(out, "[Pspin] (sound) entity.firework_rocket.launch", "[Pcine] (title) Iron ingot | Common", "[Proul] (title) Coal | Common");
            assertFalse(out.contains("(damage)") || out.contains("SPECTATOR") || out.contains("(open)"), out);
            // After a short wait, exactly one prize in slot 0 and nothing in slot 1 shows that
            // each animation delivered once.
            for (String[] c : crates) {
                String inv = s.run("wait 20", "inv P" + c[0]);
                assertTrue(inv.contains("0: " + c[2] + " x1") && !inv.contains("1:"), inv);
            }
        }
    }
}
