// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
    ItemStack[] getStorageContents();
    int getHeldItemSlot();
}
