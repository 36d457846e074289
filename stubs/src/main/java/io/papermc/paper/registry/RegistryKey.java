// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package io.papermc.paper.registry;

import org.bukkit.enchantments.Enchantment;

public interface RegistryKey<T> {
    RegistryKey<Enchantment> ENCHANTMENT = new RegistryKey<>() {};
}
