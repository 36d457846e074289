// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK }
