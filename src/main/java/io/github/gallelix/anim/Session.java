/*
 * Plays one crate opening for one player, with every spawned entity hidden by default and shown
 * only to that player. The owner constructs the session, calls start once, then calls tick once
 * per tick until it returns false; finish tears everything down and may run the delivery callback.
 * Each tick walks the phases of the definition, runs the tasks whose tick window matches, then
 * advances the item spin and the optional camera. MOVE, ROTATE and SCALE tasks accumulate into
 * shared translation, rotation and scale fields, which are rebuilt into one transformation for the
 * reward display. Spin fields set by a SPIN task drive the item changes that updateSpin makes on
 * later ticks.
 */
package io.github.gallelix.anim;

import io.github.gallelix.crate.Crate;
import io.github.gallelix.crate.Reward;
import io.github.gallelix.util.Texts;
import io.github.gallelix.visual.Locations;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/** What one player sees of one opening. */
public final class Session implements RunningAnimation {

    private final Engine engine;
    final Player player;
    private final Crate crate;
    private final Locations.Placed placed;
    private final AnimationDef def;
    private final List<Reward> rewards;
    /**
     * Runs only when finish is called with deliver set to true.
     */
    private final Runnable onFinish;

    /**
     * Every position is derived from this location, and its yaw defines the local frame that local
     * uses.
     */
    private final Location origin;
    /**
     * Placeholder values for titles, action bars and messages.
     */
    private final Map<String, String> vars = new HashMap<>();
    /**
     * The same placeholders as vars, except that player holds the name in its command form.
     */
    private final Map<String, String> commandVars = new HashMap<>();

    private int phaseIdx;
    /**
     * phaseTick counts within the current phase and restarts at 0 for each phase, while totalTick
     * never restarts and measures spin and shake end ticks.
     */
    private int phaseTick;
    private int totalTick;
    private boolean finished;

    private CameraRig camera;
    /**
     * Created lazily by ensureReward and set back to null by revealAll.
     */
    private ItemDisplay reward;
    private TextDisplay name;
    /**
     * Displays spawned by revealAll, removed when the session finishes.
     */
    private final List<Entity> extras = new ArrayList<>();

    /**
     * Sum of all MOVE offsets, already in world axes, because MOVE converts each offset with
     * localf before adding it.
     */
    private final Vector3f translation = new Vector3f();
    private float rotationAngle, rotationX, rotationY, rotationZ;
    private float scale;

    /**
     * A negative spinStart means that no spin is running.
     */
    private int spinStart = -1;
    private int spinEnd;
    private double spinFrom;
    private double spinTo;
    /**
     * The totalTick at which the spinning item changes next.
     */
    private int nextChange;
    private String spinSound;
    private float spinPitch;
    private List<Reward> spinPool = List.of();

    Session(Engine engine, Player player, Crate crate, Locations.Placed placed, AnimationDef def,
                    List<Reward> rewards, Runnable onFinish) {
        this.engine = engine;
        this.player = player;
        this.crate = crate;
        this.placed = placed;
        this.def = def;
        this.rewards = rewards;
        this.onFinish = onFinish;

        Location anchor = placed != null ? placed.center() : null;
        if (anchor == null) {
            // Without a placed crate the animation plays three blocks in front of the player, facing them.
            Location here = player.getLocation();
            // Keeps only the horizontal facing; when the player looks straight up or down this is
            // near zero and could not be normalized, so +Z is used instead.
            Vector front = here.getDirection().setY(0);
            if (front.lengthSquared() < 1.0E-4) front = new Vector(0, 0, 1);
            anchor = here.clone().add(front.normalize().multiply(3));
            // Turning the anchor by 180 degrees makes local offsets point back toward the player.
            anchor.setYaw(here.getYaw() + 180);
            anchor.setPitch(0);
        }
        this.origin = anchor;
        this.scale = def.rewardScale;

        // Placeholders describe only the first reward; "-" stands in when the list is empty.
        Reward main = rewards.isEmpty() ? null : rewards.get(0);
        vars.put("player", Texts.safe(player.getName()));
        vars.put("crate", crate.name);
        vars.put("reward", main != null ? name(main) : "-");
        vars.put("rarity", main != null ? main.rarity().name() : "-");
        commandVars.putAll(vars);
        // Commands get the player name in a form meant for command text.
        commandVars.put("player", Texts.commandName(player.getName()));
    }

