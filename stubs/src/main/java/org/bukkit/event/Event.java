// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event;

/** Dispatched by reflection on the listeners' @EventHandler methods, so no handler lists. */
public abstract class Event {
}
