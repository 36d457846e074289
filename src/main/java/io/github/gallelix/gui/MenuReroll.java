/*
 * Runs one reroll session after a crate open. open marks the player as pending, paints the rewards
 * and buttons, and shows the inventory. Each roll releases the current rewards, draws and reserves
 * new ones, and repaints. Every way out of the session — claim button, close, failure to open, the
 * one-tick check, forceClaim or claimAll — ends in claim, which hands the last rewards to onClaim
 * once and clears the pending mark. The nested Events listener must be registered so that clicks
 * and closes reach the menu.
 */
package io.github.gallelix.gui;

import io.github.gallelix.GalleLix;
import io.github.gallelix.crate.Crate;
import io.github.gallelix.crate.Reward;
import io.github.gallelix.data.PlayerData;
import io.github.gallelix.util.Texts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Post-open reroll menu: shows what the player won (the configured reward-slots, 5 by default)
 * plus a roll button with a use counter and a claim button. Each roll re-draws the rewards
 * ({@link Crate#roll}); the claim hands the current rewards to the claim callback.
 *
 * Protection chain:
 * - {@link #PENDING} marks players whose reroll menu is still open
 * - any close (ESC, quit, disable, open failure) = forced claim of the last roll, exactly once
 * - rewards rerolled away are released immediately, the new ones reserved
 */
public final class MenuReroll implements InventoryHolder {

    /**
     * A player is in this set from the start of open until the finally block of the single claim,
     * so pending() stays true even while the menu is briefly closed and the claim is still
     * scheduled.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    private final GalleLix plugin;
    private final Player player;
    private final Crate crate;
    /**
     * This list is replaced on every roll; onClaim always receives the list drawn last.
     */
    private List<Reward> rewards;
    private int remaining;
    private final Consumer<List<Reward>> onClaim;
    private final Inventory inv;
    /**
     * Makes claim run only once, even though several paths can call it for the same menu.
     */
    private boolean closed;
    private final List<Integer> slots;
    private final int claimSlot;
    private final int rollSlot;

    public MenuReroll(GalleLix plugin, Player player, Crate crate, List<Reward> rewards,
                      int remaining, Consumer<List<Reward>> onClaim) {
        this.plugin = plugin;
        this.player = player;
        this.crate = crate;
        this.rewards = rewards;
        this.remaining = remaining;
        this.onClaim = onClaim;
        // The menu registers itself as holder, which is how the listeners recognise it; 27 is
        // three rows.
        this.inv = plugin.getServer().createInventory(this, 27, Texts.mm(plugin.messages().text("reroll-title")));
        Menus menus = plugin.menus();
        // If a single configured slot falls outside the 27 slots, the whole default list is used.
        this.slots = menus.slots("reroll.reward-slots", List.of(11, 12, 13, 14, 15), 27);
        this.claimSlot = menus.slot("reroll.claim.slot", 22, 27);
        this.rollSlot = menus.slot("reroll.roll.slot", 18, 27);
    }

    @Override
    public Inventory getInventory() {
        return inv;
    }

    public static boolean pending(UUID player) {
        return PENDING.contains(player);
    }

    public void open() {
        // The player is added before painting, so the failure path's claim also removes the mark.
        PENDING.add(player.getUniqueId());
        try {
            paint();
            player.openInventory(inv);
        } catch (RuntimeException | LinkageError e) {
            // the menu must not break the reward: claim directly (closed check inside prevents a double claim)
            plugin.getLogger().log(Level.WARNING,
                    "Could not open the reroll menu for " + player.getName() + "; delivering without reroll", e);
            claim();
            return;
        }
        // one tick later: if the menu is not (or no longer) open, claim
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The holder is compared by identity, so a different reroll menu on top also counts as
            // this one not being open.
            if (!closed && (!player.isOnline()
                    || player.getOpenInventory().getTopInventory().getHolder(false) != this)) {
                claim();
            }
        });
    }

    /** Claims the reroll menu the player currently has open, if any. */
    public static void forceClaim(Player p) {
        // This only claims and leaves the inventory open. The later close event's claim then
        // returns early because closed is already set.
        if (p.getOpenInventory().getTopInventory().getHolder(false) instanceof MenuReroll m) {
            m.claim();
        }
    }

    private void paint() {
        inv.clear();
        Menus menus = plugin.menus();
        ItemStack border = menus.filler("reroll.filler", Material.GRAY_STAINED_GLASS_PANE);
        // The border fills all 27 slots first, and rewards and buttons overwrite their own slots.
        // With the filler disabled, the remaining slots stay empty after clear.
        if (border != null) for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, border);
        // Rewards beyond the slot count are not shown but are still claimed: with 7 rewards and 5
        // slots, rewards 6 and 7 stay invisible.
        for (int i = 0; i < slots.size() && i < rewards.size(); i++) {
            inv.setItem(slots.get(i), rewards.get(i).show());
        }
        inv.setItem(claimSlot, menus.button("reroll.claim", Material.LIME_CONCRETE,
                Texts.item(plugin.messages().text("reroll-claim"), Map.of()), List.of()));
        // When no rolls are left the roll button is not drawn, so that slot shows the border.
        if (remaining > 0) {
            inv.setItem(rollSlot, menus.button("reroll.roll", Material.ORANGE_CONCRETE,
                    Texts.item(plugin.messages().text("reroll-button"), Map.of()),
                    Texts.items(List.of(Texts.replace(plugin.messages().text("reroll-remaining"),
                            Map.of("amount", Integer.toString(remaining)))), Map.of())));
        }
    }

    private void click(int slot) {
        // The claim slot is checked first, so if both buttons are configured to the same slot,
        // that slot claims.
        if (slot == claimSlot) {
            player.closeInventory(); // -> onClose -> forced claim
        } else if (slot == rollSlot && remaining > 0 && !closed) {
            remaining--;
            PlayerData d = plugin.data().online(player.getUniqueId());
            // release the rerolled rewards immediately
            Crate.release(crate.id, rewards);
            // Pity is the player's counter for this crate, or 0 if no online data exists. Each
            // roll gets a new, empty map.
            rewards = crate.roll(player, d == null ? 0 : d.pity.getOrDefault(crate.id, 0), new HashMap<>());
            // reserve the newly drawn ones until the claim/forced claim
            Crate.reserve(crate.id, rewards);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.2f);
            paint();
        }
    }

    private void claim() {
        if (closed) return;
        // closed is set before the callback, so an exception in onClaim cannot lead to a second
        // claim. The finally block clears the pending mark in any case.
        closed = true;
        try {
            onClaim.accept(rewards);
        } finally {
            PENDING.remove(player.getUniqueId());
        }
    }

    /** Claims all open reroll menus now and closes them. */
    public static void claimAll(Server server) {
        for (Player p : server.getOnlinePlayers()) {
            // The menu claims before the inventory closes, so the claim scheduled by the close
            // event finds closed set and does nothing.
            if (p.getOpenInventory().getTopInventory().getHolder(false) instanceof MenuReroll m) {
                m.claim();
                p.closeInventory();
            }
        }
    }

    public static final class Events implements Listener {
        @EventHandler(priority = EventPriority.HIGHEST)
        public void onClick(InventoryClickEvent ev) {
            if (ev.getView().getTopInventory().getHolder(false) instanceof MenuReroll m) {
                ev.setCancelled(true);
                // Every click is cancelled while a reroll menu is on top, but only top-inventory
                // clicks reach click.
                if (ev.getClickedInventory() == ev.getView().getTopInventory()) m.click(ev.getSlot());
            }
        }

        @EventHandler(priority = EventPriority.HIGHEST)
        public void onDrag(InventoryDragEvent ev) {
            if (ev.getView().getTopInventory().getHolder(false) instanceof MenuReroll) ev.setCancelled(true);
        }

        @EventHandler
        public void onClose(InventoryCloseEvent ev) {
            if (ev.getInventory().getHolder(false) instanceof MenuReroll m) {
                // claim synchronously while disabling: no task can be scheduled then
                if (!m.plugin.isEnabled()) {
                    m.claim();
                    return;
                }
                // otherwise claim one tick later
                m.plugin.getServer().getScheduler().runTask(m.plugin, m::claim);
            }
        }
    }
}
