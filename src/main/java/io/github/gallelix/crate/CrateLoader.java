/*
 * Reads rarities.yml and every crates/*.yml of the data folder into Rarity, Crate and Reward. A
 * file that cannot be parsed is skipped; a bad value is warned about and skipped or replaced by
 * its default, so a load never throws and /lc check lists what was wrong. Item sections go through
 * Items.read and ranges through Range.read. In the Free edition pity, reward limits and rerolls
 * stay off, with one warning per crate, and premium animations are warned about (the engine plays
 * spin instead). The crate map is replaced whole at the end of each load.
 */
package io.github.gallelix.crate;

import io.github.gallelix.GalleLix;
import io.github.gallelix.anim.AnimationDef;
import io.github.gallelix.edition.Edition;
import io.github.gallelix.hook.Currencies;
import io.github.gallelix.hook.Models;
import io.github.gallelix.util.Items;
import io.github.gallelix.util.Range;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** The loaded crates and rarities, read again on every load. */
public final class CrateLoader {

    /**
     * Source of the data folder that crates/ and rarities.yml are resolved against, and of the
     * logger that every warning goes to.
     */
    private final GalleLix plugin;
    /** Keyed by crate id, in file-name order. */
    private Map<String, Crate> crates = new LinkedHashMap<>();
    /** Always holds "common", the rarity of rewards that name none or an unknown one. */
    private Map<String, Rarity> rarities = new LinkedHashMap<>();

    /** Reads nothing until load is called. */
    public CrateLoader(GalleLix plugin) {
        this.plugin = plugin;
    }

    /** The crate with this id in any letter case, or null. */
    public Crate crate(String id) { return id == null ? null : crates.get(id.toLowerCase(Locale.ROOT)); }

    /**
     * Returns the map itself, not a copy. Because load assigns a new map instead of clearing this
     * one, a reference taken before a load keeps showing the crates of that earlier load.
     */
    public Map<String, Crate> crates() { return crates; }

    /**
     * Returns the map itself. readRarities builds a fresh map on each load, so an earlier
     * reference keeps the old rarities.
     */
    public Map<String, Rarity> rarities() { return rarities; }

