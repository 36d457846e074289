// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package io.papermc.paper.persistence;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

public interface PersistentDataContainerView {
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
