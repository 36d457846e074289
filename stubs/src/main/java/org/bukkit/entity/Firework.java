// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends Entity {
    FireworkMeta getFireworkMeta();
    void setFireworkMeta(FireworkMeta meta);
    void detonate();
}
