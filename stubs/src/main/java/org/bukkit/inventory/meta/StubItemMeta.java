// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.inventory.meta;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.FireworkEffect;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.StubDataContainer;

/**
 * The one meta of every item (so also a FireworkMeta). Name and lore are kept as MiniMessage text, so that equal
 * texts compare equal however their components were built, as Minecraft compares the stored form.
 */
public class StubItemMeta implements FireworkMeta {
    /**
     * Unlike Bukkit, one class serves every material, so firework calls succeed on any item's
     * meta.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private String name;
    private List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Boolean glint;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private StubDataContainer data = new StubDataContainer();
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power;

    @Override public boolean hasDisplayName() { return name != null; }

    @Override public Component displayName() { return name == null ? null : MM.deserialize(name); }

    @Override public void displayName(Component displayName) { name = displayName == null ? null : MM.serialize(displayName); }

    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore.stream().map(MM::deserialize).toList()); }

    @Override public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : lore.stream().map(MM::serialize).toList();
    }

    @Override public void setCustomModelData(Integer data) { customModelData = data; }

    /**
     * This ignores ignoreLevelRestriction, while Bukkit refuses a level outside the enchantment's
     * range when it is false and then returns false.
     */
    @Override public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(ench, level), level);
    }

    @Override public void setEnchantmentGlintOverride(Boolean override) { glint = override; }

    @Override public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }

    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public void addEffect(FireworkEffect effect) { effects.add(effect); }

    @Override public void setPower(int power) { this.power = power; }

    @Override public StubItemMeta clone() {
        try {
            StubItemMeta m = (StubItemMeta) super.clone();
            m.enchants = new LinkedHashMap<>(enchants);
            m.flags = EnumSet.copyOf(flags);
            m.data = data.copy();
            m.effects = new ArrayList<>(effects);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** Plain YAML values only; empty parts are left out. */
    public Map<String, Object> serialize() {
        // The keys differ from Bukkit's meta serialization, which adds meta-type and uses names
        // such as ItemFlags, Unbreakable and PublicBukkitValues; firework effects and power are
        // not written here.
        Map<String, Object> m = new LinkedHashMap<>();
        if (name != null) m.put("display-name", name);
        if (lore != null) m.put("lore", new ArrayList<>(lore));
        if (customModelData != null) m.put("custom-model-data", customModelData);
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((k, v) -> e.put(k.getKey().toString(), v));
            m.put("enchants", e);
        }
        if (!flags.isEmpty()) m.put("flags", new ArrayList<>(flags.stream().map(Enum::name).toList()));
        if (unbreakable) m.put("unbreakable", true);
        if (glint != null) m.put("enchantment-glint-override", glint);
        Map<String, Object> pdc = data.toMap();
        if (!pdc.isEmpty()) m.put("persistent-data", pdc);
        return m;
    }

    /** The reverse of serialize(); a RuntimeException when a part cannot be rebuilt. */
    public static StubItemMeta deserialize(Map<?, ?> m) {
        StubItemMeta meta = new StubItemMeta();
        meta.name = (String) m.get("display-name");
        if (m.get("lore") instanceof List<?> l) meta.lore = l.stream().map(String::valueOf).toList();
        if (m.get("custom-model-data") instanceof Number n) meta.customModelData = n.intValue();
        if (m.get("enchants") instanceof Map<?, ?> e) e.forEach((k, v) -> {
            Enchantment ench = RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT).get(NamespacedKey.fromString(String.valueOf(k)));
            if (ench == null) throw new IllegalArgumentException("Unknown enchantment " + k);
            meta.enchants.put(ench, ((Number) v).intValue());
        });
        if (m.get("flags") instanceof List<?> f) f.forEach(x -> meta.flags.add(ItemFlag.valueOf(String.valueOf(x))));
        meta.unbreakable = Boolean.TRUE.equals(m.get("unbreakable"));
        meta.glint = (Boolean) m.get("enchantment-glint-override");
        if (m.get("persistent-data") instanceof Map<?, ?> d) meta.data = StubDataContainer.fromMap(d);
        return meta;
    }

    @Override public boolean equals(Object o) {
        return o instanceof StubItemMeta m && Objects.equals(m.name, name) && Objects.equals(m.lore, lore)
                && Objects.equals(m.customModelData, customModelData) && m.enchants.equals(enchants) && Objects.equals(m.glint, glint)
                && m.flags.equals(flags) && m.unbreakable == unbreakable && m.data.equals(data) && m.effects.equals(effects) && m.power == power;
    }

    @Override public int hashCode() { return Objects.hash(name, lore, customModelData, enchants, glint, flags, unbreakable, data, effects, power); }

    @Override public String toString() { return serialize().toString(); }
}
