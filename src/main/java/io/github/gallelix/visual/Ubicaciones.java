/*
 * Keeps the list of crates placed in the world and stores it in locations.yml inside the plugin's
 * data folder. cargar() rebuilds the in-memory list from the "placed" map list and skips malformed
 * entries. agregar() and quitar() change the list and then rewrite the whole file through
 * guardar(). If a load fails, the ilegible flag blocks every save until a later cargar() reads the
 * file, so a broken file is not overwritten with an empty list. todas() returns the live list, so
 * callers see later changes.
 */
package io.github.gallelix.visual;

import io.github.gallelix.util.Idioma;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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

public final class Ubicaciones {

    /**
     * Una caja colocada en el mundo. {@code mundo} se guarda por nombre para
     * resolverlo al usar/renderizar, no por referencia.
     */
    public record Colocada(String caja, String mundo, int x, int y, int z, float yaw) {

        public boolean es(Block b) {
            // Matching needs equal block coordinates and the same world name, since the world is
            // kept only by name.
            return b.getX() == x && b.getY() == y && b.getZ() == z && b.getWorld().getName().equals(mundo);
        }

        /** El mundo, o {@code null} si ya no existe/está descargado. */
        public World world() {
            return Bukkit.getWorld(mundo);
        }

        /** Centro de la base, elevado 1 bloque — donde van holograma y reposo. */
        public Location centro() {
            World w = world();
            // For block (10, 64, -3) this gives (10.5, 65.0, -2.5), with the stored yaw and zero
            // pitch.
            return w == null ? null : new Location(w, x + 0.5, y + 1.0, z + 0.5, yaw, 0f);
        }

        public boolean cargada() {
            World w = world();
            // A shift right by 4 turns block coordinates into chunk coordinates with floor
            // rounding, so -3 maps to chunk -1 and 35 to chunk 2.
            return w != null && w.isChunkLoaded(x >> 4, z >> 4);
        }
    }

    private final JavaPlugin plugin;

    private final List<Colocada> lista = new ArrayList<>();

    /** locations.yml no se pudo leer: no se guarda encima hasta que una carga lo lea. */
    private boolean ilegible;

    public Ubicaciones(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public List<Colocada> todas() {
        return lista;
    }

    /**
     * This is a linear scan that returns the first match, or null if no crate sits on that block.
     */
    public Colocada en(Block b) {
        for (Colocada c : lista) {
            if (c.es(b)) {
                return c;
            }
        }
        return null;
    }

    public void cargar() {
        lista.clear();
        YamlConfiguration y = new YamlConfiguration();
        // Resetting the flag before reading means a successful load allows saving again.
        ilegible = false;
        try {
            if (archivo().exists()) {
                y.load(archivo());
            }
        } catch (IOException | InvalidConfigurationException e) {
            // The file is left as it is and no crate is loaded; guardar() refuses to overwrite it.
            ilegible = true;
            plugin.getLogger().severe("No se pudo leer locations.yml; no se guardará hasta que se arregle: " + e.getMessage());
        }
        // If the file is missing or could not be read, y stays empty and the list stays empty.
        for (Map<?, ?> m : y.getMapList("placed")) {
            try {
                // A missing or non-numeric coordinate makes the cast throw; that entry is logged
                // and skipped.
                lista.add(new Colocada(
                        String.valueOf(m.get("crate")),
                        String.valueOf(m.get("world")),
                        ((Number) m.get("x")).intValue(),
                        ((Number) m.get("y")).intValue(),
                        ((Number) m.get("z")).intValue(),
                        m.get("yaw") instanceof Number n ? n.floatValue() : 0f));
            } catch (RuntimeException e) {
                plugin.getLogger().warning(Idioma.t("Entrada inválida en locations.yml: ", "Invalid entry in locations.yml: ") + m);
            }
        }
    }

    public void agregar(Colocada c) {
        // Una base guarda una sola caja.
        lista.removeIf(o -> o.mundo().equals(c.mundo())
                && o.x() == c.x() && o.y() == c.y() && o.z() == c.z());
        lista.add(c);
        guardar();
    }

    public boolean quitar(Block b) {
        boolean r = lista.removeIf(c -> c.es(b));
        if (r) {
            guardar();
        }
        return r;
    }

    private void guardar() {
        if (ilegible) {
            plugin.getLogger().severe("locations.yml no se guardó: no se pudo leer en la última carga.");
            return;
        }
        YamlConfiguration y = new YamlConfiguration();
        List<Map<String, Object>> datos = new ArrayList<>();
        for (Colocada c : lista) {
            // Yaw is written as a double; cargar() reads it back through Number.floatValue.
            datos.add(Map.of(
                    "crate", c.caja(),
                    "world", c.mundo(),
                    "x", c.x(), "y", c.y(), "z", c.z(),
                    "yaw", (double) c.yaw()));
        }
        y.set("placed", datos);
        try {
            y.save(archivo());
        } catch (IOException e) {
            // After a failed save, the in-memory list still holds the change, but the file does
            // not.
            plugin.getLogger().severe("No se pudo guardar locations.yml: " + e.getMessage());
        }
    }

    private File archivo() {
        return new File(Objects.requireNonNull(plugin.getDataFolder()), "locations.yml");
    }
}
