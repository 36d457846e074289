// Stand-in for ModelEngine's active model as GalleLix calls it by reflection, not part of GalleLix.
package com.ticxo.modelengine.api.model;

import host.StandIn;

public final class ActiveModel {
    final String id;
    StandIn.Model entity;

    public ActiveModel(String id) { this.id = id; }

    public boolean isDestroyed() { return entity != null && !entity.isValid(); }

    public AnimationHandler getAnimationHandler() { return new AnimationHandler(); }

    public final class AnimationHandler {
        /** The name of the animation now playing, or null when the model is not shown. */
        public String playAnimation(String name, double lerpIn, double lerpOut, double speed, boolean force) {
            if (entity == null || !entity.isValid()) return null;
            entity.play(name);
            return name;
        }

        public void stopAnimation(String name) {
            if (entity != null) entity.stop(name);
        }
    }
}
