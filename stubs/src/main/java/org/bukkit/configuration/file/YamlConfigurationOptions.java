// Stand-in for the Bukkit host API (not part of the plug-in): how a YamlConfiguration is saved.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    boolean copyDefaults;
    String header;

    /** When true, getKeys, isSet and saving take the defaults as content too. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    /** Text written as "# " comment lines at the top of the saved file; null for none. */
    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
