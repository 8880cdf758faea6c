/*
 * Walks the object graph reachable from the PacketEvents event manager by reflection and cuts out
 * objects whose class name or class loader points to pulsar, counting each removal and logging a
 * warning when the count is positive. clean finds the API and starts cleanObject at depth 0 with a
 * shared identity set and counter. cleanObject hands maps, collections and arrays to their own
 * walkers and otherwise reads the object's fields. shouldRemoveObject decides what goes,
 * shouldFollowType decides what is descended into, and isHardSkipped stops the walk at value
 * types, classes and class loaders. cleanStale spares objects from the given plugin's own class
 * loader, while cleanAllPulsar also removes those whose class names contain pulsar.
 */
package pulsar.pulsar.net;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Removes PulsarAC-related listeners and callbacks from the PacketEvents event manager.
 */
public final class PacketEventsListenerCleaner {
    /**
     * Depth 0 is the event manager and depths above 10 are not entered, so at most 11 levels are
     * walked.
     */
    public static final int MAX_DEPTH = 10;
    /**
     * Checked on entry, so the walk stops once the visited set has grown past 30,000 objects;
     * together with MAX_DEPTH this bounds the work on large graphs.
     */
    public static final int MAX_VISITED = 30_000;

    /**
     * Removes matches from other class loaders and keeps every object loaded by the given plugin's
     * own loader.
     */
    public static int cleanStale(Logger logger, Plugin plugin) {
        return clean(logger, plugin, false);
    }

    /**
     * Also removes objects from the given plugin's loader when their lowercased class names
     * contain pulsar.
     */
    public static int cleanAllPulsar(Logger logger, Plugin plugin) {
        return clean(logger, plugin, true);
    }

    public static int clean(Logger logger, Plugin plugin, boolean includeCurrentClassLoader) {
        AtomicInteger removed = new AtomicInteger();
        // Identity comparison keeps distinct objects with equal equals apart and makes a cycle end
        // at its first repeated object.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // With no API found, callNoArg gives null for both getters, eventManager stays null,
        // cleanObject returns at once and the result is 0.
        Object api = getPacketEventsApi();
        Object eventManager = callNoArg(api, "getEventManager");
        if (eventManager == null) eventManager = callNoArg(api, "getEventManagerAsync");
        // Falls back to walking the API object itself when neither event-manager getter gives a
        // value.
        if (eventManager == null) eventManager = api;

        try {
            cleanObject(eventManager, plugin, includeCurrentClassLoader, removed, visited, 0);
        } catch (Throwable ignored) {
        }

        int count = removed.get();
        // The warning is written only when something was removed and a logger was given.
        if (count > 0 && logger != null) {
            try {
                logger.warning("Removed " + count + " stale PulsarAC PacketEvents listener/callback(s). This prevents zip file closed after PlugMan reload.");
            } catch (Throwable ignored) {
            }
        }
        return count;
    }

