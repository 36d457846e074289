// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

/**
 * Extends only HumanEntity and OfflinePlayer here; Bukkit's also extends Conversable and
 * PluginMessageRecipient, so this stub offers far fewer methods.
 */
public interface Player extends HumanEntity, OfflinePlayer {
    boolean isOnline();
    Block getTargetBlockExact(int maxDistance);
    boolean canSee(Player player);
    boolean isSneaking();
    void sendBlockChange(Location loc, BlockData block);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    void showEntity(Plugin plugin, Entity entity);
    void hideEntity(Plugin plugin, Entity entity);
    void setSpectatorTarget(Entity entity);
    Entity getSpectatorTarget();
    void playSound(Location location, String sound, float volume, float pitch);
    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    boolean performCommand(String command);
    int getLevel();
    void setLevel(int level);
    void saveData();
}
