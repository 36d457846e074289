// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.inventory;

import io.papermc.paper.persistence.PersistentDataContainerView;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StubItemMeta;
import org.bukkit.persistence.StubDataContainer;

/**
 * Unlike Bukkit's stack, it is not ConfigurationSerializable and never checks that a meta fits its
 * material.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    /** Null for a plain stack; never an empty meta. */
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    /** A copy; null for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new StubItemMeta() : meta.clone(); }

    public boolean setItemMeta(ItemMeta meta) {
        // This always returns true, where Bukkit returns false when the meta cannot apply to this
        // material.
        this.meta = meta == null || meta.equals(new StubItemMeta()) ? null : meta.clone();
        return true;
    }

    public boolean hasItemMeta() { return meta != null; }

    public PersistentDataContainerView getPersistentDataContainer() {
        return meta == null ? new StubDataContainer() : meta.getPersistentDataContainer();
    }

    /** Same type and meta; the amount does not count. */
    public boolean isSimilar(ItemStack stack) { return stack != null && stack.type == type && Objects.equals(stack.meta, meta); }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && isSimilar(s) && s.amount == amount; }

    @Override public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override public ItemStack clone() {
        try {
            ItemStack s = (ItemStack) super.clone();
            if (meta != null) s.meta = meta.clone();
            return s;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** type, amount and (if any) meta, as plain YAML values. */
    public Map<String, Object> serialize() {
        // This always writes amount and a plain meta map, without Bukkit's data version entry or
        // ItemMeta object.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type.name());
        m.put("amount", amount);
        if (meta != null) m.put("meta", ((StubItemMeta) meta).serialize());
        return m;
    }

    /** The reverse of serialize(); IllegalArgumentException when the map does not make an item here. */
    public static ItemStack deserialize(Map<String, Object> m) {
        try {
            ItemStack it = new ItemStack(Material.valueOf((String) m.get("type")), ((Number) m.getOrDefault("amount", 1)).intValue());
            if (m.get("meta") instanceof Map<?, ?> meta) it.setItemMeta(StubItemMeta.deserialize(meta));
            return it;
        } catch (ClassCastException | NullPointerException e) {
            throw new IllegalArgumentException("Cannot rebuild an item from " + m, e);
        }
    }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
