// Stand-in (plain host) for the game's 2D vector (rotations: x is pitch, y is yaw).
package net.minecraft.world.phys;

public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
