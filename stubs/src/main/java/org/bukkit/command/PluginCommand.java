// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command declared in plugin.yml, run by the executor its plug-in sets. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
