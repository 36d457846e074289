// Stand-in for the ItemsAdder plug-in's API as GalleLix calls it by reflection, not part of GalleLix: the items of
// ItemsAdder/items.txt (host.StandIn).
package dev.lone.itemsadder.api;

import host.StandIn;
import org.bukkit.inventory.ItemStack;

public final class CustomStack {
    private final ItemStack item;

    private CustomStack(ItemStack item) { this.item = item; }

    public static CustomStack getInstance(String id) {
        ItemStack it = StandIn.of("ItemsAdder").item(id);
        return it == null ? null : new CustomStack(it);
    }

    public ItemStack getItemStack() { return item.clone(); }
}
