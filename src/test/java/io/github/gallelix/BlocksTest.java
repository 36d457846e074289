/*
 * Each test starts a TestServer, drives it with text commands through run, and compares the echoed
 * log lines or inventory listings with expected text. The placed helper gives three tests the same
 * starting world; the other two build their own server from config or crate files. Every server is
 * closed by try-with-resources, so no state carries over between tests.
 */
package io.github.gallelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Listeners: clicks on a placed crate, keys kept out of blocks and work stations, crate blocks protected, join and quit. */
class BlocksTest {

    /**
     * The crate has one reward, gold, so each opening adds one GOLD_INGOT to slot 0.
     */
    static final String CRATE = "id: vip\nname: VIP Crate\nanimation: instant\n"
            + "rewards:\n  gold: {display: {material: GOLD_INGOT}, give-display: true}\n";

    /** A server with the vip crate placed at 2 65 3 by the op Op, and Steve online without op. */
    static TestServer placed() throws Exception {
        TestServer s = new TestServer().file("crates/vip.yml", CRATE + "permission: crate.vip\n");
        s.start();
        s.run("join Op op", "join Steve", "block 2 65 3 CHEST", "look Op 2 65 3", "as Op lc set vip");
        return s;
    }

    @Test
    void clickOnACrateIsCancelledAndPreviewsOrOpens() throws Exception {
        try (TestServer s = placed()) {
            // Without crate.vip the left click is refused but still cancelled, so the block itself
            // is never used.
            assertEquals("[Steve] [GalleLix] You can't use VIP Crate.\n[click] cancelled\n", s.run("click Steve left 2 65 3"));
            s.run("perm Steve crate.vip");
            assertEquals("[Steve] (open) VIP Crate\n[click] cancelled\n", s.run("click Steve left 2 65 3"));
            // With crate.vip revoked, gallelix.preview.any alone still allows the preview.
            s.run("close Steve", "perm Steve crate.vip false", "perm Steve gallelix.preview.any", "wait 310");
            assertTrue(s.run("click Steve left 2 65 3").contains("(open) VIP Crate"));
            s.run("close Steve", "perm Steve crate.vip", "lc give Steve vip 2 virtual");
            String mass = s.run("click Steve right 2 65 3 sneak", "wait 5", "inv Steve");
            // Two virtual keys and a sneaking right click open the crate twice in one go, giving
            // GOLD_INGOT x2.
            assertTrue(mass.contains("Opened VIP Crate 2 times") && mass.contains("0: GOLD_INGOT x2"), mass);
            s.run("wait 310");
            // The mass opening used up both keys, so a single opening now asks for one.
            assertTrue(s.run("click Steve right 2 65 3").contains("You need 1 VIP Crate key(s)."));
            s.run("lc give Steve vip 1 virtual", "wait 310");
            String one = s.run("click Steve right 2 65 3", "wait 5", "inv Steve");
            // One more opening stacks onto the earlier two ingots, so slot 0 reaches x3.
            assertTrue(one.contains("[click] cancelled") && one.contains("0: GOLD_INGOT x3"), one);
            s.run("perm Steve gallelix.use false", "wait 310");
            // gallelix.use false beats crate.vip and preview.any, so the click is refused
            // outright.
            assertEquals("[Steve] [GalleLix] You don't have permission.\n[click] cancelled\n", s.run("click Steve left 2 65 3"));
        }
    }

