/*
 * Uses reflection to turn a Bukkit World plus either a packet object or an integer entity id into
 * a Bukkit Entity. Both resolve paths get the world's internal handle through its public getHandle
 * method, find a one-argument method on the target class, and invoke it. They then convert the
 * result through its getBukkitEntity method. The method lookup is cached per class in two shared
 * concurrent maps. Any exception or missing method ends in a null return rather than a thrown
 * error.
 */
package pulsar.pulsar.nms;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.entity.Entity;

public final class NmsEntityResolver {
    /**
     * Keyed by the world-handle class. Because ConcurrentHashMap.computeIfAbsent stores nothing
     * when the function returns null, a class with no matching method is searched again on every
     * call.
     */
    public static final Map<Class<?>, Method> worldGetEntityCache = new ConcurrentHashMap<>();
    /**
     * Keyed by the packet class. A failed search is not cached, for the same computeIfAbsent
     * reason as the other map.
     */
    public static final Map<Class<?>, Method> packetResolveCache = new ConcurrentHashMap<>();

    /**
     * A null packet throws inside the try, because getClass is called on it, and the method
     * returns null. A null world also leads to null.
     */
    public static Entity resolveViaPacketHandle(World bukkitWorld, Object nmsPacket) {
        try {
            Object nmsWorld = getNmsWorldHandle(bukkitWorld);
            if (nmsWorld == null) return null;

            Method m = packetResolveCache.computeIfAbsent(nmsPacket.getClass(), cls -> {
                // Takes the first declared method that has one parameter whose type name contains
                // "world" and a return type whose name contains "entity", compared
                // case-insensitively. getDeclaredMethods has no defined order and skips inherited
                // methods, so if several methods match, which one is chosen is not fixed.
                for (Method mm : cls.getDeclaredMethods()) {
                    Class<?>[] p = mm.getParameterTypes();
                    if (p.length != 1) continue;
                    if (!p[0].getName().toLowerCase(Locale.ROOT).contains("world")) continue;
                    if (!mm.getReturnType().getName().toLowerCase(Locale.ROOT).contains("entity")) continue;
                    mm.setAccessible(true);
                    return mm;
                }
                return null;
            });
            if (m == null) return null;

            // The world handle, not the Bukkit world, is passed as the argument, because the
            // lookup matched the parameter on the internal type name.
            Object nmsEntity = m.invoke(nmsPacket, nmsWorld);
            return toBukkitEntity(nmsEntity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Entity resolveViaWorldGetEntity(World bukkitWorld, int entityId) {
        try {
            Object nmsWorld = getNmsWorldHandle(bukkitWorld);
            if (nmsWorld == null) return null;

            // Prefers a public getEntity(int). If getMethod throws, it falls back to the first
            // public method, inherited ones included, that takes one int and returns a type whose
            // name contains "entity".
            Method m = worldGetEntityCache.computeIfAbsent(nmsWorld.getClass(), cls -> {
                try {
                    Method mm = cls.getMethod("getEntity", int.class);
                    mm.setAccessible(true);
                    return mm;
                } catch (Exception e) {
                    for (Method mm : cls.getMethods()) {
                        Class<?>[] p = mm.getParameterTypes();
                        if (p.length != 1) continue;
                        if (p[0] != int.class && p[0] != int.class) continue;
                        if (!mm.getReturnType().getName().toLowerCase(Locale.ROOT).contains("entity")) continue;
                        mm.setAccessible(true);
                        return mm;
                    }
                }
                return null;
            });
            if (m == null) return null;

            // The int id is boxed for the reflective call. If the lookup returns null for an
            // unknown id, toBukkitEntity also returns null.
            Object nmsEntity = m.invoke(nmsWorld, entityId);
            return toBukkitEntity(nmsEntity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Object getNmsWorldHandle(World bukkitWorld) {
        try {
            // getMethod finds only public methods. A world class without a public getHandle, or a
            // null world, yields null.
            Method getHandle = bukkitWorld.getClass().getMethod("getHandle");
            getHandle.setAccessible(true);
            return getHandle.invoke(bukkitWorld);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Entity toBukkitEntity(Object nmsEntity) {
        if (nmsEntity == null) return null;
        try {
            // Any result that is not a Bukkit Entity, including null, is mapped to null.
            Method getBukkitEntity = nmsEntity.getClass().getMethod("getBukkitEntity");
            getBukkitEntity.setAccessible(true);
            Object be = getBukkitEntity.invoke(nmsEntity);
            return be instanceof Entity ? (Entity) be : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
