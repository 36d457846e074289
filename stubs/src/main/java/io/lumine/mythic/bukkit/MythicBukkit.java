// Stand-in for the MythicMobs plug-in as GalleLix calls it by reflection, not part of GalleLix: the items of
// MythicMobs/items.txt (host.StandIn).
package io.lumine.mythic.bukkit;

import host.StandIn;
import org.bukkit.inventory.ItemStack;

public final class MythicBukkit extends StandIn {
    public static MythicBukkit inst() { return (MythicBukkit) StandIn.of("MythicMobs"); }

    public MythicBukkit getItemManager() { return this; }

    public ItemStack getItemStack(String id) { return item(id); }
}
