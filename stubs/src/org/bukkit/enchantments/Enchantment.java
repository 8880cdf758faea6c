// Stand-in for the Bukkit API type org.bukkit.enchantments.Enchantment (test host).
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment INFINITY = new Enchantment();

    private Enchantment() {}
}
