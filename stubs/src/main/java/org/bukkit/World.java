// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit;

import java.util.List;
import java.util.function.Consumer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Declares only a few of Bukkit's World methods.
 */
public interface World {
    String getName();
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
    List<Player> getPlayers();
    LightningStrike strikeLightningEffect(Location loc);
    boolean isChunkLoaded(int x, int z);
    Entity dropItemNaturally(Location location, ItemStack item);
}
