// Stand-in for the PacketEvents packet location: position, yaw, pitch (test host).
package com.github.retrooper.packetevents.protocol.world;

import com.github.retrooper.packetevents.util.Vector3d;

/**
 * Immutable here, unlike PacketEvents' Location, which also has setters for position, yaw and
 * pitch.
 */
public final class Location {
    private final Vector3d position;
    private final float yaw;
    private final float pitch;

    public Location(Vector3d position, float yaw, float pitch) {
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public Vector3d getPosition() {
        return position;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
