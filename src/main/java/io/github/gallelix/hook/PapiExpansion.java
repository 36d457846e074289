/*
 * Answers PlaceholderAPI requests by lowercasing the parameter text and dispatching on its prefix.
 * Player-specific values come only from data loaded for online players, so an offline player reads
 * 0. The answers follow a fixed pattern: null marks an unknown placeholder or crate, an empty
 * string marks a value that does not apply, and every number is returned as text.
 */
package io.github.gallelix.hook;

import io.github.gallelix.GalleLix;
import io.github.gallelix.crate.Crate;
import io.github.gallelix.data.PlayerData;
import io.github.gallelix.data.Statistics;
import io.github.gallelix.util.Texts;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code %gallelix_…%} placeholders for PlaceholderAPI: keys, pity, daily openings
 * left, own openings, server-wide openings and crate names.
 */
public final class PapiExpansion extends PlaceholderExpansion {

    /**
     * May be null; plugin() then looks up the running instance on each request.
     */
    private final GalleLix plugin;

    /** Uses the running plugin instance. */
    public PapiExpansion() { this(GalleLix.instance()); }

    /** @param plugin the owner; when {@code null}, the running instance is looked up on use. */
    public PapiExpansion(GalleLix plugin) { this.plugin = plugin; }

    @Override public @NotNull String getIdentifier() { return "gallelix"; }
    @Override public @NotNull String getAuthor() { return "GalleLix"; }
    @Override public @NotNull String getVersion() { return plugin().getPluginMeta().getVersion(); }

    /** Keep it across a {@code /papi reload}. */
    @Override public boolean persist() { return true; }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        GalleLix pl = plugin();
        // A null return tells PlaceholderAPI the placeholder is not handled.
        if (pl == null || params.isEmpty()) return null;
        // Because of this, crate ids are matched in lowercase; keys_ and opened_ read their maps
        // by that suffix without checking that the crate exists.
        String p = params.toLowerCase(Locale.ROOT);

        if (p.startsWith("keys_")) {
            String crate = p.substring("keys_".length());
            if (crate.isEmpty()) return null;
            PlayerData d = player != null ? pl.data().online(player.getUniqueId()) : null;
            return String.valueOf(d != null ? d.keys.getOrDefault(crate, 0) : 0);
        }
        if (p.startsWith("pity_")) {
            Crate crate = pl.crates().crate(p.substring("pity_".length()));
            if (crate == null) return null;
            PlayerData d = player != null ? pl.data().online(player.getUniqueId()) : null;
            int remaining = crate.untilPity(d != null ? d.pity.getOrDefault(crate.id, 0) : 0);
            // A negative result from untilPity renders as an empty string instead of a number.
            return remaining < 0 ? "" : String.valueOf(remaining);
        }
        if (p.startsWith("daily_left_")) {
            Crate crate = pl.crates().crate(p.substring("daily_left_".length()));
            if (crate == null) return null;
            // A limit of zero or less renders as an empty string.
            if (crate.extras.dailyLimit() <= 0) return "";
            PlayerData d = player != null ? pl.data().online(player.getUniqueId()) : null;
            int today = d != null ? d.openingsTodayRead(crate.id) : 0;
            // Clamped at zero: with a limit of 3 and 5 openings today, the answer is 0.
            return String.valueOf(Math.max(0, crate.extras.dailyLimit() - today));
        }
        if (p.startsWith("opened_")) {
            // The player's own openings of one crate, from their loaded data; 0 when not online.
            String crate = p.substring("opened_".length());
            if (crate.isEmpty()) return null;
            PlayerData d = player != null ? pl.data().online(player.getUniqueId()) : null;
            return String.valueOf(d != null ? d.openings.getOrDefault(crate, 0) : 0);
        }
        if (p.startsWith("global_opened_")) {
            // A server-wide figure from the statistics, optionally suffixed with a period.
            String rest = p.substring("global_opened_".length());
            Statistics.Period period;
            String crate;
            // The cut lengths 6, 7 and 8 are the lengths of "_daily", "_weekly" and "_monthly".
            // For example, "global_opened_vote_weekly" gives crate "vote" with WEEKLY. Such a
            // crate id can therefore never be read as a TOTAL.
            if (rest.endsWith("_daily")) { period = Statistics.Period.DAILY; crate = rest.substring(0, rest.length() - 6); }
            else if (rest.endsWith("_weekly")) { period = Statistics.Period.WEEKLY; crate = rest.substring(0, rest.length() - 7); }
            else if (rest.endsWith("_monthly")) { period = Statistics.Period.MONTHLY; crate = rest.substring(0, rest.length() - 8); }
            else { period = Statistics.Period.TOTAL; crate = rest; }
            if (crate.isEmpty()) return null;
            return String.valueOf(pl.statistics().openings(crate, period));
        }
        if (p.startsWith("crate_name_")) {
            // The crate's display name as plain text.
            String id = p.substring("crate_name_".length());
            if (id.isEmpty()) return null;
            Crate crate = pl.crates().crate(id);
            // The display name is reduced to plain text by Texts.plain.
            return crate == null ? null : Texts.plain(crate.name);
        }
        return null;
    }

    private GalleLix plugin() {
        return plugin != null ? plugin : GalleLix.instance();
    }
}
