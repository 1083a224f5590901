// Stand-in (plain host) for the game's navigation: a straight line to the target at the given
// speed, with no path finding around obstacles.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class PathNavigation {
    private final Mob mob;
    private @Nullable Vec3 target;
    private @Nullable Entity targetEntity;
    private double speed;
    private int stuckTicks;
    private Vec3 lastPos = Vec3.ZERO;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.targetEntity = null;
        this.speed = speed;
        this.stuckTicks = 0;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
        this.targetEntity = entity;
        return true;
    }

    public void setSpeedModifier(double speed) { this.speed = speed; }
    public boolean isDone() { return target == null; }
    public boolean isInProgress() { return target != null; }
    public @Nullable Vec3 getTargetPos() { return target; }

    public void stop() {
        target = null;
        targetEntity = null;
        mob.getMoveControl().stop();
    }

    public void tick() {
        if (target == null) return;
        if (targetEntity != null) target = targetEntity.position();
        double dx = target.x - mob.getX(), dz = target.z - mob.getZ();
        if (dx * dx + dz * dz < 0.25) {
            stop();
            return;
        }
        // A mob that makes no headway for 100 ticks gives up, as a blocked path does in the game.
        if (mob.position().distanceToSqr(lastPos) < 1.0E-4 && ++stuckTicks > 100) {
            stop();
            return;
        }
        lastPos = mob.position();
        mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
    }
}
