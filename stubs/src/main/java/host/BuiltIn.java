// Stand-in for the PlaceholderAPI and Vault plug-ins as the console server runs them, not part of the plug-in:
// PlaceholderAPI's expansions live in me.clip.placeholderapi; Vault registers an in-memory economy.
package host;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

final class BuiltIn extends JavaPlugin {
    @Override public void onEnable() {
        // Real Vault registers no economy of its own. Here, enabling the plug-in named Vault
        // registers this in-memory Bank as the economy service.
        if (getName().equals("Vault")) ((HostServer) getServer()).services.put(Economy.class, new RegisteredServiceProvider<>(new Bank()));
    }

    /** Balances per player, starting at 0. */
    static final class Bank implements Economy {
        final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

        @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

        @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return fail(player, "Cannot withdraw negative funds");
            if (!has(player, amount)) return fail(player, "Insufficient funds");
            return new EconomyResponse(amount, balances.merge(player.getUniqueId(), -amount, Double::sum),
                    EconomyResponse.ResponseType.SUCCESS, null);
        }

        @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return fail(player, "Cannot deposit negative funds");
            return new EconomyResponse(amount, balances.merge(player.getUniqueId(), amount, Double::sum),
                    EconomyResponse.ResponseType.SUCCESS, null);
        }

        @Override public String format(double amount) { return String.format(Locale.ROOT, "%.2f", amount); }

        private EconomyResponse fail(OfflinePlayer player, String why) {
            return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, why);
        }
    }
}
