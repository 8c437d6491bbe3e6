// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

/**
 * One game test placed in a level: its body runs against a {@link GameTestHelper} at the test's
 * corner; it passes when the helper succeeds and fails on an exception or when it runs out of time.
 */
public class GameTestInfo {
    private final TestFunction function;
    private final ServerLevel level;
    private final List<GameTestListener> listeners = new ArrayList<>();
    private BlockPos northWestCorner = BlockPos.ZERO;
    private GameTestHelper helper;
    private GameTestRunner runner;
    private Throwable error;
    private boolean done;
    private List<net.minecraft.server.level.ServerPlayer> playersBefore = List.of();

    public GameTestInfo(TestFunction function, ServerLevel level) {
        this.function = function;
        this.level = level;
    }

    public String getTestName() {
        return function.testName();
    }

    public void setNorthWestCorner(BlockPos corner) {
        this.northWestCorner = corner;
    }

    /** Places the test's structure template at its corner, if the level has it, and tells the listeners. */
    public void prepareTestStructure() {
        level.getStructureTemplateManager().get(Identifier.parse(function.structureName()))
                .ifPresent(template -> template.placeInWorld(level, northWestCorner, northWestCorner,
                        new StructurePlaceSettings().setRotation(function.rotation()), level.getRandom(),
                        Block.UPDATE_ALL));
        for (GameTestListener listener : List.copyOf(listeners)) {
            listener.testStructureLoaded(this);
        }
    }

    public void addListener(GameTestListener listener) {
        listeners.add(listener);
    }

    /** Runs the body, then leaves the test to the ticker. */
    void startExecution(GameTestRunner runner) {
        this.runner = runner;
        helper = new GameTestHelper(level, northWestCorner, level.getStructureTemplateManager()
                .get(Identifier.parse(function.structureName())).map(template -> template.getSize())
                .orElse(new net.minecraft.core.Vec3i(16, 16, 16)));
        playersBefore = List.copyOf(level.getServer().getPlayerList().getPlayers());
        try {
            function.function().accept(helper);
        } catch (RuntimeException e) {
            finish(e);
            return;
        }
        GameTestTicker.SINGLETON.add(this);
    }

    /** One tick of the test: it ends when its helper is done or it runs out of time. */
    void tick() {
        if (done) {
            return;
        }
        helper.tick();
        if (helper.isDone()) {
            finish(helper.getFailure());
        } else if (helper.getTick() >= function.maxTicks()) {
            finish(new GameTestAssertException(
                    Component.literal("Timed out after " + function.maxTicks() + " ticks" + (helper.waitingFor() == null
                            ? "" : ", waiting for: " + helper.waitingFor().getMessage())), (int) helper.getTick()));
        }
    }

    private void finish(Throwable failure) {
        done = true;
        error = failure;
        for (GameTestListener listener : List.copyOf(listeners)) {
            if (failure == null) {
                listener.testPassed(this, runner);
            } else {
                listener.testFailed(this, runner);
            }
        }
        clearArea();
        runner.testDone(this);
    }

    /**
     * A finished test leaves nothing running: the entities it left in and around its area go, and
     * the players it brought leave the server (those there before it started stay).
     */
    private void clearArea() {
        if (helper == null) return;
        for (net.minecraft.world.entity.Entity entity : level.getEntities(null, helper.getBounds().inflate(64))) {
            if (entity instanceof net.minecraft.server.level.ServerPlayer player) {
                if (playersBefore.contains(player)) continue;
                level.getServer().getPlayerList().remove(player);
            }
            entity.discard();
        }
    }

    public boolean isDone() {
        return done;
    }

    public Throwable getError() {
        return error;
    }
}
