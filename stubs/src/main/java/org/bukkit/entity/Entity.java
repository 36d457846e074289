// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * Extends only CommandSender here; Bukkit's also extends PersistentDataHolder, Nameable and
 * Metadatable.
 */
public interface Entity extends CommandSender {
    PersistentDataContainer getPersistentDataContainer();
    void setPersistent(boolean persistent);
    void remove();
    boolean isValid();
    boolean isDead();
    boolean teleport(Location location);
    World getWorld();
    Location getLocation();
    double getX();
    double getY();
    double getZ();
    void setVisibleByDefault(boolean visible);
    void setSilent(boolean flag);
    void setInvulnerable(boolean flag);
    void setGravity(boolean gravity);
    void setGlowing(boolean flag);
    void setVelocity(Vector velocity);
    void setFallDistance(float distance);
}
