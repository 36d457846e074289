/*
 * Keeps the loaded definitions by lowercase file name, and at most one running opening per player,
 * keyed by UUID. open picks a definition, falling back for unknown or edition-limited ones, then
 * either finishes at once or registers a Session or an edition-supplied roulette and starts it. A
 * single repeating task calls tick on each opening until it returns false. The end callback built
 * in open removes the entry, closes the crate model and runs onFinish, and the event handlers
 * check the same map to shield running openings.
 */
package io.github.gallelix.anim;

import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;

import io.github.gallelix.GalleLix;
import io.github.gallelix.crate.Crate;
import io.github.gallelix.crate.Reward;
import io.github.gallelix.edition.Edition;
import io.github.gallelix.visual.Locations;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * The engine: loads the animations, starts an opening when a crate asks for
 * it, and ticks every running opening from a single Bukkit task. It also
 * holds the event guards that protect running openings.
 */
public final class Engine implements Listener {

    private final GalleLix plugin;
    /**
     * After load it always holds "instant", which animation() falls back to.
     */
    private final Map<String, AnimationDef> animations = new HashMap<>();
    /**
     * open puts without checking, so it replaces any existing entry for the player.
     */
    private final Map<UUID, RunningAnimation> sessions = new HashMap<>();
    private final NamespacedKey fire;
    /**
     * Zero or less turns the cap off.
     */
    private int maxSessions = 50;
    private BukkitTask task;

    public Engine(GalleLix plugin) {
        this.plugin = plugin;
        this.fire = new NamespacedKey(plugin, "firework");
    }

    public GalleLix plugin() { return plugin; }

    /** Clears the cached reward names. */
    public void forgetRewardNames() { Session.forgetNames(); }

