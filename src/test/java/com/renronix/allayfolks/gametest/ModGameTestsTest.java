/*
 * Runs four of the mod's registered game tests through the game's GameTestRunner on a newly
 * started server and expects each to pass. The test reads the tests from the last
 * RegisterGameTestsEvent posted. It rebuilds them as TestFunctions with their structure, rotation,
 * tick limits and required flag, and gives each its own spot. Listeners record "passed" or the
 * error text per test name. The server is ticked until every test has reported or 6000 ticks have
 * run. The outcome map is then compared with one that says "passed" for every name, so a failure
 * shows up with its error.
 */
package com.renronix.allayfolks.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestBatchFactory;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/**
 * The game tests the start registers (the tests' start runs with -Dneoforge.enableGameTest=true)
 * run through the game's test runner, ticked by the server, and pass: one each for an allay, a
 * job, a block and a build.
 */
class ModGameTestsTest {

    @Test
    void anAllayAJobABlockAndABuildPass() {
        // This test starts its own Launcher rather than using the one from Started.
        Launcher launcher = Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
        ServerLevel level = launcher.world().server().overworld();
        Map<Identifier, FunctionGameTestInstance> registered = launcher.lastPosted(RegisterGameTestsEvent.class).getTests();
        List<TestFunction> picked = new ArrayList<>();
        for (String name : List.of("allaygametests.foodtameswithoutkey", "allaygametests.minerminesoreundershallowwateronly",
                "allaygametests.allaychestlightfollowsthelid", "buildergametests.blueprintkeepsonlywhatsbuilt")) {
            // Tests are looked up in the allayfolks namespace. A missing one gives null, and the
            // assertion message names it.
            FunctionGameTestInstance test = registered.get(Identifier.fromNamespaceAndPath("allayfolks", name));
            assertNotNull(test, name + " isn't registered");
            // Each TestFunction keeps the registered test's settings. Its function is fetched from
            // the TEST_FUNCTION registry by the registered function's key.
            picked.add(new TestFunction("picked", name, test.info().structure().toString(), test.info().rotation(),
                    test.info().maxTicks(), test.info().setupTicks(), test.info().required(),
                    BuiltInRegistries.TEST_FUNCTION.getValue(test.function())));
        }
        // Each test far from the others' ground and from one another.
        int[] placed = {0};
        GameTestRunner runner = GameTestRunner.Builder.fromBatches(GameTestBatchFactory.fromTestFunction(picked, level), level)
                .newStructureSpawner(info -> {
                    // The x coordinate moves 160 blocks further west per test: -4000, -4160, -4320
                    // and -4480 for the four tests, all at y 100 and z -4000. placed is a
                    // one-element array because a lambda can only capture effectively final
                    // locals.
                    info.setNorthWestCorner(new BlockPos(-4000 - 160 * placed[0]++, 100, -4000));
                    info.prepareTestStructure();
                    return Optional.of(info);
                }).build();
        // LinkedHashMap keeps the reporting order so a failing comparison reads in order. Map
        // equality itself ignores order.
        Map<String, String> outcome = new LinkedHashMap<>();
        runner.getTestInfos().forEach(info -> info.addListener(new GameTestListener() {
            @Override
            public void testStructureLoaded(GameTestInfo test) {
            }

            @Override
            public void testPassed(GameTestInfo test, GameTestRunner r) {
                outcome.put(test.getTestName(), "passed");
            }

            @Override
            public void testFailed(GameTestInfo test, GameTestRunner r) {
                // String.valueOf turns a null error into the text "null" instead of throwing.
                outcome.put(test.getTestName(), String.valueOf(test.getError()));
            }

            @Override
            public void testAddedForRerun(GameTestInfo old, GameTestInfo fresh, GameTestRunner r) {
            }
        }));
        runner.start();
        // Stops once every picked test has an entry in outcome, or after 6000 ticks.
        for (int tick = 0; tick < 6000 && outcome.size() < picked.size(); tick++) {
            level.getServer().tickServer(() -> true);
        }

        Map<String, String> passed = new LinkedHashMap<>();
        picked.forEach(test -> passed.put(test.testName(), "passed"));
        // A test that never reported is absent from outcome, so the two maps differ and the
        // assertion fails.
        assertEquals(passed, outcome);
    }
}
