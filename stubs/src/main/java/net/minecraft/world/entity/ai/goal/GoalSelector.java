// Stand-in for net.minecraft.world.entity.ai.goal.GoalSelector (Minecraft 1.20.1), written for this project's stand-in host.
// Each flag is held by one running goal; a goal that can be used takes the flags of running goals of
// a lower priority (a higher number), which are stopped.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
    }

    /** tick: stop what can no longer continue, start what can be used, then tick every running goal. */
    public void m_25373_() {
        for (WrappedGoal wrapped : goals) {
            if (wrapped.running && !wrapped.goal.m_8045_()) {
                wrapped.stop();
            }
        }
        lockedFlags.entrySet().removeIf(entry -> !entry.getValue().running);
        for (WrappedGoal wrapped : goals) {
            if (!wrapped.running && canReplaceAll(wrapped) && wrapped.goal.m_8036_()) {
                for (Goal.Flag flag : wrapped.goal.m_7684_()) {
                    WrappedGoal old = lockedFlags.get(flag);
                    if (old != null) {
                        old.stop();
                    }
                    lockedFlags.put(flag, wrapped);
                }
                wrapped.running = true;
                wrapped.goal.m_8056_();
            }
        }
        tickRunningGoals(true);
    }

    private boolean canReplaceAll(WrappedGoal wrapped) {
        for (Goal.Flag flag : wrapped.goal.m_7684_()) {
            WrappedGoal old = lockedFlags.get(flag);
            if (old != null && !(old.goal.m_6767_() && wrapped.priority < old.priority)) {
                return false;
            }
        }
        return true;
    }

    /** tickRunningGoals: all of them, or only those that want every tick. */
    public void tickRunningGoals(boolean all) {
        for (WrappedGoal wrapped : goals) {
            if (wrapped.running && (all || wrapped.goal.m_183429_())) {
                wrapped.goal.m_8037_();
            }
        }
    }

    private static final class WrappedGoal {
        final int priority;
        final Goal goal;
        boolean running;

        WrappedGoal(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        void stop() {
            if (running) {
                running = false;
                goal.m_8041_();
            }
        }
    }
}