    public void load() {
        // A negative setting becomes 0, which turns the cap off.
        maxSessions = Math.max(0, plugin.getConfig().getInt("max-concurrent-animations", 50));
        Session.forgetNames();
        animations.clear();
        // Registered before the files, so a file named instant.yml replaces it.
        animations.put("instant", AnimationDef.instant());
        File[] files = new File(plugin.getDataFolder(), "animations")
            .listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files != null) for (File f : files) {
            // Strips the four-character ".yml" suffix. The filter matched that suffix in any case,
            // so "Spin.YML" becomes "spin".
            String id = f.getName().substring(0, f.getName().length() - 4)
                .toLowerCase(Locale.ROOT);
            animations.put(id, AnimationDef.read(id,
                YamlConfiguration.loadConfiguration(f), plugin.getLogger()));
        }
        plugin.getLogger().info("Loaded " + (animations.size() - 1) + " animations.");
    }

    public AnimationDef animation(String id) {
        AnimationDef d = animations.get(id);
        if (d == null) {
            plugin.getLogger().warning("Unknown animation «" + id
                + "»; opening without animation.");
            return animations.get("instant");
        }
        // Without the premium edition, premium animations fall back to
        // "spin", or to instant if there is none.
        if (requiresPremium(d) && !Edition.premium()) {
            return animations.getOrDefault("spin", animations.get("instant"));
        }
        return d;
    }

    /** Cinematic and roulette need the premium edition. */
    public static boolean requiresPremium(AnimationDef d) {
        return d.type == AnimationDef.Type.CINEMATIC
            || d.type == AnimationDef.Type.ROULETTE;
    }

    /** Whether this animation exists and needs the premium edition. */
    public boolean isPremium(String id) {
        AnimationDef d = animations.get(id);
        return d != null && requiresPremium(d);
    }

    public Set<String> ids() { return animations.keySet(); }

    /* --- lifecycle ---------------------------------------------------------- */

    public void start() {
        // Fires every tick, starting one tick later; stop cancels it.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::pulse, 1L, 1L);
    }

    public void stop() {
        if (task != null) { task.cancel(); task = null; }
        // Openings cut short by the shutdown still deliver their rewards.
        for (RunningAnimation s : new ArrayList<>(sessions.values())) {
            s.finish(true);
        }
        sessions.clear();
    }

    /** Whether the player has an opening running. */
    public boolean busy(Player p) {
        return sessions.containsKey(p.getUniqueId());
    }

    /** Stops the player's opening. With {deliver} false the rewards are not delivered. */
    public void cancel(Player p, boolean deliver) {
        // The entry is removed before finish, so the end callback's remove(key, ref) finds nothing
        // left.
        RunningAnimation s = sessions.remove(p.getUniqueId());
        if (s != null) s.finish(deliver);
    }

    /**
     * Plays the opening and finally calls onFinish. Instant or zero-length
     * animations, or a reached cap on concurrent sessions, call onFinish at once.
     */
    public void open(Player p, Crate crate, Locations.Placed placed,
                     List<Reward> rewards, Runnable onFinish) {
        AnimationDef def = animation(crate.animation);
        // Roulettes are exempt from the cap. A phase animation over the cap is not refused; it
        // turns into an instant opening.
        boolean full = def.type != AnimationDef.Type.ROULETTE && worldSessionsFull();
        if (full || def.type == AnimationDef.Type.INSTANT || def.totalDuration() <= 0) {
            // No animation: the model still opens and closes again after 40 ticks.
            if (placed != null) {
                plugin.visuals().modelOpen(placed);
                plugin.getServer().getScheduler()
                    .runTaskLater(plugin, () -> plugin.visuals().modelClose(placed), 40L);
            }
            onFinish.run();
            return;
        }
        // The end callback removes only this opening's own entry, found through ref.
        RunningAnimation[] ref = new RunningAnimation[1];
        if (placed != null) plugin.visuals().modelOpen(placed);
        Runnable end = () -> {
            sessions.remove(p.getUniqueId(), ref[0]);
            if (placed != null) plugin.visuals().modelClose(placed);
            onFinish.run();
        };
        if (def.type == AnimationDef.Type.ROULETTE) {
            // Roulette runs in its own menu, supplied by the edition.
            RunningAnimation r = Edition.features().createRoulette(
                this, p, crate, def, rewards, end);
            ref[0] = r;
            sessions.put(p.getUniqueId(), r);
            r.start();
            return;
        }
        Session s = new Session(this, p, crate, placed, def, rewards, end);
        ref[0] = s;
        sessions.put(p.getUniqueId(), s);
        s.start();
    }

    /** Whether the cap on concurrent phase sessions is reached; roulettes do not count. */
    private boolean worldSessionsFull() {
        // Fast path: when the whole map is below the cap, the phase sessions cannot reach it
        // either.
        if (maxSessions <= 0 || sessions.size() < maxSessions) return false;
        int n = 0;
        for (RunningAnimation s : sessions.values()) {
            if (s instanceof Session) n++;
        }
        return n >= maxSessions;
    }

    /* --- pulse ---------------------------------------------------------------- */

    private void pulse() {
        if (sessions.isEmpty()) return;
        for (RunningAnimation s : new ArrayList<>(sessions.values())) {
            boolean continues;
            try {
                continues = s.tick();
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Opening of " + s.player().getName()
                    + " failed: " + e);
                sessions.remove(s.player().getUniqueId(), s);
                s.finish(true);
                continue;
            }
            // remove(key, value) leaves alone an entry that a newer opening for the same player
            // may have put during this pulse.
            if (!continues) sessions.remove(s.player().getUniqueId(), s);
        }
    }

    /* --- guards -------------------------------------------------------------------- */

    /** Marks an opening firework: it deals no damage and is not saved. */
    void markFirework(Firework f) {
        // The tag is what onDamage checks. Turning off persistence keeps the firework from being
        // saved with its chunk.
        f.getPersistentDataContainer().set(fire, PersistentDataType.BYTE, (byte) 1);
        f.setPersistent(false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent ev) {
        if (ev.getDamager() instanceof Firework f
                && f.getPersistentDataContainer().has(fire, PersistentDataType.BYTE)) {
            ev.setCancelled(true);
        }
    }

    /** The player wants to stop looking at our camera: we do not let them. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onStopSpectating(PlayerStopSpectatingEntityEvent ev) {
        RunningAnimation s = sessions.get(ev.getPlayer().getUniqueId());
        // Cancels only when the target is this opening's camera, so other spectating is left
        // alone.
        if (s != null && s.isCamera(ev.getSpectatorTarget())) ev.setCancelled(true);
    }

    /** No item may be moved while a roulette menu is open. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRouletteClick(InventoryClickEvent ev) {
        // Matches any inventory whose holder is a running opening, which is how roulette menus are
        // recognised. getHolder(false) skips taking a block-state snapshot.
        if (ev.getView().getTopInventory().getHolder(false) instanceof RunningAnimation) {
            ev.setCancelled(true);
        }
    }

    /** Same for drags. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRouletteDrag(InventoryDragEvent ev) {
        if (ev.getView().getTopInventory().getHolder(false) instanceof RunningAnimation) {
            ev.setCancelled(true);
        }
    }

    @EventHandler
    public void onRouletteClose(InventoryCloseEvent ev) {
        if (ev.getInventory().getHolder(false) instanceof RunningAnimation r) {
            r.menuClosed();
        }
    }

    /** Blocks spectator teleports while a phase session is running. */
    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent ev) {
        // Only SPECTATE-cause teleports are blocked, such as a spectator jumping to another
        // player, and only for phase sessions, not roulettes.
        if (ev.getCause() == PlayerTeleportEvent.TeleportCause.SPECTATE
                && sessions.get(ev.getPlayer().getUniqueId()) instanceof Session) {
            ev.setCancelled(true);
        }
    }
}
