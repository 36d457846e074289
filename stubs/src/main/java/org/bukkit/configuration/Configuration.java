// Stand-in for the Bukkit host API (not part of the plug-in): a root configuration with defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void addDefault(String path, Object value);
    void setDefaults(Configuration defaults);
}
