/*
 * Walks server and player objects by reflection to find Netty channels, then strips matching
 * handlers from their pipelines. clean scans each online player's Bukkit object and its getHandle
 * result, then the server, the object its getServer returns, and a fixed set of connection
 * accessors on both. scanObject recurses through maps, iterables, arrays, instance fields and
 * network-named no-arg methods, and hands each channel or channel future to cleanChannel. One
 * identity set shared across the whole pass stops repeat visits and bounds the walk, and one
 * counter tallies removals. Reflective failures are caught and dropped, so a failed lookup only
 * skips that branch.
 */
package pulsar.pulsar.net;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Cleans stale PulsarAC/PacketEvents Netty handlers.
 *
 * <p>The important target is packet-level handlers such as {@code pe-PulsarAC}. These handlers can
 * be attached to the shared server Channel/ChannelInitializer, not only to player handles. When a
 * previous Pulsar jar keeps loading from a closed old JarClassLoader, the next login may throw:
 * {@code IOException: zip file closed}.</p>
 *
 * <p>In stale mode, handlers owned by the current Pulsar ClassLoader are kept and only PacketEvents
 * handlers loaded from a different ClassLoader than the current plugin are removed. The "all" mode
 * removes matching handlers regardless of their ClassLoader.</p>
 */
public final class NettyPipelineCleaner {
  /**
   * Roots are scanned at depth 0, and scanObject returns once depth exceeds this, so at most 13
   * levels are visited.
   */
  public static final int MAX_DEPTH = 12;
  /**
   * The size check runs before the current object is added, so the set can end one entry above
   * this value.
   */
  public static final int MAX_VISITED = 20000;

  public static int cleanStalePacketEvents(Logger log, Plugin plugin) {
    return clean(log, plugin, false);
  }

  public static int cleanAllPulsarPacketEvents(Logger log, Plugin plugin) {
    return clean(log, plugin, true);
  }

  /**
   * When true, handlers are removed whatever their ClassLoader. Removals made by tasks that finish
   * after cleanChannel's 250 ms wait still increment the counter, but after this method has read
   * it, so they are not in the returned count.
   */
  public static int clean(Logger log, Plugin plugin, boolean includeCurrentClassLoader) {
    AtomicInteger removed = new AtomicInteger();
    // Identity semantics keep objects that compare equal as separate entries, and avoid calling
    // their equals and hashCode.
    Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    try {
      // Players are scanned in their own try block, so a failure here does not stop the server
      // scan below.
      for (Player player : Bukkit.getOnlinePlayers()) scanPlayer(player, plugin, includeCurrentClassLoader, removed, seen);
    } catch (Throwable ignored) {}
    try {
      Object craftServer = Bukkit.getServer();
      scanObject(craftServer, plugin, includeCurrentClassLoader, removed, seen, 0);
      // callNoArg returns null when the method is absent or throws, and scanObject ignores a null
      // root.
      Object minecraftServer = callNoArg(craftServer, "getServer");
      scanObject(minecraftServer, plugin, includeCurrentClassLoader, removed, seen, 0);
      scanKnownConnectionRoots(minecraftServer, plugin, includeCurrentClassLoader, removed, seen);
      scanKnownConnectionRoots(craftServer, plugin, includeCurrentClassLoader, removed, seen);
    } catch (Throwable ignored) {}
    int count = removed.get();
    if (count > 0 && log != null) {
      try { log.warning("Removed " + count + " stale Pulsar PacketEvents Netty handler(s). This prevents login crash: zip file closed."); } catch (Throwable ignored) {}
    }
    return count;
  }

  public static void scanPlayer(Player player, Plugin plugin, boolean includeCurrentClassLoader, AtomicInteger removed, Set<Object> seen) {
    if (player == null) return;
    try {
      scanObject(player, plugin, includeCurrentClassLoader, removed, seen, 0);
      Object handle = callNoArg(player, "getHandle");
      scanObject(handle, plugin, includeCurrentClassLoader, removed, seen, 0);
    } catch (Throwable ignored) {}
  }

