/*
 * Reads menus.yml, with the jar copy as defaults, and turns its sections into button, filler and
 * slot values for the GUIs. Each accessor falls back to a caller-given material, name, lore or
 * slot when the file leaves a value out or gives one that doesn't fit. Parsed sections are cached
 * per path until the next load, which replaces the configuration and clears the cache.
 */
package io.github.gallelix.gui;

import io.github.gallelix.GalleLix;
import io.github.gallelix.util.Items;
import io.github.gallelix.util.Texts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * menus.yml: makes the inventory views designable (item + name + lore + filler + button slots).
 * Unlisted buttons fall back to hardcoded defaults; a section with {@code custom-item} is read
 * through {@link Items#read}.
 */
public final class Menus {

    private final GalleLix plugin;
    /**
     * This starts empty, so calls made before load get the fallbacks.
     */
    private YamlConfiguration cfg = new YamlConfiguration();

    public Menus(GalleLix plugin) {
        this.plugin = plugin;
    }

    public void load() {
        var file = new File(plugin.getDataFolder(), "menus.yml");
        plugin.copyResource("menus.yml", file);
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        // jar menus.yml as defaults: nodes missing from the file are read from the jar
        try (InputStream in = plugin.getResource("menus.yml")) {
            if (in != null) {
                y.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read the default menus.yml: " + e.getMessage());
        }
        this.cfg = y;
        elements.clear();
    }

    /** A parsed menus.yml element: item plus whether the file customizes name/lore. */
    private record Element(ItemStack item, boolean ownName, boolean ownLore) {}

    /**
     * A shared sentinel that caches an absent section, so later lookups of the same path skip the
     * config.
     */
    private static final Element MISSING = new Element(null, false, false);
    /**
     * Keyed by config path; filled lazily by element and cleared on every load.
     */
    private final Map<String, Element> elements = new HashMap<>();

    private Element element(String path) {
        Element e = elements.get(path);
        if (e != null) return e;
        ConfigurationSection s = cfg.getConfigurationSection(path);
        if (s == null) {
            e = MISSING;
        } else {
            e = new Element(Items.read(s, Map.of(), plugin.getLogger()),
                    s.isString("name"), !s.getStringList("lore").isEmpty());
            // Sections with custom-item are parsed again through Items.read on every call.
            if (s.getString("custom-item") != null) return e; // custom items are not cached
        }
        elements.put(path, e);
        return e;
    }

    /**
     * Button item from a menus.yml path: the configured item or the fallback material.
     * {@code defName}/{@code defLore} apply only where the file leaves name/lore unset.
     */
    public ItemStack button(String path, Material fallback,
                            Component defName, List<Component> defLore) {
        Element e = element(path);
        // The item is cloned so that setItemMeta below never changes the cached Element item.
        ItemStack it = e.item() == null ? new ItemStack(fallback) : e.item().clone();
        // lore is whole-field: a file-given lore stays completely, otherwise the default
        boolean lore = !e.ownLore() && defLore != null;
        // Example: the file sets a name and defLore is null, so the clone is returned untouched.
        // If the file sets a name but no lore and defLore is given, only the lore is replaced.
        if (e.ownName() && !lore) return it; // nothing to override
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // A missing section has ownName false, so the fallback material always gets defName.
            if (!e.ownName()) meta.displayName(defName);
            if (lore) meta.lore(defLore);
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Border/background filler from menus.yml, otherwise the fallback material;
     * {@code enabled: false} yields {@code null}.
     */
    public ItemStack filler(String path, Material fallback) {
        ConfigurationSection s = cfg.getConfigurationSection(path);
        // Only an explicit enabled: false disables the filler; a missing section still gives a
        // blank-named item of the fallback material.
        if (s != null && !s.getBoolean("enabled", true)) return null;
        return button(path, fallback, Component.text(" "), null);
    }

    /** Whether a designable element should be drawn at all (default: yes). */
    public boolean enabled(String path) {
        return cfg.getBoolean(path + ".enabled", true);
    }

    /** Slot from menus.yml if it fits the inventory size, otherwise the fallback. */
    public int slot(String path, int fallback, int size) {
        int slot = cfg.getInt(path, fallback);
        // Example: with size 27, a configured 30 or -1 returns the fallback, such as 18.
        return slot >= 0 && slot < size ? slot : fallback;
    }

    /** Slot list from menus.yml if non-empty and all slots fit the size, otherwise the fallback. */
    public List<Integer> slots(String path, List<Integer> fallback, int size) {
        List<Integer> r = cfg.getIntegerList(path);
        // The list is all or nothing: [11, 12, 40] with size 27 gives the whole fallback list.
        return !r.isEmpty() && r.stream().noneMatch(i -> i < 0 || i >= size) ? r : fallback;
    }

    /** Display item with a blank default name and no default lore. */
    public ItemStack plain(String path, Material fallback) {
        return button(path, fallback, Component.text(" "), null);
    }

    /** Item display name from MiniMessage. */
    public static Component name(String miniMessage) {
        return Texts.item(miniMessage, Map.of());
    }
}
