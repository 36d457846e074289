/*
 * Decides at startup whether the Premium implementation can be loaded through the given class
 * loader, keeping it in static state together with a store text read from a bundled properties
 * resource. Until detectar runs, premium() is false, funciones() is null and nombre() reports the
 * free edition. Other code checks premium() before calling anything from funciones().
 */
package io.github.gallelix.edicion;

import io.github.gallelix.util.Idioma;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Detecta la edición (Gratis o Premium).
 */
public final class Edicion {

    /**
     * Loaded by name through reflection; if the class is absent, premium stays null.
     */
    private static final String CLASE = "io.github.gallelix.premium.Premium";

    /** Tienda de la edición Premium, leída de edicion.properties. */
    private static String tienda = "";
    private static FuncionesPremium premium;

    private Edicion() {}

    /** Lee edicion.properties e intenta cargar la implementación Premium. */
    public static void detectar(ClassLoader cargador, Logger log) {
        try (InputStream in = cargador.getResourceAsStream("edicion.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                // A missing key keeps the current value.
                tienda = p.getProperty("tienda", tienda);
            }
        } catch (IOException ignorada) {
            // Se queda el valor vacío.
        }
        try {
            Class<?> clase = Class.forName(CLASE, true, cargador);
            premium = (FuncionesPremium) clase.getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            premium = null;
        }
        if (premium != null) {
            log.info(Idioma.t("Edición Premium. ¡Gracias por apoyar GalleLix!",
                    "Premium edition. Thanks for supporting GalleLix!"));
        } else {
            log.info(Idioma.t("Edición Gratis. Ruleta, cinemáticas, editor visual, piedad, límites, reroll y más en la edición Premium",
                    "Free edition. Roulette, cinematics, visual editor, pity, limits, reroll and more in the Premium edition")
                    + (tienda.isBlank() ? "" : ": " + tienda));
        }
    }

    public static boolean premium() {
        return premium != null;
    }

    public static FuncionesPremium funciones() {
        // Null in the free edition; check premium() first.
        return premium;
    }

    /** Tienda de la edición Premium (puede ser cadena vacía). */
    public static String tienda() {
        return tienda;
    }

    public static String nombre() {
        return premium != null ? "Premium" : Idioma.t("Gratis", "Free");
    }
}
