// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
