/*
 * Mapped one-to-one onto PacketEvents priorities by ProtocolManager.
 */
package com.comphenix.protocol.events;

public enum ListenerPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
