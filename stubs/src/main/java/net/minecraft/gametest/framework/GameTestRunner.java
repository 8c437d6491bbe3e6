// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * Runs batches of game tests, one batch after another: places each test of a batch, hands it to
 * the ticker, and starts the next batch once every test of this one is done.
 */
public class GameTestRunner {
    private final List<GameTestBatch> batches = new ArrayList<>();
    private final List<GameTestInfo> testInfos = new ArrayList<>();
    private final StructureSpawner spawner;
    private int batch = -1;
    private List<GameTestInfo> current = List.of();
    private boolean starting;

    private GameTestRunner(Collection<GameTestBatch> batches, StructureSpawner spawner) {
        for (GameTestBatch batch : batches) {
            this.batches.add(batch);
            testInfos.addAll(batch.gameTestInfos());
        }
        this.spawner = spawner;
    }

    public List<GameTestInfo> getTestInfos() {
        return testInfos;
    }

    /** Starts the first batch; a test the spawner gives no place to is not run. */
    public void start() {
        startNextBatch();
    }

    private void startNextBatch() {
        // A test that ends as it starts tells of it here; the loop below moves on by itself.
        starting = true;
        while (++batch < batches.size()) {
            current = new ArrayList<>();
            for (GameTestInfo info : batches.get(batch).gameTestInfos()) {
                spawner.spawn(info).ifPresent(placed -> {
                    current.add(placed);
                    placed.startExecution(this);
                });
            }
            if (!current.stream().allMatch(GameTestInfo::isDone)) break;
        }
        starting = false;
    }

    /** A test is done: once its whole batch is, the next batch starts. */
    void testDone(GameTestInfo info) {
        if (!starting && current.contains(info) && current.stream().allMatch(GameTestInfo::isDone)) {
            startNextBatch();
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
