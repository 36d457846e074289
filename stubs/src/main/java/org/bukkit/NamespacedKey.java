// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // No length check here; Bukkit also throws when namespace:key reaches 256 characters.
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+"))
            throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    /** "namespace:key" or "key" (minecraft namespace); null when not a valid key. */
    public static NamespacedKey fromString(String s) {
        // An empty string gives null here; Bukkit throws IllegalArgumentException for it.
        String[] p = s.split(":", -1);
        if (p.length > 2) return null;
        try {
            return new NamespacedKey(p.length == 2 && !p[0].isEmpty() ? p[0] : "minecraft", p[p.length - 1]);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }

    @Override public String toString() { return namespace + ":" + key; }
}
