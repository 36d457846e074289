package io.github.gallelix.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Rango entero {@code min–max}, inclusivo en ambos extremos.
 *
 * <p>Se acepta de tres formas:
 * <ul>
 *     <li>{@code 3} → {@code 3–3}.</li>
 *     <li>{@code "2-5"} → de 2 a 5.</li>
 *     <li>{@code "5-2"} → también 2–5; los extremos se ordenan solos.</li>
 * </ul>
 */
public record Rango(int min, int max) {

    /** Un solo tiro. */
    public static final Rango UNO = new Rango(1, 1);

    /**
     * Lee un rango desde cualquier cosa que el YAML pueda haber devuelto.
     *
     * @param valor      lo leído del config; {@code null} o basura devuelven {@code porDefecto}
     * @param porDefecto qué se asume cuando el valor no sirve
     */
    public static Rango leer(Object valor, Rango porDefecto) {
        if (valor == null) {
            return porDefecto;
        }
        if (valor instanceof Number n) {
            // Decimals are truncated, so 2.7 becomes 2–2.
            return new Rango(n.intValue(), n.intValue());
        }
        String s = valor.toString().trim();
        try {
            // Un "-" al arranque es signo, no el separador.
            int guion = s.indexOf('-', 1);
            if (guion > 0) {
                int a = Integer.parseInt(s.substring(0, guion).trim());
                int b = Integer.parseInt(s.substring(guion + 1).trim());
                return new Rango(Math.min(a, b), Math.max(a, b));
            }
            int v = Integer.parseInt(s);
            return new Rango(v, v);
        } catch (NumberFormatException e) {
            // Text that does not parse, such as "a-b", falls back to porDefecto rather than
            // failing.
            return porDefecto;
        }
    }

    /** Un número al azar dentro del rango. Si son iguales no consulta el azar. */
    public int tirar() {
        // nextInt's upper bound is exclusive, hence max + 1. The record constructor does not order
        // its ends, so min > max simply returns min.
        return min >= max ? min : ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    @Override
    public String toString() {
        return min == max ? Integer.toString(min) : min + "-" + max;
    }
}
