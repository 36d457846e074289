/*
 * Creates, recognises, counts, removes and hands out physical crate keys, which are item stacks
 * tagged with a crate ID. `create` builds a tagged stack, and `crateOf` reads the tag back. The
 * counting, removing, capacity and giving methods all rely on those two, so an item counts as a
 * key only if its tag matches the crate ID exactly. The fallback warning set and the flag for
 * direct container access are the only state kept between calls.
 */
package io.github.gallelix.key;

import io.github.gallelix.crate.Crate;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Physical keys. A key is an {@code ItemStack} with a crate ID in its PersistentDataContainer; that data,
 * rather than the material or the lore, decides which crate it opens.
 */
public final class Keys {

    private final Plugin plugin;
    /**
     * The tag is stored under the plugin's namespace with the path "key". Changing it would stop
     * all existing keys from being recognised.
     */
    private final NamespacedKey key;
    /**
     * Holds the IDs of crates already warned about, so each broken key item is logged once per
     * instance rather than on every key created.
     */
    private final Set<String> warned = new HashSet<>();

    public Keys(Plugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "key");
    }

    /** A marked key item for this crate: {@code crate.key} if usable, otherwise a tripwire hook. */
    public ItemStack create(Crate crate, int amount) {
        // The configured item is cloned so that setting the amount and tag never changes the
        // crate's template.
        ItemStack it = crate.key != null && !crate.key.getType().isAir() ? crate.key.clone() : null;
        ItemMeta meta = it == null ? null : it.getItemMeta();
        if (meta == null) {
            // Air or an item without meta cannot carry the mark; warn once per crate and fall back.
            if (warned.add(crate.id)) plugin.getLogger().warning("The key item of the crate «" + crate.id
                    + "» is air or cannot be used as an item; using a tripwire hook. Check key.material in its file.");
            it = new ItemStack(Material.TRIPWIRE_HOOK);
            meta = it.getItemMeta();
        }
        // Clamps the amount to between 1 and the stack size. For example, 100 with a 64-stack
        // gives 64, and 0 gives 1. `give` loops on the returned amount to hand out larger counts.
        it.setAmount(Math.max(1, Math.min(amount, it.getMaxStackSize())));
        // We write directly into the meta we have.
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, crate.id);
        // The meta obtained from `getItemMeta` is a copy, so the tag only reaches the stack once
        // it is set back here.
        it.setItemMeta(meta);
        return it;
    }

    /** The crate the item is a key for; {@code null} for everything else. */
    public String crateOf(ItemStack it) {
        // Stacks without meta cannot carry the tag, so they are rejected before any container is
        // read.
        if (it == null || it.isEmpty() || !it.hasItemMeta()) return null;
        // Direct access avoids the meta copy that getItemMeta() would create; older servers lack it.
        if (directPdc) try {
            return it.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        } catch (NoSuchMethodError e) {
            // The flag is static, so the first failure switches every instance to the meta-copy
            // path for the rest of the run.
            directPdc = false;
        }
        // Returns null when the tag is absent, which callers treat as "not a key".
        return it.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    private static volatile boolean directPdc = true;

    /** How many keys for this crate the player carries in the storage slots and the off hand. */
    public int countPhysical(Player p, String crate) {
        // Players in Creative mode count no keys unless they have the permission.
        if (p.getGameMode() == GameMode.CREATIVE && !p.hasPermission("gallelix.creative-keys")) return 0;
        int n = 0;
        // Storage contents cover the hotbar and main slots but not the off hand, which is
        // therefore added on its own below.
        for (ItemStack it : p.getInventory().getStorageContents()) {
            if (crate.equals(crateOf(it))) n += it.getAmount();
        }
        ItemStack hand = p.getInventory().getItemInOffHand();
        if (crate.equals(crateOf(hand))) n += hand.getAmount();
        return n;
    }

    /**
     * Removes up to {@code n} keys from the inventory; returns the number removed. The held item goes first,
     * then the off hand, then the storage slots.
     */
    public int removePhysical(Player p, String crate, int n) {
        PlayerInventory inv = p.getInventory();
        int remaining = n;
        // The held slot is emptied first. If keys are still needed afterwards, that slot is now
        // null, so the storage loop below cannot count it twice.
        remaining = removeFrom(inv, inv.getHeldItemSlot(), crate, remaining);
        // Slot 40 is read as the off-hand slot of the player inventory.
        remaining = removeFrom(inv, 40, crate, remaining); // off-hand
        for (int i = 0; i < 36 && remaining > 0; i++) remaining = removeFrom(inv, i, crate, remaining);
        // Returns the count actually taken, which is less than `n` when the player had too few
        // keys.
        return n - remaining;
    }

    private int removeFrom(PlayerInventory inv, int slot, String crate, int remaining) {
        // Returns 0 rather than a negative value, so each later slot leaves its stack untouched.
        if (remaining <= 0) return 0;
        ItemStack it = inv.getItem(slot);
        if (!crate.equals(crateOf(it))) return remaining;
        // Example: with 5 still needed and 3 in the slot, 3 are taken, the slot is cleared, and 2
        // are returned.
        int q = Math.min(remaining, it.getAmount());
        it.setAmount(it.getAmount() - q);
        // An emptied slot is cleared to null.
        inv.setItem(slot, it.getAmount() <= 0 ? null : it);
        return remaining - q;
    }

    /** How many more of this crate's keys fit into the storage slots. */
    public int fits(Player p, Crate crate) {
        // A freshly created key serves as the template. `isSimilar` compares the type and meta,
        // including the tag, but ignores the amount.
        ItemStack model = create(crate, 1);
        int max = model.getMaxStackSize();
        int n = 0;
        for (ItemStack it : p.getInventory().getStorageContents()) {
            // An empty slot can take a full stack. A slot with 10 keys in a 16-stack adds 6.
            if (it == null || it.isEmpty()) n += max;
            else if (it.isSimilar(model)) n += Math.max(0, max - it.getAmount());
        }
        return n;
    }

    /** Gives out keys; whatever does not fit into the inventory is dropped at the player's location. */
    public void give(Player p, Crate crate, int amount) {
        int remaining = amount;
        // Each pass creates at most one full stack. For example, 150 keys with a 64-stack are
        // given as 64, 64 and then 22.
        while (remaining > 0) {
            ItemStack it = create(crate, remaining);
            remaining -= it.getAmount();
            // `addItem` returns whatever did not fit, and that remainder is dropped at the
            // player's location instead of being lost.
            for (ItemStack leftover : p.getInventory().addItem(it).values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), leftover);
            }
        }
    }
}
