// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.inventory;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends PrepareInventoryResultEvent {
    public PrepareAnvilEvent(AnvilInventory inventory, ItemStack result) { super(inventory, result); }

    public AnvilInventory getInventory() { return (AnvilInventory) inventory; }
}
