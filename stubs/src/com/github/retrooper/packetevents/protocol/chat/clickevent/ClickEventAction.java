// Stand-in for the PacketEvents click event action: its name and NBT codec (test host).
package com.github.retrooper.packetevents.protocol.chat.clickevent;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.function.BiFunction;

public final class ClickEventAction<T extends ClickEvent> {
    public interface Encoder<T> {
        void encode(NBTCompound compound, PacketWrapper<?> wrapper, T clickEvent);
    }

    private final ResourceLocation name;
    private final BiFunction<NBTCompound, PacketWrapper<?>, T> decoder;
    private final Encoder<T> encoder;

    public ClickEventAction(String name, BiFunction<NBTCompound, PacketWrapper<?>, T> decoder, Encoder<T> encoder) {
        this.name = new ResourceLocation(name);
        this.decoder = decoder;
        this.encoder = encoder;
    }

    public ResourceLocation getName() {
        return name;
    }

    public T decode(NBTCompound compound, PacketWrapper<?> wrapper) {
        return decoder.apply(compound, wrapper);
    }

    public void encode(NBTCompound compound, PacketWrapper<?> wrapper, T clickEvent) {
        encoder.encode(compound, wrapper, clickEvent);
    }
}
