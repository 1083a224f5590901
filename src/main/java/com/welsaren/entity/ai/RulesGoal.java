/*
 * Carries out the movement part of the NPC's active rule, choosing the behaviour from rule.then().
 * The goal runs while a movement rule is set and no conversation is in progress; Goal's default
 * canContinueToUse re-checks the same condition. One repath counter limits new path requests to
 * every 20 ticks for every branch, while looking and stopping happen every tick. stop halts
 * navigation when the goal ends.
 */
package com.welsaren.entity.ai;

import com.welsaren.ai.AiRule;
import com.welsaren.ai.Threats;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcInstance;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Executes the NPC's active movement rule ({@code stop/follow/go_to/go_home/flee}).
 */
public class RulesGoal extends Goal {
    private final NpcEntity npc;
    private int repath;

    public RulesGoal(NpcEntity npc) {
        this.npc = npc;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return npc.activeMovementRule() != null && npc.conversationPartner() == null;
    }

    @Override
    public void start() {
        this.repath = 0;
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
        AiRule rule = npc.activeMovementRule();
        if (rule == null) return;
        LivingEntity ruleTarget = npc.activeRuleTarget();
        // The counter is decremented on every tick before the switch, and start sets it to 0, so
        // the first tick always repaths.
        boolean repathNow = --this.repath <= 0;
        if (repathNow) this.repath = 20;

        switch (rule.then()) {
            case STOP -> {
                npc.getNavigation().stop();
                if (ruleTarget != null) npc.getLookControl().setLookAt(ruleTarget);
            }
            case FOLLOW -> {
                // The early return ends only this tick; the repath countdown has already advanced.
                if (ruleTarget == null) return; // nobody to follow: idle, don't guess one
                LivingEntity followee = ruleTarget;
                npc.getLookControl().setLookAt(followee);
                // 9.0 is 3 squared. Inside 3 blocks the NPC stops instead of crowding the
                // followee.
                if (npc.distanceToSqr(followee) > 9.0) { // 3 blocks
                    if (repathNow) npc.getNavigation().moveTo(followee, 1.1);
                } else {
                    npc.getNavigation().stop();
                }
            }
            case GO_HOME -> {
                NpcInstance instance = npc.instance();
                // 2.25 is 1.5 squared. Within 1.5 blocks no new path is requested, but a path
                // already running is not stopped here.
                if (instance != null && repathNow && npc.distanceToSqr(instance.home()) > 2.25) {
                    Vec3 home = instance.home();
                    npc.getNavigation().moveTo(home.x, home.y, home.z, 1.0);
                }
            }
            case GO_TO -> rule.pos().ifPresent(pos -> {
                if (repathNow && npc.distanceToSqr(pos) > 2.25) {
                    npc.getNavigation().moveTo(pos.x, pos.y, pos.z, 1.0);
                }
            });
            case FLEE -> {
                if (!repathNow) return;
                // The threat is chosen in this order: the rule's target, then the nearest danger
                // within 16 blocks, then the NPC's attack target. If none is found, or awayFrom
                // gives null, the NPC does not move.
                LivingEntity threat = ruleTarget != null ? ruleTarget : Threats.nearestDanger(npc, 16.0);
                if (threat == null) threat = npc.getTarget();
                if (threat == null) return;
                Vec3 away = Threats.awayFrom(npc, threat.position());
                if (away != null) npc.getNavigation().moveTo(away.x, away.y, away.z, 1.4);
            }
            default -> { /* other rule actions do nothing in the movement goal */ }
        }
    }
}
