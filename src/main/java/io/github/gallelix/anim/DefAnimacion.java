package io.github.gallelix.anim;

import io.github.gallelix.util.Idioma;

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
 * Definición cargada de una animación, leída desde {@code animations/<nombre>.yml}.
 *
 * <pre>
 * type: CINEMATIC        # INSTANT, REGULAR, CINEMATIC o ROULETTE
 *
 * reward:                # en el espacio local de la caja (x derecha, y arriba, z hacia delante)
 *   offset: 0;1.2;0
 *   scale: 0.9
 *
 * camera:
 *   - { tick: 0,  pos: 0;2.5;5,  look: 0;1;0 }
 *
 * phases:                # cada fase es una lista de tareas o una sección con tasks y length
 *   pre-open:
 *   open:
 *   post-open:
 *   final:               # dura siempre un tick
 *
 * roulette:              # solo para ROULETTE
 *   title, steps, first-delay, last-delay, hold, tick-sound, win-sound, frame
 * </pre>
 */
public final class DefAnimacion {

    public enum Tipo {
        INSTANT,   // abrir y entregar el premio sin animación
        REGULAR,   // animación por fases sin cámara
        CINEMATIC, // animación por fases con viaje de cámara
        ROULETTE   // giro de ítems en un menú
    }

    /**
     * Parámetros de la sección {@code roulette:} de la animación. Los tiempos van en ticks.
     */
    public record Ruleta(String titulo, int pasos, int primeraPausa, int ultimaPausa, int mostrar,
                         String sonidoPaso, String sonidoFinal, List<Material> marco) {
        /**
         * Tick en que ocurre cada paso del giro. Las pausas crecen de forma cuadrática desde
         * {@code primeraPausa} hasta {@code ultimaPausa}, para que el giro frene poco a poco.
         */
        public int[] momentos() {
            // leer builds rulettes with at least 5 steps.
            int[] r = new int[pasos];
            double t = 0;
            for (int i = 0; i < pasos; i++) {
                // u runs from 0 on the first step to 1 on the last. A single step uses 1, i.e.
                // ultimaPausa.
                double u = pasos <= 1 ? 1 : (double) i / (pasos - 1);
                // The running total is rounded rather than each pause, so rounding errors don't
                // accumulate. E.g. 5 steps with pauses from 1 to 9: pauses 1, 1.5, 3, 5.5 and 9
                // give ticks 1, 3, 6, 11 and 20. Pauses of at least 1, as leer enforces, keep the
                // ticks strictly increasing.
                t += primeraPausa + (ultimaPausa - primeraPausa) * u * u;
                r[i] = (int) Math.round(t);
            }
            return r;
        }

        /** Tiempo total del giro más el tiempo que se muestra el premio. */
        public int duracion() {
            int[] m = momentos();
            // With no steps only the hold counts. E.g. steps ending at tick 20 plus a hold of 40
            // give 60.
            return (m.length == 0 ? 0 : m[m.length - 1]) + mostrar;
        }
    }

    /**
     * This order is the play order, and duracionTotal sums the phases in it.
     */
    public static final String[] FASES = {"pre-open", "open", "post-open", "final"};

    public final String id;
    public final Tipo tipo;
    public final Vector desfasePremio;
    public final float escalaPremio;
    public final List<Fotograma> camara;
    public final List<Fase> fases;
    /** Null salvo en las animaciones de tipo ROULETTE. */
    public final Ruleta ruleta;

    public record Fotograma(int tick, Vector pos, Vector mirar) { }

    public record Fase(String nombre, List<Tarea> tareas, int duracion) { }

    private DefAnimacion(String id, Tipo tipo, Vector desfasePremio, float escalaPremio,
                         List<Fotograma> camara, List<Fase> fases, Ruleta ruleta) {
        this.id = id;
        this.tipo = tipo;
        this.desfasePremio = desfasePremio;
        this.escalaPremio = escalaPremio;
        this.camara = camara;
        this.fases = fases;
        this.ruleta = ruleta;
    }

    /** Animación interna sin animación, usada como respaldo. */
    public static DefAnimacion instantanea() {
        return new DefAnimacion("instantanea", Tipo.INSTANT, new Vector(0, 1.2, 0), 0.9f,
                List.of(), List.of(), null);
    }

    /** Duración total de la apertura en ticks. */
    public int duracionTotal() {
        // ruleta is set exactly when the type is ROULETTE, so instances built here never
        // dereference null.
        if (tipo == Tipo.ROULETTE) { return ruleta.duracion(); }
        int t = 0;
        for (Fase f : fases) { t += f.duracion(); }
        return t;
    }

