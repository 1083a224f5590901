package com.welsaren.entity.ai;

import com.welsaren.entity.NpcEntity;
import com.welsaren.faction.Factions;
import com.welsaren.faction.Relation;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Faction defense: adopt a target that recently attacked a player allied with one of our factions
 * within 16 blocks of our post, as long as the aggressor isn't itself allied.
 */
public class DefendAlliedPlayersGoal extends Goal {
    private static final double RANGE = 16.0;
    private static final int RECENT_TICKS = 100; // 5s - a hit older than that isn't "happening now"

    private final NpcEntity npc;
    private final Supplier<Vec3> post;
    private LivingEntity candidate;
    private int cooldown;

    public DefendAlliedPlayersGoal(final NpcEntity npc, final Supplier<Vec3> post) {
        this.npc = npc;
        this.post = post;
        // TARGET only: this goal competes with other targeting goals, not with movement.
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // Counts down once per call. Starting from 0, the first call scans at once, and after that
        // a scan runs every reducedTickDelay(10) calls.
        if (--cooldown > 0 || npc.getTarget() != null) {
            return false; // waiting for the next scan, or already fighting something
        }
        cooldown = reducedTickDelay(10);
        final List<String> mine = Factions.factionsOf(npc);
        if (mine.isEmpty()) {
            return false; // no loyalties
        }
        final Vec3 center = post.get();
        // The first qualifying player in the level's list decides the target.
        for (final Player player : npc.level().players()) {
            if (!(player instanceof ServerPlayer serverPlayer)
                    || player.isSpectator()
                    || player.distanceToSqr(center) > RANGE * RANGE) { // outside the 16-block post watch
                continue;
            }
            // The hit counts only while it is within RECENT_TICKS of the player's own tickCount,
            // for example 80 ticks ago but not 120.
            final LivingEntity attacker = player.getLastHurtByMob();
            if (attacker == null
                    || !attacker.isAlive()
                    || attacker == npc
                    || attacker == player
                    || player.tickCount - player.getLastHurtByMobTimestamp() > RECENT_TICKS) {
                continue;
            }
            // Only players allied to one of our factions are defended.
            if (Factions.relationToPlayer(mine, serverPlayer) != Relation.ALLIED) {
                continue;
            }
            // Never join a defense against someone allied to us.
            final boolean attackerIsFriend = attacker instanceof ServerPlayer other
                    ? Factions.relationToPlayer(mine, other) == Relation.ALLIED
                    : Factions.relation(npc, attacker) == Relation.ALLIED;
            if (attackerIsFriend) {
                continue;
            }
            candidate = attacker;
            return true;
        }
        return false;
    }

    @Override
    public void start() {
        npc.setTarget(candidate);
        // Cleared after the handoff so no stale target reference is kept.
        candidate = null;
    }
}
