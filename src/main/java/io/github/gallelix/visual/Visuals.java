/*
 * Gives every registered crate in a loaded chunk its displays: a text hologram, a floating item,
 * particles and an optional model, all driven by one repeating task that calls pulse every PERIOD
 * ticks. pulse first drops the displays of crates no longer in Locations, then runs animate on
 * each crate. animate spawns missing pieces, schedules idle steps and particle bursts against the
 * shared tick counter, and spawns, syncs or replaces the model. Per-crate state lives in a Pair in
 * active. Displays are labelled and non-persistent, and onLoad removes labelled leftovers as
 * chunks load. modelOpen and modelClose count openers to switch the model between idle, open and
 * close animations.
 */
package io.github.gallelix.visual;

import io.github.gallelix.GalleLix;
import io.github.gallelix.crate.Crate;
import io.github.gallelix.hook.Models;
import io.github.gallelix.util.Texts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/** Visuals of the placed crates: hologram, idle item, particles and model, animated together by a single task. */
public final class Visuals implements Listener {
    /** Pulse period, in ticks. */
    private static final int PERIOD = 2;
    /** Longest step, in ticks, between two idle animation updates. */
    private static final int MAX_IDLE_STEP = 20;
    /** Ticks of the 40-tick bobbing cycle on which an idle animation step should end. */
    private static final int[] BOB_STEPS = { 6, 10, 14, 26, 30, 34, 46 };
    /** Beyond this horizontal radius around the block, the idle item is not animated. */
    private static final double IDLE_RANGE = 128;
    /** Radius around the block within which particles are sent. */
    private static final double PARTICLE_RANGE = 32;
    /** Radius around the block of the players a model is synced to. */
    private static final double MODEL_RANGE = 48;
    /** Sync period of the models, in ticks. */
    private static final int MODEL_SYNC = 10;
    /** Period, in ticks, of the check for a model that vanished. */
    private static final int MODEL_CHECK = 20;
    /** Delay, in ticks, before trying again after a failure. */
    private static final int RETRY = 100;

    private final GalleLix plugin;
    private final NamespacedKey label;
    /**
     * Keyed by record value: a crate replaced on the same block is a different key, so it gets a
     * new Pair, and the old one is deleted at the next pulse.
     */
    private final Map<Locations.Placed, Pair> active = new HashMap<>();
    /** Players by world, per pulse: looked up once per world instead of once per crate. */
    private final Map<World, List<Player>> playersByWorld = new HashMap<>();
    /** Reused among crates to avoid allocating on each pulse. */
    private final List<Player> inRange = new ArrayList<>();
    /**
     * Null until start; stop checks for that.
     */
    private BukkitTask task;
    /**
     * Ticks since start. It grows by PERIOD on each pulse, so it is always even, which lets the
     * modulo tests on MODEL_SYNC and MODEL_CHECK land on a pulse.
     */
    private long tick;
    /** Crates whose failing pulse was already logged, so it is logged only once. Cleared by removeAll. */
    private final Set<Locations.Placed> warned = new HashSet<>();

    private static final class Pair {
        TextDisplay holo;
        ItemDisplay idle;
        Models.Handle model;
        /** Definition the model was spawned from: the model is replaced as soon as it changes. */
        Crate.Model modelDef;
        /** Spawning the model failed: it is not tried again. */
        boolean modelFailed;
        /** Soonest tick for trying the model again. */
        long nextModelTry;
        /** Soonest tick for trying again a spawn that failed (hologram or idle). */
        long nextTry;
        /** Tick until which this crate is paused after a failing pulse. */
        long pausedUntil;
        /** Tick of the next animation update (see {@link #idleStep}). */
        long nextStep;
        /** Item not animated at the last update (just spawned, or nobody around). */
        boolean idleParked = true;
        /** Number of players who opened this crate and have not closed it yet. */
        int opening;
    }

    public Visuals(GalleLix plugin) {
        this.plugin = plugin;
        // One key shared by every display this class spawns; onLoad relies on it.
        this.label = new NamespacedKey(plugin, "visual");
    }

