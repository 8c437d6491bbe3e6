/*
 * Collects game tests by reflection from a fixed map of holder classes and registers them through
 * the NeoForge game test hooks, but only when game testing is enabled. register adds two mod-bus
 * listeners: registerFunctions puts each test's body into the test-function registry, and
 * registerTests registers a test instance whose function key is the same id, with one environment
 * per namespace and batch. Both listeners read one lazily built list from tests(), cached in a
 * static field, so the reflection scan and the property filters run once and both registrations
 * use identical ids. A static @GameTest method yields one test, while a @GameTestGenerator method
 * returns TestFunction definitions that each become a test.
 */
package com.renronix.allayfolks.gametest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.gametest.GameTestHooks;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers game tests declared on the mod's test holder classes. */
public final class ModGameTests {
    // Test holder classes and the namespace their tests are registered under.
    private static final Map<Class<?>, String> HOLDERS = Map.ofEntries(
        Map.entry(AllayGameTests.class, "allayfolks"),
        Map.entry(BuilderGameTests.class, "allayfolks"),
        Map.entry(PhotoGameTests.class, "allayfolks"),
        Map.entry(BackpackGameTests.class, "allayfolks"),
        Map.entry(ChefStationSweep.class, "allayfolks_sweep"),
        Map.entry(ModTreeSweep.class, "allayfolks_trees"),
        Map.entry(ModAnimalSweep.class, "allayfolks_animals"),
        Map.entry(ModAnvilSweep.class, "allayfolks_anvils"),
        Map.entry(ModBeeSweep.class, "allayfolks_bees"),
        Map.entry(ModCropSweep.class, "allayfolks_crops"),
        Map.entry(ModFishSweep.class, "allayfolks_fish"),
        Map.entry(ModFurnaceSweep.class, "allayfolks_furnaces"),
        Map.entry(ModLightSweep.class, "allayfolks_lights"),
        Map.entry(ModOreSweep.class, "allayfolks_ores"),
        Map.entry(ModPlantSweep.class, "allayfolks_plants"),
        Map.entry(ModStorageModsSweep.class, "allayfolks_storage"),
        Map.entry(ModStorageSweep.class, "allayfolks_sweep"));

    /** One test's resolved data, flattened for the registration hooks. */
    private record Test(Identifier id, String batch, Identifier template,
            int ticks, long setupTicks, boolean required, Consumer<GameTestHelper> run) {
    }

    private static final int PADDING = 8;

    private ModGameTests() {
    }

    public static void register(IEventBus modBus) {
        // Returning here leaves both listeners off the bus, so no tests are collected or
        // registered.
        if (!GameTestHooks.isGametestEnabled()) {
            return;
        }
        modBus.addListener(ModGameTests::registerFunctions);
        modBus.addListener(ModGameTests::registerTests);
    }

    /**
     * Null until the first tests() call; afterwards every caller gets this same list.
     */
    private static List<Test> tests;

