package io.github.gallelix;

import io.github.gallelix.anim.Camara;
import io.github.gallelix.crate.Caja;
import io.github.gallelix.gui.MenuVista;
import io.github.gallelix.visual.Ubicaciones;

import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Eventos globales: apertura de cajas colocadas, protección de los bloques
 * físicos, llaves que no se colocan y ciclo de vida de los datos del jugador.
 */
final class Escuchas implements Listener {

    private final GalleLix plugin;

    Escuchas(GalleLix plugin) {
        this.plugin = plugin;
    }

    // ---- Cajas colocadas -------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void alInteractuar(PlayerInteractEvent ev) {
        Block b = ev.getClickedBlock();
        Player p = ev.getPlayer();
        if (b != null && (ev.getAction() == Action.RIGHT_CLICK_BLOCK
                || ev.getAction() == Action.LEFT_CLICK_BLOCK)) {
            Ubicaciones.Colocada c = plugin.ubicaciones().en(b);
            if (c != null) {
                // Cancelled before the hand check so the event for each hand is cancelled.
                // Otherwise the off-hand event could still use or place the held item against the
                // crate block.
                ev.setCancelled(true);
                // The client may already have drawn a placed block or other change. This refresh
                // undoes it for both hands.
                resincronizar(p, b, ev.getBlockFace());
                // El evento llega una vez por mano: solo actúa la principal.
                if (ev.getHand() != EquipmentSlot.HAND) return;
                Caja caja = plugin.cajas().caja(c.caja());
                if (caja == null) {
                    plugin.mensajes().enviar(p, "unknown-crate", Map.of("crate", c.caja()));
                    return;
                }
                if (!p.hasPermission("gallelix.use")) {
                    plugin.mensajes().enviar(p, "no-permission");
                    return;
                }
                // Left click opens the preview menu at page 0. Right click opens the crate,
                // passing whether the player is sneaking.
                if (ev.getAction() == Action.LEFT_CLICK_BLOCK) {
                    new MenuVista(caja, p, 0).abrir();
                } else {
                    plugin.apertura().abrir(p, caja, c, p.isSneaking(), false);
                }
                return;
            }
        }
        // Reached only for blocks that are not placed crates. Right-clicking air gives no
        // RIGHT_CLICK_BLOCK, so b is non-null here.
        if (ev.getAction() == Action.RIGHT_CLICK_BLOCK
                && plugin.llaves().cajaDe(ev.getItem()) != null) {
            // Las llaves no se colocan nunca como bloque.
            ev.setCancelled(true);
            resincronizar(p, b, ev.getBlockFace());
        }
    }

    /**
     * Refresca en el cliente, en el siguiente tick, el bloque tocado y el
     * contiguo por la cara clicada, para deshacer lo que el cliente haya
     * mostrado por su cuenta tras cancelar el evento.
     */
    private void resincronizar(Player p, Block clicado, BlockFace cara) {
        if (clicado == null) return;
        // The neighbour is taken now, by the clicked face. That is where a block placed by the
        // client would appear.
        Block contiguo = cara != null ? clicado.getRelative(cara) : null;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The player may have quit or changed world within the tick. Sending block changes
            // from another world would show the wrong blocks.
            if (!p.isOnline() || !p.getWorld().equals(clicado.getWorld())) return;
            p.sendBlockChange(clicado.getLocation(), clicado.getBlockData());
            if (contiguo != null) {
                p.sendBlockChange(contiguo.getLocation(), contiguo.getBlockData());
            }
        });
    }

    // ---- Anti-colocación de llaves --------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void alColocar(BlockPlaceEvent ev) {
        // Catches placements that still reach BlockPlaceEvent. Events already cancelled are
        // skipped.
        if (plugin.llaves().cajaDe(ev.getItemInHand()) != null) {
            ev.setCancelled(true);
        }
    }

    // ---- Protección de cajas colocadas ----------------------------------

    @EventHandler(ignoreCancelled = true)
    public void alRomper(BlockBreakEvent ev) {
        // Breaking is cancelled for everyone. Admins only get an extra message.
        if (plugin.ubicaciones().en(ev.getBlock()) != null) {
            ev.setCancelled(true);
            if (ev.getPlayer().hasPermission("gallelix.admin")) {
                plugin.mensajes().enviar(ev.getPlayer(), "crate-protected-admin");
            }
        }
    }

    // ---- Ciclo de vida del jugador --------------------------------------

    @EventHandler
    public void alEntrar(PlayerJoinEvent ev) {
        Player p = ev.getPlayer();
        Camara.restaurarPendiente(plugin, p);
        plugin.datos().cargar(p.getUniqueId()).thenAccept(d -> {
            // Loading completes later, so the player may have quit by then.
            if (!p.isOnline()) return;
            // Primero se intenta recuperar una apertura interrumpida; si no la
            // hay y quedan premios pendientes, se avisa.
            if (!plugin.apertura().recuperar(p, d) && !d.pendientes.isEmpty()) {
                plugin.mensajes().enviar(p, "rewards-pending");
            }
        });
    }

    @EventHandler
    public void alSalir(PlayerQuitEvent ev) {
        Player p = ev.getPlayer();
        // Cancela la animación en curso del jugador y cierra su menú.
        plugin.motor().cancelar(p, true);
        p.closeInventory();
        // Descarga tras unos ticks, solo si el jugador no ha vuelto a entrar.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // A player who rejoined within the 2 ticks is found by UUID. Their data stays loaded,
            // so the data the new join just loaded is not dropped.
            if (plugin.getServer().getPlayer(p.getUniqueId()) == null) {
                plugin.datos().descargar(p.getUniqueId());
            }
        }, 2L);
    }
}
