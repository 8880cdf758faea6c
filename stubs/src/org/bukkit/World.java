// Stand-in for the Bukkit API type org.bukkit.World (test host).
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** In-memory world: entities, a sparse block map (air elsewhere) and logs of particles and sounds. */
public class World {
    /** One particle/sound/effect play; name is the enum name (or "lightning"/"explosion"). */
    public record Played(String name, Location at, int count) {}

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<Block, Material> blocks = new ConcurrentHashMap<>();
    private final List<Played> particles = new CopyOnWriteArrayList<>();
    private final List<Played> sounds = new CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() { return getEntitiesByClass(Player.class); }

    public <T extends Entity> List<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (cls.isInstance(e)) out.add(cls.cast(e));
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        BoundingBox box = new BoundingBox(at.getX() - dx, at.getY() - dy, at.getZ() - dz, at.getX() + dx, at.getY() + dy, at.getZ() + dz);
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e.getBoundingBox().overlaps(box)) out.add(e);
        return out;
    }

    /** Host side: puts an entity into this world's list (spawn and player join use it). */
    public void addEntity(Entity e) { if (!entities.contains(e)) entities.add(e); }

    public void removeEntity(Entity e) { entities.remove(e); }

    public <T extends Entity> T spawn(Location at, Class<T> cls) {
        try {
            T e = cls.getConstructor(Location.class).newInstance(at.clone());
            addEntity(e);
            return e;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("cannot spawn " + cls.getSimpleName(), ex);
        }
    }

    public Entity spawnEntity(Location at, EntityType type) {
        if (type.getEntityClass() == null || type == EntityType.PLAYER) throw new IllegalArgumentException("cannot spawn " + type);
        return spawn(at, type.getEntityClass());
    }

    /**
     * The spread argument is ignored, so the velocity is exactly the normalized direction times
     * speed; Bukkit adds random scatter scaled by spread.
     */
    public Arrow spawnArrow(Location at, Vector direction, float speed, float spread) {
        Arrow a = spawn(at, Arrow.class);
        a.setVelocity(direction.clone().normalize().multiply(speed));
        return a;
    }

    public Item dropItem(Location at, ItemStack stack) {
        Item it = spawn(at, Item.class);
        it.setItemStack(stack);
        return it;
    }

    public void spawnParticle(Particle p, Location at, int count) { particles.add(new Played(p.name(), at.clone(), count)); }

    /**
     * These overloads drop the offsets, extra value and data and log only name, location and
     * count; Bukkit passes them on with the particle.
     */
    public void spawnParticle(Particle p, Location at, int count, double ox, double oy, double oz) { spawnParticle(p, at, count); }

    public void spawnParticle(Particle p, Location at, int count, double ox, double oy, double oz, double extra) { spawnParticle(p, at, count); }

    public <T> void spawnParticle(Particle p, Location at, int count, double ox, double oy, double oz, double extra, T data) {
        spawnParticle(p, at, count);
    }

    public void playSound(Location at, Sound s, float volume, float pitch) { sounds.add(new Played(s.name(), at.clone(), 1)); }

    public void strikeLightningEffect(Location at) { particles.add(new Played("lightning", at.clone(), 1)); }

    /**
     * Only logs an explosion and returns true; power, fire and breakBlocks are ignored, so no
     * block or entity is harmed, unlike Bukkit.
     */
    public boolean createExplosion(double x, double y, double z, float power, boolean fire, boolean breakBlocks) {
        particles.add(new Played("explosion", new Location(this, x, y, z), 1));
        return true;
    }

    public List<Played> getPlayedParticles() { return particles; }

    public List<Played> getPlayedSounds() { return sounds; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getBlockAt(Location at) { return getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()); }

    public Material typeAt(int x, int y, int z) { return blocks.getOrDefault(new Block(this, x, y, z), Material.AIR); }

    public void setTypeAt(int x, int y, int z, Material m) {
        if (m == null || m == Material.AIR) blocks.remove(new Block(this, x, y, z));
        else blocks.put(new Block(this, x, y, z), m);
    }

    /** Nearest set block whose box the ray enters; liquids count unless mode is NEVER. */
    public RayTraceResult rayTraceBlocks(Location start, Vector dir, double maxDistance, FluidCollisionMode mode, boolean ignorePassable) {
        Vector s = start.toVector();
        RayTraceResult best = null;
        double bestD = Double.MAX_VALUE;
        for (Map.Entry<Block, Material> en : blocks.entrySet()) {
            Block b = en.getKey();
            boolean liquid = en.getValue() == Material.WATER;
            // Water is the only liquid here, and SOURCE_ONLY acts like ALWAYS, where Bukkit skips
            // flowing liquid; with ignorePassable, every block that is not solid is skipped.
            if (liquid ? mode == FluidCollisionMode.NEVER : !en.getValue().isSolid() && ignorePassable) continue;
            BoundingBox box = new BoundingBox(b.x(), b.y(), b.z(), b.x() + 1, b.y() + 1, b.z() + 1);
            RayTraceResult r = box.rayTrace(s, dir, maxDistance);
            if (r != null && r.getHitPosition().distance(s) < bestD) {
                bestD = r.getHitPosition().distance(s);
                best = new RayTraceResult(r.getHitPosition(), b, null);
            }
        }
        return best;
    }

    /** Nearest entity (passing the filter) whose box, grown by raySize, the ray enters. */
    public RayTraceResult rayTraceEntities(Location start, Vector dir, double maxDistance, double raySize, Predicate<Entity> filter) {
        Vector s = start.toVector();
        RayTraceResult best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : entities) {
            if (filter != null && !filter.test(e)) continue;
            RayTraceResult r = e.getBoundingBox().expand(raySize, raySize, raySize).rayTrace(s, dir, maxDistance);
            if (r != null && r.getHitPosition().distance(s) < bestD) {
                bestD = r.getHitPosition().distance(s);
                best = new RayTraceResult(r.getHitPosition(), null, e);
            }
        }
        return best;
    }

    /** Reflective server handle: getEntity(int id) gives an object whose getBukkitEntity() is the entity. */
    public Handle getHandle() { return new Handle(); }

    public final class Handle {
        public EntityHandle getEntity(int id) {
            for (Entity e : entities) if (e.getEntityId() == id) return new EntityHandle(e);
            return null;
        }
    }

    public record EntityHandle(Entity entity) {
        public Entity getBukkitEntity() { return entity; }
    }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