  /**
   * Strings, boxed numbers and similar types are rejected before being added to the visited set,
   * so they never use up the visit cap. Channels and channel futures end the descent: their
   * pipelines are cleaned and their fields are not explored.
   */
  public static void scanObject(Object obj, Plugin plugin, boolean includeCurrentClassLoader, AtomicInteger removed, Set<Object> seen, int depth) {
    if (obj == null || depth > MAX_DEPTH || seen.size() > MAX_VISITED) return;
    Class<?> type = obj.getClass();
    if (isHardSkipped(type)) return;
    if (!seen.add(obj)) return;

    if (isNettyChannel(obj)) {
      cleanChannel(obj, plugin, includeCurrentClassLoader, removed);
      return;
    }
    if (isNettyChannelFuture(obj)) {
      try {
        Object channel = callNoArg(obj, "channel");
        cleanChannel(channel, plugin, includeCurrentClassLoader, removed);
      } catch (Throwable ignored) {}
      return;
    }
    // Only map values are followed; keys are never scanned.
    if (obj instanceof Map<?, ?>) {
      try {
        for (Object v : ((Map<?, ?>) obj).values()) {
          if (shouldFollow(v)) scanObject(v, plugin, includeCurrentClassLoader, removed, seen, depth + 1);
        }
      } catch (Throwable ignored) {}
      return;
    }
    if (obj instanceof Iterable<?>) {
      try {
        for (Object v : (Iterable<?>) obj) {
          if (shouldFollow(v)) scanObject(v, plugin, includeCurrentClassLoader, removed, seen, depth + 1);
        }
      } catch (Throwable ignored) {}
      return;
    }
    if (type.isArray()) {
      try {
        // At most the first 512 elements of an array are inspected.
        int len = Math.min(Array.getLength(obj), 512);
        for (int i = 0; i < len; i++) {
          Object v = Array.get(obj, i);
          if (shouldFollow(v)) scanObject(v, plugin, includeCurrentClassLoader, removed, seen, depth + 1);
        }
      } catch (Throwable ignored) {}
      return;
    }

    // Static fields are skipped. Each field is filtered first by its declared type before it is
    // read, then its actual value is filtered again by runtime class.
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      Field[] fields;
      try { fields = c.getDeclaredFields(); } catch (Throwable ignored) { continue; }
      for (Field f : fields) {
        if (Modifier.isStatic(f.getModifiers())) continue;
        Class<?> ft = f.getType();
        if (!shouldFollowType(ft)) continue;
        Object value;
        try {
          f.setAccessible(true);
          value = f.get(obj);
        } catch (Throwable ignored) { continue; }
        if (shouldFollow(value)) scanObject(value, plugin, includeCurrentClassLoader, removed, seen, depth + 1);
      }
    }

