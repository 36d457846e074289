// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no name, label or description here, unlike Bukkit's Command.
 */
public abstract class Command {
    private List<String> aliases = new ArrayList<>();
    private String permission;

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = aliases;
        return this;
    }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
