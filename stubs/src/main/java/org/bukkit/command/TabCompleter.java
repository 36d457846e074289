// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
