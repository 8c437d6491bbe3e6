// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/** Runs batches of game tests: places each test's structure, then hands it to the ticker. */
public class GameTestRunner {
    private final List<GameTestInfo> testInfos = new ArrayList<>();
    private final StructureSpawner spawner;

    private GameTestRunner(Collection<GameTestBatch> batches, StructureSpawner spawner) {
        for (GameTestBatch batch : batches) {
            testInfos.addAll(batch.gameTestInfos());
        }
        this.spawner = spawner;
    }

    public List<GameTestInfo> getTestInfos() {
        return testInfos;
    }

    /** Places each test through the spawner and starts it; a test the spawner gives no place to is not run. */
    public void start() {
        for (GameTestInfo info : testInfos) {
            spawner.spawn(info).ifPresent(placed -> placed.startExecution(this));
        }
    }

    public static class Builder {
        private final Collection<GameTestBatch> batches;
        private StructureSpawner spawner = Optional::of;

        private Builder(Collection<GameTestBatch> batches) {
            this.batches = batches;
        }

        public static Builder fromBatches(Collection<GameTestBatch> batches, ServerLevel level) {
            return new Builder(batches);
        }

        public Builder newStructureSpawner(StructureSpawner spawner) {
            this.spawner = spawner;
            return this;
        }

        public GameTestRunner build() {
            return new GameTestRunner(batches, spawner);
        }
    }

    /** Gives a test its place in the world, or none. */
    @FunctionalInterface
    public interface StructureSpawner {
        Optional<GameTestInfo> spawn(GameTestInfo info);
    }
}
