package com.welsaren.entity.ai;

import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcInstance;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Walks an NPC back to its home position when it has strayed too far.
 * Companions never start this.
 */
public class ReturnHomeGoal extends Goal {
    /**
     * 1.5 squared.
     */
    private static final double LEAVE_DISTANCE_SQR = 2.25;   // more than 1.5 blocks away before heading home

    private final NpcEntity npc;
    private int repath;

    public ReturnHomeGoal(NpcEntity npc) {
        this.npc = npc;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        NpcInstance instance = npc.instance();
        // Starts beyond 1.5 blocks, while canContinueToUse runs until within 0.5 blocks (0.25 =
        // 0.5²). This gap keeps it from toggling at the edge.
        return instance != null && !instance.isCompanion()
                && npc.getTarget() == null
                && npc.distanceToSqr(instance.home()) > LEAVE_DISTANCE_SQR;
    }

    @Override
    public boolean canContinueToUse() {
        NpcInstance instance = npc.instance();
        // Keep going past the trigger distance so we actually end up home.
        return instance != null && npc.getTarget() == null
                && npc.distanceToSqr(instance.home()) > 0.25;
    }

    @Override
    public void start() {
        this.repath = 0;
    }

    @Override
    public void tick() {
        if (--this.repath <= 0) {
            // Repath about every 20 ticks, scaled by adjustedTickDelay.
            this.repath = adjustedTickDelay(20);
            Vec3 home = npc.instance().home();
            // moveTo returns false when no path is found. Direct steering is only tried within 2
            // blocks (4.0 = 2²).
            if (!npc.getNavigation().moveTo(home.x, home.y, home.z, 1.0)
                    && npc.distanceToSqr(home) < 4.0) {
                // No route home but we're close enough -- steer the last
                // steps directly so it actually reaches.
                npc.getMoveControl().setWantedPosition(home.x, home.y, home.z, 1.0);
            }
        }
    }

    @Override
    public void stop() {
        npc.getNavigation().stop();
    }
}
