// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final Inventory clickedInventory;
    private final int rawSlot;
    private final int slot;
    private final HumanEntity whoClicked;
    private final ItemStack cursor;
    private boolean cancelled;

    /**
     * Cursor and clicker are kept as passed here; Bukkit reads them from the view, as
     * getView().getCursor() and getView().getPlayer().
     */
    public InventoryClickEvent(InventoryView view, Inventory clickedInventory, int rawSlot, int slot, HumanEntity whoClicked, ItemStack cursor) {
        this.view = view;
        this.clickedInventory = clickedInventory;
        this.rawSlot = rawSlot;
        this.slot = slot;
        this.whoClicked = whoClicked;
        this.cursor = cursor;
    }

    public InventoryView getView() { return view; }

    public Inventory getClickedInventory() { return clickedInventory; }

    public int getRawSlot() { return rawSlot; }

    public int getSlot() { return slot; }

    public HumanEntity getWhoClicked() { return whoClicked; }

    public ItemStack getCursor() { return cursor; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
