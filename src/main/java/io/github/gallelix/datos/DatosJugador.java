package io.github.gallelix.datos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Todo lo que el plugin recuerda de un jugador: sus llaves, cuántas ha abierto
 * de cada caja, cuándo podrá volver a abrir, los premios que lleva ganados,
 * los objetos pendientes de entrega, el contador de piedad y las operaciones
 * a medias (giro en curso, reclamo y traspaso de llaves).
 *
 * <p>El guardado recibe los datos ya serializados a {@code String} y en el
 * otro hilo solo escribe el archivo.
 */
public final class DatosJugador {

    /** Giro en curso: caja, tiradas, objetos, llaves físicas y si es masivo. */
    public record EnCurso(String id, String caja, List<List<String>> tiradas,
                          List<ItemStack> items, int fisicas, boolean masiva) {}

    /** Reclamo pendiente: el objeto original y lo que sobró. */
    public record Reclamo(String id, ItemStack original, ItemStack resto) {}

    /** Traspaso de llaves aún sin cerrar (retiro o entrega). */
    public record Traspaso(String id, String caja, int cantidad, boolean retiro) {}

    public final UUID uuid;
    /** caja -> llaves. */
    public final Map<String, Integer> llaves = new HashMap<>();
    /** caja -> aperturas. */
    public final Map<String, Integer> aperturas = new HashMap<>();
    /** caja -> fin de la espera (epoch ms). */
    public final Map<String, Long> esperas = new HashMap<>();
    /** premio -> veces ganado (los puntos se guardan como ':'). */
    public final Map<String, Integer> ganados = new HashMap<>();
    /** Objetos pendientes de entregar. Se guardan con el jugador. */
    public final List<ItemStack> pendientes = new ArrayList<>();
    /** caja -> contador de piedad. Se guarda con el jugador. */
    public final Map<String, Integer> piedad = new HashMap<>();
    /** Giro a medias, persistido para reanudarlo. */
    public EnCurso enCurso;
    /** Reclamo a medias, persistido para completarlo. */
    public Reclamo reclamo;
    /** Traspaso de llaves a medias. */
    public Traspaso traspaso;

    /**
     * This flag is set and cleared by AlmacenDatos. It is cleared on save and set again when an
     * urgent save fails.
     */
    boolean sucio;

