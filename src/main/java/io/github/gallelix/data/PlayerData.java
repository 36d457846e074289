/*
 * Keeps one player's crate state in memory and turns it into YAML text and back through Bukkit's
 * YamlConfiguration. toText runs write on a fresh configuration and saves it to a string, while
 * fromText loads text and passes it to read, which builds a new instance and throws
 * InvalidConfigurationException when stored items cannot be read. The mutators addKeys, addOpening
 * and addToday all end in markDirty, and mergeFrom folds a second instance into this one. The
 * daily counts only hold for the epoch day kept in day. The three in-flight records (inProgress,
 * claim, transfer) decide whether recordServer is written.
 */
package io.github.gallelix.data;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Everything the plugin stores about one player: their keys, how many openings of each crate they
 * have made, the cooldowns still running, the rewards they won, the items and commands still owed,
 * their pity, today's openings, and an opening, claim or key transfer in flight.
 *
 * Nothing here saves anything. It reads and writes memory and text.
 */
public final class PlayerData {

    /**
     * Fixed when the object is built and never written into the YAML; read and fromText take it
     * from their caller instead.
     */
    public final UUID uuid;

    /** The keys this player holds, by crate id. */
    public final Map<String, Integer> keys = new ConcurrentHashMap<>();
    /** How many keys this player has opened, by crate id. */
    public final Map<String, Integer> openings = new ConcurrentHashMap<>();
    /** The cooldowns still running, by crate id, as the instant they run out. */
    public final Map<String, Long> cooldowns = new HashMap<>();
    /** How often this player has won each reward, by reward id. */
    public final Map<String, Integer> won = new ConcurrentHashMap<>();
    /** Awarded items not yet handed over to the player. */
    public final List<ItemStack> pending = new ArrayList<>();
    /** Console commands owed to the player, kept until they can be run. */
    public final List<String> pendingCommands = new ArrayList<>();
    /** Pity counters, by crate id. */
    public final Map<String, Integer> pity =
            new ConcurrentHashMap<>();
    /** Openings made today, by crate id. */
    public final Map<String, Integer> daily = new ConcurrentHashMap<>();
    /**
     * Starts as the epoch day on which the object was built, and openingsToday compares it with
     * the current day to decide whether daily still counts. Being volatile, a new value is visible
     * to other threads.
     */
    private volatile long day = today();

    /** An opening already paid for that the player has not yet seen through. */
    public InProgress inProgress;

    /** One opening in progress: its id, crate, rolls, items, physical keys spent, and whether it was a mass opening. */
    public record InProgress(String id, String crate, List<List<String>> rolls, List<ItemStack> items, int physical, boolean mass) {}

    /** A claim of items not yet fully handed over. */
    public Claim claim;

    /** One claim: its id, the original item, and what is still left of it. */
    public record Claim(String id, ItemStack original, ItemStack rest) {}

    /** A key transfer not yet settled. */
    public Transfer transfer;

    /** One key transfer: its id, crate, amount, and whether it is a withdrawal. */
    public record Transfer(String id, String crate, int amount, boolean withdrawal) {}

    /** The server the saved records were written against; only saved while a record is held. */
    public String recordServer;

    /** True once this page changed and has not yet been saved. */
    volatile boolean dirty;

    /** The operations applied to this player. */
    final Set<Long> appliedOps = ConcurrentHashMap.newKeySet();
    /** The operations applied since the page was last saved. */
    final Set<Long> unsavedOps = ConcurrentHashMap.newKeySet();

    public PlayerData(UUID uuid) {
        this.uuid = uuid;
    }

    /** This page changed and needs to be saved. */
    public void markDirty() {
        dirty = true;
    }

    /** How many keys this player holds for a crate. */
    public int keys(String crate) {
        return keys.getOrDefault(crate, 0);
    }

