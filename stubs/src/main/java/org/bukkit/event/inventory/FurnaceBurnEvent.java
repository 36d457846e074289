// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Only the fuel; Bukkit's adds the block, burn time and a burning flag.
 */
public class FurnaceBurnEvent extends Event implements Cancellable {
    private final ItemStack fuel;
    private boolean cancelled;

    public FurnaceBurnEvent(ItemStack fuel) {
        this.fuel = fuel;
    }

    public ItemStack getFuel() { return fuel; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
