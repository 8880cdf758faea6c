package com.comphenix.protocol.reflect;

import java.util.HashMap;
import java.util.Map;

/**
 * ProtocolLib-compatible field modifier: packet fields of one type by index. Holds only what was
 * written; reading an index never written gives null.
 */
public class StructureModifier<T> {
    private final Map<Integer, T> values = new HashMap<>();

    public synchronized T read(int index) {
        return values.get(index);
    }

    public synchronized StructureModifier<T> write(int index, T value) {
        values.put(index, value);
        return this;
    }
}
