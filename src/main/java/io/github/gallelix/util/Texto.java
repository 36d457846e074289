package io.github.gallelix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Utilidades de texto: MiniMessage y variables reemplazables.
 *
 * <p>Los textos usan MiniMessage ({@code <red>}, {@code <bold>}, {@code <gradient:...>}).
 * Para un jugador se procesan en este orden:
 * <ol>
 *     <li>PlaceholderAPI, con los valores escapados</li>
 *     <li>{@code {clave}} (reemplazo crudo) → MiniMessage ({@link #mm})</li>
 * </ol>
 */
public final class Texto {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    /** Un placeholder de PAPI: {@code %...%} sin espacios ni {@code %} adentro. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%[^%\\s]+%");

    /** ¿Está PlaceholderAPI activo? Lo fija {@link #detectarPapi()}. */
    private static boolean papi;

    private Texto() {}

    /** Detecta si PlaceholderAPI está activo. */
    public static void detectarPapi() {
        // Until this runs, papi stays false and papi() returns text unchanged.
        papi = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    /** Reemplaza {@code {clave}} por su valor. */
    public static String reemplazar(String s, Map<String, String> vars) {
        if (s == null) {
            return "";
        }
        String r = s;
        if (vars != null) {
            for (Map.Entry<String, String> e : vars.entrySet()) {
                // Replacements are literal and follow map order. A value holding another {key} is
                // only replaced if that key comes later. A null value makes String.replace throw.
                r = r.replace("{" + e.getKey() + "}", e.getValue());
            }
        }
        return r;
    }

    /** Resuelve placeholders de PAPI en {@code s} para {@code jugador}. */
    public static String papi(OfflinePlayer jugador, String s) {
        // PAPI placeholders are delimited by %, so text without one skips the call. A null s comes
        // back as null.
        if (!papi || jugador == null || s == null || s.indexOf('%') < 0) {
            return s;
        }
        return PlaceholderAPI.setPlaceholders(jugador, s);
    }

    /** Parsea MiniMessage → Component. */
    public static Component mm(String s) {
        // Null is parsed as empty text.
        return MM.deserialize(s == null ? "" : s);
    }

    /**
     * Texto completo para un jugador: PAPI → variables → MiniMessage.
     * Usar para mensajes y nombres de recompensa.
     */
    public static Component mm(String s, Map<String, String> vars, Player jugador) {
        // PAPI goes first, on the configured text alone, and each resolved value has its tags
        // escaped, so neither a player's value nor a variable's %placeholders% are read as markup.
        return mm(reemplazar(papiEscapado(jugador, s), vars));
    }

    /** Como {@link #papi}, pero cada valor resuelto lleva sus tags de MiniMessage escapados. */
    private static String papiEscapado(OfflinePlayer jugador, String s) {
        if (!papi || jugador == null || s == null || s.indexOf('%') < 0) {
            return s;
        }
        Matcher m = PLACEHOLDER.matcher(s);
        StringBuilder r = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(r, Matcher.quoteReplacement(MM.escapeTags(PlaceholderAPI.setPlaceholders(jugador, m.group()))));
        }
        m.appendTail(r);
        return r.toString();
    }

    /**
     * Para ítems: parsea MiniMessage y apaga la itálica que MC aplica por
     * defecto a los nombres y al lore. No resuelve placeholders de PAPI.
     */
    public static Component item(String s, Map<String, String> vars) {
        // decorationIfAbsent keeps an explicit <italic> from the text and only switches off italic
        // that was left unset.
        return mm(reemplazar(s, vars)).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /** Como {@link #item(String, Map)} sobre una lista de líneas. */
    public static List<Component> items(List<String> lineas, Map<String, String> vars) {
        List<Component> r = new ArrayList<>();
        if (lineas != null) {
            for (String l : lineas) {
                r.add(item(l, vars));
            }
        }
        return r;
    }

    /** Para logs: quita los tags de MiniMessage dejando solo el texto. */
    public static String plano(String s) {
        // Null gives an empty string.
        return MM.stripTags(s == null ? "" : s);
    }
}
