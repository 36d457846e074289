// Stand-in for the ModelEngine plug-in's API as GalleLix calls it by reflection, not part of GalleLix: the blueprints
// of ModelEngine/blueprints, shown as MODEL entities to everyone (host.StandIn).
package com.ticxo.modelengine.api;

import com.ticxo.modelengine.api.entity.BaseEntity;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;
import host.StandIn;

public final class ModelEngineAPI {
    private ModelEngineAPI() {}

    /** The id of a known blueprint, or null. */
    public static String getBlueprint(String id) { return StandIn.of("ModelEngine").known(id) ? id : null; }

    public static ModeledEntity createModeledEntity(BaseEntity base) { return new ModeledEntity(StandIn.of("ModelEngine"), base); }

    public static ActiveModel createActiveModel(String id) {
        if (getBlueprint(id) == null) throw new IllegalArgumentException("No blueprint named " + id);
        return new ActiveModel(id);
    }
}
