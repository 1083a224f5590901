/*
 * Runs a bow attack on the NPC's current target. canUse adopts that target while it is alive and
 * the NPC can fire. Each tick the NPC walks toward the target until it is within range and has
 * been in sight for a while, then draws, releases after a full pull while in sight, and waits out
 * a cooldown. canContinueToUse also keeps a draw in progress going after the NPC's own target
 * changes. stop lets go of the bow and halts navigation.
 */
package com.welsaren.entity.ai;

import com.welsaren.entity.NpcEntity;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BowItem;

/**
 * Shoots the NPC's held bow at the current target, as long as the NPC is able to
 * fire its ranged weapon.
 */
public class NpcRangedAttackGoal extends Goal {
    private static final double MAX_RANGE = 15.0;
    private static final int DRAW_TICKS = 20; // full pull
    private static final int COOLDOWN_TICKS = 20;

    private final NpcEntity npc;
    private LivingEntity target;
    private int seeTime;
    private int cooldown;
    private int repath;

    public NpcRangedAttackGoal(NpcEntity npc) {
        this.npc = npc;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity found = npc.getTarget();
        if (found == null || !found.isAlive() || !npc.canFireRangedWeapon()) return false;
        this.target = found;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return canUse() || (target != null && target.isAlive() && npc.isUsingItem() && npc.canFireRangedWeapon());
    }

    @Override
    public void start() { seeTime = 0; cooldown = 0; }

    @Override
    public void stop() {
        target = null;
        npc.stopUsingItem();
        npc.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        if (target == null) return;
        double distSq = npc.distanceToSqr(target);
        boolean sees = npc.getSensing().hasLineOfSight(target);
        // seeTime rises by one per tick in sight, capped at 60, and falls by one per tick out of
        // sight. A short break in sight lowers it but does not zero it, and the NPC holds position
        // only once it is at 5 or more.
        seeTime = sees ? Math.min(seeTime + 1, 60) : Math.max(seeTime - 1, 0);

        // Close the gap when too far; hold position once in range and in sight.
        if (distSq > MAX_RANGE * MAX_RANGE || seeTime < 5) {
            // repath is never reset in start, but it begins at 0, so the first out-of-range tick
            // paths at once and later ones at most every 10 ticks.
            if (--repath <= 0) {
                repath = 10;
                npc.getNavigation().moveTo(target, 1.0);
            }
        } else {
            npc.getNavigation().stop();
        }
        npc.getLookControl().setLookAt(target, 30.0f, 30.0f);

        // Movement and looking above still run during the cooldown; only drawing waits.
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        if (!npc.isUsingItem()) {
            // 225 is 15 squared, so drawing starts only inside 15 blocks with line of sight.
            if (sees && distSq <= MAX_RANGE * MAX_RANGE) {
                npc.startUsingItem(InteractionHand.MAIN_HAND);
            }
            return;
        }
        int drawn = npc.getTicksUsingItem();
        // If sight is lost at full pull the bow stays drawn and fires on the first tick sight
        // returns, passing the longer draw time to the power calculation.
        if (drawn >= DRAW_TICKS && sees) {
            npc.stopUsingItem();
            npc.shootAt(target, BowItem.getPowerForTime(drawn));
            cooldown = COOLDOWN_TICKS;
        }
    }
}
