// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.inventory;

import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.ItemStack;

public class PrepareSmithingEvent extends PrepareInventoryResultEvent {
    public PrepareSmithingEvent(SmithingInventory inventory, ItemStack result) { super(inventory, result); }

    public SmithingInventory getInventory() { return (SmithingInventory) inventory; }
}
