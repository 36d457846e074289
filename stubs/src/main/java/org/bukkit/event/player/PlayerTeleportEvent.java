// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's event, it holds no from or to location and only three causes.
 */
public class PlayerTeleportEvent extends Event implements Cancellable {
    private final Player player;
    private final TeleportCause cause;
    private boolean cancelled;

    public PlayerTeleportEvent(Player player, TeleportCause cause) {
        this.player = player;
        this.cause = cause;
    }

    public Player getPlayer() { return player; }

    public TeleportCause getCause() { return cause; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public enum TeleportCause { PLUGIN, COMMAND, SPECTATE }
}
