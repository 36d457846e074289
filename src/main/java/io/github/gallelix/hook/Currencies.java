/*
 * Maps a currency key to one of four back ends and reads, checks, charges, pays and formats
 * amounts in it. Keys are money, points, tokens, or coins: followed by a currency id, and any key
 * other than the first three is handled as the coins form. Money goes through EconomyHook and the
 * rest through Reflect calls on each provider's API. Every provider failure is caught and turned
 * into 0, false or a logged warning rather than thrown. Callers check has before take, and take
 * confirms the charge itself where the provider's call returns no result.
 */
package io.github.gallelix.hook;

import java.util.Locale;
import java.util.OptionalLong;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Reads and pays the currencies a key can cost: {@code money} (Vault), {@code points}
 * (PlayerPoints), {@code tokens} (TokenManager) or any CoinsEngine currency as
 * {@code coins:<currency-id>}. Every call is guarded and reflective where needed, so the
 * plugin runs without any of them installed.
 */
public final class Currencies {

    public static final String MONEY = "money";
    public static final String POINTS = "points";
    public static final String TOKENS = "tokens";
    public static final String COINS = "coins:";

    private Currencies() { }

    /** Whether the key is written in a supported form. */
    public static boolean valid(String key) {
        // A bare coins: prefix is rejected because an id must follow it: coins:gems passes, but
        // coins: alone does not.
        return MONEY.equals(key) || POINTS.equals(key) || TOKENS.equals(key)
                || key.startsWith(COINS) && key.length() > COINS.length();
    }

    /** The plugin that provides this currency. */
    public static String pluginOf(String key) {
        if (MONEY.equals(key)) return "Vault";
        if (POINTS.equals(key)) return "PlayerPoints";
        if (TOKENS.equals(key)) return "TokenManager";
        // Every other key, valid or not, maps to the coins provider.
        return "CoinsEngine";
    }

    /** Whether the currency's provider is installed, enabled and reachable right now. */
    public static boolean available(String key) {
        // Money skips the plugin-enabled check below because EconomyHook.available makes it and
        // also requires a registered economy.
        if (MONEY.equals(key)) return EconomyHook.available();
        if (!Bukkit.getPluginManager().isPluginEnabled(pluginOf(key))) return false;
        if (key.startsWith(COINS)) {
            // A CoinsEngine currency that is not registered should not pass the check.
            try {
                return coinsCurrency(key.substring(COINS.length())) != null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                return false;
            }
        }
        return true;
    }

    /** A player's balance in this currency, or 0 when it cannot be read. */
    public static double balance(Player player, String key) {
        try {
            if (MONEY.equals(key)) return EconomyHook.balance(player);
            if (POINTS.equals(key)) {
                Object v = Reflect.call(pointsApi(), "look", player.getUniqueId());
                // Null or non-numeric results read as 0.
                return v instanceof Number n ? n.doubleValue() : 0;
            }
            if (TOKENS.equals(key)) {
                Object v = Reflect.call(tokenManager(), "getTokens", player);
                // The tokens call may return an OptionalLong; an empty one counts as 0.
                if (v instanceof OptionalLong o) return o.orElse(0);
                return v instanceof Number n ? n.doubleValue() : 0;
            }
            Object v = Reflect.call(coinsApi(), "getBalance", player, coinsCurrency(key.substring(COINS.length())));
            return v instanceof Number n ? n.doubleValue() : 0;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return 0;
        }
    }

    public static boolean has(Player player, String key, double amount) {
        // Non-positive amounts always pass, even with no provider. The 1e-9 slack absorbs
        // floating-point rounding, so a balance of 9.9999999999 covers a price of 10.
        return amount <= 0 || available(key) && balance(player, key) + 1.0E-9 >= amount;
    }

