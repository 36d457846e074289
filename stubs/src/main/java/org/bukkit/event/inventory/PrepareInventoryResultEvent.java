// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A result slot about to show {@code getResult()}; listeners may replace it. */
public class PrepareInventoryResultEvent extends Event {
    protected final Inventory inventory;
    private ItemStack result;

    public PrepareInventoryResultEvent(Inventory inventory, ItemStack result) {
        this.inventory = inventory;
        this.result = result;
    }

    public ItemStack getResult() { return result; }

    public void setResult(ItemStack result) { this.result = result; }
}
