// Stand-in for ModelEngine's base entity type as GalleLix calls it by reflection, not part of GalleLix.
package com.ticxo.modelengine.api.entity;

import org.bukkit.Location;

public interface BaseEntity {
    Location getLocation();
}
