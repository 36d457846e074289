// Stand-in for the host (the console server), not part of the plug-in: the Server the plug-in sees, with its
// players, the world, the commands of plugin.yml, the services and the output every player and the console get.
package host;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Serves as both the Server and the ServicesManager the plug-in sees, with one world, players kept
 * in join order and service registrations keyed by class alone. Output goes to the stream as
 * "[who] line" and, between startCapture and endCapture, also into a buffer that the caller reads
 * back.
 */
final class HostServer implements Server, ServicesManager {
    final File folder;
    private final PrintStream out;
    private StringBuilder capture;
    private final Logger logger = Logger.getLogger("Minecraft");
    final Plugins plugins = new Plugins(this);
    final Scheduler scheduler = new Scheduler(this);
    final HostWorld world = new HostWorld(this, "world");
    final Map<String, PluginCommand> commands = new HashMap<>();
    final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    final Map<UUID, HostPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every name that ever joined, by id (read from and kept in players/). */
    final Map<UUID, String> known = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new Console();
    final AtomicInteger nextId = new AtomicInteger();

    HostServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /* --- output ------------------------------------------------------------------------------ */

    static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    /** Prints each line of the text as "[who] line". */
    synchronized void print(String who, String text) {
        for (String line : text.split("\n", -1)) {
            String s = "[" + who + "] " + line;
            out.println(s);
            if (capture != null) capture.append(s).append('\n');
        }
    }

    void print(String who, String text, Throwable e) {
        StringWriter w = new StringWriter();
        if (e != null) e.printStackTrace(new PrintWriter(w));
        print(who, e == null ? text : text + "\n" + w.toString().stripTrailing());
    }

    synchronized void startCapture() { capture = new StringBuilder(); }

    synchronized String endCapture() {
        String s = capture == null ? "" : capture.toString();
        capture = null;
        return s;
    }

    private final class Console implements ConsoleCommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return plugins.has(Map.of(), true, name); }
        @Override public void sendMessage(Component message) { print("console", plain(message)); }
    }

    /* --- players ----------------------------------------------------------------------------- */

    /** The id an offline-mode server gives the name. */
    static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    HostPlayer player(String name) {
        synchronized (online) {
            return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
    }

    /** An offline player or profile known by id; the name is filled in from the names that joined. */
    final class Known implements OfflinePlayer, PlayerProfile {
        private final UUID id;
        private String name;

        Known(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean hasPlayedBefore() { return known.containsKey(id); }

        @Override public boolean completeFromCache() {
            if (known.containsKey(id)) name = known.get(id);
            return name != null;
        }
    }

    /* --- Server ------------------------------------------------------------------------------ */

    @Override public String getName() { return "GalleLix console server"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21.1)"; }
    /**
     * Always reports offline mode, and getPort and getVersion give fixed values whatever the
     * setup.
     */
    @Override public boolean getOnlineMode() { return false; }
    @Override public int getPort() { return 25565; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return this; }

    @Override public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override public Player getPlayer(UUID id) { return online.get(id); }
    @Override public Player getPlayerExact(String name) { return player(name); }

    /**
     * Unlike a real server's cache, this looks only at online players and at names read from
     * players/ or recorded on join.
     */
    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = player(name);
        if (p != null) return p;
        return known.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(name)).findFirst()
                .map(e -> new Known(e.getKey(), e.getValue())).orElse(null);
    }

    /**
     * The profile starts with no name; completeFromCache fills it only from names that have
     * joined, with no lookup beyond them.
     */
    @Override public PlayerProfile createProfile(UUID id) { return new Known(id, null); }
    /**
     * Only the one world named "world" exists; any other name gives null.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size % 9 != 0 || size < 9 || size > 54)
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots");
        return new HostInventory(size, owner, title);
    }

    @Override public int broadcast(Component message) {
        // The message is printed once under "broadcast" and is not sent to each player; the count
        // is the online players plus the console.
        print("broadcast", plain(message));
        return online.size() + 1;
    }

    @SuppressWarnings("unchecked")
    @Override public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    /** Runs a command line as Bukkit does: the first word picks the command, the rest are its arguments. */
    @Override public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand c = commands.get(label);
        if (c == null) return vanilla(sender, label, args);
        if (!c.getPlugin().isEnabled()) {
            logger.severe("Cannot execute command '" + label + "' in plugin " + c.getPlugin().getName() + " - plugin is disabled.");
            return false;
        }
        if (c.getPermission() != null && !sender.hasPermission(c.getPermission())) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command."
                    + " Please contact the server administrators if you believe that this is in error."));
            return true;
        }
        try {
            c.execute(sender, label, args);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + c.getPlugin().getName(), e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    /** The one game command the shipped crates run ("xp add <player> <n> levels"); anything else is unknown. */
    private boolean vanilla(CommandSender sender, String label, String[] args) {
        // Unlike a real server, the only vanilla command that works is xp or experience add
        // <player> <n> levels; a non-number n throws out of dispatchCommand.
        HostPlayer p = args.length == 4 ? player(args[1]) : null;
        if (p != null && (label.equals("xp") || label.equals("experience")) && args[0].equals("add") && args[3].equals("levels")) {
            int n = Integer.parseInt(args[2]);
            p.setLevel(p.getLevel() + n);
            sender.sendMessage(Component.text("Gave " + n + " experience levels to " + p.getName()));
            return true;
        }
        sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        return false;
    }

    /** Completions for a partial command line, as the client's tab key asks them. */
    List<String> tab(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            commands.forEach((label, c) -> {
                if (label.startsWith(line.toLowerCase(Locale.ROOT))
                        && (c.getPermission() == null || sender.hasPermission(c.getPermission()))) labels.add(label);
            });
            Collections.sort(labels);
            return labels;
        }
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand c = commands.get(label);
        if (c == null || c.getPermission() != null && !sender.hasPermission(c.getPermission())) return List.of();
        List<String> l = c.tabComplete(sender, label, line.substring(space + 1).split(" ", -1));
        return l == null ? List.of() : l;
    }
}
