/*
 * Reads config.yml into an immutable record, clamping numbers: autosave at least 1 minute, log
 * days at least 0, and the mass-open limit between 1 and 10,000 (e.g. 0 gives 1).
 */
package io.github.gallelix;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Configuración global (config.yml).
 */
public record Settings(
        int autosaveMinutes,
        Set<String> disabledWorlds,
        boolean broadcasts,
        int logDays,
        boolean protectKeys,
        int maxMassGlobal
) {
    static Settings read(FileConfiguration c) {
        Set<String> worlds = new HashSet<>();
        // World names are stored in lower case, and worldDisabled lower-cases its argument, so
        // "World" matches "world".
        for (String w : c.getStringList("disabled-worlds")) {
            worlds.add(w.toLowerCase(Locale.ROOT));
        }
        return new Settings(
                Math.max(1, c.getInt("autosave-minutes", 5)),
                Set.copyOf(worlds),
                c.getBoolean("broadcasts", true),
                Math.max(0, c.getInt("logs.keep-days", 90)),
                c.getBoolean("protect-keys", true),
                Math.max(1, Math.min(10_000, c.getInt("mass-open-limit", 256)))
        );
    }

    public boolean worldDisabled(String world) {
        return disabledWorlds.contains(world.toLowerCase(Locale.ROOT));
    }
}
