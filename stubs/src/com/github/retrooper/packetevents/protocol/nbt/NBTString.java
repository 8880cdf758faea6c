// Stand-in for the PacketEvents string tag (test host).
package com.github.retrooper.packetevents.protocol.nbt;

public final class NBTString extends NBT {
    private final String value;

    public NBTString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
