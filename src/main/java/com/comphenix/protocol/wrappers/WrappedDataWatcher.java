package com.comphenix.protocol.wrappers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ProtocolLib-compatible entity metadata: values by index, each with its serializer.
 */
public class WrappedDataWatcher {
    private final Map<Integer, WrappedWatchableObject> objects = new TreeMap<>();

    public void setObject(WrappedDataWatcherObject key, Object value) {
        objects.put(key.index(), new WrappedWatchableObject(key, value));
    }

    /** The entries set so far, ordered by index. */
    public List<WrappedWatchableObject> getWatchableObjects() {
        return new ArrayList<>(objects.values());
    }

    /** Writes values of one Java type. */
    public record Serializer(Class<?> type) {
    }

    public static final class Registry {
        private Registry() {
        }

        public static Serializer get(Class<?> type) {
            return new Serializer(type);
        }
    }

    /** A metadata slot: index and serializer. */
    public record WrappedDataWatcherObject(int index, Serializer serializer) {
    }

    /** A slot with its value. */
    public record WrappedWatchableObject(WrappedDataWatcherObject watcherObject, Object value) {
    }
}
