package pulsar.pulsar.combat;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Flat copy of one client packet's position, rotation, ground flag or entity-use fields. Fields
 * the packet type does not carry keep their defaults: flags false, coordinates 0, entityId -1,
 * action and handle null.
 */
public final class PacketSnapshot {
    public boolean hasPos;
    public boolean hasRot;
    public boolean onGround;

    public double x, y, z;
    public float yaw, pitch;
    public int entityId = -1;
    public EnumWrappers.EntityUseAction useEntityAction = null;
    public Object nmsPacketHandle = null;

    /**
     * Resolves a PacketType constant by field name. A name that is absent, or not a PacketType,
     * yields null instead of throwing.
     */
    public static PacketType getClientPacketTypeByName(String fieldName) {
        try {
            Field f = PacketType.Play.Client.class.getField(fieldName);
            Object value = f.get(null);
            if (!(value instanceof PacketType)) return null;
            return (PacketType) value;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean isClientPacketType(PacketType actual, String... fieldNames) {
        if (actual == null || fieldNames == null) return false;
        for (String fieldName : fieldNames) {
            PacketType candidate = getClientPacketTypeByName(fieldName);
            // An unresolvable name gives null and is skipped, so the remaining names are still
            // tried.
            if (candidate != null && actual == candidate) return true;
        }
        return false;
    }

    public static PacketSnapshot from(PacketType type, PacketContainer packet, boolean allowHandle) {
        PacketSnapshot s = new PacketSnapshot();

        // Assumes doubles 0–2 are x, y, z, floats 0–1 are yaw and pitch, and boolean 0 is
        // onGround. These reads are not caught, so a mismatched layout throws to the caller.
        if (isClientPacketType(type, "POSITION")) {
            s.hasPos = true;
            s.x = packet.getDoubles().read(0);
            s.y = packet.getDoubles().read(1);
            s.z = packet.getDoubles().read(2);
            s.onGround = packet.getBooleans().read(0);
        } else if (isClientPacketType(type, "LOOK")) {
            s.hasRot = true;
            s.yaw   = packet.getFloat().read(0);
            s.pitch = packet.getFloat().read(1);
            s.onGround = packet.getBooleans().read(0);
        } else if (isClientPacketType(type, "POSITION_LOOK")) {
            s.hasPos = true;
            s.hasRot = true;
            s.x = packet.getDoubles().read(0);
            s.y = packet.getDoubles().read(1);
            s.z = packet.getDoubles().read(2);
            s.yaw   = packet.getFloat().read(0);
            s.pitch = packet.getFloat().read(1);
            s.onGround = packet.getBooleans().read(0);
        } else if (isClientPacketType(type, "GROUND", "FLYING")) {
            s.onGround = packet.getBooleans().read(0);
        } else if (isClientPacketType(type, "USE_ENTITY")) {
            Object handle = null;
            // The handle is fetched first because both reflective fallbacks need it. If this
            // fails, both fallbacks return null.
            try { handle = packet.getHandle(); } catch (Exception ignored) {}

            try {
                // If neither the reader nor reflection yields an id, entityId stays -1.
                s.entityId = packet.getIntegers().read(0);
            } catch (Exception e) {
                Integer reflectedId = readUseEntityIdReflective(handle);
                if (reflectedId != null) s.entityId = reflectedId;
            }

            try {
                s.useEntityAction = packet.getEntityUseActions().read(0);
            } catch (Exception ignored) {}
            // Reflection is used when the wrapper read threw or returned null.
            if (s.useEntityAction == null) {
                s.useEntityAction = readUseEntityActionReflective(handle);
            }
            // The raw handle is retained only when allowHandle is set.
            if (allowHandle) s.nmsPacketHandle = handle;
        }
        return s;
    }

    /**
     * Returns the first int or Integer field found, walking from the concrete class up its
     * superclasses. This assumes the id is the first such field reached. Any reflection failure
     * returns null.
     */
    public static Integer readUseEntityIdReflective(Object handle) {
        if (handle == null) return null;
        try {
            for (Class<?> c = handle.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    Class<?> t = f.getType();
                    if (t == int.class || t == Integer.class) {
                        f.setAccessible(true);
                        Object v = f.get(handle);
                        if (v instanceof Integer) return (Integer) v;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Tries the handle itself first, then, level by level, each field value and each no-arg
     * non-void method result. hashCode and toString are skipped. The first mappable value wins.
     */
    public static EnumWrappers.EntityUseAction readUseEntityActionReflective(Object handle) {
        if (handle == null) return null;
        try {
            EnumWrappers.EntityUseAction direct = mapAttackEnum(handle);
            if (direct != null) return direct;
            for (Class<?> c = handle.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    f.setAccessible(true);
                    Object value = f.get(handle);
                    EnumWrappers.EntityUseAction mapped = mapActionCandidate(value);
                    if (mapped != null) return mapped;
                }
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getParameterCount() != 0) continue;
                    Class<?> rt = m.getReturnType();
                    if (rt == Void.TYPE) continue;
                    if (m.getName().equalsIgnoreCase("hashCode") || m.getName().equalsIgnoreCase("toString")) continue;
                    try {
                        m.setAccessible(true);
                        Object value = m.invoke(handle);
                        EnumWrappers.EntityUseAction mapped = mapActionCandidate(value);
                        if (mapped != null) return mapped;
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Looks one level into a value: the value itself, then its declared fields, then its no-arg
     * methods. A failure during the field scan still lets the method scan run.
     */
    public static EnumWrappers.EntityUseAction mapActionCandidate(Object value) {
        if (value == null) return null;
        EnumWrappers.EntityUseAction direct = mapAttackEnum(value);
        if (direct != null) return direct;
        try {
            for (Field f : value.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                EnumWrappers.EntityUseAction mapped = mapAttackEnum(f.get(value));
                if (mapped != null) return mapped;
            }
        } catch (Throwable ignored) {}
        try {
            for (Method m : value.getClass().getDeclaredMethods()) {
                if (m.getParameterCount() != 0) continue;
                Class<?> rt = m.getReturnType();
                if (rt == Void.TYPE) continue;
                if (m.getName().equalsIgnoreCase("hashCode") || m.getName().equalsIgnoreCase("toString")) continue;
                try {
                    m.setAccessible(true);
                    EnumWrappers.EntityUseAction mapped = mapAttackEnum(m.invoke(value));
                    if (mapped != null) return mapped;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Matching is by constant name only, so any enum whose name equals an EntityUseAction constant
     * maps to it. Unknown names return null.
     */
    public static EnumWrappers.EntityUseAction mapAttackEnum(Object candidate) {
        if (!(candidate instanceof Enum<?>)) return null;
        String name = ((Enum<?>) candidate).name();
        if (name == null) return null;
        try {
            return EnumWrappers.EntityUseAction.valueOf(name);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