    public DatosJugador(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Any change made directly to the public maps must call this, or the periodic save skips the
     * player.
     */
    public void marcar() {
        sucio = true;
    }

    public int llaves(String caja) {
        return llaves.getOrDefault(caja, 0);
    }

    public void sumarLlaves(String caja, int n) {
        // The value is clamped at 0, and a crate that reaches 0 is removed. For example, 3 plus -5
        // gives 0, and the entry disappears.
        int v = Math.max(0, llaves(caja) + n);
        if (v == 0) llaves.remove(caja); else llaves.put(caja, v);
        marcar();
    }

    public int sumarApertura(String caja, int n) {
        // There is no clamp here. The method returns the new total.
        int v = aperturas.getOrDefault(caja, 0) + n;
        aperturas.put(caja, v);
        marcar();
        return v;
    }

    void escribir(YamlConfiguration y) {
        // Removing a section first means an entry that is now absent leaves no stale data behind
        // in a configuration that is reused.
        y.set("keys", null);
        llaves.forEach((k, v) -> y.set("keys." + k, v));
        aperturas.forEach((k, v) -> y.set("opens." + k, v));
        esperas.forEach((k, v) -> y.set("cooldowns." + k, v));
        // YAML paths treat '.' as nesting, so '.' is stored as ':' and turned back on read. For
        // example, "gem.red" is written under won.gem:red.
        ganados.forEach((k, v) -> y.set("won." + k.replace('.', ':'), v));
        piedad.forEach((k, v) -> y.set("pity." + k, v));
        // The list is copied, so the configuration does not hold the live list.
        y.set("pending", new ArrayList<>(pendientes));
        y.set("in-progress", null);
        if (enCurso != null) {
            y.set("in-progress.id", enCurso.id());
            y.set("in-progress.crate", enCurso.caja());
            List<String> t = new ArrayList<>();
            // Each roll is stored as one comma-joined string, and an empty roll becomes "".
            for (List<String> tirada : enCurso.tiradas()) t.add(String.join(",", tirada));
            y.set("in-progress.rolls", t);
            y.set("in-progress.items", new ArrayList<>(enCurso.items()));
            y.set("in-progress.physical-keys", enCurso.fisicas());
            y.set("in-progress.mass", enCurso.masiva());
        }
        y.set("claim", null);
        if (reclamo != null) {
            y.set("claim.id", reclamo.id());
            y.set("claim.original", reclamo.original());
            y.set("claim.rest", reclamo.resto());
        }
        y.set("key-transfer", null);
        if (traspaso != null) {
            y.set("key-transfer.id", traspaso.id());
            y.set("key-transfer.crate", traspaso.caja());
            y.set("key-transfer.amount", traspaso.cantidad());
            y.set("key-transfer.withdraw", traspaso.retiro());
        }
    }

    /**
     * Missing sections leave their maps empty. A missing file yields an empty configuration, so
     * every field gets its default.
     */
    static DatosJugador leer(UUID uuid, YamlConfiguration y) {
        DatosJugador d = new DatosJugador(uuid);
        leerEnteros(y.getConfigurationSection("keys"), d.llaves);
        leerEnteros(y.getConfigurationSection("opens"), d.aperturas);
        leerEnteros(y.getConfigurationSection("pity"), d.piedad);
        ConfigurationSection c = y.getConfigurationSection("cooldowns");
        if (c != null) {
            long ahora = System.currentTimeMillis();
            for (String k : c.getKeys(false)) {
                long fin = c.getLong(k);
                // Expired cooldowns are dropped here, so the next save no longer writes them.
                if (fin > ahora) d.esperas.put(k, fin); // los ya pasados no importan
            }
        }
        ConfigurationSection w = y.getConfigurationSection("won");
        if (w != null) for (String k : w.getKeys(false)) d.ganados.put(k.replace(':', '.'), w.getInt(k));
        List<?> p = y.getList("pending");
        // Entries that are not ItemStack are skipped.
        if (p != null) for (Object o : p) if (o instanceof ItemStack it) d.pendientes.add(it);
        ConfigurationSection e = y.getConfigurationSection("in-progress");
        // A giro in progress needs an id. A missing crate becomes "".
        if (e != null && e.getString("id") != null) {
            List<List<String>> tiradas = new ArrayList<>();
            for (String t : e.getStringList("rolls")) {
                // "".split(",") gives [""], not an empty array, so "" is mapped to an empty list.
                tiradas.add(t.isEmpty() ? List.of() : List.of(t.split(",")));
            }
            List<ItemStack> items = new ArrayList<>();
            List<?> li = e.getList("items");
            if (li != null) for (Object o : li) if (o instanceof ItemStack it) items.add(it);
            d.enCurso = new EnCurso(e.getString("id"), e.getString("crate", ""),
                tiradas, items, e.getInt("physical-keys"), e.getBoolean("mass"));
        }
        ConfigurationSection r = y.getConfigurationSection("claim");
        // A claim needs both an id and the original item. The rest may be null.
        if (r != null && r.getString("id") != null && r.getItemStack("original") != null) {
            d.reclamo = new Reclamo(r.getString("id"),
                r.getItemStack("original"), r.getItemStack("rest"));
        }
        ConfigurationSection t = y.getConfigurationSection("key-transfer");
        // A transfer with a missing or non-positive amount is dropped.
        if (t != null && t.getString("id") != null && t.getInt("amount") > 0) {
            d.traspaso = new Traspaso(t.getString("id"), t.getString("crate", ""),
                t.getInt("amount"), t.getBoolean("withdraw"));
        }
        return d;
    }

    private static void leerEnteros(ConfigurationSection s, Map<String, Integer> destino) {
        if (s == null) return;
        for (String k : s.getKeys(false)) destino.put(k, s.getInt(k));
    }
}
