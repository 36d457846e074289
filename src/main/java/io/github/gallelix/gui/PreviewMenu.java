/*
 * Builds a 54-slot chest view listing a crate's rewards 45 per page, with a bottom control row
 * holding filler, previous and next arrows, and a key-count item that may carry a pity countdown.
 * The constructor does all the work. It clamps the requested page and renders each reward with
 * lore for rarity, chance, permission, per-player limit and global stock. It then lays out the
 * controls from menu settings. The menu is its own InventoryHolder, so click handlers can
 * recognise the view and pass the raw slot to click; turning the page builds and opens a fresh
 * menu.
 */
package io.github.gallelix.gui;

import io.github.gallelix.GalleLix;
import io.github.gallelix.crate.Crate;
import io.github.gallelix.crate.Rarity;
import io.github.gallelix.crate.Reward;
import io.github.gallelix.data.PlayerData;
import io.github.gallelix.util.RateLimit;
import io.github.gallelix.util.Texts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** A paginated view of everything a crate can drop, with rarity, limits and (if allowed) chances. */
public final class PreviewMenu implements InventoryHolder {

    /**
     * Reward slots per page are the top five rows, 0 to 44; the sixth row, 45 to 53, is the
     * control row.
     */
    public static final int PER_PAGE = 45;

    private final Crate crate;
    private final Player player;
    private final int page;
    private final Inventory inventory;
    /**
     * The constructor replaces these defaults with the configured slots, and click reads them, so
     * they always match where the arrows were placed.
     */
    private int previousSlot = 45;
    private int nextSlot = 53;

