// Stand-in for the Bukkit API type org.bukkit.entity.LivingEntity (test host).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Entity with health, potion effects, leash and AI flags. */
public class LivingEntity extends Entity {
    private double health = 20, lastDamage;
    private int noDamageTicks, maximumNoDamageTicks = 20;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private Entity leashHolder;

    public LivingEntity(Location at) { super(at); }

    protected LivingEntity(Location at, UUID uuid) { super(at, uuid); }

    public double getHealth() { return health; }
    /**
     * Any value is accepted here; Bukkit rejects health below 0 or above the maximum.
     */
    public void setHealth(double h) { health = h; }
    public double getLastDamage() { return lastDamage; }
    public int getNoDamageTicks() { return noDamageTicks; }
    public void setNoDamageTicks(int t) { noDamageTicks = t; }
    public int getMaximumNoDamageTicks() { return maximumNoDamageTicks; }

    public void damage(double amount) { damage(amount, null); }

    /** Invulnerable entities take no damage. */
    public void damage(double amount, Entity source) {
        // No EntityDamageEvent, armour or no-damage ticks here; Bukkit's damage fires the event
        // and respects the invulnerability window.
        if (isDead() || isInvulnerable()) return;
        lastDamage = amount;
        health = Math.max(0, health - amount);
    }

    @Override
    public boolean isDead() { return super.isDead() || health <= 0; }

    public double getEyeHeight() { return getHeight() * 0.85; }

    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    /** True when no set block lies between the two eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != getWorld()) return false;
        Location eye = getEyeLocation();
        Location to = other instanceof LivingEntity l ? l.getEyeLocation() : other.getLocation();
        Vector d = to.toVector().subtract(eye.toVector());
        double len = d.length();
        return len == 0 || getWorld().rayTraceBlocks(eye, d, len, org.bukkit.FluidCollisionMode.NEVER, true) == null;
    }

    public boolean addPotionEffect(PotionEffect e) { effects.put(e.getType(), e); return true; }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    public Entity getLeashHolder() { return leashHolder; }
    public boolean isLeashed() { return leashHolder != null; }
    public boolean setLeashHolder(Entity holder) { leashHolder = holder; return true; }
    /** Mobs neither think, despawn nor pick up items in the stand-in: no effect. */
    public void setAI(boolean v) {}
    public void setRemoveWhenFarAway(boolean v) {}
    public void setCanPickupItems(boolean v) {}
}
