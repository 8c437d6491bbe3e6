// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/** The game tests now running; each server tick ticks them, and those that are done leave. */
public class GameTestTicker {
    public static final GameTestTicker SINGLETON = new GameTestTicker();

    private final List<GameTestInfo> running = new ArrayList<>();

    void add(GameTestInfo info) {
        running.add(info);
    }

    public void tick() {
        for (GameTestInfo info : List.copyOf(running)) {
            info.tick();
        }
        running.removeIf(GameTestInfo::isDone);
    }
}
