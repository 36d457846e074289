/*
 * Keeps per-player transaction marks and leftover delivery items in the player's persistent data
 * container. Marks are one comma-joined string under the key "tx". That string is read into an
 * insertion-ordered set and cut to the most recent MAXIMO on each write. Leftovers are stored per
 * transaction id under their own key as YAML text. They are read back as item stacks, skipping
 * text that cannot be parsed and entries that are not items.
 */
package io.github.gallelix.apertura;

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
 * Marcas de transacciones y sobras de entregas, guardadas en el contenedor de
 * datos persistentes del propio jugador.
 *
 * Las sobras (los ítems que no se entregaron) se guardan como un YAML en texto.
 */
public final class Marcas {

    /**
     * Cap on stored marks: poner keeps only the last 40, so once an older mark drops out, tiene
     * returns false for it.
     */
    private static final int MAXIMO = 40;

    private final Plugin plugin;
    private final NamespacedKey clave;

    public Marcas(Plugin plugin) {
        this.plugin = plugin;
        this.clave = new NamespacedKey(plugin, "tx");
    }

    public static String nuevoId() {
        // Masking with Long.MAX_VALUE clears the sign bit, so the hex id never starts with a minus
        // sign.
        return Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
    }

    public boolean tiene(Player p, String marca) {
        return leer(p.getPersistentDataContainer()).contains(marca);
    }

    public void poner(Player p, String marca) {
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        Set<String> s = leer(pdc);
        // Removing and re-adding moves an existing mark to the end of the LinkedHashSet, so a
        // repeated mark counts as most recent and is not the first one trimmed.
        s.remove(marca);
        s.add(marca);

        // Solo se conservan las MAXIMO marcas más recientes.
        List<String> l = new ArrayList<>(s);
        if (l.size() > MAXIMO) {
            // Example: with 41 marks, subList(1, 41) drops only the oldest.
            l = l.subList(l.size() - MAXIMO, l.size());
        }
        // Marks must not contain commas, because leer splits the stored string on them.
        pdc.set(clave, PersistentDataType.STRING, String.join(",", l));
    }

    public void ponerSobras(Player p, String id, List<ItemStack> sobras) {
        NamespacedKey k = claveSobras(id);
        // An empty list deletes the key, so a later sobras call returns an empty list.
        if (sobras.isEmpty()) {
            p.getPersistentDataContainer().remove(k);
            return;
        }
        YamlConfiguration y = new YamlConfiguration();
        y.set("items", new ArrayList<>(sobras));
        p.getPersistentDataContainer().set(k, PersistentDataType.STRING, y.saveToString());
    }

    public List<ItemStack> sobras(Player p, String id) {
        String s = p.getPersistentDataContainer().get(claveSobras(id), PersistentDataType.STRING);
        List<ItemStack> r = new ArrayList<>();
        if (s == null) return r;

        YamlConfiguration y = new YamlConfiguration();
        try {
            y.loadFromString(s);
        } catch (InvalidConfigurationException e) {
            plugin.getLogger().warning("Sobras ilegibles en la entrega " + id + " de " + p.getName());
            return r;
        }
        List<?> l = y.getList("items");
        if (l != null) {
            for (Object o : l) {
                // Entries that did not load as an ItemStack are skipped without a warning.
                if (o instanceof ItemStack it) r.add(it);
            }
        }
        return r;
    }

    public void quitarSobras(Player p, String id) {
        p.getPersistentDataContainer().remove(claveSobras(id));
    }

    private NamespacedKey claveSobras(String id) {
        return new NamespacedKey(plugin, "tx_sobras_" + id);
    }

    private Set<String> leer(PersistentDataContainer pdc) {
        String s = pdc.get(clave, PersistentDataType.STRING);
        Set<String> r = new LinkedHashSet<>();
        // A missing or empty string gives an empty set; otherwise the split keeps the stored order
        // and duplicates collapse.
        if (s != null && !s.isEmpty()) {
            r.addAll(Arrays.asList(s.split(",")));
        }
        return r;
    }
}
