// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.block;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Only the held item; Bukkit's adds the placed block, player and hand.
 */
public class BlockPlaceEvent extends Event implements Cancellable {
    private final ItemStack itemInHand;
    private boolean cancelled;

    public BlockPlaceEvent(ItemStack itemInHand) {
        this.itemInHand = itemInHand;
    }

    public ItemStack getItemInHand() { return itemInHand; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