    public PreviewMenu(Crate crate, Player player, int page) {
        this.crate = crate;
        this.player = player;
        this.inventory = Bukkit.createInventory(this, 54, Texts.mm(crate.previewTitle));

        List<Reward> all = new ArrayList<>(crate.rewards.values());
        // Ceiling division with at least one page: 100 rewards give (100 + 44) / 45 = 3 pages, and
        // 0 rewards still give 1.
        int pages = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamps an out-of-range request, so asking for page 5 of 3 shows page 2 (the last,
        // zero-based) and a negative page shows page 0.
        this.page = Math.max(0, Math.min(page, pages - 1));

        // Chances use the weight total of the rewards crate.eligible returns for this player, not
        // of every reward.
        List<Reward> eligible = crate.eligible(player);
        double total = crate.totalWeight(eligible);

        // For page 2 of 100 rewards, from = 90 and to = 100, so rewards 90 to 99 fill slots 0 to 9
        // and the rest of the grid stays empty.
        int from = this.page * PER_PAGE;
        int to = Math.min(from + PER_PAGE, all.size());
        for (int i = from; i < to; i++) {
            inventory.setItem(i - from, rewardItem(all.get(i), eligible, total));
        }

        Menus menus = GalleLix.instance().menus();
        ItemStack filler = menus.filler("preview.filler", Material.GRAY_STAINED_GLASS_PANE);
        if (filler != null) {
            // Filler goes in first so that arrows and the key item placed later overwrite it; a
            // null filler leaves the row empty.
            for (int s = 45; s < 54; s++) inventory.setItem(s, filler);
        }
        previousSlot = menus.slot("preview.previous.slot", 45, 54);
        nextSlot = menus.slot("preview.next.slot", 53, 54);
        if (this.page > 0) {
            inventory.setItem(previousSlot, menus.button("preview.previous", Material.ARROW,
                    Texts.item(msg("preview-previous"), Map.of()), null));
        }
        if (this.page < pages - 1) {
            inventory.setItem(nextSlot, menus.button("preview.next", Material.ARROW,
                    Texts.item(msg("preview-next"), Map.of()), null));
        }
        // Data that is not loaded yields null; keys then show as 0 and the pity counter is taken
        // as 0.
        PlayerData data = GalleLix.instance().data().online(player.getUniqueId());
        int keys = data == null ? 0 : GalleLix.instance().opening().availableKeysOf(player, data, crate);
        ItemStack keysItem = menus.button("preview.keys", Material.TRIPWIRE_HOOK,
                Texts.item(msg("preview-keys"), Map.of("n", Integer.toString(keys))), null);
        // The pity line is added only for a positive count; the rarity shows as colour plus name
        // when it is registered, otherwise as the raw rarity id.
        int untilPity = crate.untilPity(data == null ? 0 : data.pity.getOrDefault(crate.id, 0));
        if (untilPity > 0) {
            Rarity pr = GalleLix.instance().crates().rarities().get(crate.pity.rarity());
            ItemMeta m = keysItem.getItemMeta();
            if (m != null) {
                m.lore(List.of(Texts.item(msg("preview-pity"),
                        Map.of("n", Integer.toString(untilPity), "rarity",
                                pr != null ? pr.color() + pr.name() : crate.pity.rarity()))));
                keysItem.setItemMeta(m);
            }
        }
        // Placed last, so it wins over filler or an arrow configured for the same slot.
        inventory.setItem(menus.slot("preview.keys.slot", 49, 54), keysItem);
    }

    private static String msg(String key) {
        return GalleLix.instance().messages().text(key);
    }

    /**
     * Hidden rewards show a fixed placeholder with none of the real item's details; others get a
     * copy of their display item with status lines appended after a blank line.
     */
    private ItemStack rewardItem(Reward reward, List<Reward> eligible, double totalWeight) {
        if (reward.hidden()) {
            ItemStack hidden = GalleLix.instance().menus().button("preview.hidden",
                    Material.FIREWORK_STAR, Texts.item(msg("preview-hidden-name"), Map.of()), null);
            ItemMeta m = hidden.getItemMeta();
            if (m != null) {
                m.lore(List.of(Texts.item(msg("preview-hidden-lore"), Map.of())));
                hidden.setItemMeta(m);
            }
            return hidden;
        }

        ItemStack it = reward.show().clone();
        ItemMeta meta = it.getItemMeta();
        // Items without meta are returned without any status lore.
        if (meta == null) return it;

        List<Component> lore = new ArrayList<>();
        if (meta.lore() != null) lore.addAll(meta.lore());
        lore.add(Component.empty());
        lore.add(Texts.item(msg("preview-rarity"), Map.of("rarity", reward.rarity().name())));
        // The chance shows only when the crate allows it and the reward is eligible for this
        // player; weight 5 of total 20 prints 25.00, and a zero total prints 0.00 instead of
        // dividing.
        if (crate.extras.showChances() && listed(reward, eligible)) {
            double chance = totalWeight > 0 ? (reward.weight() / totalWeight) * 100.0 : 0.0;
            lore.add(Texts.item(msg("preview-chance"),
                    Map.of("chance", String.format(Locale.ROOT, "%.2f", chance))));
        }
        // Guaranteed rewards skip the permission warning, which otherwise appears only for a
        // non-empty permission the player lacks.
        if (reward.guaranteed()) {
            lore.add(Texts.item(msg("preview-guaranteed"), Map.of()));
        } else if (!reward.permission().isEmpty() && !player.hasPermission(reward.permission())) {
            lore.add(Texts.item(msg("preview-needs-permission"), Map.of()));
        }
        // 0 means the player's limit is used up, a positive value is shown against playerLimit,
        // and a negative value adds no line.
        int left = crate.playerRemainingOf(player, reward);
        if (left == 0) {
            lore.add(Texts.item(msg("preview-limit-reached"), Map.of()));
        } else if (left > 0) {
            lore.add(Texts.item(msg("preview-limit-player"),
                    Map.of("left", Integer.toString(left), "max", Integer.toString(reward.playerLimit()))));
        }
        // Global stock follows the same scheme: 0 is sold out, a positive value is shown against
        // globalLimit, and a negative value adds nothing.
        long stock = crate.globalRemaining(reward);
        if (stock == 0) {
            lore.add(Texts.item(msg("preview-sold-out"), Map.of()));
        } else if (stock > 0) {
            lore.add(Texts.item(msg("preview-stock"),
                    Map.of("left", Long.toString(stock), "max", Integer.toString(reward.globalLimit()))));
        }

        meta.lore(lore);
        it.setItemMeta(meta);
        return it;
    }

    private static ItemStack icon(Material material, Component name) {
        ItemStack it = new ItemStack(material);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.displayName(name);
            it.setItemMeta(meta);
        }
        return it;
    }

    public void open() {
        player.openInventory(inventory);
    }

    /** Handles a click on the menu's control row. */
    public void click(int slot) {
        // Back is tested first, so if both arrows share a slot, back wins; forward also needs
        // another page to exist.
        boolean back = slot == previousSlot && page > 0;
        boolean forward = !back && slot == nextSlot && hasNext();
        if (!back && !forward) return;
        // Clicks refused by RateLimit under the preview-page key with 200L are dropped silently.
        if (!RateLimit.allow(player.getUniqueId(), "preview-page", 200L)) return;
        // page and inventory are final, so turning the page builds a new menu, and its constructor
        // clamps the target again.
        new PreviewMenu(crate, player, back ? page - 1 : page + 1).open();
    }

    private static boolean listed(Reward reward, List<Reward> eligible) {
        // Compares by reference, so a reward counts as listed only if that exact object is in the
        // eligible list.
        for (Reward e : eligible) if (e == reward) return true;
        return false;
    }

    private boolean hasNext() {
        // Uses the full reward count, as the page count does: on page 1 of 100 rewards, 90 < 100,
        // so a next page exists.
        return (page + 1) * PER_PAGE < crate.rewards.size();
    }

    public Crate crate() {
        return crate;
    }

    public Player player() {
        return player;
    }

    public int page() {
        return page;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
