// Stand-in for the PacketEvents event of a packet received from a client (test host).
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.util.List;

import org.bukkit.entity.Player;

public class PacketReceiveEvent extends ProtocolPacketEvent {
    public PacketReceiveEvent(PacketTypeCommon packetType, Player player, List<Object> data) {
        super(packetType, player, data);
    }
}
