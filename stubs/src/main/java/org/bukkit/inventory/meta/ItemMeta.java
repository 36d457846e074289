// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Declares only a few of Bukkit's ItemMeta methods and is not ConfigurationSerializable.
 */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component displayName);
    List<Component> lore();
    void lore(List<? extends Component> lore);
    void setCustomModelData(Integer data);
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    void setEnchantmentGlintOverride(Boolean override);
    void addItemFlags(ItemFlag... itemFlags);
    void setUnbreakable(boolean unbreakable);
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
