// Stand-in (plain host) for the game's move control: walks straight toward the wanted position.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    private final Mob mob;
    private double wantedX, wantedY, wantedZ;
    private double speedModifier;
    private boolean moving;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x; wantedY = y; wantedZ = z;
        speedModifier = speed;
        moving = true;
    }

    public boolean hasWanted() { return moving; }
    public double getSpeedModifier() { return speedModifier; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }
    public void stop() { moving = false; }

    public void tick() {
        if (!moving) return;
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Blocks a tick: the movement speed attribute times the modifier.
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        if (dist < 1.0E-3) {
            moving = false;
            return;
        }
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        mob.setYRot(Mth.approachDegrees(mob.getYRot(), yaw, 90.0f));
        mob.setYBodyRot(mob.getYRot());
        double s = Math.min(step, dist);
        Vec3 d = mob.getDeltaMovement();
        // The game sets the mob's forward speed and lets travel move it, jumping toward a higher
        // wanted spot, while this stub sets velocity directly and ignores wantedY.
        mob.setDeltaMovement(dx / dist * s, d.y, dz / dist * s);
        mob.walkAnimation.update((float) s, 0.4f, 1.0f);
        if (s >= dist) moving = false;
    }
}
