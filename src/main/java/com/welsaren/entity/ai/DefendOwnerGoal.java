/*
 * Picks a target for a companion NPC from its owner's combat: first whoever last hurt the owner,
 * otherwise whoever the owner last hurt. Each event is acted on once, tracked by its timestamp,
 * and canUse hands the chosen entity to start() through candidate.
 */
package com.welsaren.entity.ai;

import com.welsaren.entity.NpcEntity;
import com.welsaren.faction.Factions;
import com.welsaren.faction.Relation;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Targeting: fight whoever hurts the owner, or whoever the owner hurts, unless that target is a
 * fellow companion of the owner or allied to us.
 */
public class DefendOwnerGoal extends Goal {
    private final NpcEntity npc;
    private int seenHurtByTimestamp; // last owner-hurt timestamp already acted on
    /**
     * Same role as seenHurtByTimestamp, but for the owner's own attacks.
     */
    private int seenAttackTimestamp;
    private LivingEntity candidate;

    public DefendOwnerGoal(final NpcEntity npc) {
        this.npc = npc;
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        final Player owner = npc.companionOwner();
        if (owner == null) {
            return false;
        }
        final LivingEntity attacker = owner.getLastHurtByMob();
        // Checked before the owner's own attacks, so defending the owner wins when both are new. A
        // timestamp is stored only when its target passes isValid, so a rejected event is checked
        // again on later calls.
        if (owner.getLastHurtByMobTimestamp() != seenHurtByTimestamp && isValid(attacker, owner)) {
            candidate = attacker;
            seenHurtByTimestamp = owner.getLastHurtByMobTimestamp();
            return true;
        }
        final LivingEntity victim = owner.getLastHurtMob();
        if (owner.getLastHurtMobTimestamp() != seenAttackTimestamp && isValid(victim, owner)) {
            candidate = victim;
            seenAttackTimestamp = owner.getLastHurtMobTimestamp();
            return true;
        }
        return false;
    }

    private boolean isValid(final LivingEntity target, final Player owner) {
        return target != null
                && target.isAlive()
                && target != npc
                && target != owner
                && target.level() == npc.level()
                && !(target instanceof NpcEntity other && other.isCompanionOf(owner))
                && Factions.relation(npc, target) != Relation.ALLIED;
    }

    @Override
    public void start() {
        npc.setTarget(candidate);
        candidate = null;
    }
}
