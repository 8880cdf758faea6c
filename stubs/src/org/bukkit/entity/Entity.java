// Stand-in for the Bukkit API type org.bukkit.entity.Entity (test host).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Base entity: position, velocity, passengers, flags and persistent data, all in memory. */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector();
    private boolean removed, invulnerable, visibleByDefault = true;
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private Entity vehicle;
    private String customName;
    private int fireTicks;
    private float fallDistance;
    private final PersistentDataContainer data = new PersistentDataContainer();
    /** Host side: every playEffect call, in order. */
    public final List<EntityEffect> playedEffects = new CopyOnWriteArrayList<>();

    public Entity(Location at) { this(at, UUID.randomUUID()); }

    protected Entity(Location at, UUID uuid) {
        this.uuid = uuid;
        this.type = EntityType.of(getClass());
        this.location = at.clone();
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }

    public String getName() {
        if (customName != null) return customName;
        String n = type.name().toLowerCase(Locale.ROOT);
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean v) {}

    public boolean teleport(Location to) {
        // A vehicle teleports here with its passengers moved along, and a rider stays in its
        // vehicle; Bukkit refuses to teleport an entity carrying passengers and dismounts a rider
        // first.
        if (removed || to == null) return false;
        moveTo(to);
        return true;
    }

    /** Host side: moves the entity (and its passengers) without any event. */
    public void moveTo(Location to) {
        World old = getWorld();
        location = to.clone();
        if (old != to.getWorld()) {
            if (old != null) old.removeEntity(this);
            if (to.getWorld() != null) to.getWorld().addEntity(this);
        }
        for (Entity p : passengers) p.moveTo(to.clone().add(0, getHeight(), 0));
    }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    /**
     * Always true here, whatever lies below; Bukkit reports whether the entity really stands on a
     * block.
     */
    public boolean isOnGround() { return true; }
    public boolean isDead() { return removed; }
    public boolean isValid() { return !isDead(); }

    public void remove() {
        if (removed) return;
        removed = true;
        eject();
        leaveVehicle();
        if (getWorld() != null) getWorld().removeEntity(this);
    }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    public boolean addPassenger(Entity p) {
        if (p == this || removed || passengers.contains(p)) return false;
        p.leaveVehicle();
        passengers.add(p);
        p.vehicle = this;
        p.moveTo(location.clone().add(0, getHeight(), 0));
        return true;
    }

    public boolean removePassenger(Entity p) {
        if (!passengers.remove(p)) return false;
        p.vehicle = null;
        return true;
    }

    public boolean eject() {
        boolean any = !passengers.isEmpty();
        for (Entity p : passengers) removePassenger(p);
        return any;
    }

    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }
    public boolean leaveVehicle() { return vehicle != null && vehicle.removePassenger(this); }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, dx, dy, dz));
        out.remove(this);
        return out;
    }

    public double getWidth() { return type.width; }
    public double getHeight() { return type.height; }

    public BoundingBox getBoundingBox() {
        double w = getWidth() / 2;
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w,
                location.getX() + w, location.getY() + getHeight(), location.getZ() + w);
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    /** No physics, chunk saving or entity sounds in the stand-in: these settings have no effect. */
    public void setGravity(boolean v) {}
    public void setPersistent(boolean v) {}
    public void setSilent(boolean v) {}
    public boolean isVisibleByDefault() { return visibleByDefault; }
    public void setVisibleByDefault(boolean v) { visibleByDefault = v; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int v) { fireTicks = v; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float v) { fallDistance = v; }
    /**
     * The cause is dropped here; Bukkit keeps it for getLastDamageCause.
     */
    public void setLastDamageCause(EntityDamageEvent e) {}
    public void playEffect(EntityEffect effect) { playedEffects.add(effect); }

    @Override
    public String toString() { return getClass().getSimpleName() + "{id=" + id + ",name=" + getName() + "}"; }
}
