// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.util;

/**
 * Without equals or hashCode, vectors compare by identity, where Bukkit compares coordinates
 * within a small epsilon.
 */
public class Vector implements Cloneable {
    private double x, y, z;

    public Vector() {}

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public Vector add(Vector v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    public Vector subtract(Vector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public double lengthSquared() { return x * x + y * y + z * z; }

    public Vector normalize() { return multiply(1 / Math.sqrt(lengthSquared())); }

    @Override public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
