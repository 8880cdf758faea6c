/*
 * Holds wrapper enums; EntityUseAction lists the interact, attack and interact-at actions.
 */
package com.comphenix.protocol.wrappers;

/**
 * ProtocolLib-compatible enum wrappers.
 */
public final class EnumWrappers {
    private EnumWrappers() {
    }

    public enum EntityUseAction {
        INTERACT,
        ATTACK,
        INTERACT_AT
    }
}
