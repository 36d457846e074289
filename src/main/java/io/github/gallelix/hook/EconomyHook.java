/*
 * Wraps the Vault economy service for balance checks, withdrawals, deposits and price formatting,
 * and returns 0, false or a plain number when Vault or an economy provider is absent.
 */
package io.github.gallelix.hook;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Thin view over Vault's economy. */
public final class EconomyHook {

    private EconomyHook() { }

    public static boolean available() {
        // Both checks are needed, because Vault can be enabled with no economy registered.
        return Bukkit.getPluginManager().isPluginEnabled("Vault") && WithVault.economy() != null;
    }

    public static boolean has(Player player, double amount) {
        // Non-positive amounts pass even without an economy.
        return amount <= 0 || available() && WithVault.economy().has(player, amount);
    }

    public static double balance(Player player) {
        return available() ? WithVault.economy().getBalance(player) : 0;
    }

    /** Takes money from the player; {@code true} when the transaction went through. */
    public static boolean charge(Player player, double amount) {
        if (amount <= 0) return true;
        // Zero or negative charges succeed without a transaction; otherwise a missing economy
        // means failure, never a free pass.
        return available() && WithVault.economy().withdrawPlayer(player, amount).transactionSuccess();
    }

    /** Pays money to the player; {@code true} when the transaction went through. */
    public static boolean deposit(OfflinePlayer player, double amount) {
        if (amount <= 0) return true;
        return available() && WithVault.economy().depositPlayer(player, amount).transactionSuccess();
    }

    public static String format(double amount) {
        if (available()) {
            try {
                // If the provider's format throws, the plain form below is used, giving 500 for
                // 500.0 and 2.50 for 2.5.
                return WithVault.economy().format(amount);
            } catch (RuntimeException ignored) {
                // fall through to a plain format
            }
        }
        return amount == Math.rint(amount)
                ? Long.toString((long) amount)
                : String.format(Locale.ROOT, "%.2f", amount);
    }

    /** Isolated so the plugin still loads and runs when Vault is absent. */
    private static final class WithVault {
        static Economy economy() {
            // The provider is looked up on every call, so an economy registered after startup is
            // picked up.
            RegisteredServiceProvider<Economy> rsp =
                    Bukkit.getServicesManager().getRegistration(Economy.class);
            return rsp == null ? null : rsp.getProvider();
        }
    }
}
