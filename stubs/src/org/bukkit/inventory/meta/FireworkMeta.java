// Stand-in for the Bukkit API type org.bukkit.inventory.meta.FireworkMeta (test host).
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);
    void setPower(int power);
}
