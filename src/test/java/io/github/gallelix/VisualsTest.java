/*
 * Drives a TestServer by console lines and checks what it prints about the visuals of placed
 * crates: the hologram and item displays, the particles, and the saved locations file. Each test
 * starts a server on a folder, places a crate with "lc set" on a chest the operator looks at, and
 * then compares the printed entity and particle lines. The first test opens a second TestServer on
 * the same folder to act as a restart.
 */
package io.github.gallelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** The hologram, floating item and particles of placed crates, and locations.yml. */
class VisualsTest {

    /**
     * For the crate on block 0 65 3, the text sits at the block centre on x and z (0.50, 3.50),
     * 2.3 above y 65. The item below it sits 1.6 above y 65.
     */
    static final String HOLO = "at 0.50 67.30 3.50 text \"Example Crate / Right click to open / Left click to preview\" not-persistent";
    static final String ITEM = "at 0.50 66.60 3.50 item NETHER_STAR x1 not-persistent";

    /**
     * The limit -1 keeps trailing empty pieces, so a match at the very end still counts: "x
     * TEXT_DISPLAY" splits into 2 pieces and gives 1. The part is a regular expression, so only
     * parts with no special characters count literally.
     */
    static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    void placedCrateShowsItsVisualsUntilRemovedAndAgainAfterReloadAndRestart() throws Exception {
        Path folder;
        try (TestServer s = new TestServer()) {
            folder = s.folder;
            s.start();
            s.run("join Op op", "join Alex", "tp Alex 100 65 100", "block 0 65 3 CHEST", "look Op 0 65 3", "as Op lc set example", "wait 10");
            String shown = s.run("entities");
            assertTrue(shown.contains(HOLO) && shown.contains(ITEM), shown);
            assertTrue(s.run("particles Op").contains("DUST="), "particles near the crate");
            assertEquals("[particles] none\n", s.run("particles Alex"));
            s.run("as Op lc remove", "wait 3", "particles Op");
            // The expected text joins the output of both printing lines. After removal, neither
            // entities nor particles are left.
            assertEquals("[entities] none\n[particles] none\n", s.run("entities", "wait 10", "particles Op"));
            s.run("as Op lc set example", "lc reload", "wait 3");
            String reloaded = s.run("entities");
            // Exactly one display of each kind after set and reload, so a reload does not leave a
            // second copy.
            assertEquals(1, count(reloaded, "TEXT_DISPLAY"), reloaded);
            assertEquals(1, count(reloaded, "ITEM_DISPLAY"), reloaded);
        }
        // The displays are not persistent, so they can only reappear here if the placement was
        // saved in the folder and read again.
        try (TestServer s = new TestServer(folder)) {
            s.start();
            String restarted = s.run("wait 3", "entities");
            assertTrue(restarted.contains(HOLO) && restarted.contains(ITEM), restarted);
        }
    }

    @Test
    void itemModelShowsTheOpenItemWhileTheCrateOpens() throws Exception {
        try (TestServer s = new TestServer().file("crates/box.yml", "id: box\nanimation: spin\n"
                + "model: {plugin: item, item: {material: CHEST}, open-item: {material: ENDER_CHEST}}\n"
                + "rewards:\n  a: {display: {material: COAL}}\n")) {
            s.start();
            s.run("join Op op", "block 2 65 3 CHEST", "look Op 2 65 3", "as Op lc set box", "wait 3");
            String closed = s.run("entities");
            // For the model item at block 2 65 3: the block centre on x and z, half a block above
            // y 65.
            assertTrue(closed.contains("at 2.50 65.50 3.50 item CHEST x1 not-persistent"), closed);
            s.run("lc give Op box 1", "click Op right 2 65 3", "wait 3");
            assertTrue(s.run("entities").contains("item ENDER_CHEST x1"));
            // Long enough for the spin animation to finish, after which the closed item is shown
            // again.
            s.run("wait 400");
            assertTrue(s.run("entities").contains("item CHEST x1"));
        }
    }

    @Test
    void leftoverDisplaysGoWhenTheirChunkLoads() throws Exception {
        try (TestServer s = new TestServer()) {
            s.start();
            s.run("join Op op", "block 0 65 3 CHEST", "look Op 0 65 3", "as Op lc set example", "wait 3");
            // Runs on the main thread. One display carries the gallelix:visual byte and one
            // carries no tag.
            s.run(() -> {
                World w = Bukkit.getWorld("world");
                NamespacedKey label = new NamespacedKey("gallelix", "visual");
                w.spawn(new Location(w, 1, 70, 1, 0, 0), TextDisplay.class,
                        t -> t.getPersistentDataContainer().set(label, PersistentDataType.BYTE, (byte) 1));
                w.spawn(new Location(w, 2, 70, 2, 0, 0), TextDisplay.class, null);
            });
            // Four entities: the crate's two displays and the two spawned here.
            assertEquals("[chunk] 4 entities loaded\n", s.run("chunk 0 3"));
            String left = s.run("entities");
            assertTrue(left.contains(HOLO) && left.contains(ITEM), left);
            // Only the tagged display is removed; the untagged one at 2 70 2 stays.
            assertFalse(left.contains("at 1.00 70.00 1.00"), left);
            assertTrue(left.contains("at 2.00 70.00 2.00"), left);
        }
    }

    @Test
    void locationsFileSkipsBadEntriesKeepsOtherWorldsAndSetsAnUnreadableFileAside() throws Exception {
        // The second entry repeats the first block, the third lacks x, and the fourth names the
        // nether world, which this server has not loaded.
        try (TestServer s = new TestServer().file("locations.yml", """
                placed:
                - {crate: example, world: world, x: 0, y: 65, z: 3, yaw: 180}
                - {crate: example, world: world, x: 0, y: 65, z: 3}
                - {crate: example, world: world, y: 65, z: 9}
                - {crate: example, world: nether, x: 1, y: 2, z: 3}
                """)) {
            String start = s.start();
            assertTrue(start.contains("Two crates on the same block in locations.yml; the second is ignored"), start);
            assertTrue(start.contains("Invalid entry in locations.yml: {crate=example, world=world, y=65, z=9}"), start);
            String shown = s.run("wait 3", "entities");
            // Only the first entry gives a visible crate.
            assertEquals(1, count(shown, "TEXT_DISPLAY"), shown);
            s.run("join Op op", "block 2 65 3 CHEST", "look Op 2 65 3", "as Op lc set example");
            String saved = Files.readString(s.folder.resolve("plugins/GalleLix/locations.yml"));
            // Three entries after saving: the first, the nether one kept untouched, and the new
            // crate at x 2.
            assertEquals(3, count(saved, "crate: example"), saved);
            assertTrue(saved.contains("world: nether") && saved.contains("x: 2"), saved);
        }
        // Unclosed list, so the YAML cannot be parsed.
        try (TestServer s = new TestServer().file("locations.yml", "placed: [\n")) {
            assertTrue(s.start().contains("locations.yml could not be read"));
            s.run("join Op op", "block 2 65 3 CHEST", "look Op 2 65 3", "as Op lc set example");
            Path data = s.folder.resolve("plugins/GalleLix");
            // The unreadable file is moved aside unchanged, and a fresh file holds only the new
            // crate.
            assertEquals("placed: [\n", Files.readString(data.resolve("locations.yml.broken")));
            assertEquals(1, count(Files.readString(data.resolve("locations.yml")), "crate: example"));
        }
    }
}
