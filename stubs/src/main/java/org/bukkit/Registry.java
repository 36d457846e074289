// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit;

public interface Registry<T> {
    T get(NamespacedKey key);
}
