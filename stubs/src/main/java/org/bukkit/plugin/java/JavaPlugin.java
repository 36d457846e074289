// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base of a plug-in; the server's loader constructs it and calls init(...) before onLoad(). */
public abstract class JavaPlugin implements Plugin {
    /**
     * Unlike Bukkit's, init builds a plain Logger named after the plug-in, not a PluginLogger that
     * prefixes each message with the plug-in's name.
     */
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {}

    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File jarFile) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(description.getName());
    }

    @Override public void onLoad() {}

    @Override public void onEnable() {}

    @Override public void onDisable() {}

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }

    @Override public final String getName() { return description.getName(); }

    @Override public final PluginDescriptionFile getDescription() { return description; }

    public final PluginMeta getPluginMeta() { return description; }

    @Override public final Server getServer() { return server; }

    @Override public final File getDataFolder() { return dataFolder; }

    @Override public Logger getLogger() { return logger; }

    public final ClassLoader getClassLoader() { return getClass().getClassLoader(); }

    public InputStream getResource(String filename) { return getClassLoader().getResourceAsStream(filename); }

    /**
     * This looks up the bare name only, while Bukkit also tries the name prefixed with the
     * plug-in's lower-case name and a colon.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml to " + file + ": " + e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }
}
