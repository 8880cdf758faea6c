// Stand-in for the PacketEvents end tag, meaning "no tag" (test host).
package com.github.retrooper.packetevents.protocol.nbt;

public final class NBTEnd extends NBT {
    public static final NBTEnd INSTANCE = new NBTEnd();

    private NBTEnd() {
    }

    @Override
    public String toString() {
        return "";
    }
}
