// Stand-in (plain host) for the game's walk animation state of a living entity.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void setSpeed(float speed) { this.speed = speed; }

    public void update(float target, float factor, float scale) {
        speedOld = speed;
        speed += (Math.min(target * 4.0f, 1.0f) - speed) * factor;
        position += speed * scale;
    }

    public float speed() { return speed; }
    public float speed(float partialTicks) { return speedOld + (speed - speedOld) * partialTicks; }
    public float position() { return position; }
    public float position(float partialTicks) { return position - speed * (1 - partialTicks); }
}
