/*
 * Prepares configured and user text for display or console commands. Text passes through
 * PlaceholderAPI placeholders when that plugin was detected, then `{name}` variables, then
 * conversion of legacy codes to tags, and finally MiniMessage parsing. Helpers also cleanse values
 * for use as command arguments and escape user input. `detectPapi` has to be called before
 * placeholders are resolved, because the static flag stays false until then.
 */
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
 * Text processing: {@code {variable}} substitution, PlaceholderAPI placeholders when available,
 * legacy color codes and MiniMessage.
 */
public final class Texts {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    private static boolean papi;

    private Texts() {}

    /** Checks whether PlaceholderAPI is enabled, i.e. whether {@code %placeholder%} should be looked at. */
    public static void detectPapi() {
        papi = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    /** Substitutes {@code {name}} variables with their values as-is. */
    public static String replace(String s, Map<String, String> vars) {
        if (s == null) return "";
        String r = s;
        if (vars != null) for (Map.Entry<String, String> e : vars.entrySet()) {
            // Variable values are inserted without escaping, so any tags they contain are parsed
            // later by MiniMessage.
            r = r.replace("{" + e.getKey() + "}", e.getValue());
        }
        return r;
    }

    /**
     * Matches a percent-delimited run with no spaces or percent signs inside, such as
     * `%player_name%`.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%[^%\\s]+%");
    /** The legacy codes matching the positions of {@link #LEGACY_TAGS}; hex is handled separately. */
    private static final String LEGACY_CODES = "0123456789abcdefklmnor";

    /**
     * Resolves PlaceholderAPI placeholders; resolved values have their MiniMessage tags escaped.
     * Placeholders that cannot be resolved stay as they are.
     */
    public static String papi(OfflinePlayer player, String s) { return papi(player, s, false); }

    /**
     * Like {@link #papi}, but each resolved value is made safe as a console command argument with
     * {@link #commandArg}.
     */
    public static String papiCommand(OfflinePlayer player, String s) { return papi(player, s, true); }

    private static String papi(OfflinePlayer player, String s, boolean command) {
        // Without the plugin, a player or any percent sign, the string is returned unchanged,
        // possibly null.
        if (!papi || player == null || s == null || s.indexOf('%') < 0) return s;
        Matcher m = PLACEHOLDER.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = PlaceholderAPI.setPlaceholders(player, m.group());
            if (command) value = commandArg(value);
            // An unresolved placeholder stays as it is, without escaping.
            else if (!value.equals(m.group())) value = MM.escapeTags(value);
            // `quoteReplacement` keeps '$' and '\' in resolved values from being read as group
            // references.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Parses MiniMessage. Legacy {@code §} codes, including {@code §x} hex colors, are turned into tags first.
     */
    public static Component mm(String s) {
        if (s == null || s.isEmpty()) return Component.empty();
        // 167 is the code of the section sign, so strings without legacy codes skip the
        // conversion.
        String t = s.indexOf(167) >= 0 ? legacyToTags(s) : s;
        try {
            return MM.deserialize(t);
        } catch (RuntimeException e) {
            // Fall back to plain text without section signs.
            return Component.text(t.replace("§", ""));
        }
    }

    private static final String[] LEGACY_TAGS = {"black", "dark_blue", "dark_green", "dark_aqua",
            "dark_red", "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red",
            "light_purple", "yellow", "white", "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"};

    /** Turns legacy color and decoration codes into MiniMessage tags; unknown codes are dropped, other text is kept. */
    static String legacyToTags(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '§') { out.append(c); continue; }
            // A trailing section sign with no code after it is dropped.
            if (i + 1 >= s.length()) break;
            char code = Character.toLowerCase(s.charAt(++i));
            // A hex color is "§x" followed by six pairs of a section sign and a hex digit, which
            // is 12 characters. For example, §x§f§f§0§0§0§0 becomes <#ff0000>.
            if (code == 'x' && i + 12 < s.length() && isLegacyHex(s, i + 1)) {
                out.append("<#");
                for (int k = 0; k < 6; k++) out.append(s.charAt(i + 2 + k * 2));
                out.append('>');
                // Skips the 12 characters just consumed. The loop's own increment then moves past
                // the last digit.
                i += 12;
                continue;
            }
            int idx = LEGACY_CODES.indexOf(code);
            // Codes not in the table produce no output, so both the section sign and the code
            // vanish.
            if (idx >= 0) out.append('<').append(LEGACY_TAGS[idx]).append('>');
        }
        return out.toString();
    }

    private static boolean isLegacyHex(String s, int from) {
        for (int k = 0; k < 6; k++) {
            int p = from + k * 2;
            if (p + 1 >= s.length() || s.charAt(p) != '§' || Character.digit(s.charAt(p + 1), 16) < 0) return false;
        }
        return true;
    }

    /**
     * Makes a value safe as a console command argument: whitespace, command separators, wildcards,
     * section signs and control characters become underscores.
     */
    public static String commandArg(String value) {
        if (value == null) return "";
        // Leading / or @ are removed so the value cannot start a command or a selector.
        return value.replaceAll("[\\s;&|*§\\p{Cntrl}]", "_").replaceAll("^[/@]+", "");
    }

    // 1 to 16 of A–Z a–z 0–9 _, optionally with a leading . or *.
    private static final Pattern SAFE_NAME = Pattern.compile("[.*]?[A-Za-z0-9_]{1,16}");

    /**
     * A player name made safe as a command argument; names that do not match {@link #SAFE_NAME}
     * have their unusual characters replaced with underscores.
     */
    public static String commandName(String name) {
        if (name == null) return "";
        if (SAFE_NAME.matcher(name).matches() && !name.equals("*") && !name.equals(".")) return name;
        // Example: "Bob!x" becomes "Bob_x", and any run of leading dots or hyphens becomes a
        // single underscore, so "..a" becomes "_a".
        String r = name.replaceAll("[^A-Za-z0-9_.-]", "_").replaceAll("^[.-]+", "_");
        // An empty name cleanses to an empty string, and an underscore is returned in its place.
        return r.isEmpty() ? "_" : r;
    }

    /** Everything together: PAPI for the player, variable replacement, MiniMessage. */
    public static Component mm(String s, Map<String, String> vars, Player player) {
        // Placeholders are resolved before variables, so placeholder values are escaped while
        // variable values are not.
        return mm(replace(papi(player, s), vars));
    }

    /**
     * Escapes MiniMessage tags in user input and replaces {@code %}, so that neither tags nor
     * placeholders in it are interpreted.
     */
    public static String safe(String s) { return s == null ? "" : MM.escapeTags(s).replace('%', '_'); }

    /** An item name or lore line: the default italics are turned off unless the text sets them. */
    public static Component item(String s, Map<String, String> vars) {
        // Only italics left unset by the text are turned off, so an explicit italic tag is still
        // honoured.
        return mm(replace(s, vars)).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public static List<Component> items(List<String> lines, Map<String, String> vars) {
        List<Component> r = new ArrayList<>();
        if (lines != null) for (String l : lines) r.add(item(l, vars));
        return r;
    }

    /** The text with MiniMessage tags stripped. */
    public static String plain(String s) {
        return MM.stripTags(s == null ? "" : s);
    }
}
