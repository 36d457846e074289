/*
 * Turns one configuration section into an item stack. Whole-item sources are tried first: a
 * serialised stack is returned untouched, otherwise a custom-item reference, and failing that a
 * material name. Name, lore, model data, item model, enchantments, glint, flags and unbreakable
 * are then layered onto the meta, which is set back at the end. Unresolved custom-item references
 * are tallied in a static counter that callers reset and read around a load. Problems are logged
 * when a logger is given and replaced with fallbacks rather than thrown.
 */
package io.github.gallelix.util;

import io.github.gallelix.hook.CustomItems;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds items from configuration sections: material or custom item, name, lore, model data,
 * enchantments, flags and more.
 */
public final class Items {

    private Items() {}

    // Not thread-safe.
    private static int unresolved;

    /** Resets the count of unresolved custom-item references. */
    public static void resetUnresolved() { unresolved = 0; }

    /** Missing + failing custom-item references encountered since the last reset. */
    public static int unresolved() { return unresolved; }

    public static ItemStack read(ConfigurationSection s, Map<String, String> vars, Logger log) {
        // A missing section still gives a usable item: a single stone.
        if (s == null) return new ItemStack(Material.STONE);

        // A serialized stack overrides everything else in this section and is returned as is.
        ItemStack serialized = s.getItemStack("serialized");
        // Returned as a clone so callers cannot modify the stack held by the configuration.
        if (serialized != null) return serialized.clone();

        ItemStack it = null;
        String reference = s.getString("custom-item");
        if (reference != null) {
            CustomItems.Result found = CustomItems.resolve(reference);
            if (found.status() == CustomItems.Status.OK) {
                it = found.item();
                // The configured amount defaults to the custom item's own amount and is raised to
                // at least 1.
                it.setAmount(Math.max(1, s.getInt("amount", it.getAmount())));
            } else {
                if (found.status() == CustomItems.Status.NOT_FOUND
                        || found.status() == CustomItems.Status.ERROR) unresolved++;
                if (log != null) {
                    // The root section has an empty path, so the location suffix is left out
                    // there.
                    String at = s.getCurrentPath() == null || s.getCurrentPath().isEmpty() ? "" : " at " + s.getCurrentPath();
                    log.warning("custom-item «" + reference + "»" + at + ": " + found.detail() + "; using a barrier.");
                }
                // A barrier stands in for a custom item that could not be resolved, keeping the
                // configured amount.
                it = new ItemStack(Material.BARRIER, Math.max(1, s.getInt("amount", 1)));
            }
        }
        if (it == null) {
            // Read without a default, so a section's defaults (the jar's menus.yml) also apply.
            String materialName = Objects.requireNonNullElse(s.getString("material"), "STONE");
            Material mat = Material.matchMaterial(materialName);
            // `isItem` rejects materials that exist only as blocks, which cannot form an inventory
            // item.
            if (mat == null || !mat.isItem()) {
                if (log != null) log.warning("Unknown material «" + materialName + "» at " + s.getCurrentPath() + "; using STONE.");
                mat = Material.STONE;
            }
            it = new ItemStack(mat, Math.max(1, s.getInt("amount", 1)));
        }

        ItemMeta meta = it.getItemMeta();
        // Without meta none of the settings below can be stored, so the bare stack is returned.
        if (meta == null) return it;

        if (s.isString("name")) meta.displayName(Texts.item(s.getString("name"), vars));
        // Lore from the file replaces the item's lore only when the file has some.
        List<String> lore = s.getStringList("lore");
        if (!lore.isEmpty()) meta.lore(Texts.items(lore, vars));

        if (s.isInt("custom-model-data")) {
            int cmd = s.getInt("custom-model-data");
            // A value of 0 is treated as "not set".
            if (cmd != 0) meta.setCustomModelData(cmd);
        }
        // The item model needs Minecraft 1.21.4+; it is set by reflection so that older servers still work.
        if (s.isString("item-model")) {
            NamespacedKey model = NamespacedKey.fromString(s.getString("item-model"));
            try {
                // Throwing here routes an invalid key to the same warning as a missing method.
                if (model == null) throw new IllegalArgumentException("not a namespaced key");
                ItemMeta.class.getMethod("setItemModel", NamespacedKey.class).invoke(meta, model);
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                if (log != null) log.warning("item-model «" + s.getString("item-model") + "» at "
                        + s.getCurrentPath() + " needs Minecraft 1.21.4+ and a key like namespace:path; ignored.");
            }
        }
        ConfigurationSection enc = s.getConfigurationSection("enchantments");
        if (enc != null) for (String k : enc.getKeys(false)) {
            // Enchantment names are looked up under the minecraft namespace in lower case. For
            // example, "SHARPNESS" becomes minecraft:sharpness.
            Enchantment e = RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT)
                    .get(NamespacedKey.minecraft(k.toLowerCase(Locale.ROOT)));
            // The level defaults to 1, and passing true allows levels beyond the normal maximum.
            if (e != null) meta.addEnchant(e, enc.getInt(k, 1), true);
            else if (log != null) log.warning("Unknown enchantment «" + k + "» at " + s.getCurrentPath());
        }
        if (s.getBoolean("glow", false)) meta.setEnchantmentGlintOverride(true);
        for (String f : s.getStringList("flags")) {
            try {
                // Flags are matched by enum name after upper-casing, so "hide_enchants" works.
                meta.addItemFlags(ItemFlag.valueOf(f.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                if (log != null) log.warning("Unknown ItemFlag «" + f + "» at " + s.getCurrentPath());
            }
        }
        if (s.getBoolean("unbreakable", false)) meta.setUnbreakable(true);

        // The meta was a copy, so none of the settings above take effect until it is set back
        // here.
        it.setItemMeta(meta);
        return it;
    }
}
