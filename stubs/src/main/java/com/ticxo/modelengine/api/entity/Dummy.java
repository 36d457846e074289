// Stand-in for ModelEngine's dummy entity as GalleLix calls it by reflection, not part of GalleLix: a place to show
// a model at, with no entity of its own.
package com.ticxo.modelengine.api.entity;

import org.bukkit.Location;

public class Dummy implements BaseEntity {
    private Location location;

    public void setLocation(Location location) { this.location = location.clone(); }

    @Override public Location getLocation() { return location.clone(); }

    public void setRemoved(boolean removed) {}
}
