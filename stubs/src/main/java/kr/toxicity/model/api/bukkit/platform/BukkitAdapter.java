// Stand-in for BetterModel's Bukkit adapter as GalleLix calls it by reflection, not part of GalleLix.
package kr.toxicity.model.api.bukkit.platform;

import kr.toxicity.model.api.platform.PlatformLocation;
import kr.toxicity.model.api.platform.PlatformPlayer;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static PlatformLocation adapt(Location location) { return new PlatformLocation(location); }

    public static PlatformPlayer adapt(Player player) { return new PlatformPlayer(player); }
}
