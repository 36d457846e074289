package io.github.gallelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The server's messages file: chosen by messages-file, its prefix, empty values, and the jar's English text for what it lacks. */
class MessagesTest {

    @Test
    void serverFileWinsAndMissingKeysFallBackToTheJarsEnglish() throws Exception {
        try (TestServer s = new TestServer()) {
            s.file("config.yml", "messages-file: mine.yml\n")
                    .file("mine.yml", "prefix: \"<red>MINE \"\nversion-nolink: \"\"\nreloaded-warnings: \"{prefix}done {amount}\"\n");
            String start = s.start();
            assertFalse(start.contains("Missing message key"), start);
            assertEquals("", s.run("lc version"));
            assertTrue(s.run("lc reload").contains("[console] MINE done 1"));
            // list-header is not in mine.yml: the jar's English text, with the server file's prefix.
            assertTrue(s.run("lc list").contains("[console] MINE 2 crates:"));
        }
    }

    @Test
    void bothLanguagesHaveTheSameKeys() throws Exception {
        YamlConfiguration en = load("/messages.yml"), es = load("/messages_es.yml");
        assertEquals(en.getKeys(false), es.getKeys(false));
    }

    private YamlConfiguration load(String path) throws Exception {
        try (var in = new InputStreamReader(getClass().getResourceAsStream(path), StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(in);
        }
    }
}
