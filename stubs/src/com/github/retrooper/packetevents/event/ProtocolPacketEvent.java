// Stand-in for the PacketEvents packet event base: type, player, user, encoded fields, cancel flag (test host).
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;

public abstract class ProtocolPacketEvent {
    private final PacketTypeCommon packetType;
    private final Player player;
    private final User user;
    /**
     * Fields are kept as a fixed list, while the PacketEvents event wraps the packet's ByteBuf
     * instead.
     */
    private final List<Object> data;
    private boolean cancelled;

    protected ProtocolPacketEvent(PacketTypeCommon packetType, Player player, List<Object> data) {
        this.packetType = packetType;
        this.player = player;
        this.user = new User(player.getUniqueId());
        this.data = Collections.unmodifiableList(new ArrayList<>(data));
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public Player getPlayer() {
        return player;
    }

    public User getUser() {
        return user;
    }

    /** The packet's fields in wire order, as a wrapper's write() produced them. */
    public List<Object> getData() {
        return data;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
