package com.welsaren.entity.ai;

import com.welsaren.ai.Threats;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcInstance;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Panic: run away from nearby danger rather than fight. Heads home when home is far enough from
 * the threat, otherwise flees in the direction given by {@link Threats#awayFrom}. Keeps going for
 * 200 ticks after the last sighting.
 */
public class FleeAndHideGoal extends Goal {
    private static final double DANGER_RADIUS = 10.0;
    private static final double SAFE_HOME_DISTANCE = 8.0; // home must be at least this far from the threat
    private static final int SAFE_TICKS = 200; // keep fleeing 10s after the last sighting
    private static final double RUN_SPEED = 1.4;

    private final NpcEntity npc;
    private LivingEntity danger;
    private int lastDangerTick;
    private int recheck;
    private int scanCooldown;

    public FleeAndHideGoal(final NpcEntity npc) {
        this.npc = npc;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Scans for danger every 5 calls rather than every tick.
        if (--scanCooldown > 0) {
            return false;
        }
        scanCooldown = 5;
        danger = Threats.nearestDanger(npc, DANGER_RADIUS);
        return danger != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Purely time-based: the goal runs until 200 ticks after the last sighting, even once
        // danger has been cleared.
        return npc.tickCount - lastDangerTick < SAFE_TICKS;
    }

    @Override
    public void start() {
        lastDangerTick = npc.tickCount;
        // recheck starts at 0 so the first tick re-paths at once.
        recheck = 0;
    }

    @Override
    public void stop() {
        danger = null;
        npc.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true; // the threat may close in between re-paths
    }

    @Override
    public void tick() {
        if (--recheck > 0) {
            return;
        }
        recheck = 20;
        final LivingEntity found = Threats.nearestDanger(npc, DANGER_RADIUS);
        if (found != null) {
            danger = found;
            lastDangerTick = npc.tickCount;
        } else if (danger != null && (!danger.isAlive() || danger.distanceToSqr(npc) > 576.0)) {
            danger = null; // dead or more than 24 blocks away - forget it
        }
        if (danger == null) {
            npc.getNavigation().stop();
            return;
        }
        final NpcInstance instance = npc.instance();
        // Companions have no home post to run to.
        final Vec3 home = instance != null && !instance.isCompanion() ? instance.home() : null;
        final boolean homeIsSafe =
                home != null && danger.distanceToSqr(home) > SAFE_HOME_DISTANCE * SAFE_HOME_DISTANCE;
        if (homeIsSafe) {
            // Run home; once there, hold position and watch the threat.
            if (npc.distanceToSqr(home) > 1.5 * 1.5) {
                npc.getNavigation().moveTo(home.x, home.y, home.z, RUN_SPEED);
            } else {
                npc.getNavigation().stop();
                npc.getLookControl().setLookAt(danger);
            }
            return;
        }
        final Vec3 away = Threats.awayFrom(npc, danger.position());
        // If no flee spot is found, the current path is left as it is.
        if (away != null) {
            npc.getNavigation().moveTo(away.x, away.y, away.z, RUN_SPEED);
        }
    }
}
