package io.github.gallelix.util;

import java.util.Locale;

/**
 * Idioma de los mensajes que GalleLix escribe en consola y al jugador.
 *
 * <p>Soporta {@code es} y {@code en}.
 */
public final class Idioma {

    /**
     * Volatile so that a language change made on one thread is seen by any thread calling t().
     */
    private static volatile boolean ingles;

    private Idioma() {}

    /**
     * Interpreta el valor de {@code language:} del config. {@code auto} usa el
     * idioma del sistema; sin reconocerlo como español cae en inglés.
     */
    public static String resolver(String valor) {
        // Null counts as "auto". Anything other than "es" or "en" uses the system locale, so " ES
        // " becomes "es" and "fr" becomes "en" on a Spanish system.
        String v = valor == null ? "auto" : valor.trim().toLowerCase(Locale.ROOT);
        if (v.equals("es") || v.equals("en")) {
            return v;
        }
        String sistema = Locale.getDefault().getLanguage();
        return sistema.equals("es") ? "es" : "en";
    }

    /** Idioma de los mensajes a partir del valor del config. */
    public static void usar(String idioma) {
        ingles = "en".equals(idioma);
    }

    public static boolean ingles() {
        return ingles;
    }

    /** Elige el texto según el idioma activo. */
    public static String t(String es, String en) {
        return ingles ? en : es;
    }
}