    // Public methods, including inherited ones, are scanned first, then each class's declared
    // methods up the chain. A method can appear in both lists, but its result is already in the
    // visited set by the second pass.
    scanNoArgNetworkMethods(obj, type.getMethods(), plugin, includeCurrentClassLoader, removed, seen, depth);
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      Method[] declared;
      try { declared = c.getDeclaredMethods(); } catch (Throwable ignored) { continue; }
      scanNoArgNetworkMethods(obj, declared, plugin, includeCurrentClassLoader, removed, seen, depth);
    }
  }

  /**
   * Only methods with no parameters, a non-void return, and a lowercased name containing
   * connection, network or channel are invoked. Their results are scanned one level deeper than
   * the owner.
   */
  public static void scanNoArgNetworkMethods(Object obj, Method[] methods, Plugin plugin, boolean includeCurrentClassLoader, AtomicInteger removed, Set<Object> seen, int depth) {
    if (methods == null) return;
    for (Method m : methods) {
      if (m.getParameterTypes().length != 0) continue;
      if (m.getReturnType() == void.class) continue;
      final String name = m.getName().toLowerCase();
      if (!(name.contains("connection") || name.contains("network") || name.contains("channel") || name.equals("getserverconnection") || name.equals("getconnection"))) continue;
      Object value;
      try {
        m.setAccessible(true);
        value = m.invoke(obj);
      } catch (Throwable ignored) { continue; }
      if (shouldFollow(value)) scanObject(value, plugin, includeCurrentClassLoader, removed, seen, depth + 1);
    }
  }

  /**
   * These accessors are tried by name on the root object, and their results restart at depth 0. An
   * object already reached through the general walk is still skipped by the shared visited set.
   */
  public static void scanKnownConnectionRoots(Object root, Plugin plugin, boolean includeCurrentClassLoader, AtomicInteger removed, Set<Object> seen) {
    if (root == null) return;
    String[] methods = new String[]{"getConnection", "getServerConnection", "getConnectionManager", "getNetworkManager", "getServerConnectionListener", "getConnectionListener"};
    for (String method : methods) {
      Object value = callNoArg(root, method);
      if (shouldFollow(value)) scanObject(value, plugin, includeCurrentClassLoader, removed, seen, 0);
    }
  }

  /**
   * Pipeline changes run on the channel's event loop. They run directly when already on it;
   * otherwise the task is submitted and awaited for up to 250 ms. If the loop cannot be reached,
   * or the wait fails, the task runs on the calling thread instead; after a timeout the queued
   * task still runs on the loop.
   */
  public static void cleanChannel(Object channel, Plugin plugin, boolean includeCurrentClassLoader, AtomicInteger removed) {
    if (channel == null) return;
    // The handler names are copied into an array before any removal, so removing entries cannot
    // disturb the loop.
    Runnable task = new Runnable() {
      @Override public void run() {
        try {
          Object pipeline = callNoArg(channel, "pipeline");
          if (pipeline == null) return;
          Object namesObj = callNoArg(pipeline, "names");
          if (!(namesObj instanceof Collection)) return;
          Object[] names = ((Collection<?>) namesObj).toArray(new Object[0]);
          for (Object nameObj : names) {
            if (!(nameObj instanceof String)) continue;
            String name = (String) nameObj;
            Object handler;
            try { handler = callOneArg(pipeline, "get", String.class, name); } catch (Throwable ignored) { continue; }
            if (shouldRemove(handler, name, plugin, includeCurrentClassLoader)) {
              try {
                // A handler is counted only when remove returns a non-null value.
                if (callOneArg(pipeline, "remove", String.class, name) != null) removed.incrementAndGet();
              } catch (Throwable ignored) {}
            }
          }
        } catch (Throwable ignored) {}
      }
    };
    try {
      Object eventLoop = callNoArg(channel, "eventLoop");
      boolean inEventLoop = false;
      try {
        Object result = callNoArg(eventLoop, "inEventLoop");
        inEventLoop = Boolean.TRUE.equals(result);
      } catch (Throwable ignored) {}
      if (inEventLoop) {
        task.run();
      } else {
        // Reflection looks up submit(Runnable) exactly, so a loop without that signature yields
        // null and the task runs inline below.
        Object submitted = callOneArg(eventLoop, "submit", Runnable.class, task);
        if (submitted instanceof Future) {
          ((Future<?>) submitted).get(250, TimeUnit.MILLISECONDS);
        } else {
          task.run();
        }
      }
    } catch (TimeoutException stillQueued) {
    } catch (Throwable ignored) {
      // A second run inside the catch is wrapped again, so cleanChannel never throws.
      try { task.run(); } catch (Throwable swallow) {}
    }
  }

  /**
   * A handler is a candidate when its pipeline name starts with "pe-" and contains "pulsarac". It
   * is also a candidate when its class name contains "packetevents", "pulsar", and one of
   * serverchannelhandler, connection, injector, decoder or encoder. For example, a handler named
   * "pe-pulsarac-x" is removed in stale mode only if its class comes from a different ClassLoader
   * than the plugin's. With a null plugin, the current loader is null, so only handlers with a
   * null loader are kept.
   */
  public static boolean shouldRemove(Object handler, String handlerName, Plugin plugin, boolean includeCurrentClassLoader) {
    if (handler == null) return false;
    Class<?> cls = handler.getClass();
    String className = cls.getName();
    String lower = className.toLowerCase();
    String nameLower = handlerName == null ? "" : handlerName.toLowerCase();
    boolean nameMatch = nameLower.startsWith("pe-") && nameLower.contains("pulsarac");
    boolean packetEventsConnectionHandler = lower.contains("packetevents") && (
        lower.contains("serverchannelhandler") ||
        lower.contains("connection") ||
        lower.contains("injector") ||
        lower.contains("decoder") ||
        lower.contains("encoder")
    );
    boolean belongsToPulsarShade = lower.contains("pulsar") && lower.contains("packetevents");
    boolean classMatch = packetEventsConnectionHandler && belongsToPulsarShade;
    if (!nameMatch && !classMatch) return false;

    ClassLoader current = plugin == null ? null : plugin.getClass().getClassLoader();
    ClassLoader owner = null;
    try { owner = cls.getClassLoader(); } catch (Throwable ignored) {}
    if (includeCurrentClassLoader) return true;
    return owner != current;
  }

  /**
   * A class passes only if its name has the io.netty.channel. prefix or contains "channel" in any
   * case. It must also expose public no-arg pipeline() and eventLoop() methods.
   */
  public static boolean isNettyChannel(Object obj) {
    if (obj == null) return false;
    String n = obj.getClass().getName();
    if (!(n.startsWith("io.netty.channel.") || n.toLowerCase().contains("channel"))) return false;
    return hasNoArg(obj.getClass(), "pipeline") && hasNoArg(obj.getClass(), "eventLoop");
  }

  public static boolean isNettyChannelFuture(Object obj) {
    if (obj == null) return false;
    String n = obj.getClass().getName().toLowerCase();
    if (!n.contains("channelfuture")) return false;
    return hasNoArg(obj.getClass(), "channel");
  }

  /**
   * Uses getMethod, so only public methods, declared or inherited, are found.
   */
  public static boolean hasNoArg(Class<?> type, String methodName) {
    try { type.getMethod(methodName); return true; } catch (Throwable ignored) { return false; }
  }

  /**
   * Tries the public method first, then declared methods from the concrete class up toward Object,
   * making non-public ones accessible. A null result can mean the method is missing, it threw, or
   * it returned null.
   */
  public static Object callNoArg(Object target, String methodName) {
    if (target == null) return null;
    try {
      Method m = target.getClass().getMethod(methodName);
      m.setAccessible(true);
      return m.invoke(target);
    } catch (Throwable ignored) {}
    Class<?> c = target.getClass();
    while (c != null && c != Object.class) {
      try {
        Method m = c.getDeclaredMethod(methodName);
        m.setAccessible(true);
        return m.invoke(target);
      } catch (Throwable ignored) {}
      c = c.getSuperclass();
    }
    return null;
  }

  /**
   * The parameter type must match exactly as given, for example get(String) or submit(Runnable).
   * Any failure yields null.
   */
  public static Object callOneArg(Object target, String methodName, Class<?> argType, Object arg) {
    if (target == null) return null;
    try {
      Method m = target.getClass().getMethod(methodName, argType);
      return m.invoke(target, arg);
    } catch (Throwable ignored) {}
    return null;
  }

  public static boolean shouldFollow(Object value) {
    if (value == null) return false;
    return shouldFollowType(value.getClass());
  }

  /**
   * Maps, iterables and arrays are always followed. Other types must have a server, CraftBukkit,
   * Paper or Netty channel package prefix, or contain connection, network or channel in their
   * name. For example, a class whose name ends in PlayerConnection passes on the keyword alone.
   */
  public static boolean shouldFollowType(Class<?> type) {
    if (type == null) return false;
    if (Map.class.isAssignableFrom(type) || Iterable.class.isAssignableFrom(type) || type.isArray()) return true;
    String n = type.getName();
    String lower = n.toLowerCase();
    return n.startsWith("net.minecraft.") ||
        n.startsWith("net.minecraft.server.") ||
        n.startsWith("org.bukkit.craftbukkit.") ||
        n.startsWith("io.papermc.") ||
        n.startsWith("com.destroystokyo.paper.") ||
        n.startsWith("io.netty.channel.") ||
        lower.contains("connection") || lower.contains("network") || lower.contains("channel");
  }

  /**
   * These are prefix checks, so for example java.lang.StringBuilder is also skipped because it
   * starts with java.lang.String. Class and ClassLoader objects are never entered.
   */
  public static boolean isHardSkipped(Class<?> type) {
    if (type == null) return true;
    if (type.isPrimitive() || type.isEnum()) return true;
    String n = type.getName();
    return n.startsWith("java.lang.String") ||
        n.startsWith("java.lang.Integer") ||
        n.startsWith("java.lang.Long") ||
        n.startsWith("java.lang.Boolean") ||
        n.startsWith("java.lang.Double") ||
        n.startsWith("java.lang.Float") ||
        n.startsWith("java.lang.Byte") ||
        n.startsWith("java.lang.Short") ||
        n.startsWith("java.lang.Character") ||
        n.startsWith("java.time.") ||
        n.startsWith("java.io.File") ||
        Class.class.isAssignableFrom(type) ||
        ClassLoader.class.isAssignableFrom(type);
  }
}
