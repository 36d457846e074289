/*
 * Holds one parsed animation task: read turns a raw configuration map into a record with its
 * timing fields, and the accessors read further parameters from that same map with defaults. The
 * tick window given by at, repeat and every is what Session checks each tick, with lastTick
 * marking the final firing.
 */
package io.github.gallelix.anim;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/** A single effect of an animation, at a given tick of its phase. */
public record Task(Task.Type type, int at, int repeat, int every, String ifRarity, Map<String, Object> p) {

    /**
     * read matches these names against the type value without regard to case.
     */
    public enum Type {
        SOUND, PARTICLE, TITLE, ACTIONBAR, MESSAGE, COMMAND,
        SPIN, REVEAL, REVEAL_ALL,
        MOVE, ROTATE, SCALE, GLOW, SHOW_NAME, FIREWORK, LIGHTNING,
        HIDE_IDLE, SHOW_IDLE, SHAKE
    }

    /**
     * Logs and returns null when the type is missing or unknown, so callers must skip null
     * results.
     */
    public static Task read(Map<?, ?> m, String where, Logger log) {
        Object t = m.get("type");
        if (t == null) {
            log.warning("Task without type at " + where + ": " + m);
            return null;
        }
        Type type;
        try {
            type = Type.valueOf(t.toString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            log.warning("Unknown task type «" + t + "» at " + where);
            return null;
        }
        Map<String, Object> params = new HashMap<>();
        // Keys are turned into strings and every entry is kept, type and at included.
        for (Map.Entry<?, ?> e : m.entrySet()) params.put(String.valueOf(e.getKey()), e.getValue());

        // The rarity is lowercased here, so the comparison in Session is case-insensitive on this
        // side only.
        Object rarity = params.get("if-winner-rarity");
        return new Task(type,
                integer(params, "at", 0),
                Math.max(1, integer(params, "repeat", 1)),
                Math.max(1, integer(params, "every", 1)),
                rarity == null ? null : rarity.toString().toLowerCase(Locale.ROOT),
                params);
    }

    /** The tick of the last repetition. */
    public int lastTick() {
        // For at 5, repeat 3 and every 4 this is 5 + 2 * 4 = 13.
        return at + (repeat - 1) * every;
    }

    /** The duration of the tasks that last over time, 0 for all others. */
    public int ownDuration() {
        return switch (type) {
            // Only these types last over time, with 20 ticks when no duration is given.
            case SPIN, MOVE, ROTATE, SCALE, SHAKE -> integer(p, "duration", 20);
            default -> 0;
        };
    }

    // ----------------------------------------------------------- typed access

    public String text(String key, String byDefault) {
        Object raw = p.get(key);
        return raw == null ? byDefault : raw.toString();
    }

    public int integer(String key, int byDefault) {
        return integer(p, key, byDefault);
    }

    /** Numbers are taken as they are, anything else is parsed. */
    public double decimal(String key, double byDefault) {
        Object raw = p.get(key);
        // Number values are used directly; text that does not parse gives the default.
        if (raw instanceof Number n) return n.doubleValue();
        try {
            return raw == null ? byDefault : Double.parseDouble(raw.toString());
        } catch (NumberFormatException e) {
            return byDefault;
        }
    }

    private static int integer(Map<String, Object> params, String key, int byDefault) {
        Object raw = params.get(key);
        // Numbers are truncated, so 2.7 gives 2; text is trimmed and must be a whole number, so
        // "2.5" falls back to the default.
        if (raw instanceof Number n) return n.intValue();
        try {
            return raw == null ? byDefault : Integer.parseInt(raw.toString().trim());
        } catch (NumberFormatException e) {
            return byDefault;
        }
    }
}
