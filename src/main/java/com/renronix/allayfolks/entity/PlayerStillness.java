package com.renronix.allayfolks.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * How still each player has been standing, tracked between looks at them.
 */
public final class PlayerStillness {
    /** Movement between two looks below this counts as standing still. */
    private static final double STILL_MOVE = 0.3;
    /** A player not looked at for longer than this starts over. */
    private static final long FORGET_TICKS = 200;

    private final Map<UUID, State> states = new HashMap<>();

    public State look(Player player, long gameTime) {
        State state = states.computeIfAbsent(player.getUUID(), id -> new State());
        Vec3 now = player.position();
        // On the first look the gap is 0.
        long gap = state.last == null ? 0 : gameTime - state.lastLook;
        // After more than 200 ticks unseen, the player starts over as if new.
        if (state.last == null || gap > FORGET_TICKS) {
            state.moved = 0;
            state.stillTicks = 0;
        } else {
            state.moved = now.distanceTo(state.last);
            // The ticks since the last look count toward standing still.
            state.stillTicks = state.moved < STILL_MOVE ? state.stillTicks + (int) gap : 0;
        }
        state.last = now;
        state.lastLook = gameTime;

        // Pruning only runs past 8 tracked players. The state just updated is always kept.
        if (states.size() > 8) {
            states.values().removeIf(e -> gameTime - e.lastLook > FORGET_TICKS);
        }
        return state;
    }

    public static final class State {
        private Vec3 last;
        private long lastLook;
        /** Blocks moved since the previous look. */
        public double moved;
        /** Ticks the player has stood still. */
        public int stillTicks;

    }
}
