// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only part of Bukkit's Server, so an implementation here needs just these methods.
 */
public interface Server {
    String getName();
    String getVersion();
    boolean getOnlineMode();
    int getPort();
    Logger getLogger();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    PlayerProfile createProfile(UUID id);
    World getWorld(String name);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
    PluginCommand getPluginCommand(String name);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    int broadcast(Component message);
}
