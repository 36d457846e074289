// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

/** An enchantment, known by its key (see RegistryAccess for the registry). */
public abstract class Enchantment {
    private final NamespacedKey key;

    protected Enchantment(NamespacedKey key) { this.key = key; }

    public NamespacedKey getKey() { return key; }

    @Override public boolean equals(Object o) { return o instanceof Enchantment e && e.key.equals(key); }

    @Override public int hashCode() { return key.hashCode(); }
}
