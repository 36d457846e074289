// Stand-in for the host (the console server), not part of the plug-in: the entities of the world (armor stands,
// item and text displays, fireworks, lightning, dropped items); players extend it.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.StubDataContainer;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;

/**
 * Records each world entity with an id from the server's counter, a copied location, a data
 * container and the flags that toString prints for the entities verb; the subclasses add only what
 * their kind records.
 */
class HostEntity implements Entity {
    final int id;
    final String type;
    final HostWorld world;
    Location location;
    StubDataContainer data = new StubDataContainer();
    boolean persistent = true, visibleByDefault = true, glowing, removed;

    HostEntity(String type, HostWorld world, Location location) {
        this.id = world.server.nextId.incrementAndGet();
        this.type = type;
        this.world = world;
        this.location = location.clone();
    }

    @Override public StubDataContainer getPersistentDataContainer() { return data; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public boolean isValid() { return !removed; }
    @Override public boolean isDead() { return removed; }
    @Override public HostWorld getWorld() { return world; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public double getX() { return location.getX(); }
    @Override public double getY() { return location.getY(); }
    @Override public double getZ() { return location.getZ(); }
    @Override public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }
    /**
     * Silence, invulnerability, gravity, velocity and fall distance are ignored in this stub,
     * unlike Bukkit, which applies each to the entity.
     */
    @Override public void setSilent(boolean flag) {}
    @Override public void setInvulnerable(boolean flag) {}
    @Override public void setGravity(boolean gravity) {}
    @Override public void setGlowing(boolean flag) { glowing = flag; }
    @Override public void setVelocity(Vector velocity) {}
    @Override public void setFallDistance(float distance) {}
    @Override public String getName() { return type; }
    @Override public boolean hasPermission(String name) { return false; }

    @Override public void remove() {
        removed = true;
        world.entities.remove(id);
    }

    /**
     * The target's world is ignored and the move always succeeds without an event, unlike Bukkit.
     */
    @Override public boolean teleport(Location to) {
        location = new Location(world, to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
        return true;
    }

    /** What the entities verb prints after the type and place. */
    String details() { return glowing ? " glowing" : ""; }

    @Override public String toString() {
        List<String> seen = new ArrayList<>();
        for (var p : world.getPlayers()) if (((HostPlayer) p).sees(this)) seen.add(p.getName());
        return type + " #" + id + " at " + String.format(Locale.ROOT, "%.2f %.2f %.2f", getX(), getY(), getZ()) + details()
                + (persistent ? "" : " not-persistent") + " seen by " + (seen.isEmpty() ? "nobody" : String.join(", ", seen))
                + (visibleByDefault ? " (visible by default)" : "");
    }

    static final class Stand extends HostEntity implements ArmorStand {
        private boolean marker;

        Stand(HostWorld world, Location location) { super("ARMOR_STAND", world, location); }

        @Override public void setMarker(boolean marker) { this.marker = marker; }
        @Override public void setInvisible(boolean invisible) {}
        @Override public double getEyeHeight() { return marker ? 0 : 1.7775; }
    }

    static class Disp extends HostEntity implements Display {
        /** Where the client draws it, from its place: the translation turned by the display's yaw. */
        private org.joml.Vector3f moved = new org.joml.Vector3f();

        Disp(String type, HostWorld world, Location location) { super(type, world, location); }

        @Override public void setBillboard(Billboard billboard) {}
        /**
         * Keeps only the translation; scale, rotations, billboard, interpolation and glow colour
         * have no effect here, unlike Bukkit.
         */
        @Override public void setTransformation(Transformation transformation) {
            moved = transformation.getTranslation().rotateY((float) Math.toRadians(-location.getYaw()));
        }
        @Override public String toString() {
            return super.toString() + (moved.lengthSquared() < 1.0E-6f ? "" : String.format(Locale.ROOT, " moved %.2f %.2f %.2f", moved.x, moved.y, moved.z));
        }
        @Override public void setInterpolationDelay(int ticks) {}
        @Override public void setInterpolationDuration(int ticks) {}
        @Override public void setGlowColorOverride(Color color) {}
    }

    static final class ItemDisp extends Disp implements ItemDisplay {
        private ItemStack item;

        ItemDisp(HostWorld world, Location location) { super("ITEM_DISPLAY", world, location); }

        @Override public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
        @Override public void setItemDisplayTransform(ItemDisplayTransform display) {}
        @Override String details() { return " item " + (item == null ? "none" : HostInventory.describe(item)) + super.details(); }
    }

    static final class TextDisp extends Disp implements TextDisplay {
        private Component text = Component.empty();

        TextDisp(HostWorld world, Location location) { super("TEXT_DISPLAY", world, location); }

        @Override public void text(Component text) { this.text = text; }
        @Override public void setBackgroundColor(Color color) {}
        @Override public void setShadowed(boolean shadow) {}
        @Override public void setAlignment(TextAlignment alignment) {}
        @Override String details() { return " text \"" + HostServer.plain(text).replace("\n", " / ") + "\"" + super.details(); }
    }

    static final class Fw extends HostEntity implements Firework {
        private FireworkMeta meta = (FireworkMeta) new ItemStack(Material.FIREWORK_ROCKET).getItemMeta();

        Fw(HostWorld world, Location location) { super("FIREWORK", world, location); }

        @Override public FireworkMeta getFireworkMeta() { return (FireworkMeta) meta.clone(); }
        @Override public void setFireworkMeta(FireworkMeta meta) { this.meta = (FireworkMeta) meta.clone(); }

        /** Explodes: every player within 5 blocks is hurt unless a listener cancels it. */
        @Override public void detonate() {
            // Explodes at once whatever the meta holds, and only prints the damage, where Bukkit
            // detonates on the next tick and a rocket without effects hurts nobody.
            if (removed) return;
            for (var p : world.getPlayers()) {
                if (p.getLocation().distanceSquared(location) > 25) continue;
                EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(this);
                world.server.plugins.callEvent(ev);
                if (!ev.isCancelled()) world.server.print(p.getName(), "(damage) by a firework");
            }
            remove();
        }
    }

    static final class Bolt extends HostEntity implements LightningStrike {
        Bolt(HostWorld world, Location location) { super("LIGHTNING", world, location); }
    }

    static final class Drop extends HostEntity {
        private final ItemStack item;

        Drop(HostWorld world, Location location, ItemStack item) {
            super("ITEM", world, location);
            this.item = item;
        }

        @Override String details() { return " item " + HostInventory.describe(item); }
    }
}