    public void start() {
        // First pulse one tick after start, then every PERIOD ticks.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::pulse, 1, PERIOD);
    }

    public void stop() {
        if (task != null) task.cancel();
        // Also runs when start was never called, which simply clears the cache.
        removeAll();
    }

    /** Clears the cache and the displays (reload, disable). */
    public void removeAll() {
        for (Pair p : active.values()) delete(p);
        active.clear();
        // Cleared so that failures are logged again after a reload.
        warned.clear();
    }

    /** The idle item of this crate, or null if none is displayed. */
    public ItemDisplay idle(Locations.Placed c) {
        Pair p = active.get(c);
        return p == null ? null : p.idle;
    }

    /** Labels a display as ours and makes it non-persistent; called before it is added to the world. */
    public void markOurs(Entity e) {
        e.getPersistentDataContainer().set(label, PersistentDataType.BYTE, (byte) 1);
        // Not saved with the chunk; the label catches any display that comes back anyway.
        e.setPersistent(false);
    }

    /** A labelled display that is not one of the current ones is removed as soon as its chunk loads. */
    @EventHandler
    public void onLoad(final EntitiesLoadEvent ev) {
        for (final Entity e : ev.getEntities()) {
            // The label test comes first, so the linear scan of isOurs runs only for labelled
            // entities.
            if (!e.getPersistentDataContainer().has(label, PersistentDataType.BYTE) || isOurs(e)) continue;
            e.remove();
        }
    }

    private boolean isOurs(Entity e) {
        // Compared by identity, against every active Pair.
        for (Pair p : active.values()) if (p.holo == e || p.idle == e) return true;
        return false;
    }

    private void pulse() {
        tick += PERIOD;
        // Crates no longer registered lose their displays.
        Locations locations = plugin.locations();
        // Runs before the loop, so a removed crate loses its displays within one pulse.
        active.entrySet().removeIf(entry -> {
            if (locations.contains(entry.getKey())) return false;
            delete(entry.getValue());
            return true;
        });
        // An exception on one crate must not stop the others: the failing crate is paused and
        // logged once. LinkageError is caught too, for the optional model plugins. The
        // per-pulse caches are reset even on a failing crate.
        try {
            for (Locations.Placed c : locations.all()) {
                try { animate(c); }
                catch (RuntimeException | LinkageError e) {
                    // The Pair may be missing when the exception came before it was created, for
                    // example from the crate lookup; the crate is then tried again at the next
                    // pulse, but still logged only once.
                    Pair p = active.get(c);
                    if (p != null) p.pausedUntil = tick + RETRY;
                    if (warned.add(c))
                        plugin.getLogger().log(Level.WARNING,
                            "The visuals of the crate «" + c.crate() + "» at " + c.world() + " " + c.x()
                            + "," + c.y() + "," + c.z() + " failed (logged only once; tried again every "
                            + (RETRY / 20) + " s)", e);
                }
            }
        } finally { playersByWorld.clear(); inRange.clear(); }
    }

