package io.github.gallelix.gui;

import io.github.gallelix.GalleLix;
import io.github.gallelix.crate.Caja;
import io.github.gallelix.crate.Premio;
import io.github.gallelix.crate.Rareza;
import io.github.gallelix.datos.DatosJugador;
import io.github.gallelix.util.Texto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Vista previa de premios de una caja, desde el punto de vista de un jugador
 * concreto: muestra la RAREZA, la PROBABILIDAD real (solo entre los premios que le
 * son elegibles) y las restricciones (garantizado / solo con permiso / límite del
 * jugador y stock global restantes).
 *
 * <p>Un premio sin probabilidad ni stock se muestra igual (para que se vea qué
 * existe), pero con una nota de por qué ahora mismo no puede salir.
 */
public final class MenuVista implements InventoryHolder {

    /** Premios por página; el inventario reserva la última fila para la paginación. */
    public static final int POR_PAGINA = 45;

    private final Caja caja;
    private final Player jugador;
    private final int pagina;
    private final Inventory inventario;

    /**
     * Construye la página {@code pagina} (desde cero) del catálogo.
     *
     * @param caja    caja cuyos premios se muestran.
     * @param jugador jugador para el que se calculan probabilidad y límites.
     * @param pagina  página deseada, que se acota al rango real de premios.
     */
    public MenuVista(Caja caja, Player jugador, int pagina) {
        this.caja = caja;
        this.jugador = jugador;
        this.inventario = Bukkit.createInventory(this, 54, Texto.mm(caja.tituloVista));

        // Paginación: la página pedida se acota al rango real.
        List<Premio> premios = new ArrayList<>(caja.premios.values());
        int total = premios.size();
        // Last zero-based page, e.g. 45 prizes give (44)/45 = 0 and 46 give 1. With no prizes it
        // stays 0, so only the bottom row is filled.
        int maxPagina = total == 0 ? 0 : (total - 1) / POR_PAGINA;
        // Clamps both ends, so a negative or too-large request still shows a valid page.
        this.pagina = Math.max(0, Math.min(pagina, maxPagina));

        // Solo los premios elegibles para el jugador entran en el porcentaje. El peso
        // total se calcula una vez para toda la página, no por premio.
        List<Premio> elegibles = caja.elegibles(jugador);
        double pesoTotal = caja.pesoTotal(elegibles);

        int desde = this.pagina * POR_PAGINA;
        // The last page may be partial, e.g. 50 prizes on page 1 give slots 0 to 4.
        int hasta = Math.min(desde + POR_PAGINA, total);
        for (int i = desde; i < hasta; i++) {
            // Offsetting by desde makes every page start at slot 0, above the reserved row.
            inventario.setItem(i - desde, itemPremio(premios.get(i), elegibles, pesoTotal));
        }

        // Fila de navegación: relleno decorativo + flechas de paginación.
        ItemStack relleno = icono(Material.GRAY_STAINED_GLASS_PANE, Component.empty());
        // Fills slots 45 to 53 before the arrows and status item are set, so they overwrite the
        // filler and the order must stay.
        for (int s = POR_PAGINA; s < 54; s++) {
            inventario.setItem(s, relleno);
        }
        if (this.pagina > 0) {
            inventario.setItem(45, icono(Material.ARROW, Texto.item(msg("preview-previous"), Map.of())));
        }
        if (this.pagina < maxPagina) {
            inventario.setItem(53, icono(Material.ARROW, Texto.item(msg("preview-next"), Map.of())));
        }

        // Panel de estado del jugador: llaves que tiene para ESTA caja y, si la caja
        // tiene piedad, cuántas aperturas le faltan para alcanzarla.
        DatosJugador datos = GalleLix.instancia().datos().enLinea(jugador.getUniqueId());
        int llaves = GalleLix.instancia().apertura().llavesDisponibles(jugador, datos, caja);
        ItemStack info = icono(Material.TRIPWIRE_HOOK,
                Texto.item(msg("preview-keys"), Map.of("n", Integer.toString(llaves))));
        int faltan = caja.faltanParaPiedad(
                datos == null ? 0 : datos.piedad.getOrDefault(caja.id, 0));
        // Only a positive count adds the pity line. Zero or negative leaves the key item without
        // lore.
        if (faltan > 0) {
            Rareza rz = GalleLix.instancia().cajas().rarezas().get(caja.piedad.rareza());
            ItemMeta m = info.getItemMeta();
            m.lore(List.of(Texto.item(msg("preview-pity"), Map.of(
                    "n", Integer.toString(faltan),
                    "rarity", rz != null ? rz.color() + rz.nombre() : caja.piedad.rareza()))));
            info.setItemMeta(m);
        }
        inventario.setItem(49, info);
    }

    private static String msg(String clave) {
        return GalleLix.instancia().mensajes().texto(clave);
    }

