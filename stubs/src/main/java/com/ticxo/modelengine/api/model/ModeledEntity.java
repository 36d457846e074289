// Stand-in for ModelEngine's modeled entity as GalleLix calls it by reflection, not part of GalleLix: the models
// added to a base entity, each shown at its place.
package com.ticxo.modelengine.api.model;

import com.ticxo.modelengine.api.entity.BaseEntity;
import host.StandIn;
import java.util.ArrayList;
import java.util.List;

public final class ModeledEntity {
    private final StandIn plugin;
    private final BaseEntity base;
    private final List<ActiveModel> models = new ArrayList<>();
    private boolean destroyed;

    public ModeledEntity(StandIn plugin, BaseEntity base) {
        this.plugin = plugin;
        this.base = base;
    }

    public void addModel(ActiveModel model, boolean overrideHitbox) {
        model.entity = plugin.spawn(base.getLocation(), model.id, true);
        models.add(model);
    }

    public boolean isDestroyed() { return destroyed; }

    public void destroy() {
        destroyed = true;
        for (ActiveModel m : models) m.entity.remove();
    }
}
