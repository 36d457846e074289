// Stand-in for the BetterModel plug-in's API as GalleLix calls it by reflection, not part of GalleLix: the models of
// BetterModel/models, shown as MODEL entities to the players a tracker is spawned for (host.StandIn).
package kr.toxicity.model.api;

import host.StandIn;
import kr.toxicity.model.api.animation.AnimationIterator;
import kr.toxicity.model.api.animation.AnimationModifier;
import kr.toxicity.model.api.platform.PlatformLocation;
import kr.toxicity.model.api.platform.PlatformPlayer;
import org.bukkit.Bukkit;

public final class BetterModel {
    private BetterModel() {}

    public static Renderer modelOrNull(String id) {
        StandIn plugin = StandIn.of("BetterModel");
        return plugin != null && plugin.known(id) ? new Renderer(plugin, id) : null;
    }

    public record Renderer(StandIn plugin, String id) {
        public Tracker create(PlatformLocation at) { return new Tracker(plugin, plugin.spawn(at.location(), id, false)); }
    }

    public static final class Tracker {
        private final StandIn plugin;
        private final StandIn.Model model;

        private Tracker(StandIn plugin, StandIn.Model model) {
            this.plugin = plugin;
            this.model = model;
        }

        public boolean isClosed() { return !model.isValid(); }

        public void close() { model.remove(); }

        public void spawn(PlatformPlayer player) { player.player().showEntity(plugin, model); }

        public void remove(PlatformPlayer player) { player.player().hideEntity(plugin, model); }

        /** A PLAY_ONCE animation lasts a second, then done runs. */
        public boolean animate(String animation, AnimationModifier modifier, Runnable done) {
            if (isClosed()) return false;
            model.play(animation);
            if (modifier.type() == AnimationIterator.Type.PLAY_ONCE) Bukkit.getScheduler().runTaskLater(plugin, () -> {
                model.stop(animation);
                done.run();
            }, 20);
            return true;
        }

        public void stopAnimation(String animation) { model.stop(animation); }
    }
}
