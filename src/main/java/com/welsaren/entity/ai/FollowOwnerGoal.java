/*
 * Moves a companion NPC toward its owner. It starts once the owner is beyond 5 blocks and stops
 * inside 2.5, and the gap keeps it from starting and stopping on alternate ticks. About every ten
 * ticks it re-paths, or teleports beside the owner when more than 24 blocks away. A waiting
 * instance, a spectating owner or an owner in another level blocks or ends following.
 */
package com.welsaren.entity.ai;

import com.welsaren.entity.NpcEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Keep close to the owner, teleporting in when fallen too far behind. Does nothing while the
 * instance is waiting.
 */
public class FollowOwnerGoal extends Goal {
    private static final double START_DISTANCE = 5.0;
    private static final double STOP_DISTANCE = 2.5;
    private static final double TELEPORT_DISTANCE = 24.0;

    private final NpcEntity npc;
    /**
     * Set in canUse and cleared in stop, so tick and canContinueToUse only see it while the goal
     * is running.
     */
    private Player owner;
    private int repath;

    public FollowOwnerGoal(final NpcEntity npc) {
        this.npc = npc;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        final Player found = npc.companionOwner();
        if (found == null || found.isSpectator() || npc.instance().waiting()) {
            return false;
        }
        if (npc.distanceToSqr(found) < START_DISTANCE * START_DISTANCE) {
            return false;
        }
        this.owner = found;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return owner != null
                && owner.isAlive()
                && owner.level() == npc.level()
                && !npc.instance().waiting()
                && npc.distanceToSqr(owner) > STOP_DISTANCE * STOP_DISTANCE;
    }

    @Override
    public void start() {
        // Zero makes the first tick path or teleport at once, because --repath drops below one.
        this.repath = 0;
    }

    @Override
    public void stop() {
        this.owner = null;
        npc.getNavigation().stop();
    }

    @Override
    public void tick() {
        npc.getLookControl().setLookAt(owner, 10.0f, npc.getMaxHeadXRot());
        if (--repath > 0) {
            return;
        }
        repath = adjustedTickDelay(10);
        if (npc.distanceToSqr(owner) > TELEPORT_DISTANCE * TELEPORT_DISTANCE) {
            teleportNearOwner();
        } else {
            npc.getNavigation().moveTo(owner, 1.2);
        }
    }

    private void teleportNearOwner() {
        final BlockPos center = owner.blockPosition();
        // Tries up to ten random offsets in a 7x7 square around the owner and skips the central
        // 3x3. For example, dx=1, dz=-1 is rejected, while dx=2, dz=0 is tried.
        for (int attempt = 0; attempt < 10; attempt++) {
            final int dx = npc.getRandom().nextIntBetweenInclusive(-3, 3);
            final int dz = npc.getRandom().nextIntBetweenInclusive(-3, 3);
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) {
                continue; // not right on top of them
            }
            // Each offset is tried one block below, level with and one above the owner's feet,
            // which covers slopes and steps.
            for (int dy = -1; dy <= 1; dy++) {
                final BlockPos pos = center.offset(dx, dy, dz);
                if (canStandAt(pos)) {
                    moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                    return;
                }
            }
        }
        // No clear spot found - land on the owner's position.
        moveTo(owner.getX(), owner.getY(), owner.getZ());
    }

    private boolean canStandAt(final BlockPos pos) {
        final BlockPos below = pos.below();
        // A spot qualifies when the block below has a sturdy top face and the NPC's box, shifted
        // so its feet sit at the spot's bottom center, collides with nothing.
        return npc.level().getBlockState(below).isFaceSturdy(npc.level(), below, Direction.UP)
                && npc.level()
                        .noCollision(npc, npc
                                .getBoundingBox()
                                .move(Vec3.atBottomCenterOf(pos).subtract(npc.position())));
    }

    private void moveTo(final double x, final double y, final double z) {
        npc.snapTo(x, y, z, npc.getYRot(), npc.getXRot());
        // Stopping navigation discards the path planned from the old position.
        npc.getNavigation().stop();
    }
}
