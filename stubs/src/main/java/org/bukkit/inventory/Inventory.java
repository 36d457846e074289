// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    InventoryHolder getHolder(boolean useSnapshot);
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    void clear();
    int firstEmpty();
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
}