    private void animate(Locations.Placed c) {
        Crate crate = plugin.crates().crate(c.crate());
        // An unknown crate is treated like a world that is not loaded.
        World world = crate == null ? null : c.bukkitWorld();
        if (world == null || !world.isChunkLoaded(c.x() >> 4, c.z() >> 4)) {
            // Unknown crate, or world or chunk not loaded: the displays are removed until it is.
            Pair p = active.remove(c);
            if (p != null) delete(p);
            return;
        }
        // Created on the first pass where the chunk is loaded; its spawn times start at 0, so
        // everything spawns at once.
        Pair p = active.computeIfAbsent(c, k -> new Pair());
        // Paused after a failing pulse.
        if (tick < p.pausedUntil) return;
        Crate.Idle idle = crate.idle;

        // Hologram and idle item: spawned again when missing or no longer valid, not before
        // RETRY ticks after a failed spawn.
        if (tick >= p.nextTry) {
            // A hologram with no lines is never spawned; a display removed from the world fails
            // isValid and is replaced.
            if (!crate.hologram.isEmpty() && (p.holo == null || !p.holo.isValid())) {
                if (p.holo != null) p.holo.remove();
                p.holo = createHologram(crate, center(world, c));
                // A spawn that comes back invalid delays further spawns by RETRY; nextTry is
                // shared, so a failed hologram also delays the idle item, and the reverse.
                if (!p.holo.isValid()) p.nextTry = tick + RETRY;
            }
            if (idle != null && idle.item() != null && (p.idle == null || !p.idle.isValid())) {
                if (p.idle != null) p.idle.remove();
                // The step schedule is re-armed because the new display starts without the
                // previous pose.
                p.idle = createIdle(crate, center(world, c));
                p.nextStep = 0; p.idleParked = true; // re-armed at the very next pass
                if (!p.idle.isValid()) p.nextTry = tick + RETRY;
            }
        }
        // Idle item: one transformation for a whole step (see idleStep). With nobody within
        // IDLE_RANGE, the item stays where it is and is not animated.
        if (p.idle != null && idle != null && (idle.spinPerTick() != 0 || idle.bob() != 0) && tick >= p.nextStep) {
            if (p.idle.isValid() && anyoneAround(world, c, IDLE_RANGE)) {
                // Back within range: a zero-length step to the current pose, then back to the steps.
                if (p.idleParked) { animateIdle(p.idle, idle, 0); p.idleParked = false; p.nextStep = tick + 1; }
                else { int step = idleStep(idle, tick); p.nextStep = tick + step; animateIdle(p.idle, idle, step); }
            } else {
                p.idleParked = true;
                // While parked, the range check still waits for a whole step instead of running on
                // every pulse.
                p.nextStep = tick + idleStep(idle, tick);
            }
        }
        // Particles around the crate, sent only to nearby players.
        if (idle != null && idle.particles() != null) particles(world, c, idle.particles());
        // The model of the crate, if it has one.
        updateModel(p, crate, c, world);
    }

    private static Location center(World world, Locations.Placed c) {
        // Same point as Placed.center, with the world already resolved.
        return new Location(world, c.x() + 0.5, c.y() + 1, c.z() + 0.5, c.yaw(), 0);
    }

    private List<Player> players(World world) {
        // Filled once per world on the first call of a pulse; pulse clears it afterwards, so a
        // list never outlives its pulse.
        return playersByWorld.computeIfAbsent(world, World::getPlayers);
    }

    /** At least one player within the horizontal radius, without allocating. */
    private boolean anyoneAround(World world, Locations.Placed c, double range) {
        // Squared distances avoid a square root. Example: range 128 gives max 16384; a player at
        // dx 100, dz 80 gives 16400, so is not around.
        double cx = c.x() + 0.5, cz = c.z() + 0.5, max = range * range;
        for (Player pl : players(world)) {
            double dx = pl.getX() - cx, dz = pl.getZ() - cz;
            if (dx * dx + dz * dz <= max) return true;
        }
        return false;
    }

    /** Players in range: {@link #inRange} buffer, valid until the next call. */
    private List<Player> playersNear(final World world, final Locations.Placed c, final double range) {
        inRange.clear();
        // A sphere around the top center, unlike the horizontal test of anyoneAround.
        double cx = c.x() + 0.5, cy = c.y() + 1, cz = c.z() + 0.5, max = range * range;
        for (Player pl : players(world)) {
            double dx = pl.getX() - cx, dy = pl.getY() - cy, dz = pl.getZ() - cz;
            if (dx * dx + dy * dy + dz * dz <= max) inRange.add(pl);
        }
        // Shared buffer: each caller uses the list at once, before any other call to playersNear.
        return inRange;
    }

