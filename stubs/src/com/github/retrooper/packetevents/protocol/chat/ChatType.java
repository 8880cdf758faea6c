// Stand-in for the PacketEvents chat type (test host).
package com.github.retrooper.packetevents.protocol.chat;

public interface ChatType {
}
