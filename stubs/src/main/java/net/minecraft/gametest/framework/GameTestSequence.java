// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/** Steps run one after another, each when the one before it is done. */
public class GameTestSequence {
    /** One step: returns true once it is done; an assertion failure in a wait step means "not yet". */
    private interface Step {
        boolean tick(int ticksInStep);
    }

    private final GameTestHelper helper;
    private final List<Step> steps = new ArrayList<>();
    private int at;
    private int ticksInStep;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
        helper.onEachTick(this::tick);
    }

    public GameTestSequence thenWaitUntil(Runnable check) {
        steps.add(t -> {
            try {
                check.run();
                return true;
            } catch (GameTestAssertException notYet) {
                helper.waitingFor(notYet);
                return false;
            }
        });
        return this;
    }

    public GameTestSequence thenIdle(int ticks) {
        steps.add(t -> t >= ticks);
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        steps.add(t -> {
            action.run();
            return true;
        });
        return this;
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) {
        thenIdle(ticks);
        return thenExecute(action);
    }

    /** Runs the action on each of the next ticks, that many times. */
    public GameTestSequence thenExecuteFor(int ticks, Runnable action) {
        steps.add(t -> {
            action.run();
            return t + 1 >= ticks;
        });
        return this;
    }

    public void thenSucceed() {
        steps.add(t -> {
            helper.succeed();
            return true;
        });
    }

    private void tick() {
        while (at < steps.size()) {
            if (!steps.get(at).tick(ticksInStep++)) {
                return;
            }
            at++;
            ticksInStep = 0;
        }
    }
}
