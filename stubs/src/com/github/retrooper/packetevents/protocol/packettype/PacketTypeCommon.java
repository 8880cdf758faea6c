// Stand-in for the PacketEvents packet type supertype (test host).
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
