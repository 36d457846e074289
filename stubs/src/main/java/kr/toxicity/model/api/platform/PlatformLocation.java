// Stand-in for BetterModel's location type as GalleLix calls it by reflection, not part of GalleLix.
package kr.toxicity.model.api.platform;

import org.bukkit.Location;

public record PlatformLocation(Location location) {}
