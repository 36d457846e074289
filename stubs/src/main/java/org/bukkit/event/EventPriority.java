// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event;

/** In calling order. */
public enum EventPriority { NORMAL, HIGH, HIGHEST }
