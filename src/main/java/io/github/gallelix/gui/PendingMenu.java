/*
 * Shows a 54-slot snapshot of the player's pending prize list, where slot i holds a clone of entry
 * i. A click checks that the shown item still matches the list, asks opening().claimPending to
 * hand it out, and then rebuilds and reopens the menu one tick later, so indexes always match the
 * current list. Entries past index 53 appear only after earlier ones are claimed.
 */
package io.github.gallelix.gui;

import io.github.gallelix.GalleLix;
import io.github.gallelix.data.PlayerData;
import io.github.gallelix.util.RateLimit;
import io.github.gallelix.util.Texts;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Alle zurückgelegten Preise als klickbare Items im eigenen Inventar.
 * Ein Klick holt ein Item heraus.
 */
public final class PendingMenu implements InventoryHolder {

    private static final int SIZE = 54;
    private final Player player;
    private final Inventory inventory;

    public PendingMenu(Player p) {
        this.player = p;
        this.inventory = Bukkit.createInventory(this, SIZE, Texts.mm(GalleLix.instance().messages().text("pending-title")));
        ItemStack filler = GalleLix.instance().menus().filler("pending.filler", Material.BLACK_STAINED_GLASS_PANE);
        // The filler is drawn only when it is non-null and its section is enabled. The pending
        // items then overwrite the first n slots.
        if (filler != null && GalleLix.instance().menus().enabled("pending.filler")) for (int i = 0; i < SIZE; i++) inventory.setItem(i, filler);
        PlayerData d = GalleLix.instance().data().online(p.getUniqueId());
        // Without online data, the menu shows only the filler.
        if (d == null) return;
        List<ItemStack> pending = d.pending;
        int n = Math.min(SIZE, pending.size());
        for (int i = 0; i < n; i++) {
            var it = pending.get(i);
            // The menu shows clones, so the pending list is never touched by the display. A null
            // entry leaves the filler in place.
            if (it != null) inventory.setItem(i, it.clone());
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open() {
        player.openInventory(inventory);
    }

    public void click(int slot) {
        if (slot < 0 || slot >= SIZE) return;
        if (!RateLimit.allow(player.getUniqueId(), "pending", 150)) return; // Duplikat-Klick-Schutz
        PlayerData d = GalleLix.instance().data().online(player.getUniqueId());
        // A slot past the end of the list holds only filler and is ignored.
        if (d == null || slot >= d.pending.size()) return;
        if (player.getInventory().firstEmpty() == -1) {
            GalleLix.instance().messages().send(player, "inventory-full", Map.of());
            return;
        }
        // nur claimen, wenn das angeklickte Item noch das dargestellte ist
        var it = d.pending.get(slot);
        var shown = inventory.getItem(slot);
        // A mismatch means the list changed after this menu was built, for example when an entry
        // was claimed from another view. The menu is rebuilt instead of handing out a different
        // item.
        if (it == null || shown == null || !it.isSimilar(shown) || it.getAmount() != shown.getAmount()) {
            Bukkit.getScheduler().runTask(GalleLix.instance(),
                    () -> new PendingMenu(player).open());
            return;
        }
        int before = d.pending.size();
        GalleLix.instance().opening().claimPending(player, d, slot);
        // A list size that doesn't change is taken as a failed claim and reported as a full
        // inventory.
        if (d.pending.size() == before) {
            GalleLix.instance().messages().send(player, "inventory-full", Map.of());
        }
        // Menue frisch aufbauen
        Bukkit.getScheduler().runTask(GalleLix.instance(),
                () -> new PendingMenu(player).open());
    }

    public Player player() {
        return player;
    }
}
