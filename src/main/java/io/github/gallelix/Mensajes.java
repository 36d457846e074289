package io.github.gallelix;

import io.github.gallelix.util.Idioma;
import io.github.gallelix.util.Texto;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Textos visibles del plugin. Tienen su propio fichero
 * ({@code messages.yml} o {@code messages_en.yml}) para que se puedan
 * personalizar. Si una clave falta ahí, se usa la copia incluida en el JAR.
 *
 * <p>Todos los mensajes se escriben en formato MiniMessage.
 */
public final class Mensajes {

    private final GalleLix plugin;
    private YamlConfiguration y = new YamlConfiguration();     // fichero del idioma activo
    private YamlConfiguration porDefecto = new YamlConfiguration(); // copia del JAR

    Mensajes(GalleLix plugin) {
        this.plugin = plugin;
    }

    void cargar() {
        String nombre = "en".equals(plugin.idioma()) ? "messages_en.yml" : "messages.yml";
        y = new YamlConfiguration();
        File f = new File(plugin.getDataFolder(), nombre);
        // Creates the file from the JAR only when it is missing. An edited file is left as it is.
        plugin.copiarRecurso(nombre, f);
        if (f.exists()) {
            try {
                y.load(f);
            } catch (IOException | org.bukkit.configuration.InvalidConfigurationException e) {
                // Un fichero mal editado no tumba el plugin: se avisa y se
                // siguen los textos por defecto.
                String detalle = String.valueOf(e.getMessage()).replaceAll("\\s+", " ");
                plugin.getLogger().warning(Idioma.t(
                        nombre + " tiene un error de formato y se usan los textos por defecto: ",
                        nombre + " has a format error; using the default texts: ")
                        + (detalle.length() > 220 ? detalle.substring(0, 220) + "…" : detalle));
                // Drops anything the failed load had read, so only the JAR texts apply.
                y = new YamlConfiguration();
            }
        }
        // Respaldo: el mismo fichero tal como viene en el JAR.
        java.io.InputStream r = plugin.getResource(nombre);
        // If the JAR has no such file, the previous defaults are kept.
        if (r != null) {
            porDefecto = YamlConfiguration.loadConfiguration(
                    new java.io.InputStreamReader(r, java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** Texto crudo de la clave (sin placeholders). */
    public String texto(String clave) {
        String s = y.getString(clave);
        // Lookup order is the file, then the JAR copy, then a visible placeholder naming the key.
        if (s == null) s = porDefecto.getString(clave, Idioma.t(
                "<red>[falta el mensaje ", "<red>[missing message ") + clave + "]");
        // Permite el marcador {prefix} en cualquier mensaje.
        return s.replace("{prefix}", y.getString("prefix", porDefecto.getString("prefix", "")));
    }

    /** Lista cruda de la clave. */
    public List<String> lista(String clave) {
        List<String> l = y.getStringList(clave);
        // An empty or missing list in the file falls back to the JAR list.
        return l.isEmpty() ? porDefecto.getStringList(clave) : l;
    }

    /** Envía el mensaje de la clave con sus variables; un texto vacío no se envía. */
    public void enviar(CommandSender emisor, String clave, Map<String, String> vars) {
        String s = texto(clave);
        // A key set to "" in the file is used as is, so it silences that message.
        if (s.isEmpty()) return;
        // Only a player is passed for placeholders. Other senders get null.
        emisor.sendMessage(Texto.mm(s, vars, emisor instanceof Player p ? p : null));
    }

    public void enviar(CommandSender emisor, String clave) {
        enviar(emisor, clave, Map.of());
    }
}
