// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Only the source; Bukkit's adds the furnace block and a settable result.
 */
public class FurnaceSmeltEvent extends Event implements Cancellable {
    private final ItemStack source;
    private boolean cancelled;

    public FurnaceSmeltEvent(ItemStack source) {
        this.source = source;
    }

    public ItemStack getSource() { return source; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
