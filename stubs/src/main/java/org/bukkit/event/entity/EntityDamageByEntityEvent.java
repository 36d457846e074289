// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Only the damager; Bukkit's extends EntityDamageEvent with victim and damage.
 */
public class EntityDamageByEntityEvent extends Event implements Cancellable {
    private final Entity damager;
    private boolean cancelled;

    public EntityDamageByEntityEvent(Entity damager) {
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
