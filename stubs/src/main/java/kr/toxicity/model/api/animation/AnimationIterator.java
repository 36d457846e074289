// Stand-in for BetterModel's animation iterator types as GalleLix calls them by reflection, not part of GalleLix.
package kr.toxicity.model.api.animation;

public interface AnimationIterator {
    enum Type { LOOP, PLAY_ONCE, HOLD_ON_LAST }
}
