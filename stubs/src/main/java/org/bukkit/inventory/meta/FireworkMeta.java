// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);
    void setPower(int power);
}
