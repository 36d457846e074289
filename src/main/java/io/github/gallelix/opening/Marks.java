/*
 * Keeps two kinds of opening data in the player's own persistent container. The first is a
 * bounded, ordered list of recent opening IDs, read and rewritten as a whole on each `has`, `put`
 * or `remove`. The second is one YAML-serialised entry of leftover items per opening, which is
 * stored, loaded or deleted by ID. `newId` produces IDs that fit both storage forms: they contain
 * no commas and are usable in a namespaced key path.
 */
package io.github.gallelix.opening;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Opening marks, kept in the PersistentDataContainer of the player.
 *
 * <p>Up to {@value #MAXIMUM} of the most recent IDs are stored comma-separated under one key; when the
 * limit is exceeded, the oldest are dropped. Leftover items of an opening are stored under a key of their own.
 */
public final class Marks {

    private static final int MAXIMUM = 40;

    private final Plugin plugin;
    private final NamespacedKey key;

    public Marks(Plugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "tx");
    }

    /** A random opening ID as a non-negative hex number. */
    public static String newId() {
        // Masking clears the sign bit so the hex string never has a minus sign. For example, -1
        // becomes 7fffffffffffffff.
        return Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
    }

    public boolean has(Player p, String mark) {
        return read(p.getPersistentDataContainer()).contains(mark);
    }

    public void put(Player p, String mark) {
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        Set<String> s = read(pdc);
        s.remove(mark);
        s.add(mark); // re-adding moves the mark to the end, so the oldest are dropped first
        List<String> l = new ArrayList<>(s);
        // Keeps only the newest 40. With 41 marks, the first one in insertion order is discarded.
        if (l.size() > MAXIMUM) l = l.subList(l.size() - MAXIMUM, l.size());
        // Marks are joined with commas, so a mark must contain no comma to survive the split in
        // `read`. Hex IDs from `newId` meet this.
        pdc.set(key, PersistentDataType.STRING, String.join(",", l));
    }

    public void remove(Player p, String mark) {
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        Set<String> s = read(pdc);
        // The list is written only when something was removed. An emptied list is stored as an
        // empty string, which `read` treats as no marks.
        if (s.remove(mark)) pdc.set(key, PersistentDataType.STRING, String.join(",", s));
    }

    /**
     * Stores the items of an opening that did not fit into the inventory, as YAML under a key for that opening.
     * An empty list removes the key instead.
     */
    public void putLeftovers(Player p, String id, List<ItemStack> leftovers) {
        NamespacedKey k = leftoversKey(id);
        // An empty list deletes the entry, so no stale leftovers remain readable for that opening.
        if (leftovers.isEmpty()) { p.getPersistentDataContainer().remove(k); return; }
        YamlConfiguration y = new YamlConfiguration();
        // The items are copied into a fresh list and saved through Bukkit's configuration
        // serialisation of item stacks.
        y.set("items", new ArrayList<>(leftovers));
        p.getPersistentDataContainer().set(k, PersistentDataType.STRING, y.saveToString());
    }

    /** The stored leftover items of an opening; empty if there are none or they cannot be read. */
    public List<ItemStack> leftovers(Player p, String id) {
        // A missing entry returns an empty, modifiable list rather than null.
        String s = p.getPersistentDataContainer().get(leftoversKey(id), PersistentDataType.STRING);
        List<ItemStack> r = new ArrayList<>();
        if (s == null) return r;
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.loadFromString(s);
        } catch (InvalidConfigurationException e) {
            plugin.getLogger().warning("Unreadable leftovers in delivery " + id + " of " + p.getName());
            return r;
        }
        List<?> l = y.getList("items");
        // Any list element that did not deserialise into an item stack is skipped silently.
        if (l != null) for (Object o : l) if (o instanceof ItemStack it) r.add(it);
        return r;
    }

    /** Removes the stored leftover items of an opening. */
    public void removeLeftovers(Player p, String id) {
        p.getPersistentDataContainer().remove(leftoversKey(id));
    }

    /** The key for an opening's leftovers; a hex ID is a valid part of a namespaced key. */
    private NamespacedKey leftoversKey(String id) {
        // Each opening gets its own key path, so leftovers of different openings never overwrite
        // each other.
        return new NamespacedKey(plugin, "tx_leftovers_" + id);
    }

    private Set<String> read(PersistentDataContainer pdc) {
        String s = pdc.get(key, PersistentDataType.STRING);
        // Insertion order in this set is what `put` uses to decide which marks are oldest.
        // Duplicates in the stored string collapse into one entry.
        Set<String> r = new LinkedHashSet<>();
        if (s != null && !s.isEmpty()) r.addAll(Arrays.asList(s.split(",")));
        return r;
    }
}