    /**
     * Adds to a player's keys for a crate. The result is clamped between nothing and the largest
     * int, rather than being allowed to overflow into a negative count. A count of nothing removes
     * the entry.
     */
    public void addKeys(String crate, int n) {
        // The sum is widened to long before clamping, so it cannot wrap. With 5 keys and n = -8
        // the result is -3, clamped to 0, and the entry is removed. With Integer.MAX_VALUE - 1
        // keys and n = 10 it is clamped to Integer.MAX_VALUE.
        int v = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) keys(crate) + n));
        if (v == 0) keys.remove(crate); else keys.put(crate, v);
        markDirty();
    }

    /** Records openings against a crate, and gives back the total. */
    public int addOpening(String crate, int n) {
        // Unlike addKeys there is no clamping, and an entry stays in the map even when its total
        // is zero, so empty() still counts it.
        int v = openings.getOrDefault(crate, 0) + n;
        openings.put(crate, v);
        markDirty();
        return v;
    }

    /** Today's date as an epoch day. */
    private static long today() {
        return LocalDate.now().toEpochDay();
    }

    /** How many times this player has opened a crate today, rolling the window over when the day has. */
    public int openingsToday(String crate) {
        // Rolls the window over before reading: when the stored day differs, day moves to today
        // and every crate's daily count is cleared.
        if (day != today()) {
            day = today();
            daily.clear();
        }
        return daily.getOrDefault(crate, 0);
    }

    /** How many times this player has opened a crate today, without changing anything. */
    public int openingsTodayRead(String crate) {
        // Gives 0 for a stale day but leaves day and daily untouched, so the old counts stay in
        // the map until a call to openingsToday or addToday rolls them over.
        return day == today() ? daily.getOrDefault(crate, 0) : 0;
    }

    /** Records openings against a crate for today. */
    public void addToday(String crate, int n) {
        // openingsToday runs first, so a rollover clears yesterday's counts before the new one is
        // stored. For example, 3 yesterday plus n = 1 today stores 1, not 4.
        daily.put(crate, openingsToday(crate) + n);
        markDirty();
    }

    /** True once nothing in this page needs keeping. */
    boolean empty() {
        // Only the stored maps, lists and records are checked; recordServer, dirty and the op sets
        // do not count.
        return keys.isEmpty() && openings.isEmpty() && cooldowns.isEmpty() && won.isEmpty()
                && pending.isEmpty() && pendingCommands.isEmpty() && pity.isEmpty()
                && daily.isEmpty() && inProgress == null && claim == null && transfer == null;
    }

    // -------------------------------------------------------------------------------- serialisation

    /** A won id as a config key: its first '.' becomes ':' so it does not split the path. */
    private static String wonKey(String k) {
        // For example, "rare.sword" becomes "rare:sword". Only the first '.' is replaced, and
        // wonId turns the first ':' back into '.'.
        int i = k.indexOf('.');
        return i < 0 ? k : k.substring(0, i) + ":" + k.substring(i + 1);
    }

    /** A config key back into a won id. */
    private static String wonId(String key) {
        int i = key.indexOf(':');
        return i < 0 ? key : key.substring(0, i) + "." + key.substring(i + 1);
    }

    /**
     * Turns a list read back out of the store into the items it held. An entry that is not an item
     * is not dropped; the whole list is refused.
     */
    private static List<ItemStack> items(List<?> list, String where)
            throws org.bukkit.configuration.InvalidConfigurationException {
        // A missing list (null) reads as no items. Entries come back as ItemStack only when
        // Bukkit's configuration serialisation could rebuild them.
        List<ItemStack> items = new ArrayList<>();
        if (list == null) return items;
        for (Object o : list) {
            if (o instanceof ItemStack item) items.add(item);
            else throw new org.bukkit.configuration.InvalidConfigurationException(
                    "an entry of '" + where + "' is not an item this server can read (saved by another Minecraft version?)");
        }
        return items;
    }

    /** Fills a configuration with this page. */
    void write(YamlConfiguration y) {
        // Cleared first so that, on a configuration already holding a page, a crate whose keys
        // fell to zero and left the map does not keep its old count.
        y.set("keys", null);
        keys.forEach((k, v) -> y.set("keys." + k, v));
        openings.forEach((k, v) -> y.set("opens." + k, v));
        cooldowns.forEach((k, v) -> y.set("cooldowns." + k, v));
        won.forEach((k, v) -> y.set("won." + wonKey(k), v));
        pity.forEach((k, v) -> y.set("pity." + k, v));
        // The day is written beside the counts so read can throw away another day's counts. When
        // there are no counts, the whole section is removed.
        y.set("daily", null);
        if (!daily.isEmpty()) {
            y.set("daily.day", day);
            daily.forEach((k, v) -> y.set("daily.crates." + k, v));
        }
        // Each list is copied, so the configuration holds a snapshot. pending is always written,
        // even when empty, while pending-commands is removed when empty.
        y.set("pending", new ArrayList<>(pending));
        y.set("pending-commands", pendingCommands.isEmpty() ? null : new ArrayList<>(pendingCommands));
        y.set("in-progress", null);
        if (inProgress != null) {
            y.set("in-progress.id", inProgress.id());
            y.set("in-progress.crate", inProgress.crate());
            // Each roll is joined with commas into one string, which read splits again on ','. For
            // example, ["a","b"] becomes "a,b", and an empty roll becomes "".
            List<String> t = new ArrayList<>();
            for (List<String> roll : inProgress.rolls()) t.add(String.join(",", roll));
            y.set("in-progress.rolls", t);
            y.set("in-progress.items", new ArrayList<>(inProgress.items()));
            y.set("in-progress.physical-keys", inProgress.physical());
            y.set("in-progress.mass", inProgress.mass());
        }
        y.set("claim", null);
        if (claim != null) {
            y.set("claim.id", claim.id());
            y.set("claim.original", claim.original());
            y.set("claim.rest", claim.rest());
        }
        y.set("key-transfer", null);
        if (transfer != null) {
            y.set("key-transfer.id", transfer.id());
            y.set("key-transfer.crate", transfer.crate());
            y.set("key-transfer.amount", transfer.amount());
            y.set("key-transfer.withdraw", transfer.withdrawal());
        }
        // recordServer is only written while one of the three records exists; otherwise the key is
        // removed.
        y.set("record-server", inProgress == null && claim == null && transfer == null ? null : recordServer);
    }

    /**
     * Reads a page back. Refuses one whose items, or whose claim's items, will not read back, rather
     * than handing the player part of what is in the file. Expired cooldowns and another day's
     * openings are left out.
     */
    static PlayerData read(UUID uuid, YamlConfiguration y) throws org.bukkit.configuration.InvalidConfigurationException {
        // Opening counts are read from "opens", the name write uses, not from a key called
        // openings.
        PlayerData d = new PlayerData(uuid);
        readIntegers(y.getConfigurationSection("keys"), d.keys);
        readIntegers(y.getConfigurationSection("opens"), d.openings);
        readIntegers(y.getConfigurationSection("pity"), d.pity);
        // daily.day defaults to -1, so a file without it loads no daily counts. The new instance's
        // own day is already today.
        if (y.getLong("daily.day", -1) == today()) readIntegers(y.getConfigurationSection("daily.crates"), d.daily);
        ConfigurationSection c = y.getConfigurationSection("cooldowns");
        if (c != null) {
            // Cooldown ends are compared with System.currentTimeMillis, so they are epoch
            // milliseconds. An end at or before now is dropped on load.
            long now = System.currentTimeMillis();
            for (String k : c.getKeys(false)) {
                long end = c.getLong(k);
                if (end > now) d.cooldowns.put(k, end);
            }
        }
        ConfigurationSection w = y.getConfigurationSection("won");
        if (w != null) for (String k : w.getKeys(false)) d.won.put(wonId(k), w.getInt(k));
        d.pendingCommands.addAll(y.getStringList("pending-commands"));
        // items throws before anything is returned, so one unreadable pending entry fails the
        // whole read instead of loading part of the list.
        d.pending.addAll(items(y.getList("pending"), "pending"));
        ConfigurationSection e = y.getConfigurationSection("in-progress");
        // An in-progress section without an id is ignored. A missing crate reads as "", missing
        // physical-keys as 0, and missing mass as false.
        if (e != null && e.getString("id") != null) {
            List<List<String>> rolls = new ArrayList<>();
            for (String t : e.getStringList("rolls"))
                rolls.add(t.isEmpty() ? List.of() : List.of(t.split(",")));
            List<ItemStack> items = items(e.getList("items"), "in-progress.items");
            d.inProgress = new InProgress(e.getString("id"), e.getString("crate", ""), rolls, items,
                    e.getInt("physical-keys"), e.getBoolean("mass"));
        }
        ConfigurationSection r = y.getConfigurationSection("claim");
        if (r != null && r.getString("id") != null) {
            // The original must be an item; the rest may be missing, but if present must be an item.
            Object original = r.get("original"), rest = r.get("rest");
            // A null rest is allowed through and stored in the Claim as null.
            if (!(original instanceof ItemStack) || (rest != null && !(rest instanceof ItemStack)))
                throw new org.bukkit.configuration.InvalidConfigurationException(
                        "an item of 'claim' is not an item this server can read (saved by another Minecraft version?)");
            d.claim = new Claim(r.getString("id"), (ItemStack) original, (ItemStack) rest);
        }
        ConfigurationSection t = y.getConfigurationSection("key-transfer");
        // A transfer without an id, or with an amount of zero or less, is dropped.
        if (t != null && t.getString("id") != null && t.getInt("amount") > 0)
            d.transfer = new Transfer(t.getString("id"), t.getString("crate", ""), t.getInt("amount"), t.getBoolean("withdraw"));
        // Read whether or not a record was loaded, since write only leaves it in the file while
        // one exists.
        d.recordServer = y.getString("record-server");
        return d;
    }

    /** This page as text. */
    String toText() {
        // A fresh configuration, so the clearing steps in write have nothing to remove here.
        YamlConfiguration y = new YamlConfiguration();
        write(y);
        return y.saveToString();
    }

    /** Reads a page back out of its stored text. Empty or missing is an empty page. */
    static PlayerData fromText(UUID uuid, String text) throws org.bukkit.configuration.InvalidConfigurationException {
        // Blank or null text gives a new page with nothing in it. Malformed YAML makes
        // loadFromString throw InvalidConfigurationException.
        if (text == null || text.isBlank()) return new PlayerData(uuid);
        YamlConfiguration y = new YamlConfiguration();
        y.loadFromString(text);
        return read(uuid, y);
    }

    /**
     * Folds another page into this one. Counts are added, pity and cooldowns take the larger, and a
     * record in flight is taken over only where this page holds none.
     */
    void mergeFrom(PlayerData o) {
        // Keys go through addKeys, so clamping and the removal of zero counts apply: 7 here plus 5
        // there gives 12. Openings and wins are summed with Integer::sum.
        o.keys.forEach((k, v) -> addKeys(k, v));
        o.openings.forEach((k, v) -> openings.merge(k, v, Integer::sum));
        o.won.forEach((k, v) -> won.merge(k, v, Integer::sum));
        o.pity.forEach((k, v) -> pity.merge(k, v, Math::max));
        o.cooldowns.forEach((k, v) -> cooldowns.merge(k, v, Math::max));
        // Daily counts are only added when both pages hold the same day; otherwise the other
        // page's daily counts are left out.
        if (o.day == day) o.daily.forEach((k, v) -> daily.merge(k, v, Integer::sum));
        // Pending items and commands are appended as they are, with no check for duplicates.
        pending.addAll(o.pending);
        pendingCommands.addAll(o.pendingCommands);
        boolean adopted = false;
        // Each record is adopted on its own. recordServer is taken from the other page only when
        // at least one record was adopted and this page has none.
        if (inProgress == null && o.inProgress != null) { inProgress = o.inProgress; adopted = true; }
        if (claim == null && o.claim != null) { claim = o.claim; adopted = true; }
        if (transfer == null && o.transfer != null) { transfer = o.transfer; adopted = true; }
        if (adopted && recordServer == null) recordServer = o.recordServer;
        // The page is marked dirty every time, even when the other page added nothing.
        markDirty();
    }

    /**
     * Copies every top-level entry of a section into the map. getInt gives 0 for a value that is
     * not a number, so such entries are stored as 0.
     */
    private static void readIntegers(ConfigurationSection s, Map<String, Integer> target) {
        if (s == null) return;
        for (String k : s.getKeys(false)) target.put(k, s.getInt(k));
    }
}
