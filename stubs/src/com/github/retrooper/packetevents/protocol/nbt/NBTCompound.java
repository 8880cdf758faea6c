// Stand-in for the PacketEvents compound tag (test host).
package com.github.retrooper.packetevents.protocol.nbt;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.BiFunction;

/**
 * Only get, put and string reads here, with no tag removal or listing as in PacketEvents.
 */
public final class NBTCompound extends NBT {
    private final Map<String, NBT> tags = new LinkedHashMap<>();

    public NBT getTagOrNull(String key) {
        return tags.get(key);
    }

    public void setTag(String key, NBT tag) {
        tags.put(key, tag);
    }

    public <T> void set(String key, T value, BiFunction<PacketWrapper<?>, T, NBT> encoder, PacketWrapper<?> wrapper) {
        setTag(key, encoder.apply(wrapper, value));
    }

    public String getStringTagValueOrThrow(String key) {
        if (tags.get(key) instanceof NBTString s) return s.getValue();
        throw new IllegalStateException("NBT string tag " + key + " missing");
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(",", "{", "}");
        tags.forEach((k, v) -> j.add(k + ":" + v));
        return j.toString();
    }
}