    /**
     * Tries both package names, first through the PacketEvents plugin's class loader and then
     * through this class's own loader; the first non-null getAPI result wins, otherwise null.
     * Class.forName with true initializes the holder class.
     */
    public static Object getPacketEventsApi() {
        String[] holders = new String[]{
                "com.github.retrooper.packetevents.PacketEvents",
                "io.github.retrooper.packetevents.PacketEvents"
        };

        try {
            Plugin pe = Bukkit.getPluginManager().getPlugin("PacketEvents");
            if (pe != null) {
                ClassLoader peCl = pe.getClass().getClassLoader();
                for (String cn : holders) {
                    try {
                        Class<?> c = Class.forName(cn, true, peCl);
                        Method m = c.getMethod("getAPI");
                        Object api = m.invoke(null);
                        if (api != null) return api;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        for (String cn : holders) {
            try {
                Class<?> c = Class.forName(cn);
                Method m = c.getMethod("getAPI");
                Object api = m.invoke(null);
                if (api != null) return api;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    public static void cleanObject(Object obj,
                                   Plugin plugin,
                                   boolean includeCurrentClassLoader,
                                   AtomicInteger removed,
                                   Set<Object> visited,
                                   int depth) {
        // The hard-skip test runs before the visited add, so skipped value types never use up the
        // visited budget, and an object reached again by another path is not walked twice.
        if (obj == null || depth > MAX_DEPTH || visited.size() > MAX_VISITED) return;
        Class<?> type = obj.getClass();
        if (isHardSkipped(type)) return;
        if (!visited.add(obj)) return;

        // Containers go to their own walkers, and their internal fields are never read directly.
        if (obj instanceof Map<?, ?>) {
            cleanMap((Map<?, ?>) obj, plugin, includeCurrentClassLoader, removed, visited, depth);
            return;
        }
        if (obj instanceof Collection<?>) {
            cleanCollection((Collection<?>) obj, plugin, includeCurrentClassLoader, removed, visited, depth);
            return;
        }
        if (type.isArray()) {
            cleanArray(obj, plugin, includeCurrentClassLoader, removed, visited, depth);
            return;
        }

        // Fields are read from the runtime class up through each superclass, stopping before
        // Object; a class whose fields cannot be listed is passed over.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Field[] fields;
            try { fields = c.getDeclaredFields(); } catch (Throwable ignored) { continue; }
            for (Field f : fields) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                // The declared field type decides, so a field declared as Object is not read even
                // if it holds a listener.
                if (!shouldFollowType(f.getType())) continue;
                Object value;
                try {
                    // setAccessible can throw under module access rules; such fields are skipped.
                    f.setAccessible(true);
                    value = f.get(obj);
                } catch (Throwable ignored) {
                    continue;
                }
                if (value == null) continue;
                // A matching value is cut from its owner field and is not walked; any other value
                // is descended into one level deeper.
                if (shouldRemoveObject(value, plugin, includeCurrentClassLoader)) {
                    trySetNullOrClear(f, obj, value, removed);
                } else {
                    cleanObject(value, plugin, includeCurrentClassLoader, removed, visited, depth + 1);
                }
            }
        }
    }

    public static void cleanMap(Map<?, ?> map,
                                Plugin plugin,
                                boolean includeCurrentClassLoader,
                                AtomicInteger removed,
                                Set<Object> visited,
                                int depth) {
        // An exception while iterating, such as a concurrent modification, ends this map's scan
        // and is swallowed; entries handled before it stay handled.
        try {
            Iterator<?> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Object entryObj = it.next();
                if (!(entryObj instanceof Map.Entry<?, ?>)) continue;
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) entryObj;
                Object k = e.getKey();
                Object v = e.getValue();
                // An entry goes when either its key or its value matches; a failed removal leaves
                // the entry in place and uncounted.
                if (shouldRemoveObject(k, plugin, includeCurrentClassLoader) || shouldRemoveObject(v, plugin, includeCurrentClassLoader)) {
                    try { it.remove(); removed.incrementAndGet(); } catch (Throwable ignored) {}
                    continue;
                }
                // Key and value are walked only if their runtime type passes shouldFollowType.
                if (shouldFollow(k)) cleanObject(k, plugin, includeCurrentClassLoader, removed, visited, depth + 1);
                if (shouldFollow(v)) cleanObject(v, plugin, includeCurrentClassLoader, removed, visited, depth + 1);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removal goes through the iterator; where the iterator cannot remove (a copy-on-write list),
     * through the collection. If that throws too, the element stays and is not counted.
     */
    public static void cleanCollection(Collection<?> col,
                                       Plugin plugin,
                                       boolean includeCurrentClassLoader,
                                       AtomicInteger removed,
                                       Set<Object> visited,
                                       int depth) {
        try {
            Iterator<?> it = col.iterator();
            while (it.hasNext()) {
                Object v = it.next();
                if (shouldRemoveObject(v, plugin, includeCurrentClassLoader)) {
                    try { it.remove(); removed.incrementAndGet(); } catch (UnsupportedOperationException snapshot) {
                        // This removal uses equals and takes out the first equal element; it
                        // counts only when remove reports a change.
                        try { if (col.remove(v)) removed.incrementAndGet(); } catch (Throwable ignored) {}
                    } catch (Throwable ignored) {}
                    continue;
                }
                if (shouldFollow(v)) cleanObject(v, plugin, includeCurrentClassLoader, removed, visited, depth + 1);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void cleanArray(Object arr,
                                  Plugin plugin,
                                  boolean includeCurrentClassLoader,
                                  AtomicInteger removed,
                                  Set<Object> visited,
                                  int depth) {
        int len;
        try {
            // At most the first 4096 slots are examined; later slots are neither cleared nor
            // walked.
            len = Math.min(Array.getLength(arr), 4096);
        } catch (Throwable ignored) {
            return;
        }
        for (int i = 0; i < len; i++) {
            Object v;
            try { v = Array.get(arr, i); } catch (Throwable ignored) { continue; }
            if (v == null) continue;
            if (shouldRemoveObject(v, plugin, includeCurrentClassLoader)) {
                // A match is nulled in place, so the array keeps its length with an empty slot. A
                // primitive array's boxed values never match, so no set is tried on one.
                try { Array.set(arr, i, null); removed.incrementAndGet(); } catch (Throwable ignored) {}
            } else if (shouldFollow(v)) {
                cleanObject(v, plugin, includeCurrentClassLoader, removed, visited, depth + 1);
            }
        }
    }

    public static void trySetNullOrClear(Field f, Object owner, Object value, AtomicInteger removed) {
        try {
            Class<?> ft = f.getType();
            // A non-final reference field is set to null and counted once.
            if (!ft.isPrimitive() && !Modifier.isFinal(f.getModifiers())) {
                f.set(owner, null);
                removed.incrementAndGet();
                return;
            }
            // The field can't be nulled, so clear the collection or map it holds instead.
            if (value instanceof Collection<?>) {
                ((Collection<?>) value).clear();
                removed.incrementAndGet();
            } else if (value instanceof Map<?, ?>) {
                ((Map<?, ?>) value).clear();
                removed.incrementAndGet();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Decides by the lowercased class name and by comparing the object's class loader with the
     * plugin's loader. Containers are never removed whole, only their elements. With a null plugin
     * the current loader is null, so an object from any non-bootstrap loader is judged as another
     * loader's.
     */
    public static boolean shouldRemoveObject(Object obj, Plugin plugin, boolean includeCurrentClassLoader) {
        if (obj == null) return false;
        if (obj instanceof Map<?, ?> || obj instanceof Collection<?> || obj.getClass().isArray()) return false;
        Class<?> cls = obj.getClass();
        String name = cls.getName().toLowerCase();
        ClassLoader current = plugin == null ? null : plugin.getClass().getClassLoader();
        ClassLoader owner = null;
        try { owner = cls.getClassLoader(); } catch (Throwable ignored) {}
        // Example: pulsar.pulsar.net classes and classes under pulsar.internal.shaded both count
        // as pulsar names.
        boolean pulsarName = name.startsWith("pulsar.") || name.contains("pulsarac") || name.contains("pulsar");

        // Objects from the current classloader are only removed when cleaning everything; objects from
        // another classloader are removed when they look like PulsarAC.
        if (owner != null && owner == current) {
            // Under cleanStale this returns false for every object from the plugin's own loader,
            // so the field check below is never reached for them.
            return includeCurrentClassLoader && pulsarName;
        }
        // Bootstrap classes report a null loader and skip both loader rules, going straight to the
        // name check below.
        if (owner != null && owner != current && (pulsarName || isPluginClassLoaderNamed(owner, "pulsarac"))) {
            return true;
        }

        boolean listenerLike = name.contains("listener")
                || name.contains("callback")
                || name.contains("handler")
                || name.contains("transaction")
                || name.contains("latency")
                || name.contains("runnable")
                || name.contains("consumer")
                || name.contains("packet");
        // Objects from other loaders without a pulsar name are kept unless the class name suggests
        // a listener, callback, handler or similar.
        if (!listenerLike) return false;

        // For listener-like objects, inspect their direct fields for PulsarAC references.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Field[] fields;
            try { fields = c.getDeclaredFields(); } catch (Throwable ignored) { continue; }
            for (Field f : fields) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object v;
                try { f.setAccessible(true); v = f.get(obj); } catch (Throwable ignored) { continue; }
                // Only one level is read, and container fields are skipped, so a reference held
                // inside a list field does not count here.
                if (v == null || v instanceof Map<?, ?> || v instanceof Collection<?> || v.getClass().isArray()) continue;
                Class<?> vc = v.getClass();
                String vn = vc.getName().toLowerCase();
                ClassLoader vo = null;
                try { vo = vc.getClassLoader(); } catch (Throwable ignored) {}
                boolean vp = vn.startsWith("pulsar.") || vn.contains("pulsarac") || vn.contains("pulsar");
                // A field value qualifies by the same loader rules as the object itself. Example:
                // a handler from another loader whose field holds an instance of a pulsar class
                // from a loader other than the plugin's is removed, although the handler's own
                // name has no pulsar in it.
                if ((vo != null && vo == current && includeCurrentClassLoader && vp) || (vo != null && vo != current && (vp || isPluginClassLoaderNamed(vo, "pulsarac")))) return true;
            }
        }
        return false;
    }

    public static boolean isPluginClassLoaderNamed(ClassLoader cl, String needle) {
        if (cl == null || needle == null) return false;
        // The loader's string form is tried first; failing that,
        // getPlugin().getDescription().getName() is read reflectively, each step giving null when
        // missing so the chain ends quietly.
        String n = String.valueOf(cl).toLowerCase();
        if (n.contains(needle.toLowerCase())) return true;
        Object plugin = callNoArg(cl, "getPlugin");
        Object desc = callNoArg(plugin, "getDescription");
        Object name = callNoArg(desc, "getName");
        return name != null && String.valueOf(name).toLowerCase().contains(needle.toLowerCase());
    }

    public static boolean shouldFollow(Object value) {
        return value != null && shouldFollowType(value.getClass());
    }

    /**
     * Every Map, Collection and array type is followed; other types only when their lowercased
     * names hint at events, packets or callbacks, or lie in java.util. The "event" test also
     * matches any name containing packetevents.
     */
    public static boolean shouldFollowType(Class<?> type) {
        if (type == null) return false;
        if (Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type) || type.isArray()) return true;
        String n = type.getName().toLowerCase();
        return n.startsWith("pulsar.")
                || n.contains("packetevents")
                || n.contains("listener")
                || n.contains("event")
                || n.contains("callback")
                || n.contains("handler")
                || n.contains("transaction")
                || n.contains("latency")
                || n.contains("packet")
                || n.contains("runnable")
                || n.contains("consumer")
                || n.startsWith("java.util.")
                || n.startsWith("java.util.concurrent.");
    }

    /**
     * Stops the walk at boxed primitives, strings, java.time values, files, enums, Class objects
     * and class loaders, so it never goes into a class's or loader's internals. The String prefix
     * also matches StringBuilder and StringBuffer.
     */
    public static boolean isHardSkipped(Class<?> type) {
        if (type == null) return true;
        if (type.isPrimitive() || type.isEnum()) return true;
        String n = type.getName();
        return n.startsWith("java.lang.String")
                || n.startsWith("java.lang.Integer")
                || n.startsWith("java.lang.Long")
                || n.startsWith("java.lang.Boolean")
                || n.startsWith("java.lang.Double")
                || n.startsWith("java.lang.Float")
                || n.startsWith("java.lang.Byte")
                || n.startsWith("java.lang.Short")
                || n.startsWith("java.lang.Character")
                || n.startsWith("java.time.")
                || n.startsWith("java.io.File")
                || Class.class.isAssignableFrom(type)
                || ClassLoader.class.isAssignableFrom(type);
    }

    /**
     * Tries the public method first, inherited ones included, then methods declared on the class
     * and each superclass below Object, which can be non-public. A failing lookup, setAccessible
     * or invoke moves the search up one class, and null comes back when nothing works.
     */
    public static Object callNoArg(Object target, String methodName) {
        if (target == null || methodName == null) return null;
        try {
            Method m = target.getClass().getMethod(methodName);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable ignored) {
        }
        Class<?> c = target.getClass();
        while (c != null && c != Object.class) {
            try {
                Method m = c.getDeclaredMethod(methodName);
                m.setAccessible(true);
                return m.invoke(target);
            } catch (Throwable ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }
}
