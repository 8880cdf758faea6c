// Stand-in for the Bukkit API type org.bukkit.entity.Item (test host).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack;

    public Item(Location at) { super(at); }

    public ItemStack getItemStack() { return stack; }
    public void setItemStack(ItemStack s) { stack = s; }

    /** Nobody picks items up in the stand-in. */
    public void setPickupDelay(int d) {}
}
