// Stand-in for the MMOItems plug-in as GalleLix calls it by reflection, not part of GalleLix: the items of
// MMOItems/items.txt, whose ids are TYPE:ID (host.StandIn).
package net.Indyuce.mmoitems;

import host.StandIn;
import org.bukkit.inventory.ItemStack;

public final class MMOItems extends StandIn {
    public static MMOItems plugin;

    @Override public void onEnable() {
        super.onEnable();
        plugin = this;
    }

    @Override public void onDisable() { plugin = null; }

    public ItemStack getItem(String type, String id) { return item(type + ":" + id); }
}
