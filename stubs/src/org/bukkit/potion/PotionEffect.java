// Stand-in for the Bukkit API type org.bukkit.potion.PotionEffect (test host).
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
        boolean icon) {
    public PotionEffectType getType() { return type; }
}
