/*
 * Parses one animation YAML file into a description that the rest of the animation code reads. The
 * description holds a type, a reward display offset and scale, a tick-sorted list of camera
 * keyframes, one Phase per entry of PHASES, and roulette timing for ROULETTE only. read fills
 * every part with defaults and clamps, so a bad or partial file still gives a usable definition
 * and only logs warnings. totalDuration sums the phase lengths, or uses the roulette's own timing,
 * and the engine reads it to decide whether to animate at all.
 */
package io.github.gallelix.anim;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.util.Vector;

/**
 * The definition of an opening animation, loaded from animations/*.yml.
 *
 * Four types:
 *
 *   - INSTANT    = no animation: the reward is delivered at once.
 *   - REGULAR    = the phases in PHASES, each a list of tasks.
 *   - CINEMATIC  = phases plus a camera path over keyframes.
 *   - ROULETTE   = an inventory menu, configured under "roulette:".
 */
public final class AnimationDef {

    public enum Type { INSTANT, REGULAR, CINEMATIC, ROULETTE }

    /** Camera keyframe, in coordinates local to the crate. */
    public record Keyframe(int tick, Vector pos, Vector look) {}

    public record Phase(String name, List<Task> tasks, int duration) {}

    /**
     * Fixed phase order. read always builds exactly one Phase per name, in this order, even when
     * the file leaves a phase out; such a phase has no tasks and zero length, except final.
     */
    public static final String[] PHASES = {"pre-open", "open", "post-open", "final"};

    /** Upper bound for the length of a phase: 2400 ticks (120 s). */
    private static final int MAX_PHASE_TICKS = 2400;

    /**
     * Roulette parameters, read from the "roulette:" section.
     * The delay between turns grows quadratically from firstDelay to lastDelay.
     */
    public record Roulette(String title, int steps, int firstDelay, int lastDelay,
                           int show, String stepSound, String finalSound,
                           List<Material> frame) {

        /** Arrival moment (ticks from zero) of each drum turn. */
        public int[] moments() {
            // A running sum of per-turn delays. Turn i waits firstDelay + (lastDelay - firstDelay)
            // * u², where u = i/(steps-1) goes from 0 to 1. Example: steps 3, firstDelay 1,
            // lastDelay 9 give delays 1, 3 and 9, so moments 1, 4 and 13.
            int[] r = new int[steps];
            double t = 0;
            for (int i = 0; i < steps; i++) {
                // With a single step u is 1, which avoids dividing by zero, so that turn waits
                // lastDelay.
                double u = steps <= 1 ? 1 : (double) i / (steps - 1);
                t += firstDelay + (lastDelay - firstDelay) * u * u;
                // The running double total is rounded, not each delay, so fractional delays do not
                // add up rounding error.
                r[i] = (int) Math.round(t);
            }
            return r;
        }

        /** Ticks until the last turn, plus the time the result is shown. */
        public int duration() {
            int[] m = moments();
            // With no turns only the show time counts. Continuing the example, a last moment of 13
            // with show 40 gives 53 ticks.
            return (m.length == 0 ? 0 : m[m.length - 1]) + show;
        }
    }

    public final String id;
    public final Type type;
    public final Vector rewardOffset;
    public final float rewardScale;
    /**
     * Sorted by tick. After read it is never empty for CINEMATIC.
     */
    public final List<Keyframe> camera;
    public final List<Phase> phases;
    /**
     * Null unless type is ROULETTE; totalDuration relies on it being set for that type.
     */
    public final Roulette roulette;

    private AnimationDef(String id, Type type, Vector rewardOffset, float rewardScale,
                         List<Keyframe> camera, List<Phase> phases, Roulette roulette) {
        this.id = id;
        this.type = type;
        this.rewardOffset = rewardOffset;
        this.rewardScale = rewardScale;
        this.camera = camera;
        this.phases = phases;
        this.roulette = roulette;
    }

    /**
     * Has no phases, so totalDuration is 0, and open treats it as an immediate reward; its offset
     * and scale equal read's defaults.
     */
    public static AnimationDef instant() {
        return new AnimationDef("instant", Type.INSTANT, new Vector(0, 1.2, 0), 0.9f,
            List.of(), List.of(), null);
    }

    /** Total duration in ticks. */
    public int totalDuration() {
        if (type == Type.ROULETTE) return roulette.duration();
        int t = 0;
        for (Phase f : phases) t += f.duration();
        return t;
    }

    /* --- reading ---------------------------------------------------------- */

