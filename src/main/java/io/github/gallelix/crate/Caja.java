package io.github.gallelix.crate;

import io.github.gallelix.util.Rango;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Una caja. Todos los campos son finales; las colecciones se copian al construir.
 *
 * No toca la base de datos: el conteo de límites entra por la interfaz Conteo.
 */
public final class Caja {

    // === Tipos de la configuración de una caja. Son solo datos. ===

    public record Hito(int cada, boolean repetible, List<String> comandos, List<String> mensajes) {
        public boolean seCumple(int aperturas) {
            // When repeatable, it fires at every positive multiple of cada: cada 10 fires at 10,
            // 20 and 30. Otherwise it fires only at exactly cada. Repeatable with cada 0 throws on
            // the modulo.
            return repetible ? aperturas > 0 && aperturas % cada == 0 : aperturas == cada;
        }
    }

    public record Particulas(Particle tipo, String forma, double radio, double altura,
                             int cantidad, int cada, Color color) {}

    public record Reposo(ItemStack item, double altura, float giroPorTick, double vaiven,
                         float escala, Particulas particulas) {}

    public record Piedad(String rareza, int tras) {}

    public record SinLlave(double empuje, String sonido) {}

    /** Fuente de los conteos de premios ya ganados. */
    public interface Conteo {
        int delJugador(UUID jugador, String caja, String premio);
        long global(String caja, String premio);
    }

    /**
     * Until usarConteo runs, recorded counts are zero, so only in-flight and same-roll
     * reservations limit prizes. The field is volatile so a swap is seen by all threads.
     */
    private static volatile Conteo conteo = new Conteo() {
        @Override
        public int delJugador(UUID j, String c, String p) { return 0; }
        @Override
        public long global(String c, String p) { return 0; }
    };

    public static void usarConteo(Conteo c) { conteo = c; }

    /**
     * Premios reservados en este proceso por aperturas en curso, para que el
     * límite global los tenga en cuenta.
     * Clave "caja.premio" → cantidad reservada.
     */
    private static final Map<String, Integer> EN_VUELO = new ConcurrentHashMap<>();

    /** Reserva/libera solo los premios con límite global. */
    public static void reservar(String caja, List<Premio> lista) {
        for (Premio pr : lista) {
            // Each reservar must be matched by a liberar with the same box and list, or the global
            // remaining count stays lowered.
            if (pr.limiteGlobal() > 0) EN_VUELO.merge(caja + "." + pr.id(), 1, Integer::sum);
        }
    }

    public static void liberar(String caja, List<Premio> lista) {
        for (Premio pr : lista) {
            if (pr.limiteGlobal() > 0) {
                // Removes the entry at the last unit, so no zeros remain. Releasing without a
                // reservation does nothing.
                EN_VUELO.computeIfPresent(caja + "." + pr.id(),
                        (k, v) -> v <= 1 ? null : v - 1);
            }
        }
    }

    private long enVuelo(Premio pr) {
        return pr.limiteGlobal() > 0 ? EN_VUELO.getOrDefault(id + "." + pr.id(), 0) : 0;
    }

    public final String id;
    public final String nombre;

    public final ItemStack llave;
    public final List<String> holograma;
    public final double alturaHolograma;
    public final Reposo reposo;

    public final int costoLlaves;
    public final String permiso;
    public final int esperaSegundos;
    public final boolean exigeEspacio;
    public final boolean aperturaMasiva;
    public final int maximoMasivo;
    public final String animacion;
    public final Rango premiosPorApertura;
    public final Map<String, Premio> premios;
    public final List<Hito> hitos;
    public final boolean reroll;
    public final Map<String, Integer> gruposReroll;
    public final String tituloVista;
    public final Piedad piedad;
    public final SinLlave sinLlave;

    /** Archivo de procedencia. */
    public final String archivo;

