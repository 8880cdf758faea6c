// Stand-in for the PacketEvents click event CustomClickEvent (test host).
package com.github.retrooper.packetevents.protocol.chat.clickevent;

import com.github.retrooper.packetevents.protocol.nbt.NBT;
import com.github.retrooper.packetevents.protocol.nbt.NBTEnd;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.adventure.NbtTagHolder;

public record CustomClickEvent(ResourceLocation id, NBT payload) implements ClickEvent {
    @Override
    public ClickEventAction<?> getAction() {
        return ClickEventActions.CUSTOM;
    }

    @Override
    public net.kyori.adventure.text.event.ClickEvent asAdventure() {
        return net.kyori.adventure.text.event.ClickEvent.custom(id.key(), new NbtTagHolder(payload == null ? NBTEnd.INSTANCE : payload));
    }
}
