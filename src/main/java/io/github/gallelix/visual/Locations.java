/*
 * Keeps the crates placed on blocks in two structures that always change together: an ordered
 * list, which is what gets written to locations.yml, and a per-world map keyed by the packed block
 * position, used for lookups by block. load rebuilds both from the file. It skips bad or duplicate
 * entries, and it moves a file that cannot be parsed aside, or blocks every later save if even
 * that fails. add and remove update both structures and then rewrite the whole list through a
 * temporary file that replaces the target.
 */
package io.github.gallelix.visual;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The placed crates, saved as a YAML list to locations.yml on each change and read in bulk on load.
 *
 * One crate per block: the index enforces it, so two crates cannot share a block.
 */
public final class Locations {
    /** A crate placed on a block, with the yaw it faces. */
    public record Placed(String crate, String world, int x, int y, int z, float yaw) {
        /**
         * The world is compared by name, so a world unloaded and loaded again under the same name
         * still matches.
         */
        public boolean isAt(Block b) {
            return b.getX() == x && b.getY() == y && b.getZ() == z && b.getWorld().getName().equals(world);
        }

        /** May be null if the world is not loaded. */
        public World bukkitWorld() { return Bukkit.getWorld(world); }

        /** Top center of the block; null if the world is not loaded. */
        public Location center() {
            World w = bukkitWorld();
            // Example: the block at 10, 64, -3 gives 10.5, 65, -2.5, the middle of its top face.
            return w == null ? null : new Location(w, x + 0.5, y + 1, z + 0.5, yaw, 0);
        }

        /** Whether the world and the chunk of the block are loaded. */
        public boolean loaded() {
            World w = bukkitWorld();
            // The arithmetic shift turns a block coordinate into a chunk coordinate and rounds
            // negatives down: x = -1 gives chunk -1, not 0. The check does not load the chunk.
            return w != null && w.isChunkLoaded(x >> 4, z >> 4);
        }
    }

    private final JavaPlugin plugin;
    /**
     * Holds the same records as index, in placement order; every record here sits in index under
     * its own world and position, and the reverse.
     */
    private final List<Placed> list = new ArrayList<>();
    /**
     * World name, then packed position, then the record.
     */
    private final Map<String, Map<Long, Placed>> index = new HashMap<>();
    // The file existed but could neither be read nor set aside: without this guard, the
    // first placement or removal would overwrite it with only that change.
    private boolean readOnly;

    /**
     * Reads nothing: all and at stay empty until load is called.
     */
    public Locations(JavaPlugin plugin) { this.plugin = plugin; }

    /**
     * The live list, not a copy: it changes on add, remove and load.
     */
    public List<Placed> all() { return list; }

    /** The crate placed on this block, or null. */
    public Placed at(Block b) {
        Map<Long, Placed> m = index.get(b.getWorld().getName());
        // A world with no crate has no inner map, hence the null check.
        return m == null ? null : m.get(pack(b.getX(), b.getY(), b.getZ()));
    }

    /** Whether this very crate is still registered (same record, not only the same position). */
    public boolean contains(Placed c) {
        Map<Long, Placed> m = index.get(c.world());
        // Records compare every component: a record at the same block but with another crate name
        // or yaw gives false.
        return m != null && c.equals(m.get(pack(c.x(), c.y(), c.z())));
    }