    public Caja(String id, String nombre, ItemStack llave, List<String> holograma, double alturaHolograma,
                Reposo reposo, int costoLlaves, String permiso, int esperaSegundos, boolean exigeEspacio,
                boolean aperturaMasiva, int maximoMasivo, String animacion, Rango premiosPorApertura,
                Map<String, Premio> premios, List<Hito> hitos, boolean reroll,
                Map<String, Integer> gruposReroll, String tituloVista, Piedad piedad, SinLlave sinLlave,
                String archivo) {
        this.archivo = archivo;
        this.id = id;
        this.nombre = nombre;
        this.llave = llave;
        this.holograma = List.copyOf(holograma);
        this.alturaHolograma = alturaHolograma;
        this.reposo = reposo;
        this.costoLlaves = costoLlaves;
        this.permiso = permiso;
        this.esperaSegundos = esperaSegundos;
        this.exigeEspacio = exigeEspacio;
        this.aperturaMasiva = aperturaMasiva;
        this.maximoMasivo = maximoMasivo;
        this.animacion = animacion;
        this.premiosPorApertura = premiosPorApertura;
        // Se conserva el orden de inserción de los premios.
        this.premios = new LinkedHashMap<>(premios);
        this.hitos = List.copyOf(hitos);
        this.reroll = reroll;
        this.gruposReroll = new LinkedHashMap<>(gruposReroll);
        this.tituloVista = tituloVista;
        this.piedad = piedad;
        this.sinLlave = sinLlave;
    }

    // === Elegibilidad ===

    public List<Premio> elegibles(Player p) {
        return elegibles(p, Map.of());
    }

    /**
     * Premios ponderados que este jugador puede ganar ahora. En `reservados` va
     * lo ya sorteado en esta misma tirada, para que cuente en los límites.
     */
    public List<Premio> elegibles(Player p, Map<String, Integer> reservados) {
        List<Premio> r = new ArrayList<>();
        for (Premio pr : premios.values()) {
            // Guaranteed prizes are added separately by tirada. Prizes with zero or negative
            // weight can never be drawn.
            if (pr.garantizado() || pr.peso() <= 0) continue;
            if (puedeGanar(p, pr, reservados)) r.add(pr);
        }
        return r;
    }

    /** ¿Puede ganar este premio ahora? Revisa permiso y límites. */
    public boolean puedeGanar(Player p, Premio pr, Map<String, Integer> reservados) {
        // An empty permission means none is required.
        if (!pr.permiso().isEmpty() && !p.hasPermission(pr.permiso())) return false;
        // Conteo registrado + lo ya sorteado ahora + (en el global) lo reservado
        // por otras aperturas en curso.
        int ya = reservados.getOrDefault(pr.id(), 0);
        // With limit 3, two recorded and one drawn this roll, 2 + 1 >= 3, so the prize is
        // excluded.
        if (pr.limiteJugador() > 0
                && conteo.delJugador(p.getUniqueId(), id, pr.id()) + ya >= pr.limiteJugador()) return false;
        if (pr.limiteGlobal() > 0
                && conteo.global(id, pr.id()) + enVuelo(pr) + ya >= pr.limiteGlobal()) return false;
        return true;
    }

    /** Cuántas veces más puede ganarlo el jugador. -1 = sin tope. */
    public int restantesJugador(Player p, Premio pr) {
        // Counts only recorded wins, not in-flight or same-roll reservations.
        return pr.limiteJugador() <= 0 ? -1
                : Math.max(0, pr.limiteJugador() - conteo.delJugador(p.getUniqueId(), id, pr.id()));
    }

    /** Cuántos quedan globales. -1 = sin tope. */
    public long restantesGlobal(Premio pr) {
        // También se resta lo reservado por aperturas en curso.
        return pr.limiteGlobal() <= 0 ? -1
                : Math.max(0, pr.limiteGlobal() - conteo.global(id, pr.id()) - enVuelo(pr));
    }

    // === Sorteo ===

    public double pesoTotal(List<Premio> lista) {
        double t = 0;
        for (Premio pr : lista) t += pr.peso();
        return t;
    }

    /**
     * Un premio de la lista, ponderado por peso. La probabilidad de cada uno es
     * su peso sobre la suma de la lista que se pasa. Null si el peso total no es
     * positivo.
     */
    public Premio sortear(List<Premio> lista) {
        double total = pesoTotal(lista);
        if (total <= 0) return null;

        // x lies in [0, total). With weights 1 and 3, x = 2.5 leaves 1.5 after the first and -1.5
        // after the second, so the second wins. Its chance is 3/4.
        double x = ThreadLocalRandom.current().nextDouble(total);
        for (Premio pr : lista) {
            x -= pr.peso();
            if (x < 0) return pr;
        }
        // Solo se llega aquí por redondeo de coma flotante.
        return lista.get(lista.size() - 1);
    }

