// Stand-in for the Bukkit host API (not part of the plug-in): a configuration tree held in memory.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    Configuration defaults;

    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    /** Whether the defaults count as content (getKeys, isSet, saving); see YamlConfigurationOptions. */
    protected boolean copiesDefaults() {
        return false;
    }
}
