package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.entity.Player;

/**
 * ProtocolLib-compatible {@code PacketEvent} shim.
 * <p>
 * The cancelled flag is copied to the underlying PacketEvents event after the
 * listener callback returns.
 */
public final class PacketEvent {

    private final PacketType    packetType;
    private final Player        player;
    private final PacketContainer packet;
    private final boolean       async;
    private final Object        rawEvent;   // PacketEvents event, for bridging cancellation
    /**
     * Starts false. ProtocolManager copies it to the PE event only when it is true after the
     * callback.
     */
    private boolean             cancelled;

    public PacketEvent(PacketType packetType, Player player, PacketContainer packet, boolean async, Object rawEvent) {
        this.packetType = packetType;
        this.player     = player;
        this.packet     = packet;
        this.async      = async;
        this.rawEvent   = rawEvent;
    }

    public PacketType getPacketType() { return packetType; }
    public Player getPlayer() { return player; }
    public PacketContainer getPacket() { return packet; }
    /**
     * True when the event was created off the Bukkit main thread.
     */
    public boolean isAsync() { return async; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean v) { this.cancelled = v; }

    /**
     * Exposes the PacketEvents event so listeners can act on it directly.
     */
    public Object getRawEvent() { return rawEvent; }
}
