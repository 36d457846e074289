/*
 * Handles Bukkit events that guard placed crate blocks and crate key items, and turns clicks on a
 * crate into a preview or an opening. A click on a crate block is cancelled and the client's view
 * is resent a tick later. Then a left click opens a PreviewMenu and a right click goes to the
 * opening service. Key checks for crafting, brewing and furnaces go through isKey, so the
 * protectKeys setting switches them all together. Crate blocks are removed from explosions, and
 * pistons, fire and breaking are cancelled for them. Join and quit load and unload per-UUID data,
 * and both guard against a fast relog that reuses the same UUID before the old session's work
 * finishes.
 */
package io.github.gallelix;

import io.github.gallelix.crate.Crate;
import io.github.gallelix.gui.PreviewMenu;
import io.github.gallelix.util.RateLimit;
import io.github.gallelix.visual.Locations;

import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.BrewingStandFuelEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Holds no state beyond the plugin; every lookup goes through plugin accessors at event time, so
 * nothing here is cached between events.
 */
final class Listeners implements Listener {

  private final GalleLix plugin;

  Listeners(GalleLix plugin) {
    this.plugin = plugin;
  }

  /**
   * Without ignoreCancelled this handler also acts on interactions that earlier handlers already
   * cancelled, so a crate click is never silently swallowed.
   */
  @EventHandler(priority = EventPriority.HIGH)
  public void onInteract(PlayerInteractEvent ev) {
    Block b = ev.getClickedBlock();
    Player p = ev.getPlayer();
    // Air clicks have no block and physical actions are excluded, so these fall through to the
    // held-key check below.
    if (b != null && (ev.getAction() == Action.RIGHT_CLICK_BLOCK
        || ev.getAction() == Action.LEFT_CLICK_BLOCK)) {
      Locations.Placed c = plugin.locations().at(b);
      if (c != null) {
        // crate block: cancel and resync for either hand; only the main hand runs the action
        ev.setCancelled(true);
        resync(p, b, ev.getBlockFace());
        // Bukkit fires this event once per hand, so returning on the off-hand call keeps a single
        // click from opening or previewing twice.
        if (ev.getHand() != EquipmentSlot.HAND) return;
        Crate crate = plugin.crates().crate(c.crate());
        // The crate name stored with the placed location may not match any loaded crate; the
        // player is told which name failed.
        if (crate == null) { plugin.messages().send(p, "unknown-crate", Map.of("crate", c.crate())); return; }
        if (!p.hasPermission("gallelix.use")) { plugin.messages().send(p, "no-permission"); return; }
        // An empty crate.permission means gallelix.use alone allows a preview; otherwise either
        // the crate permission or gallelix.preview.any is enough.
        if (ev.getAction() == Action.LEFT_CLICK_BLOCK) {
          // preview: gated by the crate's permission (or a dedicated override) and rate limited
          if (!crate.permission.isEmpty() && !p.hasPermission(crate.permission)
              && !p.hasPermission("gallelix.preview.any")) {
            plugin.messages().send(p, "no-crate-permission", Map.of("crate", crate.name));
            return;
          }
          // When the limiter refuses, the click is dropped with no message, though the event stays
          // cancelled.
          if (RateLimit.allow(p.getUniqueId(), "preview", 300)) new PreviewMenu(crate, p, 0).open();
        } else {
          // Sneaking is passed straight through, so the opening service decides what a sneaking
          // right click changes.
          plugin.opening().open(p, crate, c, p.isSneaking(), false);
        }
        return; // handled: skip the held-key check below
      }
    }
    // a held crate key is never used on a block
    if (ev.getAction() == Action.RIGHT_CLICK_BLOCK && plugin.keys().crateOf(ev.getItem()) != null) {
      // Runs for any block click that is not on a crate. Unlike isKey, this check ignores the
      // protectKeys setting.
      ev.setCancelled(true);
      resync(p, b, ev.getBlockFace());
    }
  }