    /**
     * animationIds holds the ids a crate file may name, and isPremium tells which of them are
     * Premium. Rarities are read first because every reward looks its rarity up in them while the
     * crate files are read.
     */
    public void load(Set<String> animationIds, Predicate<String> isPremium) {
        rarities = readRarities();
        Map<String, Crate> loaded = new LinkedHashMap<>();
        // The suffix test ignores letter case, so Gold.YML is read too. listFiles gives null when
        // the crates folder is missing or unreadable, and the load then ends with no crates.
        File[] files = new File(plugin.getDataFolder(), "crates")
                .listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files != null) {
            // Sorted so that the first of two files with the same id is always the same one.
            Arrays.sort(files);
            for (File f : files) {
                YamlConfiguration y = new YamlConfiguration();
                try {
                    // Bad YAML throws here, and any RuntimeException thrown by read is caught too,
                    // so one broken file is skipped while the others still load.
                    y.load(f);
                    Crate c = read(y, f.getName(), animationIds, isPremium);
                    // putIfAbsent keeps the first crate with an id. For example, if a.yml and
                    // b.yml both declare gold, the sort puts a.yml first and b.yml is the one
                    // reported.
                    if (loaded.putIfAbsent(c.id, c) != null) {
                        warn("crates/" + f.getName() + ": the id «" + c.id + "» is already used by another file; skipped.");
                    }
                } catch (IOException | InvalidConfigurationException | RuntimeException e) {
                    warn("crates/" + f.getName() + " could not be read (" + e.getMessage() + "); skipped.");
                }
            }
        }
        // The new map is assigned only after every file is read, so crate() keeps answering from
        // the previous load until this point.
        crates = loaded;
        plugin.getLogger().info("Loaded " + crates.size() + " crates.");
    }

    private Map<String, Rarity> readRarities() {
        Map<String, Rarity> r = new LinkedHashMap<>();
        // Bukkit's loadConfiguration gives an empty configuration when the file is missing, and
        // the map then holds only common.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "rarities.yml"));
        for (String id : y.getKeys(false)) {
            ConfigurationSection s = y.getConfigurationSection(id);
            if (s == null) { warn("rarities.yml: «" + id + "» is not a section; skipped."); continue; }
            // Lower-cased, as animation tasks compare if-winner-rarity in lower case.
            String key = id.toLowerCase(Locale.ROOT);
            // The display name defaults to the id as written, before lower-casing. The color
            // defaults to an empty string.
            r.put(key, new Rarity(key, s.getString("name", id), s.getString("color", "")));
        }
        // A section that lower-cases to common has already been put, so it replaces the built-in
        // COMMON.
        r.putIfAbsent("common", Rarity.COMMON);
        return r;
    }

    private Crate read(YamlConfiguration y, String file, Set<String> animationIds, Predicate<String> isPremium) {
        // Lower-cased, as placeholders and statistics look crates up in lower case.
        String id = y.getString("id", file.substring(0, file.length() - 4)).toLowerCase(Locale.ROOT);
        String name = y.getString("name", id);
        String at = "Crate «" + id + "»";
        // These vars are passed with every item section of this file to Items.read.
        Map<String, String> vars = Map.of("crate", name);
        // A crate without a key section uses a plain tripwire hook as its key.
        ItemStack key = y.isConfigurationSection("key") ? item(y, "key", vars) : new ItemStack(Material.TRIPWIRE_HOOK);

        boolean premium = Edition.premium();
        String animation = y.getString("animation", "spin").toLowerCase(Locale.ROOT);
        if (!animationIds.contains(animation)) {
            warn(at + ": unknown animation «" + animation + "»; opening without animation.");
            // The fallback id instant is set without checking it against animationIds.
            animation = "instant";
        } else if (isPremium.test(animation) && !premium) {
            warn(at + ": the animation «" + animation + "» is Premium; the Free edition plays spin instead.");
        }

        // Reward limits found below also set this flag, so each crate gets at most one Premium
        // warning.
        boolean premiumUsed = y.isConfigurationSection("pity") || y.getBoolean("reroll", false);

        Map<String, Reward> rewards = new LinkedHashMap<>();
        ConfigurationSection rs = y.getConfigurationSection("rewards");
        if (rs != null) for (String rid : rs.getKeys(false)) {
            ConfigurationSection r = rs.getConfigurationSection(rid);
            if (r == null) { warn(at + ": reward «" + rid + "» is not a section; skipped."); continue; }
            // A reward without a weight gets 10. A weight of 0 passes this check and is kept,
            // while -1, NaN or an infinite weight is skipped.
            double weight = r.getDouble("weight", 10);
            if (!Double.isFinite(weight) || weight < 0) {
                warn(at + ": reward «" + rid + "» has the weight " + weight + "; skipped.");
                continue;
            }
            String rarityId = r.getString("rarity", "common").toLowerCase(Locale.ROOT);
            Rarity rarity = rarities.get(rarityId);
            if (rarity == null) {
                warn(at + ": reward «" + rid + "» has the unknown rarity «" + rarityId + "»; using common.");
                // This lookup cannot fail, because readRarities always puts common.
                rarity = rarities.get("common");
            }
            ItemStack show = item(r, "display", vars);
            List<ItemStack> items = new ArrayList<>();
            // With give-display the display item itself is handed out, before the listed items.
            if (r.getBoolean("give-display", false)) items.add(show.clone());
            ConfigurationSection is = r.getConfigurationSection("items");
            // Items are added in the key order of the section, after the display copy.
            if (is != null) for (String k : is.getKeys(false)) items.add(item(is, k, vars));
            // Negative limits become 0.
            int playerLimit = Math.max(0, r.getInt("player-limit", 0));
            int globalLimit = Math.max(0, r.getInt("global-limit", 0));
            // In the Free edition any positive limit sets both limits to 0 and flags the crate for
            // the warning below.
            if (!premium && (playerLimit > 0 || globalLimit > 0)) { premiumUsed = true; playerLimit = 0; globalLimit = 0; }
            // Range.ONE is the fallback passed to Range.read for amount. Payout warnings are
            // labelled with the crate and reward ids.
            rewards.put(rid, new Reward(rid, weight, rarity, show, items, Range.read(r.get("amount"), Range.ONE),
                    r.getStringList("commands"), r.getStringList("messages"), r.getStringList("broadcast"),
                    r.getString("permission", ""), r.getBoolean("guaranteed", false), playerLimit, globalLimit,
                    r.getBoolean("hidden", false), amounts(r.getConfigurationSection("payouts"), at + ", reward «" + rid + "»")));
        }
        // The crate is still built and returned. Only this warning marks it.
        if (rewards.isEmpty()) warn(at + ": no rewards; it cannot be opened.");
        if (!premium && premiumUsed) {
            warn(at + ": pity, reward limits and rerolls are Premium features; they stay off in the Free edition.");
        }

        List<Crate.Milestone> milestones = new ArrayList<>();
        ConfigurationSection ms = y.getConfigurationSection("milestones");
        if (ms != null) for (String k : ms.getKeys(false)) {
            ConfigurationSection m = ms.getConfigurationSection(k);
            // every must be positive: a repeatable milestone divides by it.
            if (m == null || m.getInt("every", 0) <= 0) { warn(at + ": milestone «" + k + "» needs a positive every; skipped."); continue; }
            // The value read here is known to be positive, because the check above already skipped
            // any milestone with every of 0 or less.
            milestones.add(new Crate.Milestone(m.getInt("every"), m.getBoolean("repeatable", false),
                    m.getStringList("commands"), m.getStringList("messages")));
        }

        Map<String, Integer> rerollGroups = new LinkedHashMap<>();
        ConfigurationSection gs = y.getConfigurationSection("reroll-groups");
        // Deep keys, because a group is a permission and its dots nest in YAML.
        if (gs != null && premium) for (String k : gs.getKeys(true)) {
            if (!gs.isConfigurationSection(k)) rerollGroups.put(k, Math.max(0, gs.getInt(k)));
        }

        Crate.Pity pity = null;
        ConfigurationSection ps = y.getConfigurationSection("pity");
        if (ps != null && premium) {
            // The rarity is lower-cased to match the keys of readRarities.
            pity = new Crate.Pity(ps.getString("rarity", "").toLowerCase(Locale.ROOT), ps.getInt("after", 0));
            if (!rarities.containsKey(pity.rarity())) {
                warn(at + ": pity names the unknown rarity «" + pity.rarity() + "»; pity is off.");
                pity = null;
            }
        }

        ConfigurationSection nk = y.getConfigurationSection("no-key");
        // Without a no-key section this field stays null. Inside the section, knockback defaults
        // to 0 and sound to an empty string.
        Crate.NoKey noKey = nk == null ? null : new Crate.NoKey(nk.getDouble("knockback", 0), nk.getString("sound", ""));

        Set<String> worlds = new HashSet<>();
        // World names are stored lower-cased. Without a worlds list the set is empty.
        for (String w : y.getStringList("worlds")) worlds.add(w.toLowerCase(Locale.ROOT));
        // xp-levels and daily-limit are kept at 0 or more, costs go through amounts with the crate
        // label, and show-chances defaults to true.
        Crate.Extras extras = new Crate.Extras(worlds, Math.max(0, y.getInt("xp-levels", 0)),
                amounts(y.getConfigurationSection("costs"), at), Math.max(0, y.getInt("daily-limit", 0)),
                y.getBoolean("show-chances", true));

        // key-cost defaults to 1 and is kept at 0 or more. mass-open-limit is at least 1, so 0 or
        // a negative value gives 1. reroll is on only in Premium, and preview-title falls back to
        // the display name.
        return new Crate(id, name, key, y.getStringList("hologram.lines"), y.getDouble("hologram.height", 1.3),
                idle(y.getConfigurationSection("idle"), at, vars), Math.max(0, y.getInt("key-cost", 1)),
                y.getString("permission", ""), Math.max(0, y.getInt("cooldown-seconds", 0)),
                y.getBoolean("requires-free-slot", false), y.getBoolean("mass-open", true),
                Math.max(1, y.getInt("mass-open-limit", 64)), animation,
                Range.read(y.get("rewards-per-opening"), Range.ONE), rewards, milestones,
                premium && y.getBoolean("reroll", false), rerollGroups, y.getString("preview-title", name),
                pity, noKey, extras, file, model(y.getConfigurationSection("model"), at, vars));
    }

    private ItemStack item(ConfigurationSection s, String path, Map<String, String> vars) {
        // Every item read in this class passes through here with the plugin's logger.
        return Items.read(s.getConfigurationSection(path), vars, plugin.getLogger());
    }

    private Crate.Idle idle(ConfigurationSection s, String at, Map<String, String> vars) {
        // Without an idle section the crate has no idle display.
        if (s == null) return null;
        // Without an item section the idle display is only its particles.
        return new Crate.Idle(s.isConfigurationSection("item") ? item(s, "item", vars) : null,
                s.getDouble("height", 0.6), (float) s.getDouble("spin", 0), s.getDouble("bob", 0),
                (float) s.getDouble("scale", 1), particles(s.getConfigurationSection("particles"), at));
    }

    private Crate.Particles particles(ConfigurationSection s, String at) {
        if (s == null) return null;
        Particle type;
        try {
            // The name is upper-cased, so end_rod works. valueOf throws IllegalArgumentException
            // for a name the Particle enum lacks.
            type = Particle.valueOf(s.getString("type", "END_ROD").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            warn(at + ": unknown particle «" + s.getString("type") + "»; no idle particles.");
            return null;
        }
        Color color = null;
        // Only dust takes a colour (white when none is set); particles that need other data are refused.
        if (type.getDataType() == Particle.DustOptions.class) {
            try {
                String hex = s.getString("color", "#ffffff");
                // For example, #ff8800 loses its # and parses to 0xFF8800. The mask keeps the low
                // 24 bits that fromRGB accepts, so -1 gives 0xFFFFFF. A value too large for an int
                // throws NumberFormatException and falls back to white.
                color = Color.fromRGB(Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16) & 0xFFFFFF);
            } catch (NumberFormatException e) {
                warn(at + ": particle color «" + s.getString("color") + "» is not hex like #ff8800; using white.");
                color = Color.WHITE;
            }
        } else if (type.getDataType() != Void.class) {
            warn(at + ": the particle " + type + " needs data that idle particles do not support; no idle particles.");
            return null;
        }
        // The shape is upper-cased. It and the numbers (radius 0.8, height 0.2, amount 8, every 4
        // by default) are passed on as read.
        return new Crate.Particles(type, s.getString("shape", "CIRCLE").toUpperCase(Locale.ROOT),
                s.getDouble("radius", 0.8), s.getDouble("height", 0.2), s.getInt("amount", 8), s.getInt("every", 4), color);
    }

    private Crate.Model model(ConfigurationSection s, String at, Map<String, String> vars) {
        if (s == null) return null;
        // This local plugin is the model key and shadows the field inside this method. item()
        // still reaches the field.
        String plugin = Models.key(s.getString("plugin"));
        String id = s.getString("id", "");
        if (!Models.valid(plugin)) {
            warn(at + ": unknown model plugin «" + s.getString("plugin") + "» (bettermodel, modelengine or item); no model.");
            return null;
        }
        // The item model is the only kind that may go without an id.
        if (id.isEmpty() && !plugin.equals("item")) {
            warn(at + ": the model has no id; no model.");
            return null;
        }
        // A model plugin that is not enabled only gives a warning, and the model is still
        // returned.
        if (!Models.available(plugin)) warn(at + ": the model «" + id + "» needs " + Models.pluginName(plugin) + ", which is not enabled.");
        // AnimationDef.vector gets the zero vector as the fallback for the offset.
        Vector offset = AnimationDef.vector(s.getString("offset"), new Vector());
        return new Crate.Model(plugin, id, offset.getX(), offset.getY(), offset.getZ(),
                s.getString("animations.idle", "idle"), s.getString("animations.open", "open"), s.getString("animations.close", "close"),
                s.isConfigurationSection("item") ? item(s, "item", vars) : new ItemStack(Material.CHEST),
                s.isConfigurationSection("open-item") ? item(s, "open-item", vars) : null, (float) s.getDouble("scale", 1));
    }

    /** A currency-to-amount section (costs, payouts); unknown currencies and amounts of zero or less are skipped. */
    private Map<String, Double> amounts(ConfigurationSection s, String at) {
        Map<String, Double> r = new LinkedHashMap<>();
        if (s != null) for (String k : s.getKeys(false)) {
            // getDouble gives the default 0 for a value that is not a number. For example, money:
            // lots is then skipped, and the warning shows lots.
            double v = s.getDouble(k, 0);
            if (!Currencies.valid(k) || v <= 0) {
                warn(at + ": «" + k + ": " + s.get(k) + "» needs money, points, tokens or coins:<id> and a positive amount; ignored.");
                continue;
            }
            // A currency whose plugin is unavailable is still kept, with a warning.
            if (!Currencies.available(k)) warn(at + ": «" + k + "» needs " + Currencies.pluginOf(k) + ", which is not available.");
            r.put(k, v);
        }
        return r;
    }

    private void warn(String text) {
        // Every problem found by the loader goes to the plugin's log at warning level.
        plugin.getLogger().warning(text);
    }
}