    @Override
    public Player player() {
        return player;
    }

    /** The reward that this session shows. */
    Reward main() {
        // Null when the reward list is empty; callers check for that.
        return rewards.isEmpty() ? null : rewards.get(0);
    }

    Locations.Placed placed() {
        return placed;
    }

    @Override
    public void start() {
        if (def.type == AnimationDef.Type.CINEMATIC) {
            camera = new CameraRig(engine.plugin(), player, origin, def.camera);
            camera.start();
        }
        // Hides the idle crate visuals for this player while the animation plays; finish shows
        // them again.
        if (placed != null) engine.plugin().visuals().hideFor(player, placed, true);
    }

    @Override
    public boolean tick() {
        if (finished) return false;
        if (!player.isOnline()) {
            finish(true);
            return false;
        }
        // Stop when the origin's world or chunk is no longer loaded, or the player is in another world.
        World world = origin.isWorldLoaded() ? origin.getWorld() : null;
        if (world == null || player.getWorld() != world
                || !world.isChunkLoaded(origin.getBlockX() >> 4, origin.getBlockZ() >> 4)) {
            // keepPosition is called only when the player changed world, not when the world or
            // chunk unloaded.
            if (camera != null && player.getWorld() != world) camera.keepPosition();
            finish(true);
            return false;
        }
        // Skip the phases that have run out.
        while (phaseIdx < def.phases.size() && phaseTick >= def.phases.get(phaseIdx).duration()) {
            phaseIdx++;
            phaseTick = 0;
        }
        // Running past the last phase is a normal end, so the finish callback runs.
        if (phaseIdx >= def.phases.size()) {
            finish(true);
            return false;
        }
        AnimationDef.Phase phase = def.phases.get(phaseIdx);

        for (Task t : phase.tasks()) {
            // A task fires at its at tick and then every every ticks until lastTick; for at 5,
            // repeat 3 and every 4 it fires at 5, 9 and 13. Task.read keeps every at least 1, so
            // the modulo never divides by zero.
            if (phaseTick < t.at() || phaseTick > t.lastTick()) continue;
            if ((phaseTick - t.at()) % t.every() != 0) continue;
            // ifRarity was lowercased by Task.read and is compared with the rarity id as it
            // stands; with no reward, a rarity-bound task never runs.
            if (t.ifRarity() != null && (main() == null || !main().rarity().id().equals(t.ifRarity()))) continue;
            run(t);
        }

        // Runs after the tasks, so a SPIN started in this tick shows its first item in this same
        // tick.
        updateSpin();

        // The camera can end the animation when its tick returns false.
        if (camera != null && !camera.tick(totalTick)) {
            finish(true);
            return false;
        }
        // Counters advance only at the end, so the first call runs the tasks of tick 0.
        phaseTick++;
        totalTick++;
        return true;
    }

    /**
     * Ends the opening. Idempotent.
     *
     * <p>Each cleanup step runs on its own, so a failing step is logged and the remaining steps still run.
     *
     * @param deliver whether to run the finish callback afterwards.
     */
    @Override
    public void finish(boolean deliver) {
        if (finished) return;
        // Set before any cleanup, so a call made during cleanup returns at once.
        finished = true;
        attempt("restore the camera", () -> {
            if (camera != null) camera.finish();
        });
        attempt("remove the entities", () -> {
            if (reward != null) reward.remove();
            if (name != null) name.remove();
            for (Entity e : extras) e.remove();
        });
        attempt("show the crate", () -> {
            // The crate is shown again only to a player still online.
            if (placed != null && player.isOnline()) engine.plugin().visuals().hideFor(player, placed, false);
        });
        // Delivery runs even when one of the cleanup steps failed.
        if (deliver) onFinish.run();
    }

