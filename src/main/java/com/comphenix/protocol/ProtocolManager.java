/*
 * Turns each registered PacketAdapter into a PacketEvents listener and records it per plugin, so
 * removePacketListeners can later unregister them all. For each packet, the bridge maps the
 * PacketEvents type back to a shim type and skips the packet if the direction is wrong or the
 * adapter doesn't handle it. Otherwise it resolves the Bukkit player, wraps the packet in a
 * PacketContainer and PacketEvent, calls the adapter, and copies cancellation back. Exceptions
 * from callbacks or registration are logged as warnings on the owning plugin's logger and not
 * rethrown.
 */
package com.comphenix.protocol;

import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Bridges ProtocolLib's {@link PacketAdapter} registrations to PacketEvents.
 * <p>
 * Each {@link #addPacketListener(PacketListener)} call:
 * <ol>
 *   <li>Casts the listener to {@link PacketAdapter} to read its plugin +
 *       type set.</li>
 *   <li>Creates a bridge {@code PacketListenerAbstract} that translates PE
 *       events into Pulsar's ProtocolLib-shim {@code PacketEvent}.</li>
 *   <li>Registers the bridge with {@code PacketEvents.getAPI().getEventManager()}.</li>
 * </ol>
 */
public final class ProtocolManager {

    /** Plugin → its PE bridges, for unregistration. */
    private final Map<Plugin, List<PacketListenerAbstract>> registered = new ConcurrentHashMap<>();

    /**
     * Listeners that are not PacketAdapters, or whose plugin is null or disabled at registration,
     * are dropped without any registry entry.
     */
    public void addPacketListener(PacketListener listener) {
        if (!(listener instanceof PacketAdapter adapter)) return;
        Plugin plugin = adapter.getPlugin();
        if (plugin == null || !plugin.isEnabled()) return;

        PacketListenerAbstract peListener = new PacketListenerAbstract(
                toPePriority(adapter.getPriority())) {

            @Override
            public void onPacketReceive(PacketReceiveEvent event) {
                // Checked again per packet, because the plugin can be disabled while its bridge is
                // still registered with PacketEvents.
                if (plugin == null || !plugin.isEnabled()) return;
                try {
                    PacketType shimType = PacketType.fromPacketEvents(event.getPacketType());
                    // Receive callbacks handle only client-to-server types; unknown, unsupported
                    // and server-bound types return before the adapter is called.
                    if (shimType == null || shimType.isServer()) return;
                    if (!adapter.handles(shimType)) return;

                    Player player = resolvePlayer(event);
                    if (player == null) return;

                    PacketContainer container = PacketContainer.fromReceiveEvent(shimType, event);
                    // async is true whenever PacketEvents delivers the packet off the Bukkit main
                    // thread.
                    PacketEvent shimEvent = new PacketEvent(shimType, player, container, !Bukkit.isPrimaryThread(), event);
                    adapter.onPacketReceiving(shimEvent);
                    // Cancellation only flows one way: leaving the shim uncancelled never clears a
                    // cancel set by another PacketEvents listener.
                    if (shimEvent.isCancelled()) event.setCancelled(true);
                } catch (Throwable t) {
                    try { plugin.getLogger().warning("Pulsar packet receive callback skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage()); } catch (Throwable ignored) {}
                }
            }

            @Override
            public void onPacketSend(PacketSendEvent event) {
                if (plugin == null || !plugin.isEnabled()) return;
                try {
                    PacketType shimType = PacketType.fromPacketEvents(event.getPacketType());
                    // Mirrors the receive path, so only server-to-client types reach
                    // onPacketSending.
                    if (shimType == null || shimType.isClient()) return;
                    if (!adapter.handles(shimType)) return;

                    Player player = resolvePlayer(event);
                    if (player == null) return;

                    PacketContainer container = PacketContainer.fromSendEvent(shimType, event);
                    PacketEvent shimEvent = new PacketEvent(shimType, player, container, !Bukkit.isPrimaryThread(), event);
                    adapter.onPacketSending(shimEvent);
                    if (shimEvent.isCancelled()) event.setCancelled(true);
                } catch (Throwable t) {
                    try { plugin.getLogger().warning("Pulsar packet send callback skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage()); } catch (Throwable ignored) {}
                }
            }
        };

        try {
            PacketEvents.getAPI().getEventManager().registerListener(peListener);
            // The bridge is recorded only after a successful registration. computeIfAbsent creates
            // one synchronized list per plugin, so concurrent registrations for the same plugin
            // share it.
            registered.computeIfAbsent(plugin, k -> Collections.synchronizedList(new ArrayList<>())).add(peListener);
        } catch (Throwable t) {
            try { plugin.getLogger().warning("Pulsar PacketEvents listener registration failed: " + t.getClass().getSimpleName() + ": " + t.getMessage()); } catch (Throwable ignored) {}
        }
    }

    public void removePacketListeners(Plugin plugin) {
        if (plugin == null) return;
        // The map entry is removed before unregistering, so a repeat call does nothing. If the
        // event manager can't be obtained, the bridges leave the map but stay registered.
        List<PacketListenerAbstract> list = registered.remove(plugin);
        if (list == null) return;
        Object manager = null;
        try {
            if (PacketEvents.getAPI() != null) {
                manager = PacketEvents.getAPI().getEventManager();
            }
        } catch (Throwable ignored) {}
        if (manager == null) return;
        for (PacketListenerAbstract l : list) {
            try {
                // Tries an unregisterListener overload taking PacketListenerAbstract, then one
                // taking Object. Failures are swallowed per listener, so one failure doesn't stop
                // the rest.
                Method m = manager.getClass().getMethod("unregisterListener", PacketListenerAbstract.class);
                m.invoke(manager, l);
            } catch (Throwable ignored) {
                try {
                    Method m = manager.getClass().getMethod("unregisterListener", Object.class);
                    m.invoke(manager, l);
                } catch (Throwable ignored2) {}
            }
        }
    }

    public PacketContainer createPacket(PacketType type) {
        // Returns a container with a null handle and empty modifiers, except the optional
        // structure at index 0.
        return PacketContainer.empty(type);
    }

    /** No-op: sending packets is not supported. */
    public void sendServerPacket(Player target, PacketContainer packet) { /* unsupported */ }

    // ═══════════════════════════════════════════════════════════════════
    //  Priority mapping
    // ═══════════════════════════════════════════════════════════════════

    private static PacketListenerPriority toPePriority(ListenerPriority p) {
        // A null priority maps to NORMAL.
        if (p == null) return PacketListenerPriority.NORMAL;
        switch (p) {
            case LOWEST:  return PacketListenerPriority.LOWEST;
            case LOW:     return PacketListenerPriority.LOW;
            case HIGH:    return PacketListenerPriority.HIGH;
            case HIGHEST: return PacketListenerPriority.HIGHEST;
            case MONITOR: return PacketListenerPriority.MONITOR;
            case NORMAL:
            default:      return PacketListenerPriority.NORMAL;
        }
    }

    /** Resolves the Bukkit {@code Player} from a PE packet event via reflection.
     *  Tries three accessors in order:
     *  <ol>
     *    <li>{@code getPlayer()}, if it returns an online Bukkit player</li>
     *    <li>{@code getUser()} → {@code .getUUID()} → {@code Bukkit.getPlayer}</li>
     *    <li>{@code getUser()} → {@code .getProfile().getUUID()} → {@code Bukkit.getPlayer}</li>
     *  </ol>
     */
    private static Player resolvePlayer(Object event) {
        // Step 1 — try getPlayer() and inspect the returned type
        try {
            // If getPlayer returns a Player, that result decides alone: an offline player gives
            // null without trying the UUID steps. A non-Player result, including null, falls
            // through to step 2.
            Method getPlayer = event.getClass().getMethod("getPlayer");
            Object p = getPlayer.invoke(event);
            if (p instanceof Player bp) {
                return bp.isOnline() ? bp : null;
            }
        } catch (Throwable ignored) {}

        // Step 2 — getUser() → getUUID() chain
        try {
            Method getUser = event.getClass().getMethod("getUser");
            Object user = getUser.invoke(event);
            // A null user ends the lookup, skipping step 2b.
            if (user == null) return null;

            // 2a — user.getUUID()
            try {
                Method getUUID = user.getClass().getMethod("getUUID");
                Object id = getUUID.invoke(user);
                if (id instanceof UUID uuid) {
                    // Once getUUID yields a UUID, this return is final even when Bukkit finds no
                    // player, so step 2b is not tried.
                    return Bukkit.getPlayer(uuid);
                }
            } catch (Throwable ignored) {}

            // 2b — user.getProfile().getUUID()
            try {
                Method getProfile = user.getClass().getMethod("getProfile");
                Object profile = getProfile.invoke(user);
                if (profile == null) return null;
                Method getUUID = profile.getClass().getMethod("getUUID");
                Object id = getUUID.invoke(profile);
                // A missing or non-UUID id ends the lookup with null.
                if (!(id instanceof UUID uuid)) return null;
                Player bp = Bukkit.getPlayer(uuid);
                return (bp != null && bp.isOnline()) ? bp : null;
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        return null;
    }
}
