// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND }
