// Stand-in for the Oraxen plug-in's API as GalleLix calls it by reflection, not part of GalleLix: the items of
// Oraxen/items.txt (host.StandIn).
package io.th0rgal.oraxen.api;

import host.StandIn;
import org.bukkit.inventory.ItemStack;

public final class OraxenItems {
    private OraxenItems() {}

    public record ItemBuilder(ItemStack item) {
        public ItemStack build() { return item.clone(); }
    }

    public static ItemBuilder getItemById(String id) {
        ItemStack it = StandIn.of("Oraxen").item(id);
        return it == null ? null : new ItemBuilder(it);
    }
}
