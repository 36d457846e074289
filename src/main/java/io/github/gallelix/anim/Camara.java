package io.github.gallelix.anim;

import java.util.List;
import java.util.Locale;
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
 * El viaje de cámara de una cinemática. No se teletransporta al jugador cada tick: se genera
 * una entidad invisible, se pone al jugador en modo espectador siguiéndola y se mueve la entidad.
 *
 * <p>La trayectoria es una spline Catmull-Rom a través de los fotogramas, en coordenadas
 * locales giradas según la orientación de la caja. Si el jugador deja de seguir a la entidad,
 * solo se le teletransporta cuando está demasiado lejos, y se le vuelve a asignar el objetivo.
 */
public final class Camara {

    private final Plugin plugin;
    private final Player jugador;
    private final Location origen; // de la caja; define el marco local
    private final List<DefAnimacion.Fotograma> fotogramas;

    private final NamespacedKey claveEstado;
    private ArmorStand soporte;

    private double sacudida;
    private int sacudidaHasta;

    public Camara(Plugin plugin, Player jugador, Location origen,
                  List<DefAnimacion.Fotograma> fotogramas) {
        this.plugin = plugin;
        this.jugador = jugador;
        this.origen = origen;
        this.fotogramas = fotogramas;
        this.claveEstado = clave(plugin);
    }

    /** Clave usada para persistir el estado de cara a una caída. */
    private static NamespacedKey clave(Plugin plugin) {
        return new NamespacedKey(plugin, "cinematic_restore");
    }

    public void iniciar() {
        // Se persiste el estado original para poder restaurarlo de cara a una caída.
        Location l = jugador.getLocation();
        // Fields are read back by position in restaurarPendiente, e.g.
        // "SURVIVAL;world;10.5;64.0;-3.2;90.0;0.0", so both sides must change together.
        String estado = jugador.getGameMode().name() + ";"
                + l.getWorld().getName() + ";"
                + l.getX() + ";" + l.getY() + ";" + l.getZ() + ";"
                + l.getYaw() + ";" + l.getPitch();
        // Stored before the game mode changes, so a quit or crash mid-cinematic still leaves the
        // original state to restore.
        jugador.getPersistentDataContainer().set(claveEstado, PersistentDataType.STRING, estado);

        // The stand does not exist yet, so this position has no eye-height compensation; the first
        // tick corrects it.
        Location inicio = posicion(0);
        soporte = inicio.getWorld().spawn(inicio, ArmorStand.class, a -> {
            a.setInvisible(true);
            a.setMarker(true);
            a.setGravity(false);
            a.setSilent(true);
            a.setInvulnerable(true);
            // Not saved with the chunk, so no stray stand survives a restart.
            a.setPersistent(false);
            // Oculta para todos: solo existe como objetivo del espectador.
            a.setVisibleByDefault(false);
        });
        // Solo el jugador que mira puede ver al soporte.
        jugador.showEntity(plugin, soporte);
        // Spectator mode must be set before a spectator target can be assigned, and the teleport
        // first puts the player in the stand's world.
        jugador.setGameMode(GameMode.SPECTATOR);
        jugador.teleport(inicio);
        jugador.setSpectatorTarget(soporte);
    }

    /** Si la entidad es el soporte de la cámara. */
    public boolean esSoporte(Entity entidad) { return soporte != null && soporte.equals(entidad); }

    /** Hace vibrar la cámara con la intensidad dada hasta el tick indicado. */
    public void sacudir(double intensidad, int hastaTick) {
        this.sacudida = intensidad;
        this.sacudidaHasta = hastaTick;
    }

    /** Actualiza la posición de la cámara para el tick {@code t}. */
    public void tick(int t) {
        // A removed or unloaded stand turns every later tick into a no-op.
        if (soporte == null || !soporte.isValid()) { return; }
        Location l = posicion(t);
        // Shaking covers ticks strictly below hastaTick. Each axis gets a Gaussian offset whose
        // standard deviation equals the intensity in blocks.
        if (t < sacudidaHasta && sacudida > 0) {
            // Desplazamiento aleatorio; la orientación no cambia.
            ThreadLocalRandom r = ThreadLocalRandom.current();
            l.add(r.nextGaussian() * sacudida, r.nextGaussian() * sacudida, r.nextGaussian() * sacudida);
        }
        soporte.teleport(l);
        // Worlds are compared first because distanceSquared throws across worlds. A squared
        // distance of 4.0 means more than 2 blocks away.
        if (jugador.getSpectatorTarget() != soporte) {
            // El jugador dejó de seguir al soporte: se le acerca si está lejos y se le reasigna.
            if (jugador.getLocation().getWorld() != l.getWorld()
                    || jugador.getLocation().distanceSquared(l) > 4.0) {
                jugador.teleport(l);
            }
            jugador.setSpectatorTarget(soporte);
        }
    }

    public void terminar() {
        // The target is cleared before the stand it points at is removed.
        jugador.setSpectatorTarget(null);
        if (soporte != null) { soporte.remove(); soporte = null; }
        // Normal end and crash recovery share this path. If the key is already gone, nothing is
        // restored and the player stays in spectator mode.
        restaurarPendiente(plugin, jugador);
    }

