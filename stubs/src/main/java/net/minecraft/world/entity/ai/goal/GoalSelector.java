// Stand-in (plain host) for the game's goal selector: goals by priority, each flag held by one
// running goal, a lower number taking a flag from an interruptable higher one.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private int tickCount;

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
    }

    public void removeGoal(Goal goal) {
        removeAllGoals(g -> g == goal);
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal w : List.copyOf(goals)) {
            if (filter.test(w.getGoal())) {
                w.stop();
                lockedFlags.values().removeIf(held -> held == w);
                goals.remove(w);
            }
        }
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return goals;
    }

    private boolean canTake(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder != goal && !holder.canBeReplacedBy(goal)) return false;
        }
        return true;
    }

    public void tick() {
        tickCount++;
        for (WrappedGoal w : List.copyOf(goals)) {
            if (w.isRunning() && !w.canContinueToUse()) {
                w.stop();
                lockedFlags.values().removeIf(held -> held == w);
            }
        }
        // Goals are weighed in priority order; the set keeps insertion order within a priority.
        List<WrappedGoal> ordered = goals.stream().sorted(java.util.Comparator.comparingInt(WrappedGoal::getPriority)).toList();
        // The game walks its goals in insertion order without sorting, and also skips goals whose
        // flags the mob has disabled.
        for (WrappedGoal w : ordered) {
            if (w.isRunning() || !canTake(w) || !w.canUse()) continue;
            for (Goal.Flag flag : w.getFlags()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null && holder != w) {
                    holder.stop();
                    lockedFlags.values().removeIf(held -> held == holder);
                }
                lockedFlags.put(flag, w);
            }
            w.start();
        }
        for (WrappedGoal w : ordered) {
            // In the game, selection itself runs only every other tick, and only every-tick goals
            // are ticked in between.
            if (w.isRunning() && (w.requiresUpdateEveryTick() || tickCount % 2 == 0)) w.tick();
        }
    }
}
