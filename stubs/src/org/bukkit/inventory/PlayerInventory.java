// Stand-in for the Bukkit API type org.bukkit.inventory.PlayerInventory (test host).
package org.bukkit.inventory;

import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** 36 storage slots (0-8 hotbar); armor and off hand are kept apart. Its own holder. */
public class PlayerInventory extends Inventory implements InventoryHolder {
    private ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;
    private int held;

    public PlayerInventory(Player owner) { super(null, 36, "Inventory"); }

    @Override public InventoryHolder getHolder() { return this; }
    @Override public Inventory getInventory() { return this; }
    public ItemStack[] getArmorContents() { return armor.clone(); }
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
