// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Paper's event, this stub declares no handler list.
 */
public class PlayerStopSpectatingEntityEvent extends Event implements Cancellable {
    private final Player player;
    private final Entity spectatorTarget;
    private boolean cancelled;

    public PlayerStopSpectatingEntityEvent(Player player, Entity spectatorTarget) {
        this.player = player;
        this.spectatorTarget = spectatorTarget;
    }

    public Player getPlayer() { return player; }

    public Entity getSpectatorTarget() { return spectatorTarget; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
