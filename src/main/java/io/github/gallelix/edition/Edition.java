/*
 * Runs once through detect to load the store and support links from edition.properties and to try
 * to create the premium core through reflection. The result is kept in static fields that the
 * static getters then read. Until detect is called, every getter reports the Free edition with
 * empty links.
 */
package io.github.gallelix.edition;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Detects whether the {@code io.github.gallelix.premium.Premium} core is present and
 * exposes the {@link #support() support channel} (shown for both editions) and the
 * {@link #premium() premium flag}.
 *
 * <p>The reflective load is guarded so the absence of the Premium core is normal, never a
 * crash path.
 */
public final class Edition {

    private Edition() {}

    private static final String CLASS_KEY = "io.github.gallelix.premium.Premium";

    /**
     * Each one keeps its previous value when the properties file is missing, unreadable, or lacks
     * the key.
     */
    private static String store = "";
    private static String support = "";
    private static PremiumFeatures premium;

    /** Reads {@code edition.properties} (URLs) and reflectively detects the premium core. */
    public static void detect(ClassLoader loader, Logger log) {
        try (InputStream in = loader.getResourceAsStream("edition.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                store = p.getProperty("store", store);
                support = p.getProperty("support", support);
            }
        } catch (IOException ignored) {
            // unreadable metadata: store and support keep their previous values
        }

        try {
            // Class.forName with initialize true runs the class's static initialisers. The class
            // must have a public no-arg constructor and implement PremiumFeatures.
            Class<?> c = Class.forName(CLASS_KEY, true, loader);
            premium = (PremiumFeatures) c.getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Each detect call resets this, so a failed lookup on a later call switches the plugin
            // back to Free.
            premium = null;
        }

        if (premium != null) {
            log.info("Premium edition. Thanks for supporting GalleLix!");
        } else {
            // The store link is appended only when the properties file set it to non-blank text.
            log.info("Free edition. Roulette, cinematics, visual editor, pity, limits, reroll and more in "
                    + "the Premium edition" + (store.isBlank() ? "" : ": " + store));
        }
        if (!support.isBlank()) {
            log.info("Support (Free and Premium): " + support);
        }
    }

    /** Support channel: shown in Free and Premium alike. */
    public static String support() {
        return support;
    }

    /** Whether the Premium core is present. */
    public static boolean premium() {
        return premium != null;
    }

    /** The Premium core instance, or {@code null} in the Free edition. */
    public static PremiumFeatures features() {
        return premium;
    }

    public static String store() {
        return store;
    }

    public static String name() {
        return premium != null ? "Premium" : "Free";
    }
}