    /**
     * Spawns, syncs, checks and replaces the model of the crate, when one is configured and
     * its plugin is available.
     */
    private void updateModel(final Pair p, final Crate crate, final Locations.Placed c, final World world) {
        // Definition changed or removed by a reload: the previous model goes. Compared by value,
        // so that an equal definition keeps the model.
        Crate.Model def = crate.model;
        // Identity is tested first; equals then keeps a model whose definition was rebuilt with
        // the same values.
        if (p.model != null && (def == null || (def != p.modelDef && !def.equals(p.modelDef)))) {
            // modelFailed is cleared so that the new definition gets its own try.
            p.model.remove(); p.model = null; p.modelFailed = false;
        }
        // Periodic check for a model that has gone away on its own.
        if (p.model != null && tick % MODEL_CHECK == 0 && !p.model.isValid()) {
            p.model.remove(); p.model = null; p.nextModelTry = tick + RETRY;
        }
        if (p.model != null) {
            if (p.model.needsSync() && tick % MODEL_SYNC == 0) p.model.sync(playersNear(world, c, MODEL_RANGE));
            return;
        }
        // No model, a failed spawn, or its plugin missing: nothing to do.
        if (def == null || p.modelFailed || !Models.available(def.plugin())) return;
        if (tick < p.nextModelTry) return;
        // A missing model id is checked again every RETRY ticks.
        if (!Models.exists(def.plugin(), def.id())) { p.nextModelTry = tick + RETRY; return; }
        // Offset from the block, turned half around from the crate's yaw.
        Location base = center(world, c).add(def.dx(), def.dy() - 1, def.dz());
        base.setYaw(c.yaw() + 180);
        // Never load a chunk for the model: it is tried again later.
        if (!world.isChunkLoaded(base.getBlockX() >> 4, base.getBlockZ() >> 4)) { p.nextModelTry = tick + RETRY; return; }
        // Set before the spawn, so whenever model is not null modelDef is not null either, which
        // playIdle and the open and close handlers rely on.
        p.modelDef = def;
        p.model = Models.spawn(def, base);
        if (p.model == null) { p.modelFailed = true; return; } // not tried again
        // New model: synced at once instead of at the next MODEL_SYNC beat.
        if (p.model.needsSync()) p.model.sync(playersNear(world, c, MODEL_RANGE));
        // Crate opened while the model was missing: hold the open animation.
        if (p.opening > 0 && !def.open().isEmpty()) p.model.play(def.open(), Models.Mode.HOLD, null);
        else playIdle(p);
    }

    /** The model passes into the idle loop, whatever its previous animation. */
    private void playIdle(final Pair p) {
        // An empty idle name leaves the model in whatever animation it has.
        if (p.model == null || p.modelDef.idle().isEmpty()) return;
        p.model.play(p.modelDef.idle(), Models.Mode.LOOP, null);
    }

    // Open/close counter rather than a boolean: with several players on the same crate, only
    // the first open and the last close change the animation of the model.
    public void modelOpen(Locations.Placed c) {
        Pair p = active.get(c);
        // Opens while no model is spawned are not counted.
        if (p == null || p.model == null) return;
        // Post-increment: the first opener sees 0 and goes on; later ones only raise the count.
        if (p.opening++ > 0) return;
        if (!p.modelDef.idle().isEmpty()) p.model.stop(p.modelDef.idle());
        if (!p.modelDef.open().isEmpty()) p.model.play(p.modelDef.open(), Models.Mode.HOLD, null);
    }

