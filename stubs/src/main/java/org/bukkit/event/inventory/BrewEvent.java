// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.BrewerInventory;

/**
 * Only the inventory; Bukkit's adds the brewing block, fuel level and results.
 */
public class BrewEvent extends Event implements Cancellable {
    private final BrewerInventory contents;
    private boolean cancelled;

    public BrewEvent(BrewerInventory contents) {
        this.contents = contents;
    }

    public BrewerInventory getContents() { return contents; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
