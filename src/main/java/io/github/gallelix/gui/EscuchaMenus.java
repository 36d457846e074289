/*
 * Cancels clicks and drags in any view whose top inventory belongs to one of the plugin's three
 * menu types, so items cannot be moved, and then routes clicks. A MenuInteractivo receives the
 * whole event; a MenuVista or MenuPendientes receives only the raw slot, and only for clicks in
 * the top inventory.
 */
package io.github.gallelix.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;

/** Hace que los menus custom se comporten como inventarios cancelables. */
public final class EscuchaMenus implements Listener {

    /**
     * ignoreCancelled = false makes it run even if an earlier listener cancelled the event, so
     * these menus are always locked.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = false)
    public void alHacerClick(InventoryClickEvent e) {
        InventoryHolder holder = e.getView().getTopInventory().getHolder(false);
        boolean menu = holder instanceof MenuVista
                || holder instanceof MenuPendientes
                || holder instanceof MenuInteractivo;
        if (!menu) return;
        e.setCancelled(true);
        // Interactive menus get every click, including those in the player's own inventory, and
        // handle them themselves.
        if (holder instanceof MenuInteractivo editor) {
            editor.click(e);
            return;
        }
        boolean arriba = e.getClickedInventory() == e.getView().getTopInventory();
        int slot = e.getRawSlot();
        // Clicks in the bottom inventory stay cancelled but are not forwarded; in the top
        // inventory the raw slot equals the item index.
        if (!arriba) return;
        if (holder instanceof MenuVista vista) vista.click(slot);
        else if (holder instanceof MenuPendientes pendientes) pendientes.click(slot);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = false)
    public void alArrastrar(InventoryDragEvent e) {
        InventoryHolder holder = e.getView().getTopInventory().getHolder(false);
        if (holder instanceof MenuVista
                || holder instanceof MenuPendientes
                || holder instanceof MenuInteractivo) {
            // The whole drag is cancelled, even when it only touches slots in the player's own
            // inventory.
            e.setCancelled(true);
        }
    }
}
