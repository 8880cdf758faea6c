package com.comphenix.protocol.events;

/**
 * Exists so callers compile; PacketAdapter.options ignores every value.
 */
public enum ListenerOptions {
    /** Accepted for compatibility; ignored by the shim. */
    SKIP_PLUGIN_VERIFIER
}