    /**
     * Restaura (de cara a una caída) el estado de un jugador si se cayó durante una cinemática.
     * Idempotente: solo actúa si quedó estado persistido.
     */
    public static void restaurarPendiente(Plugin plugin, Player p) {
        NamespacedKey k = clave(plugin);
        String s = p.getPersistentDataContainer().get(k, PersistentDataType.STRING);
        if (s == null) { return; }
        // Removed before parsing, so a malformed value is attempted only once.
        p.getPersistentDataContainer().remove(k);
        String[] partes = s.split(";");
        try {
            GameMode gm = GameMode.valueOf(partes[0].toUpperCase(Locale.ROOT));
            World w = plugin.getServer().getWorld(partes[1]);
            // An unknown world skips the teleport but still restores the game mode.
            if (w != null) {
                p.teleport(new Location(w, Double.parseDouble(partes[2]), Double.parseDouble(partes[3]),
                        Double.parseDouble(partes[4]), Float.parseFloat(partes[5]), Float.parseFloat(partes[6])));
            }
            p.setGameMode(gm);
        } catch (RuntimeException ex) {
            // Reached on too few fields, bad numbers or an unknown game mode.
            p.setGameMode(GameMode.SURVIVAL);
            plugin.getLogger().warning("Estado de cinemática inválido para " + p.getName() + ": " + s);
        }
    }

    /** Posición mundial de la cámara en el tick {@code t}. */
    private Location posicion(int t) {
        // Needs at least one keyframe, because an empty list throws on get(0).
        int n = fotogramas.size();
        Vector pos;
        Vector mirar;
        // Antes del primer fotograma y después del último la cámara queda fija.
        if (n == 1 || t <= fotogramas.get(0).tick()) {
            pos = fotogramas.get(0).pos();
            mirar = fotogramas.get(0).mirar();
        } else if (t >= fotogramas.get(n - 1).tick()) {
            pos = fotogramas.get(n - 1).pos();
            mirar = fotogramas.get(n - 1).mirar();
        } else {
            // Segmento [i, i+1] que contiene t, y fotogramas vecinos para la spline.
            int i = 0;
            // Stops at n - 2 so i + 1 stays valid; i ends on the last frame with tick <= t.
            while (i < n - 2 && fotogramas.get(i + 1).tick() <= t) { i++; }
            DefAnimacion.Fotograma a = fotogramas.get(i);
            DefAnimacion.Fotograma b = fotogramas.get(i + 1);
            // max(1, …) avoids dividing by zero on duplicate ticks. E.g. a at 10, b at 30, t = 15
            // gives u = 0.25, which eases to 0.15625.
            double u = (t - a.tick()) / (double) Math.max(1, b.tick() - a.tick());
            u = u * u * (3 - 2 * u); // ease-in-out entre fotogramas

            // At either end the boundary frame is reused as its own neighbour.
            DefAnimacion.Fotograma anterior = fotogramas.get(Math.max(0, i - 1));
            DefAnimacion.Fotograma posterior = fotogramas.get(Math.min(n - 1, i + 2));
            pos = catmull(anterior.pos(), a.pos(), b.pos(), posterior.pos(), u);
            mirar = catmull(anterior.mirar(), a.mirar(), b.mirar(), posterior.mirar(), u);
        }

        Location ojo = mundo(pos);
        Location objetivo = mundo(mirar);
        Vector dir = objetivo.toVector().subtract(ojo.toVector());
        // If eye and target coincide, the yaw and pitch stay those of the box, copied in by mundo.
        if (dir.lengthSquared() > 1.0e-6) { ojo.setDirection(dir); }
        // La cámara es un soporte invisible, así que compensamos su altura para que sus ojos
        // queden en la posición a la que apunta la spline.
        double altoOjo = soporte != null ? soporte.getEyeHeight() : 0;
        // soporte is null only during iniciar, where the offset is 0.
        return ojo.subtract(0, altoOjo, 0);
    }

    /**
     * Convierte un punto de coordenadas locales (x a la derecha, z hacia delante) a mundiales,
     * girado según la orientación del yaw de la caja.
     */
    private Location mundo(Vector local) {
        // Example: yaw 0 gives delante (0,0,1) and derecha (-1,0,0); yaw 90 gives delante (-1,0,0)
        // and derecha (0,0,-1).
        double yaw = Math.toRadians(origen.getYaw());
        // Bases: "delante" = (-sin, 0, cos) y "derecha" = (-cos, 0, -sin) al mirar por el yaw de Minecraft.
        Vector delante = new Vector(-Math.sin(yaw), 0, Math.cos(yaw));
        Vector derecha = new Vector(-Math.cos(yaw), 0, -Math.sin(yaw));
        // multiply mutates the basis vectors, which are created fresh on each call.
        Vector w = derecha.multiply(local.getX())
                .add(new Vector(0, local.getY(), 0))
                .add(delante.multiply(local.getZ()));
        return origen.clone().add(w);
    }

    /** Spline Catmull-Rom (de clase C1) entre p1 y p2 con vecinos p0 y p3. */
    private static Vector catmull(Vector anterior, Vector actual, Vector siguiente, Vector posterior, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        return new Vector(
                componente(anterior.getX(), actual.getX(), siguiente.getX(), posterior.getX(), t, t2, t3),
                componente(anterior.getY(), actual.getY(), siguiente.getY(), posterior.getY(), t, t2, t3),
                componente(anterior.getZ(), actual.getZ(), siguiente.getZ(), posterior.getZ(), t, t2, t3));
    }

    private static double componente(double anterior, double actual, double siguiente, double posterior,
                                     double t, double t2, double t3) {
        // At t = 0 this returns actual and at t = 1 it returns siguiente, so the curve passes
        // through every keyframe.
        return 0.5 * ((2 * actual)
                + (-anterior + siguiente) * t
                + (2 * anterior - 5 * actual + 4 * siguiente - posterior) * t2
                + (-anterior + 3 * actual - 3 * siguiente + posterior) * t3);
    }
}
