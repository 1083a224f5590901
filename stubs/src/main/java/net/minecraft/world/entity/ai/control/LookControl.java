// Stand-in (plain host) for the game's look control: turns the head toward a point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    private final Mob mob;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;
    private int lookAtCooldown;
    private double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 v) { setLookAt(v.x, v.y, v.z); }
    public void setLookAt(Entity e) { setLookAt(e.getX(), e.getEyeY(), e.getZ()); }
    public void setLookAt(Entity e, float yMax, float xMax) { setLookAt(e.getX(), e.getEyeY(), e.getZ(), yMax, xMax); }
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot()); }

    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        wantedX = x; wantedY = y; wantedZ = z;
        yMaxRotSpeed = yMax;
        xMaxRotAngle = xMax;
        lookAtCooldown = 2;
    }

    public boolean isLookingAtTarget() { return lookAtCooldown > 0; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
                float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
                float pitch = (float) -(Mth.atan2(dy, h) * Mth.RAD_TO_DEG);
                mob.setYHeadRot(Mth.approachDegrees(mob.getYHeadRot(), yaw, yMaxRotSpeed));
                mob.setXRot(Mth.approachDegrees(mob.getXRot(), pitch, xMaxRotAngle));
            }
        } else if (mob.getNavigation().isDone()) {
            // With no look target, the game turns the head back toward the body at 10 degrees a
            // tick, while this stub only levels the pitch once navigation is done.
            mob.setXRot(Mth.approachDegrees(mob.getXRot(), 0, 5));
        }
        // The head stays within its turn range of the body.
        float diff = Mth.wrapDegrees(mob.getYHeadRot() - mob.yBodyRot);
        // The game clamps the head this way only while navigating.
        float max = mob.getMaxHeadYRot();
        if (Math.abs(diff) > max) mob.setYHeadRot(mob.yBodyRot + Math.signum(diff) * max);
    }
}
