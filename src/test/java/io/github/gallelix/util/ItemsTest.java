/*
 * Checks how Items.read builds an ItemStack from a configuration section. The material falls back
 * to stone, unknown enchantments and flags are skipped with a warning, placeholders from the map
 * are filled in, and a serialized item takes precedence. Warnings are gathered from the logger
 * into a list so each test can compare them exactly.
 */
package io.github.gallelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Items.read on plain sections; the paths that ask the server (a custom item of an installed plug-in) are left out. */
class ItemsTest {

    private final List<String> warnings = new ArrayList<>();
    private final Logger log = Logger.getAnonymousLogger();
    {
        // Keeps the messages off the console, so they reach only the list.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { warnings.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    private ItemStack read(String yaml) throws Exception {
        YamlConfiguration y = new YamlConfiguration();
        y.loadFromString(yaml);
        // The map replaces {crate} with "Box" in names and lore.
        return Items.read(y.getConfigurationSection("i"), Map.of("crate", "Box"), log);
    }

    private static String plain(net.kyori.adventure.text.Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    @Test
    void materialAndAmount() throws Exception {
        assertEquals(new ItemStack(Material.STONE), Items.read(null, Map.of(), log));
        // An amount of 0 gives the default of one.
        assertEquals(new ItemStack(Material.STONE), read("i: {amount: 0}"));
        // A lowercase namespaced id is accepted.
        assertEquals(new ItemStack(Material.DIAMOND, 5), read("i: {material: minecraft:diamond, amount: 5}"));
        assertEquals(new ItemStack(Material.STONE, 2), read("i: {material: NOPE, amount: 2}"));
        // WATER is a material but not an item, so it falls back to stone with a warning.
        assertEquals(new ItemStack(Material.STONE), read("i: {material: WATER}"));
        assertEquals(List.of("Unknown material «NOPE» at i; using STONE.", "Unknown material «WATER» at i; using STONE."), warnings);
    }

    @Test
    void nameLoreEnchantmentsAndFlags() throws Exception {
        ItemStack it = read("""
                i:
                  material: DIAMOND_SWORD
                  name: "<gold>{crate} Blade"
                  lore: ["<gray>one", "two"]
                  enchantments: {SHARPNESS: 3, unbreaking: 2, nope: 1}
                  flags: [hide_enchants, NOPE]
                  unbreakable: true
                """);
        ItemMeta m = it.getItemMeta();
        // The placeholder is filled and the color tag is parsed away in the plain text.
        assertEquals("Box Blade", plain(m.displayName()));
        assertEquals(List.of("one", "two"), m.lore().stream().map(ItemsTest::plain).toList());
        Map<?, ?> meta = (Map<?, ?>) it.serialize().get("meta");
        // Enchantment names match in any case, and the unknown one is left out.
        assertEquals(Map.of("minecraft:sharpness", 3, "minecraft:unbreaking", 2), meta.get("enchants"));
        assertEquals(List.of("HIDE_ENCHANTS"), meta.get("flags"));
        assertEquals(true, meta.get("unbreakable"));
        assertEquals(List.of("Unknown enchantment «nope» at i", "Unknown ItemFlag «NOPE» at i"), warnings);
    }

    @Test
    void serializedWinsOverEverythingElse() throws Exception {
        YamlConfiguration y = new YamlConfiguration();
        ItemStack saved = new ItemStack(Material.EMERALD, 3);
        y.set("i.serialized", saved);
        y.set("i.material", "DIAMOND");
        y.set("i.name", "Other");
        ItemStack it = Items.read(y.getConfigurationSection("i"), Map.of(), log);
        assertEquals(saved, it);
        it.setAmount(1);
        // Changing the returned stack leaves the stored one at 3, so read gives a copy.
        assertEquals(3, y.getItemStack("i.serialized").getAmount());
    }

    @Test
    void unresolvedCustomItemsAreCountedAndBecomeBarriers() throws Exception {
        // The counter is static, so it is cleared first.
        Items.resetUnresolved();
        // A prefix with an empty id gives a barrier with the asked amount and counts as
        // unresolved.
        assertEquals(new ItemStack(Material.BARRIER, 4), read("i: {custom-item: 'mythicmobs:', amount: 4}"));
        assertEquals(1, Items.unresolved());
        // A reference to no known plug-in is a mistake in the file, not an item that may appear later.
        assertEquals(new ItemStack(Material.BARRIER), read("i: {custom-item: 'bogus:ruby'}"));
        assertEquals(1, Items.unresolved());
        assertEquals("custom-item «mythicmobs:» at i: empty item id; using a barrier.", warnings.get(0));
        // One warning for each of the two custom items.
        assertEquals(2, warnings.size());
    }
}
