/*
 * Shows a player's pending prizes in a 54-slot chest, one per slot in list order, and claims the
 * one clicked. The chest holds copies; EscuchaMenus cancels the click and passes the top-inventory
 * slot here. click indexes the live pending list, asks apertura to claim that entry, then opens a
 * new menu on the next tick so slots match the changed list again.
 */
package io.github.gallelix.gui;

import io.github.gallelix.GalleLix;
import io.github.gallelix.datos.DatosJugador;
import io.github.gallelix.util.Texto;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Menu para recuperar premios no entregados por falta de espacio.
 */
public final class MenuPendientes implements InventoryHolder {
    private static final int TAMANO = 54;

    private final Player jugador;
    private final Inventory inventario;

    public MenuPendientes(Player p) {
        this.jugador = p;
        this.inventario = Bukkit.createInventory(this, TAMANO,
                Texto.mm(GalleLix.instancia().mensajes().texto("pending-title")));
        DatosJugador datos = GalleLix.instancia().datos().enLinea(p.getUniqueId());
        if (datos != null) {
            List<ItemStack> pendientes = datos.pendientes;
            // Only the first 54 pending items are shown; the rest appear as earlier ones are
            // claimed.
            int n = Math.min(TAMANO, pendientes.size());
            for (int i = 0; i < n; i++) {
                ItemStack it = pendientes.get(i);
                // The copy keeps the displayed stack apart from the stored one.
                if (it != null) inventario.setItem(i, it.clone());
            }
        }
    }

    public void abrir() {
        jugador.openInventory(inventario);
    }

    public void click(int slot) {
        if (slot < 0 || slot >= TAMANO) return;
        DatosJugador datos = GalleLix.instancia().datos().enLinea(jugador.getUniqueId());
        // The live list may have changed since the menu was built, so the slot is checked against
        // it; a player without loaded data gets nothing.
        if (datos == null || slot >= datos.pendientes.size()) return;
        // At least one free inventory slot is needed before claiming.
        if (jugador.getInventory().firstEmpty() == -1) {
            GalleLix.instancia().mensajes().enviar(jugador, "inventory-full", Map.of());
            return;
        }

        ItemStack it = datos.pendientes.get(slot);
        if (it == null) return;
        int antes = datos.pendientes.size();
        GalleLix.instancia().apertura().reclamarPendiente(jugador, datos, slot);
        // An unchanged list size means the claim removed nothing, which is reported as a full
        // inventory.
        if (datos.pendientes.size() == antes) {
            GalleLix.instancia().mensajes().enviar(jugador, "inventory-full", Map.of());
        }
        // Reabre el menu con la lista actualizada.
        Bukkit.getScheduler().runTask(GalleLix.instancia(),
                () -> new MenuPendientes(jugador).abrir());
    }

    public Player jugador() {
        return jugador;
    }

    @Override
    public Inventory getInventory() {
        return inventario;
    }
}
