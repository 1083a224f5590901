package com.welsaren.ai;

import com.welsaren.entity.NpcEntity;
import com.welsaren.faction.Factions;

import java.util.Comparator;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Detection helpers shared by the AI system. */
public final class Threats {

    /**
     * 100 ticks, about 5 seconds.
     */
    public static final int RECENT_TICKS = 100;

    private Threats() {}

    /** Last mob that hurt {@code npc}, if it happened within {@code withinTicks}. */
    public static @Nullable LivingEntity recentAttacker(final LivingEntity npc, final int withinTicks) {
        LivingEntity attacker = npc.getLastHurtByMob();
        if (attacker != null && attacker.isAlive()
                && npc.tickCount - npc.getLastHurtByMobTimestamp() <= withinTicks) {
            return attacker;
        }
        return null;
    }

    /** Nearest living thing the NPC should treat as dangerous: a recent attacker takes
     * priority, then mobs targeting it, enemies and hostile faction members within {@code range}. */
    public static @Nullable LivingEntity nearestDanger(final NpcEntity npc, final double range) {
        LivingEntity attacker = recentAttacker(npc, RECENT_TICKS);
        // Compares squared distances, so with range 8 a recent attacker is accepted up to 16
        // blocks away. Other dangers only need to be inside the inflated box, with no sphere
        // check.
        if (attacker != null && attacker.distanceToSqr(npc) < range * 2 * (range * 2)) {
            return attacker; // accepted within twice the range
        }
        return npc.level()
                .getEntitiesOfClass(LivingEntity.class,
                        npc.getBoundingBox().inflate(range),
                        e -> e != npc && e.isAlive() && isDangerTo(npc, e))
                .stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(npc)))
                .orElse(null);
    }

    private static boolean isDangerTo(final NpcEntity npc, final LivingEntity other) {
        // Creative and spectator players are never treated as dangers, even when their faction is
        // hostile.
        if (other instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        if (other instanceof Mob mob && mob.getTarget() == npc) return true;
        // NPCs that implement Enemy go on to the faction check instead.
        if (other instanceof Enemy && !(other instanceof NpcEntity)) return true;
        return Factions.isHostile(npc, other);
    }

    /** Random point away from {@code from}, for fleeing. */
    public static @Nullable Vec3 awayFrom(final NpcEntity npc, final Vec3 from) {
        // Searches up to 16 blocks horizontally and 7 vertically. The result is null when no point
        // is found.
        return DefaultRandomPos.getPosAway(npc, 16, 7, from);
    }
}
