// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Goals by priority: each tick the usable ones start, the ones that may no longer go on stop. */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeGoal(Goal goal) {
        availableGoals.removeIf(wrapped -> {
            if (wrapped.getGoal() != goal) return false;
            wrapped.stop();
            return true;
        });
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    public void tick() {
        List<WrappedGoal> sorted = availableGoals.stream().sorted(Comparator.comparingInt(WrappedGoal::getPriority)).toList();
        for (WrappedGoal goal : sorted) {
            if (goal.isRunning() && !goal.canContinueToUse()) goal.stop();
        }
        for (WrappedGoal goal : sorted) {
            if (!goal.isRunning() && goal.canUse()) {
                // isInterruptable is never consulted here, unlike Minecraft, where a running goal
                // that is not interruptable cannot be replaced.
                boolean blocked = sorted.stream().anyMatch(other -> other != goal && other.isRunning()
                        && other.getPriority() <= goal.getPriority()
                        && other.getFlags().stream().anyMatch(goal.getFlags()::contains));
                if (!blocked) {
                    for (WrappedGoal other : sorted) {
                        if (other != goal && other.isRunning() && other.getFlags().stream().anyMatch(goal.getFlags()::contains)) other.stop();
                    }
                    goal.start();
                }
            }
        }
        for (WrappedGoal goal : sorted) {
            if (goal.isRunning()) goal.tick();
        }
    }
}
