// Stand-in for the Bukkit API type org.bukkit.inventory.ItemStack (test host).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.ItemMetaImpl;

/** getItemMeta hands out a copy (null for AIR); setItemMeta stores a copy; clone copies the meta too. */
public class ItemStack {
    private Material type;
    private int amount;
    private ItemMetaImpl meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new ItemMetaImpl() : meta.copy();
    }

    /**
     * Always returns true here, while Bukkit returns false when the meta cannot be applied to the
     * item's type.
     */
    public boolean setItemMeta(ItemMeta m) {
        meta = m == null ? null : ((ItemMetaImpl) m).copy();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.copy();
        return c;
    }
}
