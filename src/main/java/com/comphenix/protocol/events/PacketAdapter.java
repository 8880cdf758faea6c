package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.plugin.Plugin;

/**
 * ProtocolLib-compatible {@link PacketAdapter} shim backed by PacketEvents.
 * <p>
 * Subclasses override {@link #onPacketReceiving} / {@link #onPacketSending};
 * the bridging happens inside
 * {@link com.comphenix.protocol.ProtocolManager} which registers a PacketEvents
 * listener and forwards filtered events here.
 */
public abstract class PacketAdapter implements PacketListener {

    private final Plugin              plugin;
    private final Set<PacketType>     types;
    private final ListenerPriority    priority;

    /** Builder returned by {@link #params(Plugin, PacketType...)}. */
    public static final class AdapterParameteters {
        private final Plugin           plugin;
        private final Set<PacketType>  types;
        /**
         * Defaults to NORMAL. Passing null to listenerPriority leaves the current value.
         */
        private ListenerPriority       priority = ListenerPriority.NORMAL;

        private AdapterParameteters(Plugin plugin, PacketType[] types) {
            this.plugin = plugin;
            // LinkedHashSet drops duplicate types. A null array gives an empty set, and an empty
            // set handles every type.
            this.types  = new LinkedHashSet<>();
            if (types != null) this.types.addAll(Arrays.asList(types));
        }

        public AdapterParameteters listenerPriority(ListenerPriority p) {
            if (p != null) this.priority = p;
            return this;
        }
        /** Options are ignored. */
        public AdapterParameteters options(ListenerOptions... opts) { return this; }
    }

    public PacketAdapter(AdapterParameteters params) {
        this.plugin   = params.plugin;
        // The builder's set is taken as is, so adapters built from one params object share it.
        this.types    = params.types;
        this.priority = params.priority;
    }

    public static AdapterParameteters params(Plugin plugin, PacketType... types) {
        return new AdapterParameteters(plugin, types);
    }

    @Override
    public Plugin getPlugin() { return plugin; }

    public ListenerPriority getPriority() { return priority; }

    /** Predicate — does this adapter handle the given packet type? An empty type set handles all. */
    public boolean handles(PacketType t) {
        // An empty set matches every type, but ProtocolManager still filters by direction before
        // calling this.
        return types == null || types.isEmpty() || types.contains(t);
    }

    /** C2S packet received by the server. Override to inspect. */
    public void onPacketReceiving(PacketEvent event) {}

    /** S2C packet about to be sent. Override to inspect / modify. */
    public void onPacketSending(PacketEvent event) {}
}
