// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    void setItemStack(ItemStack item);
    void setItemDisplayTransform(ItemDisplayTransform display);

    enum ItemDisplayTransform { FIXED }
}
