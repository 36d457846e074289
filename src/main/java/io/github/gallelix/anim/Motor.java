package io.github.gallelix.anim;

import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;

import io.github.gallelix.GalleLix;
import io.github.gallelix.crate.Caja;
import io.github.gallelix.crate.Premio;
import io.github.gallelix.edicion.Edicion;
import io.github.gallelix.util.Idioma;
import io.github.gallelix.visual.Ubicaciones;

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
 * Carga las animaciones y gestiona las aperturas en curso, una por jugador, junto con los
 * eventos que las protegen.
 */
public final class Motor implements Listener {

    private final GalleLix plugin;
    private final Map<String, DefAnimacion> animaciones = new HashMap<>();
    /** Una sesión por jugador. */
    private final Map<UUID, Animando> sesiones = new HashMap<>();

    private final NamespacedKey fuego;

    private BukkitTask tarea;

    public Motor(GalleLix plugin) {
        this.plugin = plugin;
        this.fuego = new NamespacedKey(plugin, "firework");
    }

    public GalleLix plugin() { return plugin; }

    /** (Re)carga las animaciones desde {@code animations/}. */
    public void cargar() {
        animaciones.clear();
        // Registered before the files, so a file named instantanea.yml replaces it. The log count
        // subtracts this built-in entry.
        animaciones.put("instantanea", DefAnimacion.instantanea());
        File[] archivos = new File(plugin.getDataFolder(), "animations")
                .listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (archivos != null) {
            for (File f : archivos) {
                // Drops the 4-character ".yml" suffix and lowercases, e.g. "Giro.YML" becomes
                // "giro".
                String id = f.getName().substring(0, f.getName().length() - 4).toLowerCase(Locale.ROOT);
                animaciones.put(id, DefAnimacion.leer(id, YamlConfiguration.loadConfiguration(f),
                        plugin.getLogger()));
            }
        }
        plugin.getLogger().info(Idioma.t("Cargadas ", "Loaded ") + (animaciones.size() - 1) + Idioma.t(" animaciones.", " animations."));
    }

    /**
     * Animación por id, o la instantánea si no existe. Sin la edición premium, las animaciones
     * premium se sustituyen por «giro» o, si no existe, por la instantánea.
     */
    public DefAnimacion animacion(String id) {
        DefAnimacion d = animaciones.get(id);
        if (d == null) {
            plugin.getLogger().warning(Idioma.t("Animación desconocida «", "Unknown animation «") + id
                    + Idioma.t("»; se abre sin animación.", "»; opening without animation."));
            return animaciones.get("instantanea");
        }
        if (requierePremium(d) && !Edicion.premium()) { return animaciones.getOrDefault("giro", animaciones.get("instantanea")); }
        return d;
    }

    /** Con qué animaciones hace falta la edición premium. */
    public static boolean requierePremium(DefAnimacion d) {
        return d.tipo == DefAnimacion.Tipo.CINEMATIC || d.tipo == DefAnimacion.Tipo.ROULETTE;
    }

    /** Si la animación de {@code id} es una de las que necesitan la edición premium. */
    public boolean esPremium(String id) {
        DefAnimacion d = animaciones.get(id);
        return d != null && requierePremium(d);
    }

    public Set<String> ids() { return animaciones.keySet(); }

    /* ---------- ciclo de vida ---------- */

    public void iniciar() {
        // Runs every tick, starting one tick after scheduling.
        tarea = plugin.getServer().getScheduler().runTaskTimer(plugin, this::pulso, 1L, 1L);
    }

    public void detener() {
        if (tarea != null) { tarea.cancel(); tarea = null; }
        // The copy is needed because terminar runs the fin callback, which removes from the map.
        // Shutdown still delivers prizes.
        for (Animando s : new ArrayList<>(sesiones.values())) { s.terminar(true); }
        sesiones.clear();
    }

    public boolean ocupado(Player p) { return sesiones.containsKey(p.getUniqueId()); }

    /** Termina la apertura en curso de {@code p}; {@code entregar} indica si se entrega el premio. */
    public void cancelar(Player p, boolean entregar) {
        // Removed before terminar, so the callback's conditional remove is a no-op and the pulse
        // can no longer tick it.
        Animando s = sesiones.remove(p.getUniqueId());
        if (s != null) { s.terminar(entregar); }
    }

