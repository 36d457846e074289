// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String name);
}
