// Stand-in for the Bukkit API type org.bukkit.util.Vector (test host).
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() {}

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector setY(double v) { y = v; return this; }

    public Vector add(Vector o) { x += o.x; y += o.y; z += o.z; return this; }
    public Vector subtract(Vector o) { x -= o.x; y -= o.y; z -= o.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }

    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double distanceSquared(Vector o) { return sq(x - o.x) + sq(y - o.y) + sq(z - o.z); }
    public double distance(Vector o) { return Math.sqrt(distanceSquared(o)); }

    public Vector normalize() {
        double l = length();
        // A zero vector comes back unchanged here, while Bukkit's normalize divides by the zero
        // length and gives NaN components.
        return l == 0 ? this : multiply(1.0 / l);
    }

    public float angle(Vector o) {
        double d = dot(o) / (length() * o.length());
        return (float) Math.acos(Math.max(-1, Math.min(1, d)));
    }

    public Location toLocation(World w) { return new Location(w, x, y, z); }
    public Location toLocation(World w, float yaw, float pitch) { return new Location(w, x, y, z, yaw, pitch); }

    private static double sq(double d) { return d * d; }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares exactly here, where Bukkit's equals allows a small epsilon per component.
        return o instanceof Vector v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
