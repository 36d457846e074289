// Stand-in for the host (the console server), not part of the plug-in: inventories (chests with holder and title,
// the player's, the work stations') and the view a player has open.
package host;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Keeps an inventory as a plain array of stored copies, and addItem, removeItem and firstEmpty
 * look only at the first storage slots. The subclasses fix the slot layout of the player's
 * inventory and of the work stations, and View maps a view's raw slot numbers onto the top
 * inventory or the player's.
 */
class HostInventory implements Inventory {
    final ItemStack[] items;
    private final InventoryHolder holder;
    final Component title;
    /** Slots addItem, removeItem and firstEmpty use (the player's 36 storage slots, else all). */
    private final int storage;

    HostInventory(int size, InventoryHolder holder, Component title) { this(size, holder, title, size); }

    private HostInventory(int size, InventoryHolder holder, Component title, int storage) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
        this.storage = storage;
    }

    /** Material, amount, then the name and lore as plain text. */
    static String describe(ItemStack it) {
        String s = it.getType() + " x" + it.getAmount();
        ItemMeta m = it.hasItemMeta() ? it.getItemMeta() : null;
        if (m != null && m.hasDisplayName()) s += " \"" + HostServer.plain(m.displayName()) + "\"";
        List<Component> lore = m == null ? null : m.lore();
        if (lore != null && !lore.isEmpty()) s += " [" + String.join(" | ", lore.stream().map(HostServer::plain).toList()) + "]";
        return s;
    }

    @Override public int getSize() { return items.length; }
    @Override public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.isEmpty() ? null : item.clone(); }
    @Override public ItemStack[] getContents() { return items.clone(); }
    @Override public void clear() { Arrays.fill(items, null); }

    @Override public int firstEmpty() {
        for (int i = 0; i < storage; i++) if (items[i] == null) return i;
        return -1;
    }

    /** Fills similar stacks first, then empty slots; what does not fit comes back by argument index. */
    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack it = add[i];
            int n = it.getAmount(), max = it.getMaxStackSize();
            for (int s = 0; s < storage && n > 0; s++) {
                if (items[s] == null || !items[s].isSimilar(it) || items[s].getAmount() >= max) continue;
                int m = Math.min(n, max - items[s].getAmount());
                items[s].setAmount(items[s].getAmount() + m);
                n -= m;
            }
            for (int s = 0; s < storage && n > 0; s++) {
                if (items[s] != null) continue;
                items[s] = it.clone();
                items[s].setAmount(Math.min(n, max));
                n -= items[s].getAmount();
            }
            if (n > 0) left.put(i, amount(it, n));
        }
        return left;
    }

    /** Takes similar stacks; what could not be taken comes back by argument index. */
    @Override public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < remove.length; i++) {
            int n = remove[i].getAmount();
            for (int s = 0; s < storage && n > 0; s++) {
                if (items[s] == null || !items[s].isSimilar(remove[i])) continue;
                int m = Math.min(n, items[s].getAmount());
                items[s].setAmount(items[s].getAmount() - m);
                if (items[s].getAmount() <= 0) items[s] = null;
                n -= m;
            }
            if (n > 0) left.put(i, amount(remove[i], n));
        }
        return left;
    }

    static ItemStack amount(ItemStack it, int n) {
        ItemStack c = it.clone();
        c.setAmount(n);
        return c;
    }

    /** 36 storage slots (0-8 the hotbar), 36-39 armor, 40 the off hand. */
    static final class PlayerInv extends HostInventory implements PlayerInventory {
        int held;

        PlayerInv() { super(41, null, Component.text("Inventory"), 36); }

        @Override public ItemStack getItemInMainHand() { return orAir(items[held]); }
        @Override public ItemStack getItemInOffHand() { return orAir(items[40]); }
        @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(items, 36); }
        @Override public int getHeldItemSlot() { return held; }

        private static ItemStack orAir(ItemStack it) { return it == null ? new ItemStack(Material.AIR) : it; }
    }

    /** Result in slot 0, the grid in 1-9. */
    static final class Crafting extends HostInventory implements CraftingInventory {
        Crafting() { super(10, null, Component.text("Crafting")); }

        @Override public ItemStack[] getMatrix() { return Arrays.copyOfRange(items, 1, 10); }
        @Override public void setResult(ItemStack result) { setItem(0, result); }
    }

    static final class Anvil extends HostInventory implements AnvilInventory {
        Anvil() { super(3, null, Component.text("Repair & Name")); }
    }

    static final class Smithing extends HostInventory implements SmithingInventory {
        Smithing() { super(4, null, Component.text("Upgrade Gear")); }
    }

    static final class Grindstone extends HostInventory implements GrindstoneInventory {
        Grindstone() { super(3, null, Component.text("Repair & Disenchant")); }
    }

    /** Bottles in 0-2, the ingredient in 3, fuel in 4. */
    static final class Brewer extends HostInventory implements BrewerInventory {
        Brewer() { super(5, null, Component.text("Brewing Stand")); }

        @Override public ItemStack getIngredient() { return items[3]; }
    }

    /** The open inventory on top, the player's below; raw slots count the top first, then 27 main, 9 hotbar, off hand. */
    static final class View implements InventoryView {
        final HostPlayer player;
        final HostInventory top;
        ItemStack cursor;

        View(HostPlayer player, HostInventory top) {
            this.player = player;
            this.top = top;
        }

        @Override public HostInventory getTopInventory() { return top; }

        HostInventory inventory(int raw) { return raw < top.getSize() ? top : player.getInventory(); }

        int slot(int raw) {
            int i = raw - top.getSize();
            // Past the top, the 27 main slots go to 9-35 and the hotbar to 0-8, so with a 27-slot
            // chest raw 27 gives 9 and raw 60 gives 6; every raw number after them lands on the
            // off hand, 40, even past the view's last slot.
            return i < 0 ? raw : i < 27 ? i + 9 : i < 36 ? i - 27 : 40;
        }
    }
}