    /** Runs one piece of cleanup. A failure there is logged, the remaining steps still run. */
    private void attempt(String which, Runnable r) {
        // Only RuntimeException is caught; errors still propagate.
        try {
            r.run();
        } catch (RuntimeException e) {
            engine.plugin().getLogger().warning("Could not " + which + " when finishing the opening of "
                    + player.getName() + ": " + e);
        }
    }

    @Override
    public boolean isCamera(Entity e) {
        return camera != null && camera.isSupport(e);
    }

    // ------------------------------------------------------------------ tasks

    private void run(Task t) {
        // A failing task is logged and does not stop the animation.
        try {
        // Any RuntimeException from a task, such as an unknown particle name or a bad color, is
        // logged below and the tick goes on.
        switch (t.type()) {
            case SOUND, PARTICLE, TITLE, ACTIONBAR, MESSAGE, COMMAND -> basic(t);
            case SPIN -> spin(t);
            case REVEAL -> reveal(t);
            case REVEAL_ALL -> revealAll(t.decimal("radius", 1.2D));
            case MOVE, ROTATE, SCALE, GLOW, SHOW_NAME -> transform(t);
            case FIREWORK -> fireworks(t);
            case LIGHTNING -> lightning();
            case HIDE_IDLE -> {
                if (placed != null) engine.plugin().visuals().hideFor(player, placed, true);
            }
            case SHOW_IDLE -> {
                if (placed != null) engine.plugin().visuals().hideFor(player, placed, false);
            }
            case SHAKE -> {
                if (camera != null) {
                    // The shake end is passed as an absolute totalTick: duration 10 at totalTick
                    // 30 ends at 40.
                    camera.shakeCamera(t.decimal("intensity", 0.05D), totalTick + t.integer("duration", 10));
                }
            }
        }
        } catch (RuntimeException e) {
            engine.plugin().getLogger().warning("Task " + t.type() + " of animation " + def.id + " failed: "
                    + e.getMessage());
        }
    }

    private void basic(Task t) {
        switch (t.type()) {
            case SOUND -> {
                // Any source other than "player" plays the sound at the reward position.
                Location where = t.text("source", "crate").equalsIgnoreCase("player") ? player.getLocation() : rewardPlace();
                player.playSound(where, t.text("sound", "block.note_block.pling"),
                        (float) t.decimal("volume", 1.0D), (float) t.decimal("pitch", 1.0D));
            }
            case PARTICLE -> particle(t);
            // Title times are given in ticks at 50 ms each, so the default stay of 40 becomes 2000
            // ms.
            case TITLE -> player.showTitle(Title.title(
                    Texts.mm(t.text("title", ""), vars, player),
                    Texts.mm(t.text("subtitle", ""), vars, player),
                    Title.Times.times(
                            Duration.ofMillis(t.integer("fade-in", 5) * 50L),
                            Duration.ofMillis(t.integer("stay", 40) * 50L),
                            Duration.ofMillis(t.integer("fade-out", 10) * 50L))));
            case ACTIONBAR -> player.sendActionBar(Texts.mm(t.text("text", ""), vars, player));
            case MESSAGE -> player.sendMessage(Texts.mm(t.text("text", ""), vars, player));
            case COMMAND -> {
                // Uses commandVars, so the player placeholder carries the command form of the
                // name.
                String cmd = Texts.replace(t.text("command", ""), commandVars);
                // A leading slash is removed before the command is run.
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                // Runs as the player only when asked, otherwise as the console.
                if (t.text("as", "console").equalsIgnoreCase("player")) {
                    player.performCommand(cmd);
                } else {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                }
            }
            default -> { }
        }
    }

