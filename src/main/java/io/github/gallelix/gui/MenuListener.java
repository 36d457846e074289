/*
 * Locks down every click and drag on PreviewMenu, PendingMenu and InteractiveMenu views by
 * cancelling the event, then routes each click to the menu that owns the top inventory.
 */
package io.github.gallelix.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;

public final class MenuListener implements Listener {

    /**
     * HIGHEST priority, together with ignoreCancelled false, means this handler runs even when an
     * earlier listener cancelled or un-cancelled the event, and its own cancel is applied last.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onClickEvent(InventoryClickEvent e) {
        // getHolder(false) reads the holder without taking a block-state snapshot. Menus are
        // recognised only through their holder type.
        InventoryHolder h = e.getView().getTopInventory().getHolder(false);
        boolean interactive = (h instanceof PreviewMenu) || (h instanceof PendingMenu) || (h instanceof InteractiveMenu);
        if (!interactive) return;
        e.setCancelled(true);
        // An InteractiveMenu receives the whole event, including clicks in the player's own
        // inventory.
        if (h instanceof InteractiveMenu editor) {
            editor.click(e);
            return;
        }
        // Clicks in the bottom inventory stay cancelled but are not forwarded. For the top
        // inventory the raw slot equals the slot index, so the menu can use it directly.
        boolean topClick = e.getClickedInventory() == e.getView().getTopInventory();
        int slot = e.getRawSlot();
        if (!topClick) return;
        if (h instanceof PreviewMenu pm) {
            pm.click(slot);
        } else if (h instanceof PendingMenu pm) {
            pm.click(slot);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrag(InventoryDragEvent e) {
        InventoryHolder h = e.getView().getTopInventory().getHolder(false);
        if ((h instanceof PreviewMenu) || (h instanceof PendingMenu) || (h instanceof InteractiveMenu)) e.setCancelled(true);
    }
}
