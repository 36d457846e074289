// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
