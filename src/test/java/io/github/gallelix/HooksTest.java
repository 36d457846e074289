/*
 * Tests the integrations with the economy, custom-item and model plug-ins that are reached by
 * reflection. server names which of them the test server enables and writes their data files.
 * Currencies are charged before an open and paid out by rewards, each custom-item prefix yields
 * its own item, and models play idle, open and close. With no names given, the warnings and
 * fallbacks appear instead.
 */
package io.github.gallelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The plug-ins reached by reflection, as the console server's stand-ins (stand-ins.txt), and without them. */
class HooksTest {

    /**
     * Keys are free, but the open costs 5 points, 3 tokens and 2 gems, and the only reward pays
     * 10, 4 and 1.5 of the same.
     */
    private static final String SHOP = """
            id: shop
            key-cost: 0
            animation: instant
            costs: {points: 5, tokens: 3, "coins:gems": 2}
            rewards:
              all: {display: {material: CHEST}, payouts: {points: 10, tokens: 4, "coins:gems": 1.5}}
            """;

    /**
     * %s and %1$s both take the single argument, so the crate id and the model plug-in share one
     * word, as "lc give Steve bettermodel" relies on.
     */
    private static final String MODELS = """
            id: %s
            animation: instant
            model: {plugin: %1$s, id: lumen_chest, animations: {idle: idle, open: open, close: close}}
            rewards:
              bread: {display: {material: BREAD}, give-display: true}
            """;

    /** A server whose folder asks for the stand-ins named, with files (path under plugins/, text) in pairs. */
    private static TestServer server(String standIns, String... files) throws IOException {
        TestServer s = new TestServer();
        // With an empty name list, no file is written and no plug-in is enabled.
        if (!standIns.isEmpty()) Files.writeString(s.folder.resolve("stand-ins.txt"), standIns);
        // files alternates path and text, so index i+1 is always the text for path i.
        for (int i = 0; i < files.length; i += 2) {
            Path p = s.folder.resolve("plugins/" + files[i]);
            // Parents such as plugins/MythicMobs do not exist yet in a new folder.
            Files.createDirectories(p.getParent());
            Files.writeString(p, files[i + 1]);
        }
        return s;
    }

    @Test
    void pointsTokensAndCoinsAreChargedRefusedAndPaid() throws Exception {
        try (TestServer s = server("PlayerPoints TokenManager CoinsEngine", "CoinsEngine/currencies.txt", "gems\n",
                "GalleLix/crates/shop.yml", SHOP)) {
            s.start();
            // Each balance starts one short of, or equal to, the cost, so the open is refused on
            // points first.
            s.run("join Steve op", "balance Steve points 4", "balance Steve tokens 2", "balance Steve coins:gems 2",
                    "block 0 65 3 CHEST", "look Steve 0 65 3", "as Steve lc set shop");
            assertTrue(s.run("click Steve right 0 65 3").contains("You need 5 points"));
            // An open is refused within 300 ms of the last one, so the clicks are 310 ticks (of 1 ms) apart.
            s.run("balance Steve points 5", "wait 310");
            // Points now suffice, so the refusal moves on to tokens.
            assertTrue(s.run("click Steve right 0 65 3").contains("You need 3 tokens"));
            s.run("balance Steve tokens 3", "wait 310", "click Steve right 0 65 3", "wait 20");
            String paid = s.run("balance Steve points", "balance Steve tokens", "balance Steve coins:gems");
            // Each balance is emptied by the cost and then paid: 5-5+10 is 10 points, 3-3+4 is 4
            // tokens, and 2-2+1.5 is 1.5 gems.
            assertTrue(paid.contains("10.00 points") && paid.contains("4.00 tokens") && paid.contains("1.50 coins:gems"), paid);
            s.run("wait 310");
            // 1.5 gems is less than the 2 the open costs.
            assertTrue(s.run("click Steve right 0 65 3").contains("You need 2 gems"));
        }
    }