    public void modelClose(Locations.Placed c) {
        Pair p = active.get(c);
        // Pre-decrement: only the close that brings the count to 0 goes on; a close with no
        // matching open is ignored, so the count never goes negative.
        if (p == null || p.opening <= 0 || --p.opening > 0) return;
        // The count still drops when the model is gone, keeping it in step with the opens.
        if (p.model == null) return;
        if (!p.modelDef.open().isEmpty()) p.model.stop(p.modelDef.open());
        // Back to the idle loop on the main thread once the close animation ends.
        final Runnable back = () -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The callback is moved to the main thread; it checks again because the model may have
            // been removed, or the crate opened again, meanwhile.
            if (p.model != null && p.opening == 0) playIdle(p);
        });
        // With no close animation, or when play refuses it, the idle loop starts at once.
        if (p.modelDef.close().isEmpty() || !p.model.play(p.modelDef.close(), Models.Mode.ONCE, back)) playIdle(p);
    }

    private TextDisplay createHologram(Crate crate, Location top) {
        // Placed hologramHeight blocks above the top center.
        Location l = top.clone().add(0, crate.hologramHeight, 0);
        // The consumer configures and labels the display before it is added to the world.
        return l.getWorld().spawn(l, TextDisplay.class, t -> {
            markOurs(t);
            Component text = Component.empty();
            boolean first = true;
            for (String line : crate.hologram) {
                if (!first) text = text.append(Component.newline());
                // Each line gets the crate placeholder replaced by the crate's name before it is
                // turned into a component.
                text = text.append(Texts.mm(Texts.replace(line, Map.of("crate", crate.name))));
                first = false;
            }
            t.text(text);
            t.setBillboard(Display.Billboard.CENTER);
            // Alpha 0 gives a fully transparent background.
            t.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            t.setShadowed(true);
            t.setAlignment(TextDisplay.TextAlignment.CENTER);
        });
    }

    private ItemDisplay createIdle(Crate crate, Location center) {
        Location l = center.clone().add(0, crate.idle.height(), 0);
        // Yaw 0, so the spin angle alone sets the item's rotation, whatever the crate's yaw.
        l.setYaw(0);
        return l.getWorld().spawn(l, ItemDisplay.class, d -> {
            markOurs(d);
            d.setItemStack(crate.idle.item());
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            float s = crate.idle.scale();
            // Only the scale is set here; animateIdle later sets the translation and rotation on
            // the same transformation.
            d.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                new Vector3f(s, s, s), new AxisAngle4f()));
        });
    }

    /** Largest rotation, in degrees, of one idle animation step. */
    private static final int MAX_STEP_TURN = 170;

    /**
     * Ticks until the next idle animation update: at most {@link #MAX_IDLE_STEP}, short enough
     * that one step turns less than {@link #MAX_STEP_TURN} degrees, always even so that it lands on
     * a pulse, and when bobbing, ending at the latest on the next entry of {@link #BOB_STEPS}.
     */
    private static int idleStep(Crate.Idle idle, long now) {
        // The faster the spin, the shorter the step.
        double degrees = Math.abs(idle.spinPerTick());
        // Example: 12 degrees per tick gives floor(170 / 12) = 14, kept at 14. 25 degrees gives 6.
        // No spin gives MAX_IDLE_STEP.
        int max = degrees > 0 ? (int) Math.min(MAX_IDLE_STEP, Math.floor(MAX_STEP_TURN / degrees)) : MAX_IDLE_STEP;
        // Example: 100 degrees per tick gives 1, rounded down to 0, then raised to 2.
        max = Math.max(2, max - max % 2); // never below the pulse, never off a pulse
        if (idle.bob() != 0) {
            // Bobbing cycle of 40 ticks.
            int phase = (int) (now % 40);
            // tick is always even, so phase is even, and every entry is even too, so the result
            // stays even. Example: now 52 gives phase 12; the next entry is 14, so the step is at
            // most 2. Since the last entry is above any phase, the loop always returns when
            // bobbing.
            for (int end : BOB_STEPS) if (end > phase) return Math.min(max, end - phase);
        }
        return max;
    }

    /**
     * One animation step of the idle item: the pose at the end of the step, interpolated by
     * the client over {@code step} ticks. The spin and the bobbing are functions of the tick,
     * not counters.
     */
    private void animateIdle(ItemDisplay d, Crate.Idle idle, int step) {
        // Spin and bobbing are both taken at the target tick.
        long then = tick + step;
        // Reduced modulo 360 degrees before the conversion. Example: 3 degrees per tick at then =
        // 130 gives 390 % 360 = 30 degrees.
        float angle = (float) Math.toRadians((double) then * idle.spinPerTick() % 360);
        // A sine with a 40-tick period: then = 10 gives +bob, then = 30 gives -bob.
        float y = (float) (Math.sin(then / 20.0 * Math.PI) * idle.bob());
        float s = idle.scale();
        // Start interpolating at once.
        d.setInterpolationDelay(0);
        // A step of 0 makes the item jump straight to the pose, which the parked case uses.
        d.setInterpolationDuration(step);
        d.setTransformation(new Transformation(
            new Vector3f(0, y, 0),
            new AxisAngle4f(angle, 0, 1, 0),
            new Vector3f(s, s, s),
            new AxisAngle4f()));
    }

    /**
     * Particles turning around the crate: a circle at a fixed height by default, a rising HELIX,
     * or a SPIRAL of two branches. Sent only to the players within {@link #PARTICLE_RANGE},
     * every {@code every} ticks.
     */
    private void particles(World world, Locations.Placed c, Crate.Particles pt) {
        // every rounded up to whole pulses: every = 5 gives (5 + 1) / 2 = 3 pulses, so one burst
        // per 6 ticks; every = 0 gives 1, a burst on each pulse.
        int everyPulses = Math.max(1, (pt.every() + PERIOD - 1) / PERIOD);
        // tick / PERIOD is the number of pulses since start.
        if ((tick / PERIOD) % everyPulses != 0) return;
        // Evaluated last, once the pulse is due for real.
        final List<Player> viewers = playersNear(world, c, PARTICLE_RANGE);
        if (viewers.isEmpty()) return;
        double cx = c.x() + 0.5, cy = c.y() + 1, cz = c.z() + 0.5;
        // Dust options only when a color is set; otherwise no extra data is passed.
        final Object data = pt.color() != null ? new Particle.DustOptions(pt.color(), 1f) : null;
        // The ring turns by 0.15 radians per tick.
        double spin = tick * 0.15;
        int n = pt.amount();
        for (int i = 0; i < n; i++) {
            // Angle and height of this particle for the shape.
            final double ang, height;
            switch (pt.shape()) {
                // The ring rises 1.4 blocks over 60 ticks, then drops back: at tick 30 it sits 0.7
                // above pt.height().
                case "HELIX" -> { ang = spin + i * (2 * Math.PI / n); height = pt.height() + ((tick % 60) / 60.0) * 1.4; }
                // Two opposite branches turning twice as fast.
                case "SPIRAL" -> { ang = spin * 2 + (i % 2) * Math.PI; height = pt.height() + (((tick + i * 15) % 40) / 40.0) * 1.2; }
                // Evenly spaced on a flat ring: 8 particles are 45 degrees apart.
                default -> { ang = spin + i * (2 * Math.PI / n); height = pt.height(); }
            }
            double x = cx + Math.cos(ang) * pt.radius();
            double y = cy + height;
            double z = cz + Math.sin(ang) * pt.radius();
            // One particle each, with no spread and no speed; an indexed loop over the shared
            // buffer.
            for (int k = 0, m = viewers.size(); k < m; k++) viewers.get(k).spawnParticle(pt.type(), x, y, z, 1, 0, 0, 0, 0, data);
        }
    }

    private void delete(Pair p) {
        // Only the model is cleared; every caller drops this Pair right after.
        if (p.model != null) { p.model.remove(); p.model = null; }
        if (p.holo != null) p.holo.remove();
        if (p.idle != null) p.idle.remove();
    }

    /** Hides or shows the idle item of a crate for a player. */
    public void hideFor(final Player player, final Locations.Placed c, boolean hide) {
        // Does nothing when the crate has no idle item on display.
        ItemDisplay d = idle(c);
        if (d == null) return;
        if (hide) player.hideEntity(plugin, d);
        else {
            player.showEntity(plugin, d);
            Pair p = active.get(c);
            // The item missed its steps while hidden, so it gets a fresh one.
            if (p != null) p.nextStep = 0; // animated again at the next pulse
        }
    }
}