    // === Piedad (el contador se lleva fuera de esta clase) ===

    /** ¿La próxima apertura activa la piedad? */
    public boolean piedadActiva(int contadorActual) {
        // The +1 looks at the next opening: with tras 10, a counter of 9 activates it.
        return piedad != null && piedad.tras() > 0 && contadorActual + 1 >= piedad.tras();
    }

    /** Para la vista: cuánto falta. -1 si no hay piedad. */
    public int faltanParaPiedad(int contadorActual) {
        // Never below 1, even when the counter has passed tras.
        return piedad == null || piedad.tras() <= 0 ? -1 : Math.max(1, piedad.tras() - contadorActual);
    }

    /** ¿Algún premio no garantizado de la lista es de la rareza de piedad? */
    public boolean cumplePiedad(List<Premio> lista) {
        if (piedad == null) return false;
        for (Premio pr : lista) {
            if (!pr.garantizado() && pr.rareza().id().equals(piedad.rareza())) return true;
        }
        return false;
    }

    // === Tirada ===

    /** Tirada sin contador de piedad ni reservas previas. */
    public List<Premio> tirada(Player p) {
        // A mutable map is needed because tirada merges into it.
        return tirada(p, 0, new HashMap<>());
    }

    /**
     * La tirada. Primero se sortean los premios ponderados (premios por
     * apertura); si la piedad está activa, el primer sorteo se limita a su
     * rareza cuando hay candidatos. Después entran los garantizados que el
     * jugador pueda ganar. Todo lo elegido se suma a `reservados`.
     */
    public List<Premio> tirada(Player p, int contadorPiedad, Map<String, Integer> reservados) {
        List<Premio> r = new ArrayList<>();

        // A negative roll means no weighted draws.
        int n = Math.max(0, premiosPorApertura.tirar());
        for (int i = 0; i < n; i++) {
            // Rebuilt on each pass so a prize that reached its limit with this roll's picks drops
            // out.
            List<Premio> lista = elegibles(p, reservados);

            // Con piedad activa, el primer sorteo solo considera los elegibles
            // de la rareza de piedad.
            if (i == 0 && piedadActiva(contadorPiedad)) {
                List<Premio> deRareza = new ArrayList<>();
                for (Premio pr : lista) if (pr.rareza().id().equals(piedad.rareza())) deRareza.add(pr);
                // With no candidates of the pity rarity, the draw falls back to the whole list.
                if (!deRareza.isEmpty()) lista = deRareza;
            }

            Premio pr = sortear(lista);
            // When no prize is eligible this slot stays empty, so fewer than n may be drawn.
            if (pr != null) {
                r.add(pr);
                // Mutates the caller's map, so the caller sees everything chosen.
                reservados.merge(pr.id(), 1, Integer::sum);
            }
        }

        // Los garantizados entran siempre que el jugador pueda ganarlos
        // (permiso y límites).
        for (Premio pr : premios.values()) {
            // Checked after the weighted draws so those count against limits. Each guaranteed
            // prize enters at most once per roll.
            if (pr.garantizado() && puedeGanar(p, pr, reservados)) {
                r.add(pr);
                reservados.merge(pr.id(), 1, Integer::sum);
            }
        }

        return r;
    }

    // === Reroll ===

    /**
     * Cuántos rerolls tiene el jugador: el máximo entre los grupos cuyo permiso
     * tiene ("default" aplica siempre). Cero si la caja no admite reroll.
     */
    public int rerollsDe(Player p) {
        if (!reroll) return 0;
        int max = 0;
        for (Map.Entry<String, Integer> e : gruposReroll.entrySet()) {
            if (e.getKey().equals("default") || p.hasPermission(e.getKey())) {
                // Groups do not add up; the largest value wins.
                max = Math.max(max, e.getValue());
            }
        }
        return max;
    }
}
