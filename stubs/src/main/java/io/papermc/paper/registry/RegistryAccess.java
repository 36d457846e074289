// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package io.papermc.paper.registry;

import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;

/** Only the enchantment registry: the vanilla enchantments the shipped files may name. */
public interface RegistryAccess {
    <T> Registry<T> getRegistry(RegistryKey<T> key);

    static RegistryAccess registryAccess() {
        Set<String> names = Set.of("sharpness", "unbreaking", "efficiency", "fortune", "protection", "mending", "looting",
                "power", "silk_touch", "fire_aspect", "knockback");
        return new RegistryAccess() {
            @SuppressWarnings("unchecked")
            @Override public <T> Registry<T> getRegistry(RegistryKey<T> key) {
                return k -> k.getNamespace().equals("minecraft") && names.contains(k.getKey()) ? (T) new Enchantment(k) {} : null;
            }
        };
    }
}
