// Stand-in for the TokenManager plug-in as GalleLix calls it by reflection, not part of GalleLix: whole tokens per
// player, kept in memory (host.StandIn).
package tokenmanager;

import host.StandIn;
import org.bukkit.entity.Player;

public final class TokenManager extends StandIn {
    public long getTokens(Player player) { return (long) balance(player.getUniqueId().toString()); }

    public boolean addTokens(Player player, long tokens) { return tokens >= 0 && add(player.getUniqueId().toString(), tokens); }

    public boolean removeTokens(Player player, long tokens) { return tokens >= 0 && add(player.getUniqueId().toString(), -tokens); }
}
