package com.welsaren.entity.ai;

import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcInstance;
import com.welsaren.entity.PatrolRoute;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Walks an NPC along its configured {@link PatrolRoute}. Yields to combat and
 * conversation, waits at waypoints (optionally gazing toward a set yaw), and
 * skips a waypoint it makes no progress toward.
 */
public class PatrolGoal extends Goal {
    private static final double ARRIVED_DISTANCE_SQR = 1.0;
    private static final int STUCK_TICKS = 200; // no real progress for 10s -> skip it

    private final NpcEntity npc;
    private int index;
    /**
     * Used only in ping-pong mode. It is kept across waypoints so a sweep continues in the same
     * direction.
     */
    private int direction = 1;
    /**
     * -1 means walking toward the waypoint; 0 or more counts down ticks left waiting there.
     */
    private int waitTicks = -1;
    private int repath;
    private int glance;
    private int stuckTicks;
    private double bestDistanceSqr = Double.MAX_VALUE;

    public PatrolGoal(NpcEntity npc) {
        this.npc = npc;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    private List<PatrolRoute.Waypoint> points() {
        NpcInstance instance = npc.instance();
        return instance == null ? List.of() : instance.patrol().points();
    }

    @Override
    public boolean canUse() {
        return npc.isPatrolActive() && npc.getTarget() == null && npc.conversationPartner() == null;
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        this.repath = 0;
        this.stuckTicks = 0;
        this.bestDistanceSqr = Double.MAX_VALUE;
        // The route may have shrunk while the goal was stopped.
        if (this.index >= points().size()) this.index = 0;
    }

    @Override
    public void stop() {
        npc.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        List<PatrolRoute.Waypoint> points = points();
        if (points.isEmpty()) return;
        // The route can also change while running, so re-check every tick.
        if (this.index >= points.size()) this.index = 0;

        PatrolRoute.Waypoint waypoint = points.get(this.index);

        if (this.waitTicks >= 0) {
            waitAt(waypoint);
            // A 0-second wait still spends one tick here. A 3-second wait (60) advances after 61
            // ticks.
            if (--this.waitTicks < 0) advance(points.size());
            return;
        }

        double distSq = npc.distanceToSqr(waypoint.pos());
        if (distSq <= ARRIVED_DISTANCE_SQR) {
            npc.getNavigation().stop();
            // Seconds to ticks, at 20 ticks per second.
            this.waitTicks = waypoint.waitSeconds() * 20;
            this.glance = 0;
            return;
        }

        // Not arriving: if we're not actually getting closer, give up on this
        // stop after a while and move on so a bad point can't stall the route.
        if (distSq < this.bestDistanceSqr - 0.25) {
            // Only a gain of more than 0.25 in squared distance counts as progress, so jitter near
            // a blocked spot still counts toward stuck.
            this.bestDistanceSqr = distSq;
            this.stuckTicks = 0;
        } else {
            this.stuckTicks++;
            // After 200 ticks without progress, skip to the next waypoint.
            if (this.stuckTicks > STUCK_TICKS) {
                advance(points.size());
                return;
            }
        }

        // repath is zeroed on start and advance, so a new waypoint is pathed to immediately, then
        // every 20 ticks.
        if (--this.repath <= 0) {
            this.repath = 20;
            Vec3 target = waypoint.pos();
            npc.getNavigation().moveTo(target.x, target.y, target.z, 0.9);
        }
    }

    /** At a stop: hold the configured yaw, or occasionally glance around. */
    private void waitAt(PatrolRoute.Waypoint waypoint) {
        if (waypoint.yaw().isPresent()) {
            float yaw = waypoint.yaw().get();
            // A level point 4 blocks out from the eyes along the waypoint's yaw.
            Vec3 gaze = npc.getEyePosition().add(Vec3.directionFromRotation(0, yaw).scale(4.0));
            npc.getLookControl().setLookAt(gaze.x, gaze.y, gaze.z, 10.0f, npc.getMaxHeadXRot());
            // Turn the body toward the watch direction too, so the NPC
            // actually faces it instead of keeping its walking heading.
            float body = Mth.approachDegrees(npc.yBodyRot, yaw, 10.0f);
            // Turns at most 10 degrees per tick toward the yaw.
            npc.setYBodyRot(body);
            npc.setYRot(body);
        } else if (--this.glance <= 0) {
            // Glance in a random direction every 30 to 59 ticks.
            this.glance = 30 + npc.getRandom().nextInt(30);
            double angle = npc.getRandom().nextDouble() * Math.PI * 2.0;
            npc.getLookControl().setLookAt(
                    npc.getX() + Math.cos(angle) * 4.0,
                    npc.getEyeY(),
                    npc.getZ() + Math.sin(angle) * 4.0
            );
        }
    }

    /**
     * Clears wait and progress tracking so the next waypoint starts fresh.
     */
    private void advance(int size) {
        this.waitTicks = -1;
        this.repath = 0;
        this.stuckTicks = 0;
        this.bestDistanceSqr = Double.MAX_VALUE;
        // A one-point route just stays on it.
        if (size <= 1) {
            this.index = 0;
            return;
        }
        NpcInstance instance = npc.instance();
        if (instance != null && instance.patrol().mode() == PatrolRoute.Mode.PING_PONG) {
            // Ping-pong reverses at either end. With 3 points, the order is 0,1,2,1,0,1…
            if (this.index + this.direction < 0 || this.index + this.direction >= size) {
                this.direction = -this.direction;
            }
            this.index += this.direction;
        } else {
            // Loop mode, also used when the instance is missing, wraps to 0.
            this.index = (this.index + 1) % size;
        }
    }
}
