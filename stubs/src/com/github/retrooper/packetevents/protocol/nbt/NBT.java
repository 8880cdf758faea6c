// Stand-in for the PacketEvents NBT tag base type (test host).
package com.github.retrooper.packetevents.protocol.nbt;

public abstract class NBT {
}
