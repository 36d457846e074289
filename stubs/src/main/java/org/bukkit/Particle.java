// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit;

public enum Particle {
    HAPPY_VILLAGER, DUST, ELECTRIC_SPARK, END_ROD, FLAME, SOUL_FIRE_FLAME, CLOUD, ENCHANT, FIREWORK, TOTEM_OF_UNDYING,
    PORTAL, WITCH, NOTE, CRIT, SMOKE, HEART, GLOW;

    public Class<?> getDataType() { return this == DUST ? DustOptions.class : Void.class; }

    public static class DustOptions {
        public DustOptions(Color color, float size) {}
    }
}
