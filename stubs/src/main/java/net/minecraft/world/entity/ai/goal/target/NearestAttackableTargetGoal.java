// Stand-in (plain host) for the game's goal of targeting the nearest entity that passes a test.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import org.jspecify.annotations.Nullable;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    private final TargetingConditions.@Nullable Selector selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, mustSee, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, TargetingConditions.@Nullable Selector selector) {
        super(mob, mustSee);
        this.targetType = targetType;
        this.selector = selector;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextInt(reducedTickDelay(10)) != 0 || !(mob.level() instanceof ServerLevel level)) return false;
        double range = getFollowDistance();
        LivingEntity best = null;
        for (T candidate : level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range, 4, range), e -> e != mob && e.isAlive())) {
            if (!mob.canAttack(candidate) || candidate.isSpectator()) continue;
            if (selector != null && !selector.test(candidate, level)) continue;
            if (mustSee && !mob.getSensing().hasLineOfSight(candidate)) continue;
            if (best == null || mob.distanceToSqr(candidate) < mob.distanceToSqr(best)) best = candidate;
        }
        targetMob = best;
        return best != null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        // The game's goal does not re-run the selector once a target is held, while this stub
        // drops a target that stops passing.
        if (target != null && selector != null && mob.level() instanceof ServerLevel level && !selector.test(target, level)) return false;
        return super.canContinueToUse();
    }
}
