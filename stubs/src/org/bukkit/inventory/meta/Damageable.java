// Stand-in for the Bukkit API type org.bukkit.inventory.meta.Damageable (test host).
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
}
