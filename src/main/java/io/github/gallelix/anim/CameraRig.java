/*
 * Moves a player's view along a keyframed path. start saves the player's mode, position and flight
 * state as a string in their persistent data, spawns a hidden marker armor stand that only they
 * see, and makes them spectate it. tick is then called once per tick with a tick counter and
 * glides the stand along an eased spline. finish detaches the player, removes the stand and
 * restores them. The saved string outlives the rig, so restorePending can apply it later, and the
 * static RUNNING set, shared by all rigs, keeps a delayed restore retry from pulling a player out
 * of a new shot.
 */
package io.github.gallelix.anim;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * A moving camera for cinematic openings.
 *
 * The player is put in spectator mode and attached to an invisible,
 * invulnerable, gravity-less marker armor stand that glides along the
 * keyframes. The player's former state is kept in their
 * PersistentDataContainer so that {@link #restorePending} can repair it
 * if a shot was left unfinished.
 */
public final class CameraRig {

    /**
     * Counts every attempt, the first call included.
     */
    private static final int RESTORE_TRIES = 10;

    /** Players whose shot is running; a pending restore retry waits while they are in one. */
    private static final Set<java.util.UUID> RUNNING = new HashSet<>();

    private final Plugin plugin;
    private final Player player;
    private final Location origin;
    private final List<AnimationDef.Keyframe> keyframes;
    private final NamespacedKey stateKey;

    /**
     * Null before start and after finish; tick and isSupport treat null as no camera.
     */
    private ArmorStand support;
    /** Shake intensity, applied until tick shakeUntil. */
    private double shake;
    private int shakeUntil;
    /** Leave the player where the camera left them instead of moving them back. */
    private boolean keepPosition;

    public CameraRig(Plugin plugin, Player player, Location origin,
                     List<AnimationDef.Keyframe> keyframes) {
        this.plugin = plugin;
        this.player = player;
        this.origin = origin;
        this.keyframes = keyframes;
        this.stateKey = key(plugin);
    }

    private static NamespacedKey key(Plugin plugin) {
        return new NamespacedKey(plugin, "cinematic_restore");
    }

    /** gamemode;world;x;y;z;yaw;pitch;allowFlight;isFlying */
    private static String snapshot(Player p) {
        // Semicolon-separated so that restore can split it; restore treats the two trailing flight
        // fields as optional.
        Location l = p.getLocation();
        return p.getGameMode().name() + ';' + l.getWorld().getName() + ';' + l.getX()
            + ';' + l.getY() + ';' + l.getZ() + ';' + l.getYaw() + ';' + l.getPitch()
            + ';' + p.getAllowFlight() + ';' + p.isFlying();
    }

    /* --- lifecycle --------------------------------------------------------- */

    /** Saves the player's state and puts them in spectator mode on the camera stand. */
    public void start() {
        // A state string left behind is applied first. If it is still stored afterwards because
        // its teleport was refused and a retry is queued, that older snapshot is kept, so the
        // player still returns to where they were before the first shot.
        String state = null;
        if (player.getPersistentDataContainer().has(stateKey, PersistentDataType.STRING)) {
            // A previous shot left its state behind: restore it first.
            restorePending(plugin, player);
            state = player.getPersistentDataContainer().get(stateKey, PersistentDataType.STRING);
        }
        if (state == null) {
            player.getPersistentDataContainer().set(stateKey, PersistentDataType.STRING,
                snapshot(player));
        }
        // Added after the snapshot so that a retry queued just above finds the player busy and
        // stands down.
        RUNNING.add(player.getUniqueId());

        Location start = position(0);
        // Configured inside the spawn callback, so the stand is invisible, gravity-less and hidden
        // from the moment it enters the world.
        support = start.getWorld().spawn(start, ArmorStand.class, a -> {
            a.setInvisible(true);
            a.setMarker(true);
            a.setGravity(false);
            a.setSilent(true);
            a.setInvulnerable(true);
            a.setPersistent(false);
            a.setVisibleByDefault(false);
        });
        // The stand is hidden by default; only this player sees it.
        player.showEntity(plugin, support);
        // The mode comes first because a spectator target can only be set on a player in spectator
        // mode.
        player.setGameMode(GameMode.SPECTATOR);
        player.teleport(start);
        player.setSpectatorTarget(support);
    }

    public boolean isSupport(Entity e) {
        return support != null && support.equals(e);
    }

    /** Shakes the camera with the given intensity until the given tick. */
    public void shakeCamera(double intensity, int untilTick) {
        // A later call replaces both the intensity and the end tick; untilTick is compared with
        // the t passed to tick.
        this.shake = intensity;
        this.shakeUntil = untilTick;
    }

    /** Leave the player at the point where the camera has left them when the shot ends. */
    public void keepPosition() { this.keepPosition = true; }

    /** Advances one tick; false when the player has left the camera's world. */
    public boolean tick(int t) {
        // A missing or removed stand does not end the shot. The call returns true and does
        // nothing, leaving the timing to the caller.
        if (support == null || !support.isValid()) return true;
        Location l = position(t);
        if (player.getWorld() != l.getWorld()) {
            // The player changed world: leave them there and end the shot.
            keepPosition = true;
            return false;
        }
        if (t < shakeUntil && shake > 0) {
            ThreadLocalRandom r = ThreadLocalRandom.current();
            // Gaussian jitter with a standard deviation of shake blocks on each axis. It is added
            // after the eye-height adjustment, so it moves the stand itself.
            l.add(r.nextGaussian() * shake, r.nextGaussian() * shake,
                  r.nextGaussian() * shake);
        }
        support.teleport(l);
        // The player lost the spectator target: bring them back if they
        // drifted away and reattach them.
        if (player.getSpectatorTarget() != support) {
            // 4 is a squared distance, so the player is teleported only when more than 2 blocks
            // from the stand.
            if (player.getLocation().distanceSquared(l) > 4) player.teleport(l);
            player.setSpectatorTarget(support);
        }
        return true;
    }

    /** Ends the shot and restores the player; keeps their position if keepPosition was called. */
    public void finish() {
        // RUNNING is cleared first so that a queued restore retry may proceed. The nested finally
        // blocks run detaching, removing the stand and restoring even if an earlier step throws.
        // restore teleports back unless keepPosition was set.
        RUNNING.remove(player.getUniqueId());
        try { player.setSpectatorTarget(null); }
        finally {
        try { if (support != null) { support.remove(); support = null; } }
        finally { restore(plugin, player, 1, !keepPosition); }
        }
    }

    /**
     * Restores mode and position saved by an unfinished shot. A refused
     * teleport is retried on later ticks, up to RESTORE_TRIES attempts.
     */
    public static void restorePending(Plugin plugin, Player p) {
        restore(plugin, p, 1, true);
    }

    /**
     * attempt counts from 1. back chooses between teleporting to the saved place and only giving
     * the mode back. With no stored string the method returns at once, so calling it when nothing
     * is pending does nothing.
     */
    private static void restore(Plugin plugin, Player p, int attempt, boolean back) {
        NamespacedKey k = key(plugin);
        String s = p.getPersistentDataContainer().get(k, PersistentDataType.STRING);
        if (s == null) return;
        String[] parts = s.split(";");
        GameMode gm;
        Location place = null;
        try {
            gm = GameMode.valueOf(parts[0].toUpperCase(Locale.ROOT));
            // If the saved world is not loaded, place stays null; the mode is still restored and
            // the teleport counts as done.
            World w = plugin.getServer().getWorld(parts[1]);
            if (w != null) {
                place = new Location(w,
                    Double.parseDouble(parts[2]), Double.parseDouble(parts[3]),
                    Double.parseDouble(parts[4]), Float.parseFloat(parts[5]),
                    Float.parseFloat(parts[6]));
            }
        } catch (RuntimeException e) {
            // A broken string, such as a bad mode, too few parts or a bad number, is dropped and
            // the player is put in survival rather than left spectating.
            p.getPersistentDataContainer().remove(k);
            p.setGameMode(GameMode.SURVIVAL);
            plugin.getLogger().warning("Invalid cinematic state for "
                + p.getName() + ": " + s);
            return;
        }

        if (!back) {
            // Keep the current position; give back the mode only if still spectating.
            p.getPersistentDataContainer().remove(k);
            // When the player is no longer spectating, another mode change has already happened
            // and is left alone.
            if (p.getGameMode() == GameMode.SPECTATOR) giveBackMode(p, gm, parts);
            return;
        }

        // giveBackMode runs even when the teleport is refused, so the player leaves spectator mode
        // at once and only the position is retried.
        boolean moved = place == null || p.teleport(place);
        giveBackMode(p, gm, parts);
        if (moved) {
            p.getPersistentDataContainer().remove(k);
            return;
        }
        // The teleport was refused: retry on a later tick.
        if (!plugin.isEnabled() || !p.isOnline()) return;
        // With RESTORE_TRIES at 10 this is the first call plus nine retries before the state is
        // dropped.
        if (attempt >= RESTORE_TRIES) {
            // Give up; the mode has already been given back.
            p.getPersistentDataContainer().remove(k);
            plugin.getLogger().warning("Could not take " + p.getName()
                + " back to where they were before the cinematic: the teleport "
                + "was refused " + attempt + " times.");
            return;
        }
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Stands down when the online player for this id is not this same Player object, for
            // example after a relog, and leaves the state stored.
            if (plugin.getServer().getPlayer(p.getUniqueId()) != p) return;
            if (RUNNING.contains(p.getUniqueId())) return; // back in a camera shot
            restore(plugin, p, attempt + 1, true);
        });
    }

    /** What goes back with the player: mode, flight permission, flight state. */
    private static void giveBackMode(Player p, GameMode gm, String[] parts) {
        // setFlying(true) is rejected without flight permission, so flying is asked for only when
        // allow is true. The fall distance is reset so the player takes no fall damage after
        // flying or hovering.
        p.setGameMode(gm);
        // Put the saved flight state back after leaving spectator mode.
        if (parts.length >= 9) {
            boolean allow = Boolean.parseBoolean(parts[7]);
            p.setAllowFlight(allow);
            p.setFlying(allow && Boolean.parseBoolean(parts[8]));
        }
        p.setFallDistance(0);
    }

    /* --- positioning -------------------------------------------------------- */

    /** Camera position at tick t, from Catmull-Rom over the keyframes. */
    private Location position(int t) {
        // Needs at least one keyframe. Before the first keyframe tick, or with a single keyframe,
        // the camera holds the first; after the last it holds the last. In between it finds the
        // surrounding segment, eases the fraction and interpolates position and look point
        // separately.
        AnimationDef.Keyframe a, b, c, d;
        double u;
        int i, n = keyframes.size();
        Vector pos, look;
        if (n == 1 || t <= keyframes.get(0).tick()) {
            pos = keyframes.get(0).pos();
            look = keyframes.get(0).look();
        } else if (t >= keyframes.get(n - 1).tick()) {
            pos = keyframes.get(n - 1).pos();
            look = keyframes.get(n - 1).look();
        } else {
            // The loop stops at n-2, so b is always a valid index. Since t lies strictly inside
            // the range, the segment found always contains t.
            for (i = 0; i < n - 2; i++) if (keyframes.get(i + 1).tick() > t) break;
            a = keyframes.get(i);
            b = keyframes.get(i + 1);
            // Example: keyframes at ticks 0 and 40 with t 10 give u 0.25, which eases to 0.15625.
            // Math.max(1, …) guards against two keyframes with the same tick.
            u = (double) (t - a.tick()) / Math.max(1, b.tick() - a.tick());
            u = u * u * (3 - 2 * u); // slow-in, slow-out between keyframes
            // The outer neighbours are clamped to the list, so the first and last segments reuse
            // their own endpoint as the missing neighbour.
            c = keyframes.get(Math.max(0, i - 1));
            d = keyframes.get(Math.min(n - 1, i + 2));
            pos = catmull(c.pos(), a.pos(), b.pos(), d.pos(), u);
            look = catmull(c.look(), a.look(), b.look(), d.look(), u);
        }
        Location eye = world(pos);
        Location target = world(look);
        Vector dir = target.toVector().subtract(eye.toVector());
        // When pos and look coincide the direction is left as is, since a zero vector has no
        // direction.
        if (dir.lengthSquared() > 1e-6) {
            eye.setDirection(dir);
        }
        // The spectator views from the stand's eye height: lower the stand
        // so the view lands where "pos" says.
        double eyeHeight = support != null ? support.getEyeHeight() : 0;
        // subtract changes eye in place and returns it.
        return eye.subtract(0, eyeHeight, 0);
    }

    /** Crate-local coordinates to world coordinates, by the crate's yaw. */
    private Location world(Vector local) {
        // Local x maps to the crate's right, y to up and z to its front, by the origin's yaw.
        // Example: yaw 0 gives front (0,0,1) and right (-1,0,0), so local (0,3,6) lands 3 up and 6
        // toward +z from the origin.
        double yaw = Math.toRadians(origin.getYaw());
        Vector front = new Vector(-Math.sin(yaw), 0, Math.cos(yaw));
        Vector right = new Vector(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vector w = right.multiply(local.getX())
            .add(new Vector(0, local.getY(), 0))
            .add(front.multiply(local.getZ()));
        // The origin is cloned so that the shared crate location is not moved.
        return origin.clone().add(w);
    }

    private static Vector catmull(Vector p0, Vector p1, Vector p2, Vector p3, double t) {
        // A uniform Catmull-Rom curve applied per axis. At t 0 it returns p1 and at t 1 it returns
        // p2, so the path passes through every keyframe.
        double t2 = t * t, t3 = t2 * t;
        return new Vector(
            c(p0.getX(), p1.getX(), p2.getX(), p3.getX(), t, t2, t3),
            c(p0.getY(), p1.getY(), p2.getY(), p3.getY(), t, t2, t3),
            c(p0.getZ(), p1.getZ(), p2.getZ(), p3.getZ(), t, t2, t3));
    }

    private static double c(double p0, double p1, double p2, double p3,
                            double t, double t2, double t3) {
        return 0.5 * ((2 * p1)
            + (-p0 + p2) * t
            + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
            + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }
}