  /**
   * Re-sends the clicked block and its neighbour on the clicked face one tick later, undoing whatever
   * the client predicted for the cancelled interaction.
   */
  private void resync(Player p, Block clicked, BlockFace face) {
    // RIGHT_CLICK_BLOCK always supplies a block, but the guard keeps the method safe for any
    // caller.
    if (clicked == null) return;
    // A null face resends only the clicked block.
    org.bukkit.block.Block adjacent = face != null ? clicked.getRelative(face) : null;
    plugin.getServer().getScheduler().runTask(plugin, () -> {
      // The player may quit or change world during the tick, and sending coordinates from another
      // world would show a wrong block.
      if (!p.isOnline() || !p.getWorld().equals(clicked.getWorld())) return;
      // The server's current block data is read when the task runs, so any change made during the
      // tick is what the client receives.
      p.sendBlockChange(clicked.getLocation(), clicked.getBlockData());
      if (adjacent != null) p.sendBlockChange(adjacent.getLocation(), adjacent.getBlockData());
    });
  }

  @EventHandler(ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent ev) {
    // crate keys are never placed as blocks
    if (plugin.keys().crateOf(ev.getItemInHand()) != null) ev.setCancelled(true);
  }

  /** A crate key, while key protection is enabled. */
  private boolean isKey(ItemStack it) {
    // With protectKeys off this returns false for every item, which turns every handler built on
    // it into a no-op.
    return plugin.settings().protectKeys() && plugin.keys().crateOf(it) != null;
  }

  private boolean anyKey(ItemStack[] items) {
    // Stops at the first key found; an empty array returns false.
    for (ItemStack it : items) if (isKey(it)) return true;
    return false;
  }

  // crafting: a key anywhere in the matrix clears the result
  @EventHandler
  public void onPrepareCraft(PrepareItemCraftEvent ev) {
    // The result is cleared instead of cancelling the event, which leaves the output slot empty
    // while the grid stays editable.
    if (anyKey(ev.getInventory().getMatrix())) ev.getInventory().setResult(null);
  }

  @EventHandler(ignoreCancelled = true)
  public void onCrafterCraft(CrafterCraftEvent ev) {
    // getState(false) reads the crafter's live inventory instead of a copied snapshot.
    if (plugin.settings().protectKeys()
        && ev.getBlock().getState(false) instanceof org.bukkit.block.Crafter c
        && anyKey(c.getInventory().getContents())) ev.setCancelled(true);
  }

  @EventHandler
  public void onPrepareAnvil(PrepareAnvilEvent ev) {
    // The contents array covers every input slot, so a key in either slot blocks the result.
    if (anyKey(ev.getInventory().getContents())) ev.setResult(null);
  }

  @EventHandler
  public void onPrepareSmithing(PrepareSmithingEvent ev) {
    if (anyKey(ev.getInventory().getContents())) ev.setResult(null);
  }

  @EventHandler
  public void onPrepareGrindstone(PrepareGrindstoneEvent ev) {
    if (anyKey(ev.getInventory().getContents())) ev.setResult(null);
  }

  // brewing: keys are never used as fuel or ingredient
  @EventHandler(ignoreCancelled = true)
  public void onBrewingFuel(BrewingStandFuelEvent ev) {
    if (isKey(ev.getFuel())) ev.setCancelled(true);
  }

  @EventHandler(ignoreCancelled = true)
  public void onBrew(BrewEvent ev) {
    if (isKey(ev.getContents().getIngredient())) ev.setCancelled(true);
  }

  // explosions never destroy crate blocks
  @EventHandler(ignoreCancelled = true)
  public void onEntityExplode(EntityExplodeEvent ev) {
    // Only crate blocks are removed from the list; the explosion still happens and destroys the
    // other blocks.
    ev.blockList().removeIf(b -> plugin.locations().at(b) != null);
  }

  @EventHandler(ignoreCancelled = true)
  public void onBlockExplode(BlockExplodeEvent ev) {
    ev.blockList().removeIf(b -> plugin.locations().at(b) != null);
  }

