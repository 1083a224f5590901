package com.welsaren.entity.ai;

import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcInstance;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Once back at its home post with nothing else to do, turn back toward the instance's stored
 * facing instead of keeping whatever heading the last activity left behind.
 */
public class FaceHomeGoal extends Goal {
    private static final float BODY_TURN_SPEED = 10.0f;

    private final NpcEntity npc;

    public FaceHomeGoal(final NpcEntity npc) {
        this.npc = npc;
        this.setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        final NpcInstance instance = npc.instance();
        return instance != null
                && !instance.isCompanion()
                && npc.getTarget() == null
                && npc.getNavigation().isDone()
                && npc.distanceToSqr(instance.home()) < 1.5 * 1.5; // only when standing at home
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // Goal's default canContinueToUse re-runs canUse, so instance is non-null for as long as
        // this ticks.
        final NpcInstance instance = npc.instance();
        // A point four blocks out along the home heading, relative to the eyes.
        final Vec3 look = npc
                .getEyePosition()
                .add(Vec3.directionFromRotation(instance.pitch(), instance.yaw()).scale(4.0));
        npc.getLookControl().setLookAt(look.x, look.y, look.z, BODY_TURN_SPEED, npc.getMaxHeadXRot());
        // LookControl only steers the head; swing the body toward the home yaw too.
        final float body = Mth.approachDegrees(npc.yBodyRot, instance.yaw(), BODY_TURN_SPEED);
        npc.setYBodyRot(body);
        npc.setYRot(body);
    }
}