    // ---------------------------------------------------------------- rewards

    private void spin(Task t) {
        // A spin needs the display, so it is spawned here if missing.
        ensureReward();
        spinStart = totalTick;
        // spinEnd is an absolute totalTick.
        spinEnd = totalTick + t.integer("duration", 40);
        // The interval between item changes is at least one tick.
        spinFrom = Math.max(1, t.decimal("from", 2));
        spinTo = Math.max(1, t.decimal("to", 8));
        // Makes the first change due at once.
        nextChange = totalTick;
        spinSound = t.text("sound", "block.note_block.hat");
        spinPitch = (float) t.decimal("pitch", 1.4D);
        // The pool is built once per SPIN task, not on every change.
        spinPool = spinPool();
    }

    private void updateSpin() {
        // Nothing happens when no spin runs or when revealAll removed the display.
        if (spinStart < 0 || reward == null) return;
        // Once the spin ends, the last random item stays on show until a REVEAL.
        if (totalTick >= spinEnd) {
            spinStart = -1;
            return;
        }
        if (totalTick < nextChange) return;
        // With an empty pool the item stays unchanged, but the tick sound still plays.
        if (!spinPool.isEmpty()) {
            reward.setItemStack(spinPool.get(ThreadLocalRandom.current().nextInt(spinPool.size())).show());
        }
        if (!spinSound.isEmpty()) player.playSound(rewardPlace(), spinSound, 0.6f, spinPitch);
        // The interval moves from spinFrom to spinTo over the course of the spin.
        double u = (double) (totalTick - spinStart) / Math.max(1, spinEnd - spinStart);
        nextChange = totalTick + (int) Math.round(spinFrom + (spinTo - spinFrom) * u);
    }

    private List<Reward> spinPool() {
        // Prefers rewards this player can win, falls back to every reward of the crate, and drops
        // hidden ones unless that leaves nothing.
        List<Reward> all = crate.eligible(player);
        if (all.isEmpty()) all = new ArrayList<>(crate.rewards.values());
        List<Reward> visible = all.stream().filter(r -> !r.hidden()).toList();
        return visible.isEmpty() ? all : visible;
    }

    private void reveal(Task t) {
        ensureReward();
        spinStart = -1;
        // The index is clamped to the list, so index 5 with three rewards shows the last one; with
        // no rewards it becomes 0 and the guard below skips the item change.
        int i = Math.max(0, Math.min(rewards.size() - 1, t.integer("index", 0)));
        if (!rewards.isEmpty()) reward.setItemStack(rewards.get(i).show());
        String sound = t.text("sound", "");
        if (!sound.isEmpty()) player.playSound(rewardPlace(), sound, 1f, 1f);
    }

    private Location rewardPlace() {
        // Returns a new location on every call, so callers may add to it freely.
        return origin.clone().add(local(def.rewardOffset));
    }

    private void ensureReward() {
        // A display that was removed or became invalid is spawned again.
        if (reward != null && reward.isValid()) return;
        Location l = rewardPlace();
        l.setYaw(origin.getYaw());
        l.setPitch(0);
        Reward initial = main();
        reward = l.getWorld().spawn(l, ItemDisplay.class, d -> {
            // Hidden from everyone except the player shown below, and not saved with the chunk.
            d.setVisibleByDefault(false);
            d.setPersistent(false);
            d.setItemStack(initial != null ? initial.show() : new ItemStack(Material.CHEST));
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            d.setBillboard(Display.Billboard.FIXED);
            // Built from the accumulated fields, so a respawned display keeps earlier moves,
            // rotations and scale.
            d.setTransformation(transformation());
        });
        engine.plugin().visuals().markOurs(reward);
        player.showEntity(engine.plugin(), reward);
    }

