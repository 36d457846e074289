/*
 * Tests the preview and pending menus through the view, slot and drag script commands. Preview
 * spreads rewards over pages and writes rarity, chance, permission and guarantee lore. Pending
 * holds prizes that did not fit in the inventory and hands out one per click. Every click and drag
 * in these menus is cancelled. Items left out of menus.yml are taken from the default copy.
 */
package io.github.gallelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The preview and pending menus: pages, reward lore, one prize a click, and no item moved by a click or drag. */
class MenusTest {

    @Test
    void previewShowsPagesWithRarityChanceAndPermissionLore() throws Exception {
        StringBuilder big = new StringBuilder("id: big\nname: Big\nrewards:\n"
                + "  gold: {weight: 10, rarity: rare, display: {material: GOLD_INGOT}}\n"
                + "  secret: {weight: 10, hidden: true, display: {material: EMERALD}}\n"
                + "  vip: {weight: 10, permission: vip.extra, display: {material: DIAMOND}}\n"
                + "  bonus: {guaranteed: true, display: {material: BREAD}}\n");
        // With the 44 fillers the crate has 48 rewards; slots 0 to 44 hold 45 of them, so 3 go to
        // the second page.
        for (int i = 1; i <= 44; i++) big.append("  r").append(i).append(": {weight: 1, display: {material: COAL}}\n");
        try (TestServer s = new TestServer().file("crates/big.yml", big.toString())
                .file("crates/plain.yml", "id: plain\nshow-chances: false\nrewards:\n  a: {display: {material: COAL}}\n")) {
            s.start();
            s.run("join Steve", "lc give Steve big 2", "as Steve lc preview big");
            String first = s.run("view Steve");
            // 64 = 10 + 10 + 44: the reward that needs a permission and the guaranteed one take no share
            assertTrue(first.contains("0: GOLD_INGOT x1 [ | Rarity: Rare | Chance: 15.63%]"), first);
            assertTrue(first.contains("1: FIREWORK_STAR x1 \"???\" [A secret reward]"), first);
            assertTrue(first.contains("2: DIAMOND x1 [ | Rarity: Common | Needs a permission]"), first);
            assertTrue(first.contains("3: BREAD x1 [ | Rarity: Common | Always given]"), first);
            // 1/64 is 1.5625%, shown as 1.56%.
            assertTrue(first.contains("44: COAL x1 [ | Rarity: Common | Chance: 1.56%]"), first);
            assertTrue(first.contains("49: TRIPWIRE_HOOK x1 \"Your keys: 2\"") && first.contains("53: ARROW x1 \"Next page\""), first);
            assertFalse(first.contains("Previous page"), first);
            s.run("slot Steve 53");
            String second = s.run("view Steve");
            // Page two holds only the 3 rewards left over, in slots 0 to 2.
            assertTrue(second.contains("0: COAL") && second.contains("2: COAL") && !second.contains("3: COAL"), second);
            assertTrue(second.contains("45: ARROW x1 \"Previous page\"") && !second.contains("Next page"), second);
            s.run("wait 210", "slot Steve 45");
            assertTrue(s.run("view Steve").contains("0: GOLD_INGOT"));
            s.run("wait 300", "as Steve lc preview plain"); // past the 300 ms between previews
            // With show-chances false the lore keeps the rarity and drops the chance.
            assertTrue(s.run("view Steve").contains("0: COAL x1 [ | Rarity: Common]"));
        }
    }

    @Test
    void clicksAndDragsInMenusAreCancelledAndPendingGivesOnePrizeAClick() throws Exception {
        try (TestServer s = new TestServer().file("crates/one.yml",
                "id: one\nanimation: instant\nrewards:\n  gold: {display: {material: GOLD_INGOT, amount: 2}, give-display: true}\n")) {
            s.start();
            s.run("join Steve");
            for (int i = 0; i < 4; i++) s.run("lc give Steve one 576 physical"); // a full inventory
            // With the inventory full, both opens go to pending; the click on slot 36 lifts a key
            // stack onto the cursor, which frees the slot used below.
            s.run("lc open one Steve -nokey", "lc open one Steve -nokey", "slot Steve 36", "as Steve lc pending");
            String before = s.run("view Steve");
            assertTrue(before.contains("0: GOLD_INGOT x2\n[view] 1: GOLD_INGOT x2\n[view] 2: BLACK_STAINED_GLASS_PANE"), before);
            // top and bottom clicks and drags move nothing
            assertEquals("[slot] cancelled\n[slot] cancelled\n[drag] cancelled\n", s.run("slot Steve 5", "slot Steve 60", "drag Steve 3,4"));
            assertEquals(before, s.run("view Steve"));
            // one free slot (the key stack went to the cursor above): one prize, then the menu again
            String claim = s.run("wait 160", "slot Steve 1", "wait 2", "view Steve", "inv Steve");
            assertTrue(claim.contains("[view] 0: GOLD_INGOT x2\n[view] 1: BLACK_STAINED_GLASS_PANE"), claim);
            assertTrue(claim.contains("[inv] 0: GOLD_INGOT x2"), claim);
            // The slot freed earlier now holds the first prize, so the second claim finds no room.
            assertTrue(s.run("wait 160", "slot Steve 0").contains("Your inventory is full."));
        }
    }

    @Test
    void menusFileLeavingOutItemsTakesThemFromTheJarCopy() throws Exception {
        // an older menus.yml: no preview section, a pending filler without material
        try (TestServer s = new TestServer().file("menus.yml", "pending:\n  filler:\n    enabled: true\n")
                .file("crates/one.yml", "id: one\nrewards:\n  a: {display: {material: COAL}}\n")) {
            s.start();
            String preview = s.run("join Steve", "as Steve lc preview one", "view Steve");
            // The preview's filler and key items come from the default copy because this menus.yml
            // has no preview section.
            assertTrue(preview.contains("45: GRAY_STAINED_GLASS_PANE") && preview.contains("49: TRIPWIRE_HOOK"), preview);
            String pending = s.run("as Steve lc pending", "view Steve");
            // The filler with no material still shows, using the material from the default copy.
            assertTrue(pending.contains("0: BLACK_STAINED_GLASS_PANE"), pending);
        }
    }
}
