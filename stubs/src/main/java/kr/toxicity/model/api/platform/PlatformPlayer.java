// Stand-in for BetterModel's player type as GalleLix calls it by reflection, not part of GalleLix.
package kr.toxicity.model.api.platform;

import org.bukkit.entity.Player;

public record PlatformPlayer(Player player) {}
