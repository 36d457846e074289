// Stand-in for the CoinsEngine plug-in's API as GalleLix calls it by reflection, not part of GalleLix: the currencies
// of CoinsEngine/currencies.txt, balances per player and currency kept in memory (host.StandIn).
package su.nightexpress.coinsengine.api;

import host.StandIn;
import java.util.UUID;
import org.bukkit.entity.Player;

public final class CoinsEngineAPI {
    private CoinsEngineAPI() {}

    public record Currency(String id) {}

    private static StandIn plugin() { return StandIn.of("CoinsEngine"); }

    public static Currency getCurrency(String id) { return plugin().known(id) ? new Currency(id) : null; }

    public static double getBalance(Player player, Currency currency) {
        return plugin().balance(player.getUniqueId() + ":" + currency.id());
    }

    public static boolean removeBalance(Player player, Currency currency, double amount) {
        return amount >= 0 && plugin().add(player.getUniqueId() + ":" + currency.id(), -amount);
    }

    public static boolean addBalance(UUID player, Currency currency, double amount) {
        return amount >= 0 && plugin().add(player + ":" + currency.id(), amount);
    }
}