    /**
     * X (26 bits), Z (26 bits), Y (12 bits): no collision between two blocks of the same
     * world. The layout is irrelevant as long as it stays fixed: the key never touches the disk.
     */
    private static long pack(int x, int y, int z) {
        // Each mask keeps the low bits of the two's complement value, so distinct keys hold for x
        // and z within -33554432 to 33554431 and y within a span of 4096. Example: y = -64 keeps
        // 0xFC0.
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    public void load() {
        list.clear();
        index.clear();
        // Reset on each load, so a reload after the file is fixed enables saving again.
        readOnly = false;
        File file = file();
        YamlConfiguration yaml = new YamlConfiguration();
        // A missing file is not an error: the empty configuration yields no entries, and the first
        // save creates the file.
        if (file.isFile()) {
            try { yaml.load(file); }
            catch (IOException | InvalidConfigurationException | RuntimeException e) {
                // An unreadable file is set aside and no crate is loaded (see setAside).
                setAside(file, e);
                // Leaves both structures empty.
                return;
            }
        }
        for (Map<?, ?> m : yaml.getMapList("placed"))
            try {
                // String.valueOf turns a missing crate or world into the text "null" instead of
                // failing; a missing or non-numeric coordinate throws. A missing or non-numeric
                // yaw becomes 0.
                Placed c = new Placed(String.valueOf(m.get("crate")), String.valueOf(m.get("world")),
                            ((Number) m.get("x")).intValue(), ((Number) m.get("y")).intValue(),
                            ((Number) m.get("z")).intValue(),
                            m.get("yaw") instanceof Number n ? n.floatValue() : 0f);
                Map<Long, Placed> ofWorld = index.computeIfAbsent(c.world(), k -> new HashMap<>());
                if (ofWorld.putIfAbsent(pack(c.x(), c.y(), c.z()), c) != null) {
                    // One crate per block: the first entry read wins.
                    plugin.getLogger().warning("Two crates on the same block in locations.yml; the second is ignored: " + m);
                    continue;
                }
                // Added only once the index has accepted it, which keeps the list and the index in
                // step.
                list.add(c);
            } catch (RuntimeException e) {
                // Raised for a missing key, but also for any malformed value read back
                // through a Number cast: one bad entry does not take down the others.
                plugin.getLogger().warning("Invalid entry in locations.yml: " + m);
            }
    }

    /**
     * Moves aside a file that cannot be parsed, so that the next load reads no file
     * instead of the same exception. The content is kept, to restore it by hand. If the
     * move fails too, saves are disabled: otherwise the first placement or removal would
     * wipe out a content that no other copy holds.
     */
    private void setAside(File file, Exception cause) {
        File broken = new File(file.getParentFile(), file.getName() + ".broken");
        // The time suffix keeps an earlier set-aside copy from being replaced.
        if (broken.exists()) broken = new File(file.getParentFile(), file.getName() + ".broken-" + System.currentTimeMillis());
        try {
            // No REPLACE_EXISTING: if the chosen name exists by now, the move throws and saving is
            // disabled.
            Files.move(file.toPath(), broken.toPath());
            plugin.getLogger().severe("locations.yml could not be read (" + cause.getMessage()
                    + "). It was kept as " + broken.getName() + " and no crate is placed: fix that file, "
                    + "rename it back to locations.yml and run /lc reload.");
        } catch (IOException | RuntimeException e) {
            readOnly = true;
            plugin.getLogger().severe("locations.yml could not be read (" + cause.getMessage()
                    + ") nor set aside (" + e.getMessage() + "). No crate is placed and crates placed or "
                    + "removed now will NOT be saved, so that the file is not overwritten: fix it and run /lc reload.");
        }
    }

    /** Places a crate, replacing any crate on the same block, and saves. */
    public void add(Placed c) {
        // put returns the record previously on that block, if any.
        Placed old = index.computeIfAbsent(c.world(), k -> new HashMap<>()).put(pack(c.x(), c.y(), c.z()), c);
        // Removing the replaced record keeps one list entry per block; the new crate goes to the
        // end of the list.
        if (old != null) list.remove(old);
        list.add(c);
        save();
    }

    public boolean remove(Block b) {
        String world = b.getWorld().getName();
        Map<Long, Placed> ofWorld = index.get(world);
        Placed old = ofWorld == null ? null : ofWorld.remove(pack(b.getX(), b.getY(), b.getZ()));
        if (old == null) return false;
        // Empty inner maps are dropped, so at sees null for a world that has no crate left.
        if (ofWorld.isEmpty()) index.remove(world);
        list.remove(old);
        save();
        return true;
    }

    private void save() {
        if (readOnly) {
            // The file could neither be read nor set aside (see setAside): writing would overwrite it.
            plugin.getLogger().severe("locations.yml was not saved: the existing file could not be "
                    + "read (see the error of the last load). Fix it and run /lc reload.");
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        List<Map<String, Object>> data = new ArrayList<>();
        // Written in list order, with yaw widened to double; load accepts any Number, so either
        // form reads back.
        for (Placed p : list)
            data.add(Map.of("crate", p.crate(), "world", p.world(),
                "x", p.x(), "y", p.y(), "z", p.z(), "yaw", (double) p.yaw()));
        yaml.set("placed", data);
        // A temporary file swapped in: a crash in the middle of the write leaves the previous
        // file intact instead of a partial one. The temporary file is forced to disk before
        // the move, so that a power loss right after cannot leave an empty file.
        Path target = file().toPath();
        // The temporary file is a sibling of the target, so both sit in the same directory, as an
        // atomic move requires.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            // Creates the data folder on the very first save.
            Files.createDirectories(target.getParent());
            ByteBuffer bytes = ByteBuffer.wrap(yaml.saveToString().getBytes(StandardCharsets.UTF_8));
            // TRUNCATE_EXISTING clears a .tmp left over by an earlier failed save.
            try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                while (bytes.hasRemaining()) ch.write(bytes);
                ch.force(true);
            }
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Filesystem without atomic moves: a plain move remains.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            // The change stays in memory and the file keeps its previous content; it is written
            // again in full on the next successful save.
            plugin.getLogger().severe("Could not save locations.yml: " + e.getMessage());
        }
    }

    /**
     * The path is rebuilt on each call from the plugin's data folder.
     */
    private File file() { return new File(Objects.requireNonNull(plugin.getDataFolder()), "locations.yml"); }
}
