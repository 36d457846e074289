// Stand-in for the outside plug-ins GalleLix reaches by reflection, as the console server runs them, not part of
// the plug-in. The server folder asks for them in stand-ins.txt (plug-in names, by spaces or lines); the classes of
// their APIs are in the packages GalleLix names and keep their state here: balances in memory, items read from
// <data folder>/items.txt ("id MATERIAL display name" a line), currencies from CoinsEngine/currencies.txt (an id a
// line), models from BetterModel/models/*.bbmodel and ModelEngine/blueprints/*.bbmodel ("bettermodel reload",
// "meg reload" read them again).
package host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandIn extends JavaPlugin {
    private record Kind(String main, String data, String command) {}

    private static final String BASE = StandIn.class.getName();
    private static final Map<String, Kind> KINDS = Map.of(
            "PlayerPoints", new Kind("org.black_ixx.playerpoints.PlayerPoints", null, null),
            "TokenManager", new Kind("tokenmanager.TokenManager", null, null),
            "CoinsEngine", new Kind(BASE, "currencies.txt", null),
            "MythicMobs", new Kind("io.lumine.mythic.bukkit.MythicBukkit", "items.txt", null),
            "ItemsAdder", new Kind(BASE, "items.txt", null),
            "Nexo", new Kind(BASE, "items.txt", null),
            "Oraxen", new Kind(BASE, "items.txt", null),
            "MMOItems", new Kind("net.Indyuce.mmoitems.MMOItems", "items.txt", null),
            "BetterModel", new Kind(BASE, "models", "bettermodel"),
            "ModelEngine", new Kind(BASE, "blueprints", "meg"));

    /** Balances by player id, or "id:currency" for coins. */
    final Map<String, Double> balances = new ConcurrentHashMap<>();
    private final Map<String, ItemStack> items = new HashMap<>();
    /** Currency or model ids, or item ids. */
    private final Set<String> known = new HashSet<>();

    /** The names the server folder's stand-ins.txt lists. */
    static List<String> asked(File serverFolder) {
        File f = new File(serverFolder, "stand-ins.txt");
        try {
            return f.exists() ? Arrays.stream(Files.readString(f.toPath()).split("\\s+")).filter(n -> !n.isEmpty()).toList() : List.of();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static StandIn create(String name) throws ReflectiveOperationException {
        Kind k = KINDS.get(name);
        if (k == null) throw new IllegalArgumentException("No stand-in named " + name + "; there are " + KINDS.keySet());
        return (StandIn) Class.forName(k.main).getDeclaredConstructor().newInstance();
    }

    static PluginDescriptionFile description(String name) {
        Kind k = KINDS.get(name);
        String yml = "name: " + name + "\nversion: stand-in\nmain: " + k.main + "\n"
                + (k.command == null ? "" : "commands: {" + k.command + ": {}}\n");
        return new PluginDescriptionFile(new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8)));
    }

    /** The enabled stand-in of that name, or null. */
    public static StandIn of(String name) {
        return Bukkit.getPluginManager().getPlugin(name) instanceof StandIn s && s.isEnabled() ? s : null;
    }

    @Override public void onEnable() {
        load();
        Kind k = KINDS.get(getName());
        if (k.command != null) getCommand(k.command).setExecutor((sender, command, label, args) -> {
            if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) return false;
            load();
            sender.sendMessage(Component.text(getName() + " reloaded: " + known.size() + " models"));
            return true;
        });
    }

    private void load() {
        String data = KINDS.get(getName()).data;
        if (data == null) return;
        known.clear();
        items.clear();
        File f = new File(getDataFolder(), data);
        if (f.isDirectory()) {
            for (String n : f.list()) if (n.endsWith(".bbmodel")) known.add(n.substring(0, n.length() - 8));
            return;
        }
        if (!f.exists()) return;
        try {
            for (String line : Files.readAllLines(f.toPath())) {
                String[] w = line.trim().split("\\s+", 3);
                if (w[0].isEmpty() || w[0].startsWith("#")) continue;
                known.add(w[0]);
                if (w.length < 2) continue;
                ItemStack it = new ItemStack(Material.valueOf(w[1]));
                if (w.length > 2) {
                    ItemMeta m = it.getItemMeta();
                    m.displayName(Component.text(w[2]));
                    it.setItemMeta(m);
                }
                items.put(w[0], it);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean known(String id) { return known.contains(id); }

    /** A copy of the item of that id, or null. */
    public ItemStack item(String id) { return items.containsKey(id) ? items.get(id).clone() : null; }

    public double balance(String key) { return balances.getOrDefault(key, 0.0); }

    /** Adds n (a negative n takes), refused when the balance would fall below 0. */
    public boolean add(String key, double n) {
        if (balance(key) + n < 0) return false;
        balances.merge(key, n, Double::sum);
        return true;
    }

    /** Shows a model of this plug-in at the location, to everyone or (visibleByDefault false) to whom it is shown. */
    public Model spawn(Location at, String id, boolean visibleByDefault) {
        HostWorld w = (HostWorld) at.getWorld();
        Model m = new Model(w, at, getName() + ":" + id);
        m.setVisibleByDefault(visibleByDefault);
        w.entities.put(m.id, m);
        return m;
    }

    /** A model in the world: the animation it was last told to play (none once stopped) and all it was told to. */
    public static final class Model extends HostEntity {
        private final String model;
        private String animation;
        private final List<String> played = new ArrayList<>();

        Model(HostWorld world, Location at, String model) {
            super("MODEL", world, at);
            this.model = model;
        }

        public void play(String name) {
            animation = name;
            played.add(name);
        }

        public void stop(String name) {
            if (name.equals(animation)) animation = null;
        }

        @Override String details() {
            return " " + model + " animation " + (animation == null ? "none" : animation) + " (played " + String.join(", ", played) + ")";
        }
    }
}
