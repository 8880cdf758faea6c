// Stand-in for the Bukkit API type org.bukkit.inventory.PlayerInventory (test host).
package org.bukkit.inventory;

import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** 36 storage slots (0-8 hotbar), then armor (36-39) and off hand (40) as in Bukkit's slot numbers. Its own holder. */
public class PlayerInventory extends Inventory implements InventoryHolder {
    private ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;
    private int held;

    /**
     * The owner argument is ignored and getHolder returns this inventory, while Bukkit's
     * PlayerInventory returns the player as its holder.
     */
    public PlayerInventory(Player owner) { super(null, 36, "Inventory"); }

    @Override public InventoryHolder getHolder() { return this; }
    @Override public Inventory getInventory() { return this; }
    public ItemStack[] getArmorContents() { return armor.clone(); }
    public ItemStack[] getStorageContents() { return super.getContents(); }

    /** Storage, armor, then off hand: 41 slots. */
    @Override
    public ItemStack[] getContents() {
        ItemStack[] all = Arrays.copyOf(super.getContents(), 41);
        System.arraycopy(armor, 0, all, 36, 4);
        all[40] = offHand;
        return all;
    }

    @Override public ItemStack getItem(int slot) { return slot < 36 ? super.getItem(slot) : slot < 40 ? armor[slot - 36] : offHand; }

    @Override
    public void setItem(int slot, ItemStack item) {
        if (slot < 36) super.setItem(slot, item);
        else if (slot < 40) armor[slot - 36] = item;
        else offHand = item;
    }

    @Override public void clear() { super.clear(); armor = new ItemStack[4]; offHand = null; }
    public void setArmorContents(ItemStack[] a) { armor = Arrays.copyOf(a, 4); }
    public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
    public ItemStack getItemInOffHand() { return orAir(offHand); }
    public void setItemInOffHand(ItemStack s) { offHand = s; }
    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("slot " + slot);
        held = slot;
    }

    private static ItemStack orAir(ItemStack s) { return s != null ? s : new ItemStack(Material.AIR); }
}
