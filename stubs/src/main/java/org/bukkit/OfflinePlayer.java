// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean hasPlayedBefore();
}
