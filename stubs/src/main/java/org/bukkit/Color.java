// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);

    private final int argb;

    private Color(int argb) { this.argb = argb; }

    public static Color fromRGB(int rgb) {
        if ((rgb & 0xFF000000) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(0xFF000000 | rgb);
    }

    /**
     * Out-of-range parts are cut to 8 bits here; Bukkit throws instead.
     */
    public static Color fromARGB(int a, int r, int g, int b) {
        return new Color((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF);
    }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }

    @Override public int hashCode() { return argb; }
}
