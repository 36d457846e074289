/*
 * The contract between Engine and an opening. Engine calls start once, tick every server tick
 * until it returns false, and finish when the opening is cut short. The default methods let
 * openings without a camera or menu ignore those events.
 */
package io.github.gallelix.anim;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * An opening in progress, ticked by the {@link Engine}.
 */
public interface RunningAnimation {

    Player player();

    /** Starts the opening. */
    void start();

    /** One tick; true while it goes on. */
    boolean tick();

    /** Ends the opening. With {deliver} false the rewards are not delivered. */
    void finish(boolean deliver);

    /** Whether the entity is this opening's camera. */
    default boolean isCamera(Entity e) { return false; }

    /** Called when this opening's menu is closed. */
    default void menuClosed() {}
}
