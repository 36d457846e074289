// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
