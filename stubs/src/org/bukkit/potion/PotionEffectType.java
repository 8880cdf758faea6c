// Stand-in for the Bukkit API type org.bukkit.potion.PotionEffectType (test host).
package org.bukkit.potion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PotionEffectType {
    /**
     * Only the five constants below exist, so getByName gives null for every other Bukkit effect
     * name.
     */
    private static final Map<String, PotionEffectType> BY_NAME = new ConcurrentHashMap<>();
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType LEVITATION = new PotionEffectType("LEVITATION");
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION");
    public static final PotionEffectType ABSORPTION = new PotionEffectType("ABSORPTION");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("FIRE_RESISTANCE");
    private final String name;

    private PotionEffectType(String name) { this.name = name; BY_NAME.put(name, this); }

    public String getName() { return name; }

    public org.bukkit.NamespacedKey getKey() { return new org.bukkit.NamespacedKey("minecraft", name.toLowerCase(java.util.Locale.ROOT)); }

    public static PotionEffectType getByName(String name) { return name == null ? null : BY_NAME.get(name.toUpperCase(java.util.Locale.ROOT)); }

    @Override
    public String toString() { return name; }
}
