/*
 * Runs the plug-in once on its default files. The server enables it without a SEVERE line, lc
 * version reports the Free edition, and the example crate is listed. The crate is then placed on a
 * chest and opened by a right click, which spends the key Steve was given.
 */
package io.github.gallelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start: the console server loads the built jar, enables GalleLix, and a player opens the example crate. */
class StartTest {

    @Test
    void enablesAndOpensThePlacedExampleCrate() throws Exception {
        try (TestServer s = new TestServer()) {
            String start = s.start();
            assertTrue(start.contains("Enabling GalleLix"), start);
            assertFalse(start.contains("SEVERE"), start);
            assertTrue(s.run("lc version").contains("GalleLix 1.0.0 (Free)"));
            assertTrue(s.run("lc list").contains("example"));
            s.run("join Steve op", "lc give Steve example 1", "block 0 65 3 CHEST", "look Steve 0 65 3");
            assertTrue(s.run("as Steve lc set example").contains("placed"));
            // The wait lets the opening's animation run until its title shows.
            String opened = s.run("click Steve right 0 65 3", "wait 200");
            assertTrue(opened.contains("[Steve] (title)"), opened);
            assertTrue(s.run("as Steve lc keys").contains("Example Crate: 0 virtual, 0 physical"));
            assertTrue(s.stop().contains("Disabling GalleLix"));
        }
    }
}
