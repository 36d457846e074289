/*
 * Models turns a crate's normalised plugin key into a live model and hides which backend draws it.
 * Callers check valid, available and exists, then call spawn, which gives back a Handle or null.
 * Through the Handle they play and stop animations, call sync whenever needsSync is true, poll
 * isValid, and finally call remove. The two library backends are reached only by reflection,
 * loading classes through the library's own class loader. A reflective, runtime or linkage failure
 * becomes false, null or a skipped call, so it never reaches the caller; spawn also logs it.
 */
package io.github.gallelix.hook;

import io.github.gallelix.GalleLix;
import io.github.gallelix.crate.Crate;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * The models shown on crates.
 *
 * <p>Two model plugins can drive it: ModelEngine and BetterModel. Both are called
 * <b>by name, through reflection</b>, so the jar still loads on a server that has
 * only one of them, or neither. A third backend, {@code item}, needs no plugin: it
 * shows the crate's item on an {@link ItemDisplay}.
 *
 * <p>Which one is asked for is the crate's {@code plugin:} key, normalised by
 * {@link #key}. BetterModel is the default.
 */
public final class Models {

    /**
     * A static-only holder; it is never instantiated.
     */
    private Models() {}

    /** How an animation plays on a model. */
    public enum Mode { LOOP, ONCE, HOLD }

    /** A live model for a placed block. */
    public interface Handle {
        /**
         * Plays the named animation. Returns whether it could be played.
         *
         * <p>{@code onComplete} runs when the animation is done — for the BetterModel
         * backend this is BetterModel's own completion hook; it may be {@code null}
         * when the caller does not need to be told.
         */
        boolean play(String animation, Mode mode, Runnable onComplete);

        /** Stops a named animation if it's still playing. */
        void stop(String animation);

        /**
         * Refreshes which players see the model — only needed for models that are shown
         * per player (BetterModel). {@code inRange} is everyone who should see it. The
         * default is a no-op.
         */
        default void sync(java.util.Collection<? extends org.bukkit.entity.Player> inRange) {}

        /** Whether {@link #sync} must be called to keep the model shown to the right players. */
        default boolean needsSync() { return false; }

        /** Whether the underlying model is still alive. Defaults to {@code true}. */
        default boolean isValid() { return true; }

        /** Removes the model. */
        void remove();
    }

    /** Reads a boolean from a model object, trying to call {@code method} and falling back to {@code otherwise} if the call fails on this model library. */
    private static boolean flag(Object target, String method, boolean otherwise) {
        try {
            Object r = target.getClass().getMethod(method).invoke(target);
            // A null or non-Boolean result also yields otherwise, so the caller's default decides
            // both the missing-method case and the odd-return case.
            return r instanceof Boolean b ? b : otherwise;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError err) {
            return otherwise;    // missing method or a model library mid-upgrade: don't guess it's dead
        }
    }

    /** Which installed plugin a crate's {@code plugin:} key names — for the message that says what's missing. */
    public static String pluginName(String plugin) {
        // Expects a key already passed through key: "Model_Engine" becomes "modelengine" and gives
        // "ModelEngine", but the raw text would fall to the default. The returned name is also
        // what available passes to isPluginEnabled.
        return switch (plugin) {
            case "item"        -> "the server";
            case "modelengine" -> "ModelEngine";
            default            -> "BetterModel";     // "bettermodel", and anything unknown
        };
    }

    /** Whether {@code plugin} is a model plugin this jar can display at all. */
    public static boolean valid(String plugin) {
        // Exact matches only, so a raw, unnormalised key or null answers false.
        return "bettermodel".equals(plugin) || "modelengine".equals(plugin) || "item".equals(plugin);
    }

    /**
     * Whether {@code plugin}'s model backend is installed and enabled. {@code bettermodel}
     * and {@code modelengine} each need their own plugin; {@code item} needs nothing, so
     * it is always available.
     */
    public static boolean available(String plugin) {
        if ("item".equals(plugin)) return true;
        // valid is checked first so that an unknown key never reaches pluginName's default branch,
        // which would test whether BetterModel is enabled instead.
        return valid(plugin) && Bukkit.getPluginManager().isPluginEnabled(pluginName(plugin));
    }

    /**
     * Whether {@link #spawn} would find a model named {@code id} under {@code plugin}.
     * Never throws on a backend it cannot see; it answers {@code false}.
     */
    public static boolean exists(String plugin, String id) {
        // An item model needs no registry lookup, so it always counts as found.
        if ("item".equals(plugin)) return true;
        try {
            // Every key other than bettermodel and item is looked up in ModelEngine. When the
            // library is absent, betterModel() and modelEngineApi() throw ClassNotFoundException,
            // which lands in the catch below.
            return "bettermodel".equals(plugin)
                    ? Reflect.call(betterModel(), "modelOrNull", id) != null
                    : Reflect.call(modelEngineApi(), "getBlueprint", id) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError err) {
            return false;                              // unreadable library, missing method: assume not
        }
    }

    /**
     * Spawns the crate's model at {@code at} and returns a handle for it, or {@code null}
     * if the model can't be shown (no such model, no plugin installed); the failure is
     * logged.
     */
    public static Handle spawn(Crate.Model def, Location at) {
        String plugin = def.plugin();
        String id = def.id();
        try {
            // As in exists, any key that is not item or bettermodel is handed to ModelEngine.
            if ("item".equals(plugin)) return ItemHandle.spawn(def, at);
            return "bettermodel".equals(plugin)
                    ? BetterModelHandle.spawn(id, at)
                    : ModelEngineHandle.spawn(id, at);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError err) {
            Bukkit.getLogger().warning("[GalleLix] Could not show the model «" + id
                    + "» (" + pluginName(plugin) + "): " + err);
            return null;
        }
    }

    // ============================== item ================================

    /**
     * A crate whose model is an item on a single {@link ItemDisplay}. Holding shows the
     * open item (when there is one); anything else shows the closed item.
     */
    private static final class ItemHandle implements Handle {

        private final ItemDisplay display;
        private final ItemStack closed;
        /**
         * May be null. In that case HOLD keeps showing the closed item.
         */
        private final ItemStack open;

        private ItemHandle(ItemDisplay display, ItemStack closed, ItemStack open) {
            this.display = display;
            this.closed = closed;
            this.open = open;
        }

        /** Spawns the display raised by half its scale, showing the closed item at the model's size. */
        static Handle spawn(Crate.Model def, Location at) {
            float s = def.scale();
            // The consumer sets up the entity before it is added to the world. The same s both
            // lifts it and scales it on all three axes; with a scale of 2.0 the display spawns 1.0
            // block above at and draws twice as large.
            ItemDisplay d = at.getWorld().spawn(at.clone().add(0.0, s / 2.0, 0.0), ItemDisplay.class, e -> {
                GalleLix.instance().visuals().markOurs(e);
                e.setItemStack(def.closedItem());
                e.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
                e.setTransformation(new Transformation(
                        new Vector3f(), new AxisAngle4f(),
                        new Vector3f(s, s, s), new AxisAngle4f()));
            });
            return new ItemHandle(d, def.closedItem(), def.openItem());
        }

        @Override
        public boolean play(String animation, Mode mode, Runnable onComplete) {
            if (!display.isValid()) return false;
            // The animation name is ignored: LOOP and ONCE, and HOLD without an open item, all
            // show the closed item.
            display.setItemStack(mode == Mode.HOLD && open != null ? open : closed);

            // The swap has no duration, so a ONCE play is finished at once.
            if (mode == Mode.ONCE && onComplete != null) onComplete.run();
            return true;
        }

        @Override
        public void stop(String animation) {}   // a display holds exactly the item it was last given — nothing keeps moving

        @Override
        public boolean isValid() {
            // Turns false once the entity is removed, by remove or by anything else in the world.
            return display.isValid();
        }

        @Override
        public void remove() { display.remove(); }
    }

    // ============================= BetterModel ==============================

    /** {@code kr.toxicity.model.api.BetterModel} — located at call time, so the jar loads without the plugin present. */
    private static Class<?> betterModel() throws ClassNotFoundException {
        // Reflect.find reports absence as null; turning that into an exception routes it through
        // the callers' existing catch blocks.
        Class<?> c = Reflect.find("kr.toxicity.model.api.BetterModel");
        if (c == null) throw new ClassNotFoundException("kr.toxicity.model.api.BetterModel");
        return c;
    }

    private static final class BetterModelHandle implements Handle {

        /**
         * The object returned by the renderer's create call. Every operation on it goes through
         * reflection.
         */
        private final Object tracker;

        /**
         * The players the model is currently shown to, so {@link #sync} shows it to a
         * player who comes into range and hides it from one who leaves.
         */
        private final java.util.Set<java.util.UUID> shown = new java.util.HashSet<>();
        /**
         * All three fields stay null until the first sync and are set together, so testing adapt
         * alone shows whether they are resolved.
         */
        private java.lang.reflect.Method adapt;     // BukkitAdapter.adapt(Player)
        private java.lang.reflect.Method spawn;     // tracker.spawn(PlatformPlayer)
        private java.lang.reflect.Method hideFrom;  // tracker.remove(PlatformPlayer)

        private BetterModelHandle(Object tracker) { this.tracker = tracker; }

        @Override public boolean needsSync() { return true; }

        /**
         * If isClosed cannot be read, the model is taken as alive instead of being dropped.
         */
        @Override public boolean isValid() { return !Models.flag(tracker, "isClosed", false); }

        /**
         * Computes a difference between passes. For example, with shown {A, B} and inRange {B, C}:
         * C is added and the model is spawned for C, B is left alone, and A is removed and hidden
         * from if still online.
         */
        @Override
        public void sync(java.util.Collection<? extends org.bukkit.entity.Player> inRange) {
            try {
                // Resolved lazily off the tracker's own loader.
                if (adapt == null) {
                    // The API classes are looked up through the loader that produced the tracker,
                    // because this jar's own loader need not see them.
                    ClassLoader cl = tracker.getClass().getClassLoader();
                    Class<?> platformPlayer = Class.forName("kr.toxicity.model.api.platform.PlatformPlayer", true, cl);
                    adapt = Class.forName("kr.toxicity.model.api.bukkit.platform.BukkitAdapter", true, cl)
                            .getMethod("adapt", org.bukkit.entity.Player.class);
                    spawn = tracker.getClass().getMethod("spawn", platformPlayer);
                    hideFrom = tracker.getClass().getMethod("remove", platformPlayer);
                }
                // Holds this pass's players so that the second loop can find who has left.
                java.util.Set<java.util.UUID> now = new java.util.HashSet<>();
                for (org.bukkit.entity.Player p : inRange) {
                    now.add(p.getUniqueId());
                    // Set.add returns true only for a player not already shown, so each player is
                    // spawned for once until they leave.
                    if (shown.add(p.getUniqueId())) spawn.invoke(tracker, adapt.invoke(null, p));
                }
                // The explicit iterator allows removing entries while walking the set without a
                // ConcurrentModificationException.
                for (java.util.Iterator<java.util.UUID> it = shown.iterator(); it.hasNext(); ) {
                    java.util.UUID id = it.next();
                    if (!now.contains(id)) {
                        it.remove();
                        // A player who has gone offline has no Player; their id is still dropped
                        // from shown, only nothing is sent.
                        org.bukkit.entity.Player p = org.bukkit.Bukkit.getPlayer(id);
                        if (p != null) hideFrom.invoke(tracker, adapt.invoke(null, p));
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // A broken model API or a reflective call that no longer lines up: skip this pass.
            }
        }

        /**
         * modelOrNull gives a renderer by name, the Bukkit Location is adapted to the library's
         * location type, and create(location) on the renderer gives the tracker. Any failure
         * propagates to Models.spawn.
         */
        static Handle spawn(String id, Location at) throws ReflectiveOperationException {
            Object renderer = Reflect.call(betterModel(), "modelOrNull", id);
            if (renderer == null) {
                throw new IllegalArgumentException("BetterModel has no model named «" + id + "»");
            }
            Class<?> adapter = Class.forName("kr.toxicity.model.api.bukkit.platform.BukkitAdapter",
                    true, betterModel().getClassLoader());
            Object location = adapter.getMethod("adapt", Location.class).invoke(null, at);
            Class<?> platformLocation = Class.forName("kr.toxicity.model.api.platform.PlatformLocation",
                    true, betterModel().getClassLoader());
            return new BetterModelHandle(renderer.getClass().getMethod("create", platformLocation).invoke(renderer, location));
        }

        @Override
        public boolean play(String animation, Mode mode, Runnable onComplete) {
            try {
                ClassLoader cl = tracker.getClass().getClassLoader();
                Class<?> type = Class.forName("kr.toxicity.model.api.animation.AnimationIterator$Type", true, cl);
                // Maps Mode onto the library's iterator constants. This switch covers every Mode,
                // so it needs no default.
                Object iterator = type.getField(switch (mode) {
                    case LOOP -> "LOOP";
                    case ONCE -> "PLAY_ONCE";
                    case HOLD -> "HOLD_ON_LAST";
                }).get(null);

                Class<?> modifierClass = Class.forName("kr.toxicity.model.api.animation.AnimationModifier", true, cl);
                // The modifier is built through its builder, setting only the iterator type.
                Object builder = modifierClass.getMethod("builder").invoke(null);
                builder = builder.getClass().getMethod("type", type).invoke(builder, iterator);
                Object modifier = builder.getClass().getMethod("build").invoke(builder);

                java.lang.reflect.Method animate = tracker.getClass().getMethod(
                        "animate", String.class, modifierClass, Runnable.class);
                // When no caller wants the end told, pass a no-op rather than null.
                Runnable done = onComplete != null ? onComplete : () -> {};
                // Success only when animate returns Boolean TRUE; a null or other result counts as
                // not played. Neither that case nor a failure ever runs onComplete.
                return Boolean.TRUE.equals(
                        animate.invoke(tracker, animation, modifier, done));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError err) {
                return false;
            }
        }

        @Override
        public void stop(String animation) {
            try {
                tracker.getClass().getMethod("stopAnimation", String.class).invoke(tracker, animation);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}  // already gone
        }

        @Override
        public void remove() {
            // After close, isValid reads isClosed, so the handle reports itself dead.
            try { tracker.getClass().getMethod("close").invoke(tracker); }
            catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}    // nothing to remove
        }
    }

    // ============================ ModelEngine ===============================

    private static Class<?> modelEngineApi() throws ClassNotFoundException {
        // Mirrors betterModel(): absence becomes ClassNotFoundException for the callers' catch
        // blocks.
        Class<?> c = Reflect.find("com.ticxo.modelengine.api.ModelEngineAPI");
        if (c == null) throw new ClassNotFoundException("com.ticxo.modelengine.api.ModelEngineAPI");
        return c;
    }

    private static final class ModelEngineHandle implements Handle {

        private final Object dummy;     // com.ticxo.modelengine.api.entity.Dummy
        private final Object modeled;   // the ModeledEntity created for the dummy
        private final Object active;    // com.ticxo.modelengine.api.model.ActiveModel

        private ModelEngineHandle(Object dummy, Object modeled, Object active) {
            this.dummy = dummy;
            this.modeled = modeled;
            this.active = active;
        }

        /**
         * Builds the chain in order: a Dummy entity placed at at, a ModeledEntity wrapping it,
         * then an ActiveModel made from the id and added to that entity with true. Any failure
         * propagates to Models.spawn.
         */
        static Handle spawn(String id, Location at) throws ReflectiveOperationException {
            Class<?> api = modelEngineApi();
            ClassLoader cl = api.getClassLoader();

            Object dummy = Class.forName("com.ticxo.modelengine.api.entity.Dummy", true, cl)
                    .getConstructor().newInstance();
            Reflect.call(dummy, "setLocation", at);

            Class<?> baseEntity = Class.forName("com.ticxo.modelengine.api.entity.BaseEntity", true, cl);
            Object modeled = api.getMethod("createModeledEntity", baseEntity).invoke(null, dummy);
            Object active = api.getMethod("createActiveModel", String.class).invoke(null, id);
            Class<?> activeModel = Class.forName("com.ticxo.modelengine.api.model.ActiveModel", true, cl);
            modeled.getClass().getMethod("addModel", activeModel, boolean.class).invoke(modeled, active, true);
            return new ModelEngineHandle(dummy, modeled, active);
        }

        /**
         * Looked up on every call instead of cached, so each play and stop asks the live model.
         */
        private Object animations() throws ReflectiveOperationException {
            return active.getClass().getMethod("getAnimationHandler").invoke(active);
        }

        @Override public boolean isValid() {
            // Alive only while neither the ModeledEntity nor the ActiveModel reports destroyed;
            // unreadable flags count as not destroyed.
            return !Models.flag(modeled, "isDestroyed", false) && !Models.flag(active, "isDestroyed", false);
        }

        @Override
        public boolean play(String animation, Mode mode, Runnable onComplete) {
            try {
                // playAnimation(name, lerpIn, lerpOut, speed, force) — a short lerp either way.
                // No completion callback is used here, so a ONCE play that started tells the
                // caller done at once.
                Object handler = animations();
                Object property = handler.getClass()
                        .getMethod("playAnimation", String.class, double.class, double.class, double.class, boolean.class)
                        .invoke(handler, animation, 0.1, 0.1, 1.0, true);
                if (property != null && mode == Mode.ONCE && onComplete != null) onComplete.run();
                return property != null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError err) {
                return false;
            }
        }

        @Override
        public void stop(String animation) {
            try {
                Object handler = animations();
                handler.getClass().getMethod("stopAnimation", String.class).invoke(handler, animation);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}  // didn't run
        }

        @Override
        public void remove() {
            // Destroy the modeled entity, then mark the dummy removed.
            try { modeled.getClass().getMethod("destroy").invoke(modeled); }
            catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}       // already gone
            try { dummy.getClass().getMethod("setRemoved", boolean.class).invoke(dummy, true); }
            catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}       //  likewise
        }
    }

    /** Normalises a {@code plugin:} key so {@code Model_Engine} and {@code modelengine} both match. */
    public static String key(String raw) {
        // A missing key selects BetterModel. Otherwise, for example, "Better-Model" and
        // "BETTER_MODEL" both become "bettermodel"; Locale.ROOT keeps the lowercasing the same
        // whatever the server's locale. Spaces are not stripped.
        return raw == null ? "bettermodel"
                : raw.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
    }
}
