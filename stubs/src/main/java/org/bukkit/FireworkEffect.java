// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class FireworkEffect {
    public enum Type { BALL, STAR }

    private final Type type;
    private final List<Color> colors;
    private final boolean flicker, trail;

    private FireworkEffect(Type type, List<Color> colors, boolean flicker, boolean trail) {
        this.type = type;
        this.colors = colors;
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() { return new Builder(); }

    @Override public boolean equals(Object o) {
        return o instanceof FireworkEffect e && e.type == type && e.colors.equals(colors) && e.flicker == flicker && e.trail == trail;
    }

    @Override public int hashCode() { return Objects.hash(type, colors, flicker, trail); }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private boolean flicker, trail;

        /**
         * Null colours are accepted here, unlike Bukkit, which rejects them.
         */
        public Builder withColor(Color color) {
            colors.add(color);
            return this;
        }

        public Builder withColor(Color... colors) {
            this.colors.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder withFlicker() {
            flicker = true;
            return this;
        }

        public Builder withTrail() {
            trail = true;
            return this;
        }

        /**
         * Builds with no colours here, unlike Bukkit, which throws when none was added.
         */
        public FireworkEffect build() { return new FireworkEffect(type, List.copyOf(colors), flicker, trail); }
    }
}
