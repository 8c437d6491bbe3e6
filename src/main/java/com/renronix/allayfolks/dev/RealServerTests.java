/*
 * Registers a gamemaster-only command that turns the annotated static test methods into GameTest
 * functions, adding the ore sweep only when it is named. The command lays their structures out on
 * a grid above the world spawn and starts them with a runner that logs each result. The switch is
 * read once when the class loads. The test filter is read again on every run of the command, so it
 * can differ between runs. A server tick hook drives the shared GameTest ticker, but only in
 * production with the switch on.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.gametest.AllayGameTests;
import com.renronix.allayfolks.gametest.ModdedOreSweep;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import com.renronix.allayfolks.gametest.GameTest;
import net.minecraft.gametest.framework.GameTestBatchFactory;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.gametest.framework.GameTestTicker;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Lance les GameTests du mod sur un vrai serveur, par la commande
 * {@code /allayfolks realtests}. Rien n'est actif sans {@code -Dneoforge.enableGameTest=true}.
 * La propriété {@code allayfolks.tests} choisit les tests par nom, séparés par des virgules
 * (vide : tous).
 */
@EventBusSubscriber(modid = "allayfolks")
public final class RealServerTests {

    /**
     * The property must be set when the JVM starts. Setting it later changes neither the tick hook
     * nor whether the command is registered.
     */
    private static final boolean ON = Boolean.getBoolean("neoforge.enableGameTest");

    private RealServerTests() {}

    /** Fait avancer les GameTests à chaque tick du serveur, en production seulement. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Both conditions must hold. With either one false, tests started by the command are not
        // advanced by this hook.
        if (ON && FMLEnvironment.isProduction()) GameTestTicker.SINGLETON.tick();
    }

    /** Les méthodes {@code @GameTest} de {@link AllayGameTests} retenues par le filtre. */
    private static List<TestFunction> picked() {
        // The filter is lowercased to match the lowercased method names. An unset property gives
        // an empty string, which the blank check below reads as "run all".
        String names = System.getProperty("allayfolks.tests", "").toLowerCase(Locale.ROOT);
        List<TestFunction> tests = new ArrayList<>();
        for (Method method : AllayGameTests.class.getDeclaredMethods()) {
            GameTest test = method.getAnnotation(GameTest.class);
            String name = method.getName().toLowerCase(Locale.ROOT);
            // Names are compared exactly as split, with no trimming, so "pat, feed" matches pat
            // and " feed", not feed. A method without the annotation is always skipped.
            if (test == null || (!names.isBlank()
                    && !List.of(names.split(",")).contains(name))) continue;
            // Chaque test tourne sur la structure allayfolks:platform, avec au moins 1600 ticks,
            // in its own batch: the batches run one after another, so a night test never runs
            // beside a day test.
            tests.add(new TestFunction(test.batch(), name, "allayfolks:platform",
                    Rotation.NONE, Math.max(test.timeoutTicks(), 1600), 0L, true, helper -> {
                        try {
                            // The null target works only because the test methods are static. The
                            // helper is their single argument.
                            method.invoke(null, helper);
                        } catch (ReflectiveOperationException e) {
                            // The invocation wrapper is unwrapped so the test's own exception is
                            // what GameTest reports. An error with no cause is wrapped as it is.
                            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                        }
                    }));
        }
        // Les tests des minerais moddés ne tournent que si on les demande par leur nom.
        if (List.of(names.split(",")).contains("moddedores")) tests.addAll(ModdedOreSweep.tests());
        return tests;
    }

    /**
     * Place chaque test sur une grille de 160 blocs, quatre par rangée, pour qu'ils ne se
     * chevauchent pas.
     *
     * @param first le coin du premier test.
     */
    private static GameTestRunner.StructureSpawner spreadOut(BlockPos first) {
        // The one-element array lets the lambda keep a running count. Each call to spreadOut
        // starts a fresh grid at index zero.
        int[] count = {0};
        return info -> {
            int n = count[0]++;
            // Example: the sixth test has n = 5, so it lands in column 1, row 1, offset (160, 0,
            // 160) from the first corner.
            info.setNorthWestCorner(first.offset((n % 4) * 160, 0, (n / 4) * 160));
            // The corner is set before the structure is prepared. The info is always returned, so
            // this spawner never drops a test.
            info.prepareTestStructure();
            return Optional.of(info);
        };
    }

    /** {@code /allayfolks realtests} : lance les tests au-dessus du spawn. */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // With the switch off, the command is not registered at all.
        if (!ON) return;
        event.getDispatcher()
                .register(Commands.literal("allayfolks")
                        .then(Commands.literal("realtests")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(context -> {
                                    ServerLevel level = context.getSource().getServer()
                                            .overworld();
                                    // Tests always go to the overworld, twenty blocks above its
                                    // shared spawn, whatever dimension the caller is in.
                                    BlockPos at = level.getSharedSpawnPos().offset(0, 20, 0);
                                    try {
                                        // The batches come from each function's batch name, which
                                        // keeps separately batched tests apart.
                                        GameTestRunner runner = GameTestRunner.Builder
                                                .fromBatches(GameTestBatchFactory
                                                        .fromTestFunction(picked(), level), level)
                                                .newStructureSpawner(spreadOut(at)).build();
                                        AllayFolks.LOGGER.info(
                                                "real server tests: running {} at {}",
                                                runner.getTestInfos().size(), at);
                                        // Results are only logged. Nothing here counts them or
                                        // ends the server when the run finishes.
                                        runner.getTestInfos().forEach(
                                                info -> info.addListener(new GameTestListener() {
                                                    @Override
                                                    public void testStructureLoaded(
                                                            GameTestInfo test) {
                                                    }

                                                    @Override
                                                    public void testPassed(GameTestInfo test,
                                                            GameTestRunner r) {
                                                        AllayFolks.LOGGER.info(
                                                                "real server tests: {} PASSED",
                                                                test.getTestName());
                                                    }

                                                    @Override
                                                    public void testFailed(GameTestInfo test,
                                                            GameTestRunner r) {
                                                        // A failure with no recorded error logs "?" in place
                                                        // of a message.
                                                        AllayFolks.LOGGER.info(
                                                                "real server tests: {} FAILED: {}",
                                                                test.getTestName(),
                                                                test.getError() == null ? "?"
                                                                        : test.getError()
                                                                                .getMessage());
                                                    }

                                                    @Override
                                                    public void testAddedForRerun(
                                                            GameTestInfo old, GameTestInfo fresh,
                                                            GameTestRunner r) {
                                                    }
                                                }));
                                        // The tests then move forward as the GameTest ticker is
                                        // ticked, which this class does only in production.
                                        runner.start();
                                    } catch (RuntimeException e) {
                                        // A runtime failure while building or starting the runner
                                        // is logged rather than thrown to the command source.
                                        AllayFolks.LOGGER.error("real server tests: couldn't run",
                                                e);
                                    }
                                    // The command reports 1 whether or not the run started.
                                    return 1;
                                })));
    }
}
