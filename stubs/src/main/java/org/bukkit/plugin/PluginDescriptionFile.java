// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** The plug-in's plugin.yml. */
public final class PluginDescriptionFile implements PluginMeta {
    /**
     * Keeps the raw YAML map unchecked, whereas Bukkit's constructor rejects a file lacking name,
     * main or version.
     */
    private final Map<String, Object> map;

    public PluginDescriptionFile(InputStream in) { map = new Yaml().load(in); }

    public String getName() { return (String) map.get("name"); }

    @Override public String getVersion() { return String.valueOf(map.get("version")); }

    public String getMain() { return (String) map.get("main"); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() { return (Map<String, Map<String, Object>>) map.getOrDefault("commands", Map.of()); }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getPermissions() { return (Map<String, Object>) map.getOrDefault("permissions", Map.of()); }

    @SuppressWarnings("unchecked")
    public List<String> getSoftDepend() { return (List<String>) map.getOrDefault("softdepend", List.of()); }
}