    @Test
    void eachItemProviderGivesItsItem() throws Exception {
        try (TestServer s = server("MythicMobs ItemsAdder Nexo Oraxen MMOItems",
                "MythicMobs/items.txt", "bone_blade NETHERITE_SWORD Bone Blade\n", "ItemsAdder/items.txt", "ruby EMERALD Ruby\n",
                "Nexo/items.txt", "onyx COAL Onyx\n", "Oraxen/items.txt", "amber GOLD_INGOT Amber\n",
                "MMOItems/items.txt", "SWORD:CUTLASS DIAMOND_SWORD Cutlass\n", "GalleLix/crates/items.yml", """
                id: items
                key-cost: 0
                animation: instant
                rewards:
                  all:
                    display: {material: CHEST}
                    items:
                      a: {custom-item: "mythicmobs:bone_blade"}
                      b: {custom-item: "itemsadder:ruby"}
                      c: {custom-item: "nexo:onyx"}
                      d: {custom-item: "oraxen:amber"}
                      e: {custom-item: "mmoitems:sword:cutlass"}
                """)) {
            // With every provider enabled and its item defined, loading gives no warning.
            assertFalse(s.start().contains("WARNING"));
            s.run("join Steve op", "block 0 65 3 CHEST", "look Steve 0 65 3", "as Steve lc set items", "click Steve right 0 65 3", "wait 20");
            String inv = s.run("inv Steve");
            for (String item : new String[] {"NETHERITE_SWORD x1 \"Bone Blade\"", "EMERALD x1 \"Ruby\"", "COAL x1 \"Onyx\"",
                    "GOLD_INGOT x1 \"Amber\"", "DIAMOND_SWORD x1 \"Cutlass\""}) assertTrue(inv.contains(item), inv);
        }
    }

    @Test
    void modelsShowAndPlayIdleOpenAndClose() throws Exception {
        try (TestServer s = server("BetterModel ModelEngine", "GalleLix/crates/bm.yml", MODELS.formatted("bettermodel"),
                "GalleLix/crates/meg.yml", MODELS.formatted("modelengine"))) {
            s.start();
            // The wait gives both model plug-ins time to report their reload.
            String reload = s.run("wait 30");
            assertTrue(reload.contains("BetterModel reloaded: 1 models") && reload.contains("ModelEngine reloaded: 1 models"), reload);
            s.run("join Steve op", "join Alex", "lc give Steve bettermodel 1 virtual", "lc give Alex modelengine 1 virtual",
                    "block 0 65 3 CHEST", "look Steve 0 65 3", "as Steve lc set bettermodel",
                    "block 4 65 3 CHEST", "look Steve 4 65 3", "as Steve lc set modelengine", "wait 10");
            String idle = s.run("entities");
            assertTrue(idle.contains("BetterModel:lumen_chest animation idle") && idle.contains("ModelEngine:lumen_chest animation idle"), idle);
            // Steve opens the first crate and Alex the second, each with the virtual key given
            // above.
            s.run("click Steve right 0 65 3", "wait 20", "click Alex right 4 65 3");
            String open = s.run("entities");
            assertTrue(open.contains("BetterModel:lumen_chest animation open") && open.contains("ModelEngine:lumen_chest animation open"), open);
            // After 80 ticks both models have played open and close and are back to idle.
            s.run("wait 80");
            String back = s.run("entities");
            assertTrue(back.contains("BetterModel:lumen_chest animation idle (played idle, open, close, idle) seen by Steve")
                    && back.contains("ModelEngine:lumen_chest animation idle (played idle, open, close, idle)"), back);
        }
    }

    @Test
    void withoutThemTheFallbacksAndWarningsAppear() throws Exception {
        try (TestServer s = server("", "GalleLix/crates/shop.yml", SHOP, "GalleLix/crates/bm.yml", MODELS.formatted("bettermodel"),
                "GalleLix/crates/items.yml", "id: items\nrewards:\n  r: {display: {custom-item: \"nexo:onyx\"}, give-display: true}\n")) {
            String start = s.start();
            for (String warning : new String[] {"«points» needs PlayerPoints", "«tokens» needs TokenManager",
                    "«coins:gems» needs CoinsEngine", "needs BetterModel, which is not enabled",
                    "Nexo is not installed or not enabled; using a barrier"}) assertTrue(start.contains(warning), start);
            s.run("join Steve op", "block 0 65 3 CHEST", "look Steve 0 65 3", "as Steve lc set shop");
            assertTrue(s.run("click Steve right 0 65 3").contains("You need 5 points"));
            s.run("block 4 65 3 CHEST", "look Steve 4 65 3", "as Steve lc set bettermodel", "wait 10");
            // No model entity is spawned while the model plug-in is missing.
            assertFalse(s.run("entities").contains("MODEL"));
        }
    }
}