  // pistons never move crate blocks: the whole push or pull is cancelled
  @EventHandler(ignoreCancelled = true)
  public void onPistonExtend(BlockPistonExtendEvent ev) {
    // The whole move is cancelled because dropping one block from a piston's list would not stop
    // it moving with the rest.
    if (ev.getBlocks().stream().anyMatch(b -> plugin.locations().at(b) != null)) ev.setCancelled(true);
  }

  @EventHandler(ignoreCancelled = true)
  public void onPistonRetract(BlockPistonRetractEvent ev) {
    if (ev.getBlocks().stream().anyMatch(b -> plugin.locations().at(b) != null)) ev.setCancelled(true);
  }

  // fire never destroys crate blocks
  @EventHandler(ignoreCancelled = true)
  public void onBurn(BlockBurnEvent ev) {
    if (plugin.locations().at(ev.getBlock()) != null) ev.setCancelled(true);
  }

  // furnaces never burn or smelt keys
  @EventHandler(ignoreCancelled = true)
  public void onFuelBurn(FurnaceBurnEvent ev) {
    if (isKey(ev.getFuel())) ev.setCancelled(true);
  }

  @EventHandler(ignoreCancelled = true)
  public void onSmelt(FurnaceSmeltEvent ev) {
    if (isKey(ev.getSource())) ev.setCancelled(true);
  }

  @EventHandler(ignoreCancelled = true)
  public void onBreak(BlockBreakEvent ev) {
    // Breaking is cancelled for everyone, admins included; permission only decides whether a
    // notice is shown.
    if (plugin.locations().at(ev.getBlock()) != null) {
      ev.setCancelled(true);
      if (ev.getPlayer().hasPermission("gallelix.notify")) {
        plugin.messages().send(ev.getPlayer(), "crate-protected-admin");
      }
    }
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent ev) {
    Player p = ev.getPlayer();
    // restore a pending camera first, then load the player's data
    io.github.gallelix.anim.CameraRig.restorePending(plugin, p);
    // The load finishes later, so the player may have left before the callback runs.
    plugin.data().load(p.getUniqueId()).thenAccept(d -> {
      if (!p.isOnline()) {
        // the load can resolve after a fast relog already started a fresh session for the same uuid;
        // only evict when nobody is online under this uuid.
        if (plugin.getServer().getPlayer(p.getUniqueId()) == null) {
          plugin.data().unload(p.getUniqueId());
        }
        return;
      }
      // The pending-rewards notice is sent only when recover returns false and items are still
      // pending; queued commands run in either case.
      if (!plugin.opening().recover(p, d) && !d.pending.isEmpty()) {
        plugin.messages().send(p, "rewards-pending");
      }
      plugin.opening().runQueuedCommands(p, d);
    });
  }

  // creative players may only take keys with the exempt permission
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onCreativeKey(org.bukkit.event.inventory.InventoryCreativeEvent ev) {
    // Checks the item being taken into the cursor, so creative players without the exempt
    // permission cannot take a key from the creative inventory.
    if (plugin.settings().protectKeys() && plugin.keys().crateOf(ev.getCursor()) != null
        && !ev.getWhoClicked().hasPermission("gallelix.creative-keys")) {
      ev.setCancelled(true);
    }
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent ev) {
    Player p = ev.getPlayer();
    // The engine is cancelled before the queue is saved, so anything queued during cancellation is
    // included in the save.
    plugin.engine().cancel(p, true);
    // persist the queue now
    plugin.opening().saveQueued(p.getUniqueId());
    p.closeInventory();
    io.github.gallelix.gui.MenuReroll.forceClaim(p);
    // delayed: a fast relog may register a new player with the same uuid before this fires,
    // and an unconditional unload would then evict that fresh session's data
    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
      // Two ticks later, data is evicted only if no player with this UUID is online; a relog in
      // that window keeps the new session's data.
      if (plugin.getServer().getPlayer(p.getUniqueId()) == null) plugin.data().unload(p.getUniqueId());
    }, 2L);
  }
}
