// Stand-in (plain host) for the game's integer vector.
package net.minecraft.core;

public class Vec3i {
    /**
     * Final here; the game's own fields have protected setters that its mutable block position
     * uses.
     */
    private final int x, y, z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public double distSqr(Vec3i o) {
        double a = x - o.getX(), b = y - o.getY(), c = z - o.getZ();
        return a * a + b * b + c * c;
    }

    public double distToCenterSqr(double px, double py, double pz) {
        double a = x + 0.5 - px, b = y + 0.5 - py, c = z + 0.5 - pz;
        return a * a + b * b + c * c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
