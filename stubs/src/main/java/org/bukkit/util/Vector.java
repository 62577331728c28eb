// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.util;

public class Vector {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