    private Transformation transformation() {
        // The translation is copied, so later MOVE tasks do not change a transformation already
        // applied. The display turns it by its own yaw, the origin's, so it is turned back here.
        return new Transformation(new Vector3f(translation).rotateY((float) Math.toRadians(origin.getYaw())),
                new AxisAngle4f(rotationAngle, rotationX, rotationY, rotationZ),
                new Vector3f(scale, scale, scale),
                new AxisAngle4f());
    }

    private void transform(Task t) {
        switch (t.type()) {
            case MOVE -> {
                ensureReward();
                Vector v = AnimationDef.vector(t.text("offset", "0;0.5;0"), new Vector(0, 0.5, 0));
                // Offsets add up: two MOVE tasks with 0;0.5;0 lift the item by 1.0 block in total.
                translation.add(localf(v));
                apply(t.integer("duration", 20));
            }
            case ROTATE -> {
                ensureReward();
                Vector axis = AnimationDef.vector(t.text("axis", "0;1;0"), new Vector(0, 1, 0));
                // A zero-length axis cannot be normalized, so the vertical axis is used instead.
                if (axis.lengthSquared() < 1.0E-6) axis = new Vector(0, 1, 0);
                axis.normalize();
                float add = (float) Math.toRadians(t.decimal("degrees", 360));
                // Rotating again around the same axis continues from the current angle.
                float base = Math.abs(rotationX - axis.getX()) < 1.0E-3f
                        && Math.abs(rotationY - axis.getY()) < 1.0E-3f
                        && Math.abs(rotationZ - axis.getZ()) < 1.0E-3f ? rotationAngle : 0;
                rotationX = (float) axis.getX();
                rotationY = (float) axis.getY();
                rotationZ = (float) axis.getZ();
                rotationAngle = base + add;
                apply(t.integer("duration", 20));
            }
            case SCALE -> {
                ensureReward();
                // Scale is set absolutely, not multiplied with the previous one.
                scale = (float) t.decimal("scale", 1.2D);
                apply(t.integer("duration", 10));
            }
            case GLOW -> {
                ensureReward();
                String c = t.text("color", "");
                // An empty color turns the glow off.
                if (c.isEmpty()) {
                    reward.setGlowing(false);
                } else {
                    reward.setGlowColorOverride(color(c));
                    reward.setGlowing(true);
                }
            }
            // SHOW_NAME does not spawn the reward display; it only needs a main reward.
            case SHOW_NAME -> showName(t.decimal("height", 0.6D));
            default -> { }
        }
    }

    /**
     * Callers spawn the display first; delay 0 starts the interpolation at once, over duration
     * ticks, with a negative duration clamped to 0.
     */
    private void apply(int duration) {
        reward.setInterpolationDelay(0);
        reward.setInterpolationDuration(Math.max(0, duration));
        reward.setTransformation(transformation());
    }

    private void showName(double height) {
        Reward prize = main();
        if (prize == null) return;
        // Replaces any earlier name display rather than stacking them.
        if (name != null) name.remove();
        // Placed above the item's moved position; rotation and scale of the item are not taken
        // into account.
        Location l = rewardPlace()
                .add(new Vector(translation.x, translation.y, translation.z))
                .add(0, height, 0);
        name = l.getWorld().spawn(l, TextDisplay.class, t -> {
            t.setVisibleByDefault(false);
            t.setPersistent(false);
            // The rarity color is prepended as MiniMessage text to the cached name.
            t.text(Texts.mm(prize.rarity().color() + name(prize)));
            t.setBillboard(Display.Billboard.CENTER);
            t.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            t.setShadowed(true);
        });
        engine.plugin().visuals().markOurs(name);
        player.showEntity(engine.plugin(), name);
    }

