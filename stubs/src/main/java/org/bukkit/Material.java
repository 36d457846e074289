// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit;

import java.util.Locale;

/**
 * Only these constants exist here, so valueOf and matchMaterial fail for other Bukkit names.
 */
public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, GLASS, OAK_LOG, CHEST, ENDER_CHEST, BARREL, SHULKER_BOX, TRIPWIRE_HOOK, ARROW, BARRIER,
    FIREWORK_STAR, FIREWORK_ROCKET, PAPER, BOOK, ENCHANTED_BOOK, NAME_TAG, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT,
    NETHERITE_INGOT, COAL, REDSTONE, LAPIS_LAZULI, AMETHYST_SHARD, DIAMOND_SWORD, DIAMOND_PICKAXE, NETHERITE_SWORD, ELYTRA,
    TOTEM_OF_UNDYING, NETHER_STAR, BEACON, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, BREAD, COOKED_BEEF, EXPERIENCE_BOTTLE,
    ENDER_PEARL, SNOWBALL, EGG, CRAFTING_TABLE, CRAFTER, FURNACE, BLAST_FURNACE, SMOKER, ANVIL, SMITHING_TABLE, GRINDSTONE,
    BREWING_STAND, BLAZE_POWDER, IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, PISTON, TNT, HOPPER,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, LIME_CONCRETE, ORANGE_CONCRETE, RED_CONCRETE, WATER, LAVA;

    public boolean isItem() { return this != WATER && this != LAVA; }

    public boolean isAir() { return this == AIR; }

    /**
     * Derived here from name suffixes and a few constants; Bukkit stores each material's limit.
     */
    public int getMaxStackSize() {
        if (name().endsWith("_SWORD") || name().endsWith("_PICKAXE") || this == ELYTRA || this == TOTEM_OF_UNDYING
                || this == ENCHANTED_BOOK || this == SHULKER_BOX) return 1;
        return this == ENDER_PEARL || this == SNOWBALL || this == EGG ? 16 : 64;
    }

    /** Like Bukkit: optional "minecraft:" prefix, any case, spaces as underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        String n = name.startsWith("minecraft:") ? name.substring(10) : name;
        try {
            return valueOf(n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
