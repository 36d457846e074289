// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
