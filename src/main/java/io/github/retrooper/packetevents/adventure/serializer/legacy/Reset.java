package io.github.retrooper.packetevents.adventure.serializer.legacy;

import net.kyori.adventure.text.format.TextFormat;

/**
 * Represents a reset in the legacy serializer.
 */
public enum Reset implements TextFormat {
    /**
     * The only constant, so a reset can be compared by identity.
     */
    INSTANCE
}
