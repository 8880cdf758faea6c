// Stand-in for the Bukkit API type org.bukkit.inventory.meta.ItemMeta (test host).
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta {
    String getDisplayName();
    void setDisplayName(String name);
    List<String> getLore();
    void setLore(List<String> lore);
    String getLocalizedName();
    void setLocalizedName(String name);
    void addItemFlags(ItemFlag... flags);
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    void setUnbreakable(boolean unbreakable);
    PersistentDataContainer getPersistentDataContainer();
}
