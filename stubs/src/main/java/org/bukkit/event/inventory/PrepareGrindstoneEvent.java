// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.inventory;

import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.ItemStack;

public class PrepareGrindstoneEvent extends PrepareInventoryResultEvent {
    public PrepareGrindstoneEvent(GrindstoneInventory inventory, ItemStack result) { super(inventory, result); }

    public GrindstoneInventory getInventory() { return (GrindstoneInventory) inventory; }
}