    private void revealAll(double radius) {
        // Removing the single display also stops any spin, since updateSpin needs it, and a later
        // task would spawn a new one.
        if (reward != null) {
            reward.remove();
            reward = null;
        }
        int n = rewards.size();
        for (int i = 0; i < n; i++) {
            // Items are spread over an arc from -60 to +60 degrees; with three rewards the angles
            // are -60, 0 and 60. A single reward sits at angle 0, and an empty list spawns
            // nothing.
            double ang = n == 1 ? 0 : Math.toRadians(-60 + 120.0 * i / (n - 1));
            // Depth is flattened to 0.4 of the radius: with radius 1.2 the middle item sits 0.48
            // blocks to the front.
            Vector off = new Vector(Math.sin(ang) * radius, 0, Math.cos(ang) * radius * 0.4);
            Location l = rewardPlace().add(local(off));
            l.setYaw(origin.getYaw());
            Reward prize = rewards.get(i);
            ItemDisplay d = l.getWorld().spawn(l, ItemDisplay.class, e -> {
                e.setVisibleByDefault(false);
                e.setPersistent(false);
                e.setItemStack(prize.show());
                e.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
                // Each item uses 0.8 of the current scale and none of the accumulated moves or
                // rotations.
                e.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                        new Vector3f(scale * 0.8f, scale * 0.8f, scale * 0.8f), new AxisAngle4f()));
            });
            engine.plugin().visuals().markOurs(d);
            player.showEntity(engine.plugin(), d);
            // Tracked so that finish removes them.
            extras.add(d);
        }
    }

    // ----------------------------------------------------------------- effects

    private void particle(Task t) {
        // An unknown particle name throws here, and run logs it.
        Particle type = Particle.valueOf(t.text("particle", "HAPPY_VILLAGER").toUpperCase(Locale.ROOT));
        // Starts at the item's moved position, then adds the task offset in the origin's local
        // frame.
        Location l = rewardPlace().add(new Vector(translation.x, translation.y, translation.z))
                .add(local(AnimationDef.vector(t.text("offset", "0;0;0"), new Vector())));
        double spread = t.decimal("spread", 0.3D);
        int n = t.integer("count", 10);
        double vel = t.decimal("speed", 0.02D);
        Object data = null;
        // Only dust particles get data; other particles that need data are not supported.
        Class<?> dataType = type.getDataType();
        if (dataType == Particle.DustOptions.class) {
            data = new Particle.DustOptions(color(t.text("color", "#ffffff")), (float) t.decimal("size", 1.0D));
        } else if (dataType != Void.class) {
            // Throwing aborts only this task; run logs the message.
            throw new IllegalArgumentException("particle " + type + " needs data that is not supported");
        }
        // The same spread is used on all three axes.
        player.spawnParticle(type, l, n, spread, spread, spread, vel, data);
    }

    private void fireworks(Task t) {
        Location l = rewardPlace();
        FireworkEffect.Builder b = FireworkEffect.builder();
        Object cs = t.p().get("colors");
        // Each color entry is parsed as hex; without a list the default colors are used.
        if (cs instanceof List<?> list && !list.isEmpty()) {
            for (Object c : list) b.withColor(color(c.toString()));
        } else {
            b.withColor(Color.fromRGB(0xFFC857), Color.WHITE);
        }
        try {
            b.with(FireworkEffect.Type.valueOf(t.text("shape", "BALL").toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            b.with(FireworkEffect.Type.BALL);
        }
        // Only the text true, in any case, turns these options on.
        if (Boolean.parseBoolean(t.text("flicker", "false"))) b.withFlicker();
        if (Boolean.parseBoolean(t.text("trail", "false"))) b.withTrail();
        // Spawned hidden and silent, so only this player sees it.
        Firework f = l.getWorld().spawn(l, Firework.class, fw -> {
            fw.setVisibleByDefault(false);
            fw.setSilent(true);
            FireworkMeta m = fw.getFireworkMeta();
            m.addEffect(b.build());
            // No flight: the launch sound is played separately and the firework detonates on the next tick.
            m.setPower(0);
            fw.setFireworkMeta(m);
            engine.markFirework(fw);
        });
        player.showEntity(engine.plugin(), f);
        player.playSound(l, "entity.firework_rocket.launch", SoundCategory.AMBIENT, 3f, 1f);
        // Detonation is put off to the next tick by the scheduler.
        Bukkit.getScheduler().runTask(engine.plugin(), f::detonate);
    }

    private void lightning() {
        Location l = rewardPlace();
        // With other players in the world, the bolt is only imitated with sounds and particles for this player.
        if (l.getWorld().getPlayers().size() > 1) {
            player.playSound(l, "entity.lightning_bolt.thunder", SoundCategory.WEATHER, 1f, 1f);
            player.playSound(l, "entity.lightning_bolt.impact", SoundCategory.WEATHER, 1f, 1f);
            player.spawnParticle(Particle.ELECTRIC_SPARK, l, 80, 0.4, 1.5, 0.4, 0.6);
            player.spawnParticle(Particle.END_ROD, l.clone().add(0, 1, 0), 40, 0.2, 2, 0.2, 0.1);
            return;
        }
        // A harmless strike effect, shown only to this player.
        LightningStrike bolt = l.getWorld().strikeLightningEffect(l);
        // Only this player is allowed to see the strike.
        bolt.setVisibleByDefault(false);
        player.showEntity(engine.plugin(), bolt);
    }

    // Turns a vector given relative to the facing of the origin into world coordinates.
    private Vector local(Vector v) {
        // With yaw 0 the front is (0, 0, 1) and the right is (-1, 0, 0), so an offset of (1, 0, 2)
        // becomes (-1, 0, 2); y always stays vertical.
        double yaw = Math.toRadians(origin.getYaw());
        Vector front = new Vector(-Math.sin(yaw), 0, Math.cos(yaw));
        Vector right = new Vector(-Math.cos(yaw), 0, -Math.sin(yaw));
        return right.multiply(v.getX()).add(new Vector(0, v.getY(), 0)).add(front.multiply(v.getZ()));
    }

    private Vector3f localf(Vector v) {
        Vector w = local(v);
        return new Vector3f((float) w.getX(), (float) w.getY(), (float) w.getZ());
    }

    private static Color color(String hex) {
        // Takes hex with or without a leading "#", so "#ff8800" and "ff8800" give the same color;
        // only the low 24 bits are used, and text that is not hex throws.
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        return Color.fromRGB(Integer.parseInt(h, 16) & 0xFFFFFF);
    }

    /**
     * Cached display names of rewards, keyed by identity, not by name: two rewards can share a name.
     * A full cache is simply emptied.
     */
    private static final Map<Reward, String> NAMES = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * When the cache reaches this many entries, it is emptied before the next one is added.
     */
    private static final int MAX_NAMES = 4096;

    /** Empties the name cache. */
    static void forgetNames() {
        NAMES.clear();
    }

    /** The display name of the reward as MiniMessage text, or else its material name. */
    public static String name(Reward prize) {
        // On a miss the name is read from the item and stored; the lookup and the store are
        // separate steps.
        String known = NAMES.get(prize);
        if (known != null) return known;
        String name = readName(prize);
        if (NAMES.size() >= MAX_NAMES) NAMES.clear();
        NAMES.put(prize, name);
        return name;
    }

    private static String readName(Reward prize) {
        ItemMeta m = prize.show().getItemMeta();
        // An existing display name is turned back into MiniMessage text, so its formatting is
        // kept.
        if (m != null && m.hasDisplayName() && m.displayName() != null) {
            return MiniMessage.miniMessage().serialize(m.displayName());
        }
        // The material name is used instead: DIAMOND_SWORD becomes "Diamond sword".
        String mat = prize.show().getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(mat.charAt(0)) + mat.substring(1);
    }
}
