// Stand-in (plain host) for the game's random position picker on the flat ground.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class DefaultRandomPos {
    private DefaultRandomPos() {}

    /** A spot within {@code horizontal} blocks, inside the mob's home restriction if it has one. */
    public static @Nullable Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        for (int i = 0; i < 10; i++) {
            double x = mob.getX() + mob.getRandom().nextInt(2 * horizontal + 1) - horizontal;
            double z = mob.getZ() + mob.getRandom().nextInt(2 * horizontal + 1) - horizontal;
            BlockPos pos = BlockPos.containing(x, mob.getY(), z);
            if (mob.isWithinHome(pos)) return new Vec3(x, mob.level().groundHeightAt(pos), z);
        }
        return null;
    }

    /** A spot within {@code horizontal} blocks, away from {@code from}. */
    public static @Nullable Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 from) {
        Vec3 away = mob.position().subtract(from);
        if (away.horizontalDistanceSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
        away = new Vec3(away.x, 0, away.z).normalize();
        for (int i = 0; i < 10; i++) {
            double dist = horizontal * (0.5 + mob.getRandom().nextDouble() * 0.5);
            double spread = (mob.getRandom().nextDouble() - 0.5) * horizontal * 0.5;
            double x = mob.getX() + away.x * dist - away.z * spread;
            double z = mob.getZ() + away.z * dist + away.x * spread;
            BlockPos pos = BlockPos.containing(x, mob.getY(), z);
            if (pos.distToCenterSqr(from.x, pos.getY(), from.z) > mob.position().distanceToSqr(from.x, mob.getY(), from.z)) {
                return new Vec3(x, mob.level().groundHeightAt(pos), z);
            }
        }
        return null;
    }
}
