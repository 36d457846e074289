// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryCreativeEvent extends InventoryClickEvent {
    public InventoryCreativeEvent(InventoryView view, Inventory clickedInventory, int rawSlot, int slot, HumanEntity whoClicked, ItemStack cursor) {
        super(view, clickedInventory, rawSlot, slot, whoClicked, cursor);
    }
}
