/*
 * Stands in for a nested packet structure, holding three separate modifiers that start empty.
 * getEnumModifier ignores both arguments and returns a new modifier on each call.
 */
package com.comphenix.protocol.events;

import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

public class InternalStructure {
    private final StructureModifier<WrappedChatComponent> chatComponents = new StructureModifier<>();
    private final StructureModifier<String>               strings        = new StructureModifier<>();
    private final StructureModifier<Integer>              integers       = new StructureModifier<>();

    public StructureModifier<WrappedChatComponent> getChatComponents() { return chatComponents; }
    public StructureModifier<String>               getStrings()        { return strings; }
    public StructureModifier<Integer>              getIntegers()       { return integers; }

    /**
     * Values written through one returned modifier are not visible through the next call's
     * modifier.
     */
    public <T extends Enum<T>> StructureModifier<T> getEnumModifier(Class<T> enumType, Class<?> nmsEnumType) {
        return new StructureModifier<>();
    }

    public Object getHandle() { return this; }
}