    public static AnimationDef read(String id, YamlConfiguration y, Logger log) {
        Type type;
        try {
            // A missing type means REGULAR, and matching ignores case, so "cinematic" is accepted.
            type = Type.valueOf(y.getString("type", "REGULAR").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            log.warning("Animation " + id + ": unknown type «" + y.getString("type")
                + "», using REGULAR.");
            type = Type.REGULAR;
        }

        Vector offset = vector(y.getString("reward.offset"), new Vector(0, 1.2, 0));
        float scale = (float) y.getDouble("reward.scale", 0.9);

        List<Keyframe> camera = new ArrayList<>();
        for (Map<?, ?> m : y.getMapList("camera")) {
            Object t = m.get("tick");
            // A missing or non-numeric tick becomes 0, and pos and look each fall back to their
            // own default.
            camera.add(new Keyframe(t instanceof Number n ? n.intValue() : 0,
                vector(str(m.get("pos")), new Vector(0, 3, 6)),
                vector(str(m.get("look")), new Vector(0, 1, 0))));
        }
        // CameraRig.position needs ascending ticks. The sort is stable, so keyframes with equal
        // ticks keep their file order.
        camera.sort((a, b) -> Integer.compare(a.tick(), b.tick()));
        if (type == Type.CINEMATIC && camera.isEmpty()) {
            log.warning("Animation " + id + ": CINEMATIC without camera keyframes; "
                + "using a fixed camera.");
            camera.add(new Keyframe(0, new Vector(0, 2.5, 5), new Vector(0, 1, 0)));
        }

        List<Phase> phases = new ArrayList<>();
        for (String name : PHASES) {
            String path = "phases." + name;
            List<Map<?, ?>> raw;
            int length = -1;
            // A phase is either a plain task list or a section with "tasks" and an optional
            // "length" that overrides the computed end.
            if (y.isConfigurationSection(path)) {
                ConfigurationSection s = y.getConfigurationSection(path);
                raw = s.getMapList("tasks");
                length = s.getInt("length", -1);
            } else {
                raw = y.getMapList(path);
            }
            List<Task> tasks = new ArrayList<>();
            int end = 0;
            for (Map<?, ?> m : raw) {
                Task t = Task.read(m, id + "/" + name, log);
                if (t != null) {
                    tasks.add(t);
                    // end is the largest lastTick() + 1 + ownDuration() over the phase's tasks;
                    // for example 19 and 10 give 30. Tasks that read rejects add nothing.
                    end = Math.max(end, t.lastTick() + 1 + t.ownDuration());
                }
            }
            // final always lasts exactly one tick, whatever its length or tasks say.
            if (name.equals("final")) length = 1;
            int total = length >= 0 ? length : end;
            // An explicit length is capped too; 3000 becomes 2400.
            if (total > MAX_PHASE_TICKS) {
                log.warning("Animation " + id + ": phase " + name + " lasts "
                    + total + " ticks; capped at " + MAX_PHASE_TICKS + " (120 s).");
                total = MAX_PHASE_TICKS;
            }
            phases.add(new Phase(name, tasks, total));
        }

        Roulette roulette = null;
        if (type == Type.ROULETTE) {
            ConfigurationSection r = y.getConfigurationSection("roulette");
            List<Material> frame = new ArrayList<>();
            // A ROULETTE file without a roulette section still gets every default; each read below
            // checks r for null.
            List<String> names = r != null ? r.getStringList("frame") : List.of();
            for (String n : names) {
                Material m = Material.matchMaterial(n);
                // matchMaterial accepts names in several forms; materials that are not items, such
                // as block-only ones, are rejected here too.
                if (m != null && m.isItem()) frame.add(m);
                else log.warning("Animation " + id + ": roulette.frame «"
                    + n + "» is not a valid item.");
            }
            if (frame.isEmpty()) {
                frame = List.of(Material.ORANGE_STAINED_GLASS_PANE,
                                Material.YELLOW_STAINED_GLASS_PANE);
            }
            roulette = new Roulette(
                r != null ? r.getString("title", "{crate}") : "{crate}",
                Math.max(5, Math.min(200, r != null ? r.getInt("steps", 34) : 34)),
                Math.max(1, Math.min(40, r != null ? r.getInt("first-delay", 1) : 1)),
                Math.max(1, Math.min(40, r != null ? r.getInt("last-delay", 9) : 9)),
                Math.max(0, Math.min(400, r != null ? r.getInt("hold", 40) : 40)),
                r != null ? r.getString("tick-sound", "block.note_block.hat") : "block.note_block.hat",
                r != null ? r.getString("win-sound", "entity.player.levelup") : "entity.player.levelup",
                frame);
        }
        return new AnimationDef(id, type, offset, scale, camera, phases, roulette);
    }

    static String str(Object o) { return o == null ? null : o.toString(); }

    /** Parses "x;y;z" or returns the default. */
    public static Vector vector(String s, Vector byDefault) {
        // Every fallback returns a clone, so a caller that changes the result leaves the shared
        // default untouched.
        if (s == null || s.isBlank()) return byDefault.clone();
        String[] p = s.split(";");
        // Needs exactly three parts, so "1;2" or "1;2;3;4" fall back to the default.
        if (p.length != 3) return byDefault.clone();
        try {
            return new Vector(Double.parseDouble(p[0].trim()),
                              Double.parseDouble(p[1].trim()),
                              Double.parseDouble(p[2].trim()));
        } catch (NumberFormatException e) {
            return byDefault.clone();
        }
    }
}