    /**
     * Removes the amount, returning {@code true} only when it was actually taken.
     * <p>For tokens and CoinsEngine currencies the balance is read around the call and
     * the real difference is what counts.
     */
    public static boolean take(Player player, String key, double amount) {
        if (amount <= 0) return true;
        try {
            if (MONEY.equals(key)) return EconomyHook.charge(player, amount);
            if (POINTS.equals(key)) {
                // Points are whole numbers, so the price is rounded up and 2.5 costs 3; success
                // requires the call to return Boolean.TRUE.
                return Boolean.TRUE.equals(Reflect.callNumeric(pointsApi(), "take",
                        player.getUniqueId(), (int) Math.ceil(amount)));
            }
            // The tokens and coins calls return no success flag that is used here, so success is
            // judged from balances read before and after.
            double before = balance(player, key);
            if (TOKENS.equals(key)) {
                Reflect.callNumeric(tokenManager(), "removeTokens", player, (long) Math.ceil(amount));
            } else {
                Reflect.callNumeric(coinsApi(), "removeBalance", player,
                        coinsCurrency(key.substring(COINS.length())), amount);
            }
            // Accepted when at least the whole part of the amount left the balance.
            double removed = before - balance(player, key);
            // For a price of 2.5, a drop of 2 passes and a drop of 1 fails.
            return removed + 1.0E-9 >= Math.floor(amount);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure is logged with the amount, key and player, and is reported as not taken.
            Bukkit.getLogger().warning("[GalleLix] Could not take " + amount + " " + key
                    + " from " + player.getName() + ": " + e);
            return false;
        }
    }

    /** Adds to an offline-safe target; Tokens only accept online players. */
    public static boolean give(OfflinePlayer player, String key, double amount) {
        if (amount <= 0) return true;
        try {
            if (MONEY.equals(key)) return EconomyHook.deposit(player, amount);
            if (POINTS.equals(key)) {
                // Payouts round down to whole points, so 2.5 pays 2.
                return Boolean.TRUE.equals(Reflect.callNumeric(pointsApi(), "give", player.getUniqueId(),
                        (int) Math.floor(amount)));
            }
            if (TOKENS.equals(key)) {
                // Tokens are paid only to an online Player, rounded down; an offline target is
                // logged and reported as failed.
                if (player instanceof Player online) {
                    Reflect.callNumeric(tokenManager(), "addTokens", online, (long) Math.floor(amount));
                    return true;
                }
                Bukkit.getLogger().warning("[GalleLix] Tokens can only be paid to online players; skipped for "
                        + player.getName());
                return false;
            }
            // Try the UUID variant first, then fall back to the online player.
            Object currency = coinsCurrency(key.substring(COINS.length()));
            try {
                Reflect.callNumeric(coinsApi(), "addBalance", player.getUniqueId(), currency, amount);
            } catch (NoSuchMethodException e) {
                if (!(player instanceof Player online)) throw e;
                Reflect.callNumeric(coinsApi(), "addBalance", online, currency, amount);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Bukkit.getLogger().warning("[GalleLix] Could not give " + amount + " " + key
                    + " to " + player.getName() + ": " + e);
            return false;
        }
    }

    /** A human price for messages and lore, e.g. "500 points". */
    public static String format(String key, double amount) {
        // Whole amounts print without decimals (500.0 gives 500), others with two decimals in the
        // root locale (2.5 gives 2.50).
        String number = amount == Math.rint(amount)
                ? Long.toString((long) amount)
                : String.format(Locale.ROOT, "%.2f", amount);
        // Money ignores the number above and uses the economy's own format.
        if (MONEY.equals(key)) return EconomyHook.format(amount);
        if (POINTS.equals(key)) return number + " points";
        if (TOKENS.equals(key)) return number + " tokens";
        // Coins use the currency id as the unit, so coins:gems with 5 gives 5 gems.
        return number + " " + key.substring(COINS.length());
    }

    private static Object pointsApi() throws ReflectiveOperationException {
        // A missing class is raised as ClassNotFoundException so callers'
        // ReflectiveOperationException handlers catch it; the API is fetched again on every call.
        Class<?> main = Reflect.find("org.black_ixx.playerpoints.PlayerPoints");
        if (main == null) throw new ClassNotFoundException("org.black_ixx.playerpoints.PlayerPoints");
        return Reflect.call(Reflect.call(main, "getInstance"), "getAPI");
    }

    private static Object tokenManager() throws ReflectiveOperationException {
        // The plugin instance itself serves as the target for the tokens calls.
        Object plugin = Bukkit.getPluginManager().getPlugin("TokenManager");
        if (plugin == null) throw new ClassNotFoundException("TokenManager is not installed");
        return plugin;
    }

    private static Class<?> coinsApi() throws ClassNotFoundException {
        // Returns the class rather than an instance; callers pass it as the target of
        // Reflect.call.
        Class<?> api = Reflect.find("su.nightexpress.coinsengine.api.CoinsEngineAPI");
        if (api == null) {
            throw new ClassNotFoundException("su.nightexpress.coinsengine.api.CoinsEngineAPI");
        }
        return api;
    }

    private static Object coinsCurrency(String id) throws ReflectiveOperationException {
        return Reflect.call(coinsApi(), "getCurrency", id);
    }
}
