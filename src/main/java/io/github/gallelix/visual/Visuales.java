package io.github.gallelix.visual;

import io.github.gallelix.GalleLix;
import io.github.gallelix.crate.Caja;
import io.github.gallelix.util.Texto;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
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

/**
 * Keeps a hologram and a resting item display for each placed crate whose chunk is loaded. Each
 * pulse recreates them when missing and drops them when the crate or its chunk is gone.
 */
public final class Visuales implements Listener {

    /** Entre pulso y pulso, en ticks. */
    private static final int PERIODO = 2;

    private final GalleLix plugin;
    private final NamespacedKey etiqueta;

    /** Holograma y reposo de cada caja colocada, para animarlos y limpiarlos. */
    private final Map<Ubicaciones.Colocada, Par> activos = new HashMap<>();
    private static final class Par {
        TextDisplay holo;
        ItemDisplay reposo;
    }

    private BukkitTask tarea;
    private long tick;

    public Visuales(GalleLix plugin) {
        this.plugin = plugin;
        this.etiqueta = new NamespacedKey(plugin, "visual");
    }

    public void iniciar() {
        // First pulse after 1 tick, then one every PERIODO ticks.
        tarea = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::pulso, 1L, PERIODO);
    }

    public void detener() {
        if (tarea != null) {
            tarea.cancel();
        }
        quitarTodos();
    }

    /** Borra todos los hologramas y reposos. Al apagar. */
    public void quitarTodos() {
        for (Par p : activos.values()) {
            borrar(p);
        }
        activos.clear();
    }

    /** El display del objeto de reposo de una caja, si está activo. */
    public ItemDisplay reposo(Ubicaciones.Colocada c) {
        Par p = activos.get(c);
        return p == null ? null : p.reposo;
    }

    /** Marca una entidad como visual de este plugin y la deja sin persistir. */
    public void marcar(Entity e) {
        e.getPersistentDataContainer().set(etiqueta, PersistentDataType.BYTE, (byte) 1);
        // A non-persistent entity is not saved with its chunk. After an unload it becomes invalid,
        // and the pulse spawns a new one.
        e.setPersistent(false); /* nunca ensucia el mundo aunque quede suelta */
    }

    /** Borra las entidades marcadas que no están activas en memoria. */
    @EventHandler
    public void alCargar(EntitiesLoadEvent ev) {
        // Any tagged entity not held in activos is removed, so only displays tracked here survive
        // a load.
        for (Entity e : ev.getEntities()) {
            if (e.getPersistentDataContainer().has(etiqueta, PersistentDataType.BYTE)
                    && !esNuestra(e)) {
                e.remove();
            }
        }
    }

    /** ¿Es un holograma/reposo que estamos sosteniendo en memoria? */
    private boolean esNuestra(Entity e) {
        for (Par p : activos.values()) {
            if (p.holo == e || p.reposo == e) {
                return true;
            }
        }
        return false;
    }

    private void pulso() {
        tick += PERIODO;

        // Quitar las colocadas que ya no están (se quitó el bloque, se borró la caja).
        activos.entrySet().removeIf(en -> {
            // contains() relies on record equality, so a placement replaced at the same block with
            // a different crate or yaw counts as gone.
            if (!plugin.ubicaciones().todas().contains(en.getKey())) {
                borrar(en.getValue());
                return true;
            }
            return false;
        });

        for (Ubicaciones.Colocada c : plugin.ubicaciones().todas()) {
            Caja caja = plugin.cajas().caja(c.caja());
            /* Chunk descargado: no pagamos ni las partículas. */
            if (caja == null || !c.cargada()) {
                Par viejo = activos.remove(c);
                if (viejo != null) {
                    borrar(viejo);
                }
                continue;
            }

            // centro is non-null from here on because cargada() already confirmed the world
            // exists.
            Par p = activos.computeIfAbsent(c, k -> new Par());
            Location centro = c.centro();

            // Recreated when it has never existed or has been removed or unloaded.
            if (!caja.holograma.isEmpty() && (p.holo == null || !p.holo.isValid())) {
                p.holo = crearHolograma(caja, centro);
            }
            if (caja.reposo != null && caja.reposo.item() != null
                    && (p.reposo == null || !p.reposo.isValid())) {
                p.reposo = crearReposo(caja, centro);
            }
            if (p.reposo != null && caja.reposo != null) {
                animarReposo(p.reposo, caja.reposo);
            }
            if (caja.reposo != null && caja.reposo.particulas() != null) {
                particulas(centro, caja.reposo.particulas());
            }
        }
    }

    private TextDisplay crearHolograma(Caja caja, Location centro) {
        Location l = centro.clone().add(0, caja.alturaHolograma, 0);
        return l.getWorld().spawn(l, TextDisplay.class, t -> {
            marcar(t);
            /* Cada línea del YAML es MiniMessage; el Display las junta con saltos. */
            Component texto = Component.empty();
            boolean primera = true;
            for (String linea : caja.holograma) {
                if (!primera) {
                    texto = texto.append(Component.newline());
                }
                texto = texto.append(Texto.mm(Texto.reemplazar(linea, Map.of("crate", caja.nombre))));
                primera = false;
            }
            t.text(texto);
            t.setBillboard(Display.Billboard.CENTER); /* siempre de cara a vos */
            t.setBackgroundColor(Color.fromARGB(0, 0, 0, 0)); /* fondo transparente */
            t.setShadowed(true);
            t.setAlignment(TextDisplay.TextAlignment.CENTER);
        });
    }

    private ItemDisplay crearReposo(Caja caja, Location centro) {
        Location l = centro.clone().add(0, caja.reposo.altura(), 0);
        // Spawned with yaw 0 so the spin set in animarReposo starts from a fixed orientation.
        l.setYaw(0);
        return l.getWorld().spawn(l, ItemDisplay.class, d -> {
            marcar(d);
            d.setItemStack(caja.reposo.item());
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            float s = caja.reposo.escala();
            d.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                    new Vector3f(s, s, s), new AxisAngle4f()));
        });
    }

    /**
     * Gira y flota. La animación del cliente la genera el propio motor de
     * display: se le manda el transform final y una duración de interpolación
     * igual al período del pulso.
     */
    private void animarReposo(ItemDisplay d, Caja.Reposo r) {
        // With giroPorTick 3 and tick 10 the angle is 30°. The modulo keeps the angle within one
        // turn.
        float angulo = (float) Math.toRadians((tick * r.giroPorTick()) % 360.0);
        /* Seno lento para el vaivén; un ciclo cada 40 ticks. */
        float y = (float) (Math.sin(tick / 20.0 * Math.PI) * r.vaiven());
        float s = r.escala();
        // Zero delay and a duration equal to the period let the client reach each target just as
        // the next pulse sends a new one.
        d.setInterpolationDelay(0);
        d.setInterpolationDuration(PERIODO);
        d.setTransformation(new Transformation(
                new Vector3f(0, y, 0),
                new AxisAngle4f(angulo, 0, 1, 0),
                new Vector3f(s, s, s),
                new AxisAngle4f()));
    }

    private void particulas(Location centro, Caja.Particulas pt) {
        /* pt.cada() va en ticks y el pulso es cada PERIODO ticks: respetamos
         * el período pedido sin disparar todos los pulsos. */
        int cadaPulsos = Math.max(1, (pt.cada() + PERIODO - 1) / PERIODO);
        // tick / PERIODO is the number of pulses so far.
        if ((tick / PERIODO) % cadaPulsos != 0) {
            return;
        }
        // Dust data is built only when a colour is set. Every other particle gets null data.
        Particle.DustOptions datos = pt.color() != null
                ? new Particle.DustOptions(pt.color(), 1f) : null;
        /* Fase continua: la figura gira de un pulso al siguiente. */
        double giro = tick * 0.15;
        // With n = 0 the loop never runs, so the division by n is never reached.
        int n = pt.cantidad();
        for (int i = 0; i < n; i++) {
            double ang;
            double alto;
            switch (pt.forma()) {
                // All points rise 1.4 blocks over 60 ticks, then restart from the base.
                case "HELIX" -> {
                    ang = giro + i * (Math.PI * 2 / n);
                    alto = pt.altura() + ((tick % 60) / 60.0) * 1.4;
                }
                // Two opposite arms chosen by the parity of i. Heights are staggered by 15 ticks
                // per index on a 40-tick, 1.2-block climb.
                case "SPIRAL" -> {
                    ang = (giro * 2) + (i % 2) * Math.PI;
                    alto = pt.altura() + (((tick + i * 15) % 40) / 40.0) * 1.2;
                }
                // A flat ring of n evenly spaced points at the configured height.
                default -> {
                    ang = giro + i * (Math.PI * 2 / n);
                    alto = pt.altura();
                }
            }
            Location l = centro.clone().add(
                    Math.cos(ang) * pt.radio(), alto, Math.sin(ang) * pt.radio());
            // Count 1 with zero offsets and speed puts each particle exactly at l.
            l.getWorld().spawnParticle(pt.tipo(), l, 1, 0, 0, 0, 0, datos);
        }
    }

    private void borrar(Par p) {
        if (p.holo != null) {
            p.holo.remove();
        }
        if (p.reposo != null) {
            p.reposo.remove();
        }
    }

    /** Oculta o muestra a un jugador el reposo de una caja colocada. */
    public void ocultarPara(Player jugador, Ubicaciones.Colocada c, boolean ocultar) {
        // This acts on the current entity only. A display recreated later is a new entity and is
        // shown again.
        ItemDisplay d = reposo(c);
        if (d == null) {
            return;
        }
        if (ocultar) {
            jugador.hideEntity(plugin, d);
        } else {
            jugador.showEntity(plugin, d);
        }
    }
}
