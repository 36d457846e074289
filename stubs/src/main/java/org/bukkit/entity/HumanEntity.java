// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
    PlayerInventory getInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    void closeInventory();
    InventoryView openInventory(Inventory inventory);
    InventoryView getOpenInventory();
}
