// Stand-in for the PacketEvents holder of an NBT tag as an Adventure binary tag (test host).
package com.github.retrooper.packetevents.util.adventure;

import com.github.retrooper.packetevents.protocol.nbt.NBT;

import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.util.Codec;

public final class NbtTagHolder implements BinaryTagHolder {
    private final NBT tag;

    public NbtTagHolder(NBT tag) {
        this.tag = tag;
    }

    public NBT getTag() {
        return tag;
    }

    @Override
    public String string() {
        return tag.toString();
    }

    @Override
    public <T, DX extends Exception> T get(Codec<T, String, DX, ?> codec) throws DX {
        return codec.decode(string());
    }
}
