/*
 * Serves message texts from the server's chosen messages file and falls back to the jar's English
 * messages.yml for each missing key. load must run before text, list or send return configured
 * texts; it is called from the plugin's loadAll, so a reload picks up a changed file. text
 * resolves a key and inserts the prefix, and send passes it through Texts.mm with the variables
 * and, when the recipient is a player, that player.
 */
package io.github.gallelix;

import io.github.gallelix.util.Texts;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Mensajes del archivo de mensajes del servidor, con soporte de
 * MiniMessage. Las claves que falten se sirven desde el messages.yml del
 * jar.
 */
public final class Messages {

    private final GalleLix plugin;
    /** Replaced whole by load, never changed after, so readers on other threads see a full file. */
    private volatile YamlConfiguration custom = new YamlConfiguration();
    /**
     * Keys already warned about, so each missing key is logged only once; it is a concurrent set
     * because text may be called from several threads.
     */
    private final Set<String> missing = ConcurrentHashMap.newKeySet();
    private volatile YamlConfiguration byDefault = new YamlConfiguration();

    Messages(GalleLix plugin) {
        this.plugin = plugin;
    }

    // Archivos de mensajes que el plugin trae (inglés y español).
    private static final String[] BUNDLED = {
            "messages.yml", "messages_es.yml"
    };

    void load() {
        for (String f : BUNDLED) {
            // Each bundled file is written only if absent, so server edits survive restarts.
            plugin.copyResource(f, new java.io.File(plugin.getDataFolder(), f));
        }

        // El archivo de mensajes del servidor: "messages-file", o
        // messages_es.yml si el idioma es español. Se lee del config en
        // vivo: /lc reload recarga el archivo si el servidor lo cambió.
        String name = plugin.getConfig().getString("messages-file", "messages.yml");
        // Switches to the Spanish file only when messages-file is left at its default; an explicit
        // custom name is always used.
        if (name.equals("messages.yml") && plugin.language().equals("es")) name = "messages_es.yml";
        // Se resuelve siempre adentro de la carpeta del plugin: una ruta con
        // "/" o ".." se rechaza.
        if (name.contains("/") || name.contains("\\") || name.contains("..")) {
            plugin.getLogger().warning("messages-file must be a plain file name in the plugin folder; using messages.yml.");
            name = "messages.yml";
        }
        YamlConfiguration loaded = new YamlConfiguration();
        java.io.File file = new java.io.File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            plugin.getLogger().warning("Messages file " + name + " does not exist; using the default English texts.");
        } else {
            try {
                loaded.load(file);
            } catch (java.io.IOException | org.bukkit.configuration.InvalidConfigurationException e) {
                // Line breaks in the parser error are collapsed and the text is cut at 220
                // characters to keep the log line short.
                String detail = String.valueOf(e.getMessage()).replaceAll("\\s+", " ");
                plugin.getLogger().warning(name + " has a format error; using the default texts: "
                        + (detail.length() > 220 ? detail.substring(0, 220) + "…" : detail));
                // Reset so a partly parsed file does not leave half its keys in use; every key
                // then comes from the jar.
                loaded = new YamlConfiguration();
            }
        }
        custom = loaded;

        // El default sale del messages.yml en inglés del jar.
        InputStream resource = plugin.getResource("messages.yml");
        // If the jar resource is missing, the previous defaults are kept.
        if (resource != null) {
            byDefault = YamlConfiguration.loadConfiguration(new java.io.InputStreamReader(
                    resource, java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** El texto crudo de una clave (o un aviso en rojo si falta). */
    public String text(String key) {
        String s = custom.getString(key);
        if (s == null) {
            // Clave que falta en el archivo del servidor: se sirve la del
            // jar; si tampoco está, se avisa UNA vez.
            s = byDefault.getString(key, null);
            if (s == null) {
                if (missing.add(key)) plugin.getLogger().warning("Missing message key: " + key);
                s = "<red>[missing message " + key + "]";
            }
        }
        // El placeholder {prefix} se sustituye por el prefijo.
        return s.replace("{prefix}", custom.getString("prefix", byDefault.getString("prefix", "")));
    }

    public List<String> list(String key) {
        List<String> l = custom.getStringList(key);
        // An empty list in the server file also falls back to the jar's list.
        return l.isEmpty() ? byDefault.getStringList(key) : l;
    }

    /** Envía un mensaje con placeholders {var} resueltos y MiniMessage. */
    public void send(CommandSender to, String key, Map<String, String> vars) {
        String s = text(key);
        if (s.isEmpty()) return; // clave a propósito vacía = desactivada
        to.sendMessage(Texts.mm(s, vars, to instanceof org.bukkit.entity.Player p ? p : null));
    }

    public void send(CommandSender to, String key) {
        send(to, key, Map.of());
    }
}