    /**
     * Abre una caja para {@code p} con la animación de la caja. {@code alTerminar} se ejecuta al
     * acabar la animación, o en el acto si no hay animación que reproducir.
     * @param colocada caja colocada en el mundo que se anima
     */
    public void abrir(Player p, Caja caja, Ubicaciones.Colocada colocada, List<Premio> premios,
                      Runnable alTerminar) {
        DefAnimacion def = animacion(caja.animacion);
        // INSTANT animations never create a session, and alTerminar runs right away.
        if (def.tipo == DefAnimacion.Tipo.INSTANT || def.duracionTotal() <= 0) {
            alTerminar.run();
            return;
        }
        // The holder lets fin refer to the session created below. remove(key, value) drops the
        // entry only while it is still this session, so a newer session for the same player
        // survives.
        Animando[] ref = new Animando[1];
        Runnable fin = () -> { sesiones.remove(p.getUniqueId(), ref[0]); alTerminar.run(); };

        if (def.tipo == DefAnimacion.Tipo.ROULETTE) {
            Animando r = Edicion.funciones().crearRuleta(this, p, caja, def, premios, fin);
            ref[0] = r;
            // Registered before iniciar, so events fired while starting already find the session.
            sesiones.put(p.getUniqueId(), r);
            r.iniciar();
            return;
        }

        Sesion s = new Sesion(this, p, caja, colocada, def, premios, fin);
        ref[0] = s;
        sesiones.put(p.getUniqueId(), s);
        s.iniciar();
    }

    /* ---------- tick ---------- */

    private void pulso() {
        if (sesiones.isEmpty()) { return; }
        // Copied because tick and terminar may remove entries during iteration.
        for (Animando s : new ArrayList<>(sesiones.values())) {
            boolean sigue;
            try {
                sigue = s.tick();
            } catch (RuntimeException e) {
                plugin.getLogger().warning(Idioma.t("La apertura de ", "Opening of ") + s.jugador().getName()
                        + Idioma.t(" falló: ", " failed: ") + e);
                // Removed before terminar, which makes the fin callback's removal harmless. A
                // failed opening still delivers the prize.
                sesiones.remove(s.jugador().getUniqueId(), s);
                s.terminar(true);
                continue;
            }
            // terminar is not called here for a session whose tick returned false.
            if (!sigue) { sesiones.remove(s.jugador().getUniqueId(), s); }
        }
    }

    /* ---------- escuchas ---------- */

    /** Marca un cohete de celebración para que no dañe a nadie. */
    void marcarFuego(Firework f) {
        f.getPersistentDataContainer().set(fuego, PersistentDataType.BYTE, (byte) 1);
        f.setPersistent(false); // no se guarda con el mundo
    }

    /**
     * Damage that is already cancelled is left alone.
     */
    @EventHandler(ignoreCancelled = true)
    public void alDanar(EntityDamageByEntityEvent ev) {
        // Solo se anula el daño de los cohetes marcados.
        if (ev.getDamager() instanceof Firework f
                && f.getPersistentDataContainer().has(fuego, PersistentDataType.BYTE)) {
            ev.setCancelled(true);
        }
    }

    /** Impide que el jugador deje de seguir la cámara de su apertura en curso. */
    @EventHandler(priority = EventPriority.HIGH)
    public void alDejarDeEspectar(PlayerStopSpectatingEntityEvent ev) {
        Animando s = sesiones.get(ev.getPlayer().getUniqueId());
        // Only stopping to spectate this session's own camera is blocked; other targets are
        // unaffected.
        if (s != null && s.esCamara(ev.getSpectatorTarget())) { ev.setCancelled(true); }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void alClicarRuleta(InventoryClickEvent ev) {
        // Any menu whose holder is an Animando ignores clicks. getHolder(false) avoids a
        // block-state snapshot.
        if (ev.getView().getTopInventory().getHolder(false) instanceof Animando) {
            ev.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void alArrastrarRuleta(InventoryDragEvent ev) {
        // Drags raise their own event instead of a click, so they are blocked separately.
        if (ev.getView().getTopInventory().getHolder(false) instanceof Animando) {
            ev.setCancelled(true);
        }
    }

    /** Avisa a la animación cuando se cierra su menú. */
    @EventHandler
    public void alCerrarRuleta(InventoryCloseEvent ev) {
        // Checks the closed inventory itself, whichever player closed it.
        if (ev.getInventory().getHolder(false) instanceof Animando r) { r.menuCerrado(); }
    }

    /** Durante una sesión con cámara se cancelan los teletransportes causados por espectar. */
    @EventHandler(ignoreCancelled = true)
    public void alTeletransportar(PlayerTeleportEvent ev) {
        // Only camera sessions (Sesion) are covered; roulette sessions are unaffected.
        if (ev.getCause() == PlayerTeleportEvent.TeleportCause.SPECTATE
                && sesiones.get(ev.getPlayer().getUniqueId()) instanceof Sesion) {
            ev.setCancelled(true);
        }
    }
}
