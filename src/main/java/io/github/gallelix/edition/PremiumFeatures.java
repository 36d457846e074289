package io.github.gallelix.edition;

import io.github.gallelix.GalleLix;
import io.github.gallelix.anim.AnimationDef;
import io.github.gallelix.anim.Engine;
import io.github.gallelix.anim.RunningAnimation;
import io.github.gallelix.crate.Crate;
import io.github.gallelix.crate.Reward;
import io.github.gallelix.data.sql.Database;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Seam to the Premium core, which is loaded reflectively by {@link Edition#detect}; in the
 * Free edition {@link Edition#features()} is {@code null}.
 */
public interface PremiumFeatures {

    /** The roulette animation for one open. */
    RunningAnimation createRoulette(Engine engine, Player player, Crate crate, AnimationDef def,
                                    List<Reward> rewards, Runnable onDone);

    /** The visual crate editor. */
    void openEditor(GalleLix plugin, Player player, Crate crate);

    /** The MySQL dialect for the storage layer. */
    Database.Dialect mysql();
}
