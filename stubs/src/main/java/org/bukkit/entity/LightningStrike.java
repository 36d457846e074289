// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
