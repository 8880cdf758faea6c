// Stand-in for the PacketEvents namespaced id "namespace:path" (test host).
package com.github.retrooper.packetevents.resources;

import com.github.retrooper.packetevents.protocol.nbt.NBT;
import com.github.retrooper.packetevents.protocol.nbt.NBTString;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import net.kyori.adventure.key.Key;

/**
 * No namespace or path getters here, unlike PacketEvents, which exposes getNamespace and getKey.
 */
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(Key key) {
        this(key.namespace(), key.value());
    }

    /** "path" gets the minecraft namespace. */
    public ResourceLocation(String id) {
        this(id.indexOf(':') < 0 ? "minecraft" : id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1));
    }

    public Key key() {
        return Key.key(namespace, path);
    }

    public static NBT encode(PacketWrapper<?> wrapper, ResourceLocation location) {
        return new NBTString(location.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
