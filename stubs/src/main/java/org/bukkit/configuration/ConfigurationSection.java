// Stand-in for the Bukkit host API (not part of the plug-in): a node of a YAML configuration tree.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

/**
 * Declares only part of Bukkit's ConfigurationSection; getDouble, for one, exists here only with a
 * default.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    String getCurrentPath();
    Object get(String path);
    void set(String path, Object value);
    boolean contains(String path);
    boolean isSet(String path);
    String getString(String path);
    String getString(String path, String def);
    boolean isString(String path);
    int getInt(String path);
    int getInt(String path, int def);
    boolean isInt(String path);
    long getLong(String path);
    long getLong(String path, long def);
    double getDouble(String path, double def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    List<?> getList(String path);
    List<String> getStringList(String path);
    List<Integer> getIntegerList(String path);
    List<Map<?, ?>> getMapList(String path);
    ItemStack getItemStack(String path);
    ConfigurationSection getConfigurationSection(String path);
    ConfigurationSection createSection(String path);
    boolean isConfigurationSection(String path);
}
