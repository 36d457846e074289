// Stand-in for BetterModel's animation modifier as GalleLix calls it by reflection, not part of GalleLix.
package kr.toxicity.model.api.animation;

public record AnimationModifier(AnimationIterator.Type type) {
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private AnimationIterator.Type type;

        public Builder type(AnimationIterator.Type type) {
            this.type = type;
            return this;
        }

        public AnimationModifier build() { return new AnimationModifier(type); }
    }
}
