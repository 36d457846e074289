// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package com.destroystokyo.paper.profile;

public interface PlayerProfile {
    boolean completeFromCache();
    String getName();
}
