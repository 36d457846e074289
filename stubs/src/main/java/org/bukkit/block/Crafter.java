// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Crafter extends BlockState {
    Inventory getInventory();
}
