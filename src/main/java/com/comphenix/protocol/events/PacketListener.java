package com.comphenix.protocol.events;

import org.bukkit.plugin.Plugin;

/**
 * ProtocolLib-compatible {@link PacketListener} shim backed by PacketEvents.
 */
public interface PacketListener {
    /** The plugin that owns this listener. */
    Plugin getPlugin();
}
