// Stand-in for the Bukkit API type org.bukkit.inventory.Inventory (test host).
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.Material;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public String getTitle() { return title; }
    public int getSize() { return items.length; }
    /** The stored stack itself (changes to it show in the inventory); null when empty. */
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public ItemStack[] getContents() { return items.clone(); }
    /**
     * A longer array is cut to size here; Bukkit throws instead.
     */
    public void setContents(ItemStack[] c) { for (int i = 0; i < items.length; i++) items[i] = i < c.length ? c[i] : null; }
    public void clear() { Arrays.fill(items, null); }

    public boolean contains(Material m) {
        for (ItemStack s : items) if (s != null && s.getType() == m) return true;
        return false;
    }

    /** Puts each stack into the first empty slot; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            int free = -1;
            // Only null or AIR slots are used; unlike Bukkit, stacks never merge into matching
            // ones.
            for (int s = 0; s < items.length && free < 0; s++) if (items[s] == null || items[s].getType() == Material.AIR) free = s;
            if (free < 0) left.put(i, add[i]);
            else items[free] = add[i];
        }
        return left;
    }
}
