package com.comphenix.protocol.utility;

/**
 * ProtocolLib-compatible Minecraft reflection entry point.
 *
 * <p>Every lookup resolves to {@code Object.class}.
 */
public final class MinecraftReflection {
    private MinecraftReflection() {
    }

    /**
     * Ignores className and always returns Object.class, even for null or unknown names.
     */
    public static Class<?> getMinecraftClass(String className) {
        return Object.class;
    }
}
