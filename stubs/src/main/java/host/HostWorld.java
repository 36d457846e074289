// Stand-in for the host (the console server), not part of the plug-in: the world, its blocks (stone where nothing
// was set, every chunk loaded) and its entities.
package host;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Crafter;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps block types and crafter inventories in maps keyed by block coordinates, and spawned
 * entities by id in spawn order.
 */
final class HostWorld implements World {
    final HostServer server;
    private final String name;
    private final Map<Block, Material> blocks = new HashMap<>();
    private final Map<Block, Inventory> containers = new HashMap<>();
    final Map<Integer, HostEntity> entities = new LinkedHashMap<>();

    HostWorld(HostServer server, String name) {
        this.server = server;
        this.name = name;
    }

    record HostBlock(HostWorld world, int x, int y, int z) implements Block {
        /**
         * Any block never set reads as stone, where a real world has its generated terrain.
         */
        @Override public Material getType() { return world.blocks.getOrDefault(this, Material.STONE); }
        @Override public World getWorld() { return world; }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public Location getLocation() { return new Location(world, x, y, z, 0, 0); }
        @Override public BlockData getBlockData() { return new Data(); }

        @Override public Block getRelative(BlockFace face) {
            return switch (face) {
                case NORTH -> new HostBlock(world, x, y, z - 1);
                case SOUTH -> new HostBlock(world, x, y, z + 1);
                case EAST -> new HostBlock(world, x + 1, y, z);
                case WEST -> new HostBlock(world, x - 1, y, z);
                case UP -> new HostBlock(world, x, y + 1, z);
                case DOWN -> new HostBlock(world, x, y - 1, z);
                case SELF -> this;
            };
        }

        @Override public BlockState getState(boolean useSnapshot) {
            // Only a crafter gets a real state; every other block gives an empty one.
            if (getType() != Material.CRAFTER) return new BlockState() {};
            Inventory inv = world.containers.computeIfAbsent(this, b -> new HostInventory(9, null, Component.text("Crafter")));
            return (Crafter) () -> inv;
        }

        void set(Material type) { world.blocks.put(this, type); }
    }

    record Data() implements BlockData {}

    HostBlock block(int x, int y, int z) { return new HostBlock(this, x, y, z); }

    @Override public String getName() { return name; }

    @Override public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        HostEntity e = clazz == ArmorStand.class ? new HostEntity.Stand(this, location)
                : clazz == ItemDisplay.class ? new HostEntity.ItemDisp(this, location)
                : clazz == TextDisplay.class ? new HostEntity.TextDisp(this, location)
                : clazz == Firework.class ? new HostEntity.Fw(this, location)
                : clazz == LightningStrike.class ? new HostEntity.Bolt(this, location) : null;
        // Only these five entity types can be spawned; any other class throws.
        if (e == null) throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        T t = clazz.cast(e);
        if (function != null) function.accept(t);
        entities.put(e.id, e);
        return t;
    }

    @Override public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }

    /** A harmless bolt, gone after a second like the game's. */
    @Override public LightningStrike strikeLightningEffect(Location loc) {
        LightningStrike bolt = spawn(loc, LightningStrike.class, null);
        server.scheduler.add(null, bolt::remove, 20, 0);
        return bolt;
    }

    @Override public boolean isChunkLoaded(int x, int z) { return true; }

    @Override public Entity dropItemNaturally(Location location, ItemStack item) {
        HostEntity e = new HostEntity.Drop(this, location, item.clone());
        entities.put(e.id, e);
        return e;
    }
}
