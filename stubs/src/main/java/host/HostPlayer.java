// Stand-in for the host (the console server), not part of the plug-in: a player and the game client behind it.
// What the client would show is printed; the state is kept in players/<uuid>.yml across quits and restarts.
package host;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.StubDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Plays a player by printing what its client would receive. Level, game mode, flight, place,
 * inventory and data are kept in a YAML file that load reads back and saveData writes. Entity
 * visibility lives in weakly held shown and hidden sets that the entities listing consults, and
 * the open view falls back to the player's own crafting view when closed.
 */
final class HostPlayer extends HostEntity implements Player {
    private final String name;
    private final UUID uuid;
    final Map<String, Boolean> grants = new HashMap<>();
    boolean op, sneaking, online = true;
    private boolean playedBefore, allowFlight, flying;
    private GameMode mode = GameMode.SURVIVAL;
    private int level;
    private final HostInventory.PlayerInv inventory = new HostInventory.PlayerInv();
    private final HostInventory.View own = new HostInventory.View(this, new HostInventory(9, null, Component.text("Crafting")));
    HostInventory.View view = own;
    private final Set<Entity> shown = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<Entity> hidden = Collections.newSetFromMap(new WeakHashMap<>());
    private Entity spectatorTarget;
    Block target;
    /** Particles received since the particles verb last printed them, by type. */
    final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);

    HostPlayer(HostWorld world, String name) {
        super("PLAYER", world, new Location(world, 0.5, 65, 0.5, 0, 0));
        this.name = name;
        this.uuid = HostServer.offlineId(name);
    }

    private void print(String text) { world.server.print(name, text); }

    boolean sees(Entity e) { return visibleByDefault(e) ? !hidden.contains(e) : shown.contains(e); }

    private static boolean visibleByDefault(Entity e) { return ((HostEntity) e).visibleByDefault; }

    /* --- the player file ---------------------------------------------------------------------- */

    private File file() { return new File(world.server.folder, "players/" + uuid + ".yml"); }

    @SuppressWarnings("unchecked")
    void load() throws IOException {
        playedBefore = file().exists();
        if (!playedBefore) return;
        Map<String, Object> m;
        try (Reader r = Files.newBufferedReader(file().toPath())) {
            m = new Yaml().load(r);
        }
        level = (Integer) m.get("level");
        mode = GameMode.valueOf((String) m.get("gamemode"));
        allowFlight = (Boolean) m.get("allow-flight");
        flying = (Boolean) m.get("flying");
        List<Number> l = (List<Number>) m.get("location");
        location = new Location(world, l.get(0).doubleValue(), l.get(1).doubleValue(), l.get(2).doubleValue(),
                l.get(3).floatValue(), l.get(4).floatValue());
        inventory.held = (Integer) m.get("held-slot");
        ((Map<Object, Map<String, Object>>) m.get("inventory")).forEach((slot, item) ->
                inventory.setItem(Integer.parseInt(slot.toString()), ItemStack.deserialize(item)));
        data = StubDataContainer.fromMap((Map<?, ?>) m.get("data"));
    }

    @Override public void saveData() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("level", level);
        m.put("gamemode", mode.name());
        m.put("allow-flight", allowFlight);
        m.put("flying", flying);
        m.put("location", List.of(getX(), getY(), getZ(), (double) location.getYaw(), (double) location.getPitch()));
        m.put("held-slot", inventory.held);
        Map<String, Object> items = new LinkedHashMap<>();
        for (int i = 0; i < inventory.getSize(); i++) if (inventory.getItem(i) != null) items.put(Integer.toString(i), inventory.getItem(i).serialize());
        m.put("inventory", items);
        m.put("data", data.toMap());
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            file().getParentFile().mkdirs();
            Files.writeString(file().toPath(), new Yaml(o).dump(m));
        } catch (IOException e) {
            world.server.getLogger().severe("Could not save the player file of " + name + ": " + e);
        }
    }

    /* --- what the client receives ------------------------------------------------------------- */

    @Override public void sendMessage(Component message) { print(HostServer.plain(message)); }
    @Override public void sendActionBar(Component message) { print("(actionbar) " + HostServer.plain(message)); }
    @Override public void showTitle(Title title) { print("(title) " + HostServer.plain(title.title()) + " | " + HostServer.plain(title.subtitle())); }
    @Override public void playSound(Location location, String sound, float volume, float pitch) { print("(sound) " + sound); }
    @Override public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) { print("(sound) " + sound); }
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { print("(sound) " + sound.getKey().getKey()); }
    /**
     * Only the count per particle type is kept for the particles verb; place, offsets and data are
     * dropped, and nothing is sent.
     */
    @Override public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) { particles.merge(particle, count, Integer::sum); }
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) { particles.merge(particle, count, Integer::sum); }
    @Override public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) { particles.merge(particle, count, Integer::sum); }
    /**
     * Does nothing, where Bukkit sends the fake block to the client.
     */
    @Override public void sendBlockChange(Location loc, BlockData block) {}

    @Override public void setVelocity(Vector v) {
        print(String.format(Locale.ROOT, "(velocity) %.2f %.2f %.2f", v.getX(), v.getY(), v.getZ()));
    }

    /* --- Player -------------------------------------------------------------------------------- */

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isValid() { return online; }
    @Override public boolean hasPermission(String node) { return world.server.plugins.has(grants, op, node); }
    @Override public boolean performCommand(String command) { return world.server.dispatchCommand(this, command); }
    @Override public boolean canSee(Player player) { return !hidden.contains(player); }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public void setAllowFlight(boolean flight) { allowFlight = flight; }
    @Override public boolean isFlying() { return flying; }
    @Override public void setFlying(boolean value) { flying = value; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public void setInvisible(boolean invisible) {}
    @Override public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }
    @Override public Entity getSpectatorTarget() { return spectatorTarget; }

    /**
     * The plugin argument is ignored, so one showEntity undoes any hideEntity, where Bukkit keeps
     * the entity hidden until each plugin that hid it shows it again.
     */
    @Override public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity);
        if (!visibleByDefault(entity)) shown.add(entity);
    }

    @Override public void hideEntity(Plugin plugin, Entity entity) {
        shown.remove(entity);
        if (visibleByDefault(entity)) hidden.add(entity);
    }

    @Override public void setSpectatorTarget(Entity entity) {
        if (entity != null && mode != GameMode.SPECTATOR) throw new IllegalArgumentException("Player must be in spectator mode");
        spectatorTarget = entity;
    }

    /** The block set by look or click, when its centre is within reach of the eyes. */
    @Override public Block getTargetBlockExact(int maxDistance) {
        // Ignores where the player looks: the block set by look or click counts if its centre lies
        // within maxDistance plus half a block of the eyes, so 5 allows 5.5 blocks, 30.25 squared.
        if (target == null) return null;
        Location eye = getLocation().add(0, getEyeHeight(), 0);
        Location centre = target.getLocation().add(0.5, 0.5, 0.5);
        return eye.distanceSquared(centre) <= (maxDistance + 0.5) * (maxDistance + 0.5) ? target : null;
    }

    @Override public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        // Listeners can only cancel; the move always goes to the given place in the current world,
        // where Bukkit lets them change the destination.
        PlayerTeleportEvent ev = new PlayerTeleportEvent(this, cause);
        world.server.plugins.callEvent(ev);
        if (ev.isCancelled()) return false;
        super.teleport(to);
        print(String.format(Locale.ROOT, "(teleport) %.2f %.2f %.2f", to.getX(), to.getY(), to.getZ()));
        return true;
    }

    /* --- HumanEntity --------------------------------------------------------------------------- */

    @Override public HostInventory.PlayerInv getInventory() { return inventory; }
    @Override public GameMode getGameMode() { return mode; }
    @Override public HostInventory.View getOpenInventory() { return view; }

    @Override public void setGameMode(GameMode mode) {
        this.mode = mode;
        if (mode != GameMode.SPECTATOR) spectatorTarget = null;
        print("(gamemode) " + mode);
    }

    @Override public HostInventory.View openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, so nothing can stop the view from opening, unlike
        // Bukkit.
        if (view != own) closeInventory();
        view = new HostInventory.View(this, (HostInventory) inventory);
        print("(open) " + HostServer.plain(view.top.title));
        return view;
    }

    /** Fires InventoryCloseEvent while the view is still open; the item on the cursor goes back to the inventory. */
    @Override public void closeInventory() {
        HostInventory.View v = view;
        if (v == own) return;
        world.server.plugins.callEvent(new InventoryCloseEvent(v.top));
        if (view != v) return;
        view = own;
        if (v.cursor != null) inventory.addItem(v.cursor).values().forEach(it -> world.dropItemNaturally(getLocation(), it));
        print("(close) " + HostServer.plain(v.top.title));
    }
}
