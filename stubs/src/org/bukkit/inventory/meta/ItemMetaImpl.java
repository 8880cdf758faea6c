// Stand-in for the item meta of the Bukkit API (test host): one class behind ItemMeta and its sub-metas.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.FireworkEffect;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMetaImpl implements Damageable, SkullMeta, FireworkMeta {
    private String displayName;
    private String localizedName;
    private List<String> lore;
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private final Map<Enchantment, Integer> enchants = new HashMap<>();
    private final List<FireworkEffect> effects = new ArrayList<>();
    private boolean unbreakable;
    private int damage;
    private int power;
    private PersistentDataContainer data = new PersistentDataContainer();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> l) { lore = l == null ? null : new ArrayList<>(l); }
    public String getLocalizedName() { return localizedName; }
    public void setLocalizedName(String name) { localizedName = name; }
    public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }
    /**
     * The ignoreLevelRestriction argument is ignored and any level is stored; returns true only
     * for a new enchantment, while Bukkit rejects a level outside the enchantment's range unless
     * told to ignore it and also returns true when an existing level changes.
     */
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) { return enchants.put(e, level) == null; }
    public void setUnbreakable(boolean u) { unbreakable = u; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public int getDamage() { return damage; }
    public void setDamage(int d) { damage = d; }
    public void addEffect(FireworkEffect e) { effects.add(e); }
    public void setPower(int p) { power = p; }

    public ItemMetaImpl copy() {
        ItemMetaImpl c = new ItemMetaImpl();
        c.displayName = displayName;
        c.localizedName = localizedName;
        c.lore = getLore();
        c.flags.addAll(flags);
        c.enchants.putAll(enchants);
        c.effects.addAll(effects);
        c.unbreakable = unbreakable;
        c.damage = damage;
        c.power = power;
        c.data = data.copy();
        return c;
    }
}