    @Test
    void keysAreNeitherPlacedNorUsedAtWorkStations() throws Exception {
        try (TestServer s = placed()) {
            s.run("lc give Steve vip 3 physical");
            assertEquals("[click] cancelled\n", s.run("click Steve right 0 64 1"));
            String keys = s.run("use Steve craft", "use Steve anvil", "use Steve smithing", "use Steve grindstone",
                    "use Steve brew", "use Steve brew-fuel", "use Steve fuel", "use Steve smelt", "use Steve crafter");
            // Splitting with limit -1 makes the piece count one more than the matches; 4 plus 5
            // covers all nine station uses.
            assertEquals(4, keys.split("result none", -1).length - 1, keys);
            assertEquals(5, keys.split("cancelled", -1).length - 1, keys);
            // creative: keys count and are taken from the inventory only with gallelix.creative-keys (held slot 0 is raw slot 36)
            s.run("mode Steve creative", "perm Steve crate.vip");
            assertTrue(s.run("click Steve right 2 65 3").contains("You need 1 VIP Crate key(s)."));
            assertEquals("[slot] cancelled\n", s.run("slot Steve 36"));
            s.run("perm Steve gallelix.creative-keys");
            assertEquals("[slot] done\n", s.run("slot Steve 36"));
            s.run("hold Steve DIAMOND");
            String other = s.run("use Steve craft", "use Steve anvil", "use Steve fuel", "use Steve crafter");
            // A held non-key item is left alone: no station use is emptied or cancelled.
            assertFalse(other.contains("none") || other.contains("cancelled"), other);
        }
        // protect-keys: false lets keys into the stations, but a held key is still never used on a block
        try (TestServer s = new TestServer().file("config.yml", "protect-keys: false\n")) {
            s.start();
            s.run("join Steve", "lc give Steve example 1 physical");
            String keys = s.run("use Steve craft", "use Steve fuel", "click Steve right 0 64 1", "mode Steve creative", "slot Steve 36");
            // Even with protect-keys false, the right click on a block is cancelled, and creative
            // slot 36 is allowed without gallelix.creative-keys.
            assertEquals("[use craft] result TRIPWIRE_HOOK x1\n[use fuel] done\n[click] cancelled\n[Steve] (gamemode) CREATIVE\n[slot] done\n", keys);
        }
    }

    @Test
    void placedCrateSurvivesExplosionsPistonsFireAndBreaking() throws Exception {
        try (TestServer s = placed()) {
            // Both explosion forms spare exactly one block of 27, which the test takes to be the
            // crate.
            assertEquals("[explode] 26 of 27 blocks destroyed\n[explode] 26 of 27 blocks destroyed\n",
                    s.run("explode 2 65 3", "explode 2 65 3 block"));
            // The neighbouring block at 3 65 3 still burns, so protection covers only the crate
            // block.
            assertEquals("[piston] cancelled\n[piston] cancelled\n[burn] cancelled\n[burn] done\n",
                    s.run("piston 2 65 3 extend", "piston 2 65 3 retract", "burn 2 65 3", "burn 3 65 3"));
            assertEquals("[break] cancelled\n", s.run("break Steve 2 65 3"));
            assertEquals("[Op] [GalleLix] This is a crate; remove it with /lc remove.\n[break] cancelled\n", s.run("break Op 2 65 3"));
            s.run("as Op lc remove");
            // Once removed with /lc remove, the block breaks like any other, even for Steve.
            assertEquals("[break] done\n", s.run("break Steve 2 65 3"));
        }
    }

    @Test
    void quitEndsTheAnimationWithThePrizeAndJoinTellsOfPendingRewards() throws Exception {
        // No permission line is appended here, and the animation becomes spin, so the opening is
        // still running when Steve quits.
        try (TestServer s = new TestServer().file("crates/vip.yml", CRATE.replace("instant", "spin"))) {
            s.start();
            s.run("join Steve");
            for (int i = 0; i < 4; i++) s.run("lc give Steve vip 576 physical"); // a full inventory
            s.run("lc open vip Steve -nokey", "wait 5", "quit Steve");
            String join = s.run("join Steve", "wait 5");
            // The full inventory had no room for the prize, so it is held as pending until /lc
            // pending delivers it.
            assertTrue(join.contains("You have rewards waiting: /lc pending"), join);
            assertTrue(s.run("as Steve lc pending", "view Steve").contains("0: GOLD_INGOT x1"));
        }
    }
}
