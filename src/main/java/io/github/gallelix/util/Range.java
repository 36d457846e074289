/*
 * Holds an inclusive integer range parsed from configuration and draws random values from it.
 * `toString` writes the same forms that `read` accepts.
 */
package io.github.gallelix.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * A numerical range — {@code "5-15"} or simply {@code "7"} (a single number is a range of width zero).
 * An inverted range ({@code "15-5"}) is read as the same range.
 */
public record Range(int min, int max) {

    public static final Range ONE = new Range(1, 1);

    /**
     * Reads a config value (a number, a string or {@code null}); returns {@code byDefault} for
     * {@code null} or anything that cannot be parsed.
     */
    public static Range read(Object value, Range byDefault) {
        if (value == null) return byDefault;
        // Numbers are truncated through `intValue`, so 2.9 becomes a range of 2 to 2.
        if (value instanceof Number n) return new Range(n.intValue(), n.intValue());
        // Numbers may be negative, so the separating hyphen is searched from position 1:
        // a leading minus sign is never taken as the separator.
        String s = value.toString().trim();
        try {
            // Example: "-5-3" finds the hyphen at index 2 and gives -5 to 3, while "-5" has no
            // later hyphen and is parsed as one number.
            int dash = s.indexOf('-', 1);
            if (dash > 0) {
                int a = Integer.parseInt(s.substring(0, dash).trim());
                int b = Integer.parseInt(s.substring(dash + 1).trim());
                return new Range(Math.min(a, b), Math.max(a, b));
            }
            int v = Integer.parseInt(s);
            return new Range(v, v);
        } catch (NumberFormatException e) {
            return byDefault;
        }
    }

    /** A random value between min and max, both inclusive. */
    public int roll() {
        // The upper bound of `nextInt` is exclusive, hence the +1. When min equals max, no random
        // call is made.
        return min >= max ? min : ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    @Override
    public String toString() {
        return min == max ? Integer.toString(min) : min + "-" + max;
    }
}
