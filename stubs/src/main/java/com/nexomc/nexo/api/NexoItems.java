// Stand-in for the Nexo plug-in's API as GalleLix calls it by reflection, not part of GalleLix: the items of
// Nexo/items.txt (host.StandIn).
package com.nexomc.nexo.api;

import host.StandIn;
import org.bukkit.inventory.ItemStack;

public final class NexoItems {
    private NexoItems() {}

    public record ItemBuilder(ItemStack item) {
        public ItemStack build() { return item.clone(); }
    }

    public static ItemBuilder itemFromId(String id) {
        ItemStack it = StandIn.of("Nexo").item(id);
        return it == null ? null : new ItemBuilder(it);
    }
}