    public static DefAnimacion leer(String id, YamlConfiguration y, Logger log) {
        Tipo tipo;
        try {
            // A missing type means REGULAR, and the name is case-insensitive.
            tipo = Tipo.valueOf(y.getString("type", "REGULAR").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            log.warning(Idioma.t("Animación ", "Animation ") + id + Idioma.t(": tipo desconocido «", ": unknown type «")
                    + y.getString("type") + Idioma.t("», se usa REGULAR.", "», using REGULAR."));
            tipo = Tipo.REGULAR;
        }

        Vector desfase = vector(y.getString("reward.offset"), new Vector(0, 1.2, 0));
        float escala = (float) y.getDouble("reward.scale", 0.9);

        List<Fotograma> camara = new ArrayList<>();
        for (Map<?, ?> m : y.getMapList("camera")) {
            Object t = m.get("tick");
            // A non-numeric tick, including a quoted one, becomes 0.
            camara.add(new Fotograma(
                    t instanceof Number n ? n.intValue() : 0,
                    vector(str(m.get("pos")), new Vector(0, 3, 6)),
                    vector(str(m.get("look")), new Vector(0, 1, 0))));
        }
        // Camara's segment search needs ascending ticks. The sort is stable, so frames with equal
        // ticks keep their file order.
        camara.sort((a, b) -> Integer.compare(a.tick(), b.tick()));
        // Only CINEMATIC gets a fallback frame; other types may keep an empty list.
        if (tipo == Tipo.CINEMATIC && camara.isEmpty()) {
            log.warning(Idioma.t("Animación ", "Animation ") + id + Idioma.t(": CINEMATIC sin fotogramas de cámara; se usa una cámara fija.", ": CINEMATIC without camera keyframes; using a fixed camera."));
            camara.add(new Fotograma(0, new Vector(0, 2.5, 5), new Vector(0, 1, 0)));
        }

        List<Fase> fases = new ArrayList<>();
        for (String nombre : FASES) {
            String ruta = "phases." + nombre;
            List<Map<?, ?>> crudas;
            int largo = -1;
            // Only the section form can set length; the plain list form always derives it from its
            // tasks.
            if (y.isConfigurationSection(ruta)) {
                ConfigurationSection s = y.getConfigurationSection(ruta);
                crudas = s.getMapList("tasks");
                // -1 means "derive from the tasks". An explicit 0 is kept, and any negative value
                // derives.
                largo = s.getInt("length", -1);
            } else {
                crudas = y.getMapList(ruta);
            }
            List<Tarea> tareas = new ArrayList<>();
            int fin = 0;
            for (Map<?, ?> m : crudas) {
                Tarea t = Tarea.leer(m, id + "/" + nombre, log);
                if (t != null) {
                    tareas.add(t);
                    // The phase lasts until the largest ultimoTick() + 1 + duracionPropia(). E.g.
                    // 19 with a duration of 10 gives 30.
                    fin = Math.max(fin, t.ultimoTick() + 1 + t.duracionPropia());
                }
            }
            // La fase final dura siempre un tick.
            if (nombre.equals("final")) { largo = 1; }
            // For final, 1 wins even over an explicit length.
            fases.add(new Fase(nombre, tareas, largo >= 0 ? largo : fin));
        }

        Ruleta ruleta = null;
        if (tipo == Tipo.ROULETTE) {
            ConfigurationSection r = y.getConfigurationSection("roulette");
            List<Material> marco = new ArrayList<>();
            // Without a roulette section every field takes its default.
            List<String> nombres = r != null ? r.getStringList("frame") : List.of();
            for (String n : nombres) {
                Material m = Material.matchMaterial(n);
                // Unknown names and materials that are not items are logged and skipped.
                if (m != null && m.isItem()) { marco.add(m); }
                else { log.warning(Idioma.t("Animación ", "Animation ") + id + ": roulette.frame «" + n
                        + Idioma.t("» no es un ítem válido.", "» is not a valid item.")); }
            }
            // Also applies when every configured name was rejected.
            if (marco.isEmpty()) {
                marco = List.of(Material.ORANGE_STAINED_GLASS_PANE, Material.YELLOW_STAINED_GLASS_PANE);
            }
            // Clamps are: at least 5 steps, delays of at least 1 tick, and a hold that is never
            // negative.
            ruleta = new Ruleta(
                    r != null ? r.getString("title", "{crate}") : "{crate}",
                    Math.max(5, r != null ? r.getInt("steps", 34) : 34),
                    Math.max(1, r != null ? r.getInt("first-delay", 1) : 1),
                    Math.max(1, r != null ? r.getInt("last-delay", 9) : 9),
                    Math.max(0, r != null ? r.getInt("hold", 40) : 40),
                    r != null ? r.getString("tick-sound", "block.note_block.hat") : "block.note_block.hat",
                    r != null ? r.getString("win-sound", "entity.player.levelup") : "entity.player.levelup",
                    marco);
        }

        return new DefAnimacion(id, tipo, desfase, escala, camara, fases, ruleta);
    }

    static String str(Object o) { return o == null ? null : o.toString(); }

    /**
     * Parsea un vector {@code x;y;z}; si falta o no es válido devuelve una copia de
     * {@code porDefecto}.
     */
    public static Vector vector(String s, Vector porDefecto) {
        // Always returns a fresh vector, so callers can mutate the result. Parts are trimmed, so
        // "0; 1.2 ;0" parses. "1;2" and "1;2;" fall back, since split drops the trailing empty
        // part.
        if (s == null || s.isBlank()) { return porDefecto.clone(); }
        String[] p = s.split(";");
        if (p.length != 3) { return porDefecto.clone(); }
        try {
            return new Vector(Double.parseDouble(p[0].trim()),
                    Double.parseDouble(p[1].trim()),
                    Double.parseDouble(p[2].trim()));
        } catch (NumberFormatException e) {
            return porDefecto.clone();
        }
    }
}