    /** Construye el elemento que representa un premio con la rareza y las restricciones. */
    private ItemStack itemPremio(Premio premio, List<Premio> elegibles, double pesoTotal) {
        // Works on a clone so the added lore never changes the prize's own display item.
        ItemStack it = premio.mostrar().clone();
        ItemMeta meta = it.getItemMeta();
        // Without meta, the item is shown without rarity or limit lines.
        if (meta == null) {
            return it;
        }

        // Copies into a mutable list so lines can be appended after the existing lore. Null lore
        // starts empty.
        List<Component> lore = new ArrayList<>(meta.lore() == null ? List.of() : meta.lore());
        lore.add(Component.empty());
        lore.add(Texto.item(msg("preview-rarity"), Map.of("rarity", premio.rareza().nombre())));

        // Probabilidad real solo si el premio es elegible para el jugador, en cuyo
        // caso comparte la ruleta con los demás elegibles.
        if (listado(premio, elegibles)) {
            // Share of the eligible weight, e.g. weight 5 of a total 200 gives 2.50. A zero total
            // gives 0 rather than a NaN from dividing by zero.
            double pct = pesoTotal > 0 ? premio.peso() / pesoTotal * 100.0 : 0.0;
            lore.add(Texto.item(msg("preview-chance"),
                    Map.of("chance", String.format(Locale.ROOT, "%.2f", pct))));
        }
        if (premio.garantizado()) {
            lore.add(Texto.item(msg("preview-guaranteed"), Map.of()));
        } else if (!premio.permiso().isEmpty() && !jugador.hasPermission(premio.permiso())) {
            lore.add(Texto.item(msg("preview-needs-permission"), Map.of()));
        }

        // Límite del jugador: solo informativo (una vista no consume), pero marca si
        // ya lo ha alcanzado. Negativo = sin límite, no se muestra nada.
        int quedanJugador = caja.restantesJugador(jugador, premio);
        if (quedanJugador == 0) {
            lore.add(Texto.item(msg("preview-limit-reached"), Map.of()));
        } else if (quedanJugador > 0) {
            lore.add(Texto.item(msg("preview-limit-player"), Map.of(
                    "left", Integer.toString(quedanJugador),
                    "max", Integer.toString(premio.limiteJugador()))));
        }

        // Stock global restante. Negativo = sin límite, no se muestra nada.
        long stock = caja.restantesGlobal(premio);
        if (stock == 0) {
            lore.add(Texto.item(msg("preview-sold-out"), Map.of()));
        } else if (stock > 0) {
            lore.add(Texto.item(msg("preview-stock"), Map.of(
                    "left", Long.toString(stock),
                    "max", Integer.toString(premio.limiteGlobal()))));
        }

        meta.lore(lore);
        it.setItemMeta(meta);
        return it;
    }

    /** Icono decorativo o de navegación con nombre propio. */
    private static ItemStack icono(Material material, Component nombre) {
        ItemStack it = new ItemStack(material);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.displayName(nombre);
            it.setItemMeta(meta);
        }
        return it;
    }

    /** Abre la vista al jugador. */
    public void abrir() {
        jugador.openInventory(inventario);
    }

    /** Navega a la página anterior/siguiente según la flecha pulsada; otro slot se ignora. */
    public void click(int slot) {
        // Slots 45 and 53 must match where the arrows are placed. The page checks keep clicks on
        // filler from navigating, and each move builds a fresh view with recomputed chances.
        if (slot == 45 && pagina > 0) {
            new MenuVista(caja, jugador, pagina - 1).abrir();
        } else if (slot == 53 && haySiguiente()) {
            new MenuVista(caja, jugador, pagina + 1).abrir();
        }
    }

    /**
     * Si el premio está (por identidad) en la lista ya calculada de premios elegibles
     * del jugador, para mostrarle su probabilidad real.
     */
    private static boolean listado(Premio premio, List<Premio> elegibles) {
        for (Premio e : elegibles) {
            // Identity comparison, not equals: the eligible list must hold the same Premio
            // instances as caja.premios, or no chance line is shown.
            if (e == premio) {
                return true;
            }
        }
        return false;
    }

    private boolean haySiguiente() {
        // Same test as pagina < maxPagina, e.g. 45 prizes on page 0 give 45 < 45, so there is no
        // next page.
        return (pagina + 1) * POR_PAGINA < caja.premios.size();
    }

    /** Caja cuya probabilidad se previsualiza. */
    public Caja caja() {
        return caja;
    }

    /** Jugador al que está dirigida la vista. */
    public Player jugador() {
        return jugador;
    }

    /** Página mostrada (tras acotarla al rango real). */
    public int pagina() {
        return pagina;
    }

    @Override
    public Inventory getInventory() {
        return inventario;
    }
}
