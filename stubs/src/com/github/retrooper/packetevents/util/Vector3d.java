// Stand-in for the PacketEvents double vector (test host).
package com.github.retrooper.packetevents.util;

/**
 * Only coordinates and getters here, with none of PacketEvents' vector arithmetic.
 */
public final class Vector3d {
    private final double x;
    private final double y;
    private final double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