    private static List<Test> tests() {
        if (tests != null) {
            return tests;
        }
        // Only holders in enabled namespaces are collected.
        Set<String> enabled = Set.of(System.getProperty("neoforge.enabledGameTestNamespaces",
                "allayfolks").split(","));
        tests = new ArrayList<>();
        HOLDERS.forEach((holder, namespace) -> {
            if (!enabled.contains(namespace)) {
                return;
            }
            // Ids are lowercased holder name plus member name, e.g. method fooBar on
            // AllayGameTests becomes allayfolks:allaygametests.foobar.
            String prefix = holder.getSimpleName().toLowerCase(Locale.ROOT) + ".";
            for (Method method : holder.getDeclaredMethods()) {
                // Non-static methods are skipped because invoke and generated call with a null
                // receiver.
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                GameTest annotation = method.getAnnotation(GameTest.class);
                if (annotation != null) {
                    // Lets private or package-private test methods be invoked reflectively.
                    method.setAccessible(true);
                    tests.add(new Test(
                            Identifier.fromNamespaceAndPath(namespace,
                                    prefix + method.getName().toLowerCase(Locale.ROOT)),
                            annotation.batch(), template(namespace, annotation.template()),
                            annotation.timeoutTicks(), annotation.setupTicks(),
                            annotation.required(), helper -> invoke(method, helper)));
                }
                // A method carrying both annotations is registered once as a test and again for
                // each function it generates.
                if (method.isAnnotationPresent(GameTestGenerator.class)) {
                    method.setAccessible(true);
                    // The generator runs now, during collection, not when the tests execute.
                    for (TestFunction function : generated(method)) {
                        tests.add(new Test(
                                Identifier.fromNamespaceAndPath(namespace,
                                        prefix + function.name().toLowerCase(Locale.ROOT)),
                                function.batch(), template(namespace, function.template()),
                                function.timeoutTicks(), function.setupTicks(),
                                function.required(), function.run()));
                    }
                }
            }
        });

        // Dev filters: allayfolks.tests keeps tests whose name contains any
        // comma-separated substring, and allayfolks.testRepeat registers each test N times.
        String only = System.getProperty("allayfolks.tests", "");
        // A blank or unset property keeps every collected test.
        if (!only.isBlank()) {
            Set<String> names = Set.of(only.toLowerCase(Locale.ROOT).split(","));
            tests.removeIf(t -> {
                // Matching ignores the holder prefix: for modcropsweep.wheat_crop only wheat_crop
                // is searched.
                String name = t.id().getPath().substring(t.id().getPath().indexOf('.') + 1);
                // Blank entries match nothing. With allayfolks.tests set to "Plant,crop", names is
                // {plant, crop}, so wheat_crop is kept and a test named oak_tree is dropped.
                return names.stream().noneMatch(w -> !w.isBlank() && name.contains(w.trim()));
            });
        }
        // Integer.getInteger falls back to 1 when the property is unset or not a number, and any
        // value up to 1 leaves the list unchanged.
        int repeat = Integer.getInteger("allayfolks.testRepeat", 1);
        if (repeat > 1) {
            List<Test> repeated = new ArrayList<>();
            for (Test t : tests) {
                for (int i = 0; i < repeat; i++) {
                    Consumer<GameTestHelper> body = t.run();
                    // Each copy gets a distinct id. With repeat 3, test x becomes x_r0, x_r1 and
                    // x_r2, all running the same body.
                    repeated.add(new Test(t.id().withSuffix("_r" + i), t.batch(),
                            t.template(), t.ticks(), t.setupTicks(), t.required(),
                            helper -> body.accept(helper)));
                }
            }
            // The originals are not kept, so only suffixed ids are registered.
            tests = repeated;
        }
        return tests;
    }

    /**
     * A template containing a colon is taken as a full id. Otherwise it goes in the holder's
     * namespace, so "empty" under allayfolks becomes allayfolks:empty.
     */
    private static Identifier template(String namespace, String template) {
        return template.contains(":") ? Identifier.parse(template)
                : Identifier.fromNamespaceAndPath(namespace, template);
    }

    private static void invoke(Method method, GameTestHelper helper) {
        try {
            method.invoke(null, helper);
        } catch (InvocationTargetException e) {
            // Unwrap runtime exceptions so the framework reports them directly.
            if (e.getCause() instanceof RuntimeException re) {
                // The original exception is rethrown instead of the reflective wrapper. A checked
                // cause is wrapped in a RuntimeException.
                throw re;
            }
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<TestFunction> generated(Method method) {
        try {
            // The generator must take no arguments. The unchecked cast does not check the
            // elements, so a wrong element type only fails when the loop in tests() reads it.
            return (Collection<TestFunction>) method.invoke(null);
        } catch (ReflectiveOperationException e) {
            // A failing generator aborts the whole collection, with the method named in the
            // message.
            throw new RuntimeException("Test generator " + method + " failed", e);
        }
    }

    private static void registerFunctions(RegisterEvent event) {
        // This may be the first call to tests(), so the reflection scan can run inside the
        // registry callback.
        event.register(Registries.TEST_FUNCTION, helper -> {
            for (Test test : tests()) {
                helper.register(test.id(), test.run());
            }
        });
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        // Built fresh for each event. Keys join the namespace and the raw batch string.
        Map<String, Holder<TestEnvironmentDefinition<?>>> environments = new HashMap<>();
        // The environment path lowercases the batch and maps every character outside a-z, 0-9 and
        // underscore to an underscore, so batch "Fast Crops" becomes batch_fast_crops.
        for (Test test : tests()) {
            // One environment per namespace and batch.
            Holder<TestEnvironmentDefinition<?>> environment = environments.computeIfAbsent(
                    test.id().getNamespace() + ":" + test.batch(), key -> event.registerEnvironment(
                    Identifier.fromNamespaceAndPath(test.id().getNamespace(),
                            "batch_" + test.batch().toLowerCase(Locale.ROOT)
                                    .replaceAll("[^a-z0-9_]", "_"))));
            // The instance points at the function registered under the same id. setupTicks is
            // narrowed from long to int, and every test uses the overworld and no rotation.
            event.registerTest(test.id(), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, test.id()),
                    new TestData<>(environment, Level.OVERWORLD, test.template(), test.ticks(),
                            (int) test.setupTicks(), test.required(), Rotation.NONE, false, 1,
                            1, false, PADDING)));
        }
    }
}
