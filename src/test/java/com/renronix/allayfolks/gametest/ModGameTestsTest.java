package com.renronix.allayfolks.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import org.junit.jupiter.api.Test;

/**
 * ModGameTests finds the annotated and generated tests of the holders in the enabled namespaces,
 * names them and keeps only the picked ones.
 */
class ModGameTestsTest {

    @Test
    void registersPickedTestsUnderTheirIdsWithTheirBatchAndTimeout() {
        System.setProperty("neoforge.enableGameTest", "true");
        System.setProperty("neoforge.enabledGameTestNamespaces", "allayfolks,allayfolks_trees");
        // Words are trimmed and matched against the method part only: "gametests" is in every
        // holder's name, so it must keep nothing by itself.
        System.setProperty("allayfolks.tests", "BuilderHelps, coffeebreak,gametests,structures");
        try {
            IEventBus bus = BusBuilder.builder().build();
            ModGameTests.register(bus);
            RegisterGameTestsEvent event = new RegisterGameTestsEvent();
            bus.post(event);

            Map<Identifier, FunctionGameTestInstance> tests = event.getTests();
            Identifier helps = Identifier.fromNamespaceAndPath("allayfolks", "buildergametests.builderhelpsanother");
            Identifier coffee = Identifier.fromNamespaceAndPath("allayfolks",
                    "buildergametests.buildertakesacoffeebreak");
            // Made by ModTreeSweep's generator, under its own namespace.
            Identifier structures = Identifier.fromNamespaceAndPath("allayfolks_trees", "modtreesweep.structures");
            assertEquals(Set.of(helps, coffee, structures), tests.keySet());
            assertEquals(Identifier.fromNamespaceAndPath("allayfolks", "platform"),
                    tests.get(helps).info().structure());
            assertEquals(1200, tests.get(coffee).info().maxTicks());
            assertEquals(Identifier.fromNamespaceAndPath("allayfolks_trees", "platform"),
                    tests.get(structures).info().structure());
            // One environment per namespace and batch, named after the batch.
            assertEquals(Set.of(Identifier.fromNamespaceAndPath("allayfolks", "batch_builder_help"),
                    Identifier.fromNamespaceAndPath("allayfolks", "batch_builder_moments_break"),
                    Identifier.fromNamespaceAndPath("allayfolks_trees", "batch_tree_structures")),
                    event.getEnvironments().keySet());
        } finally {
            System.clearProperty("neoforge.enableGameTest");
            System.clearProperty("neoforge.enabledGameTestNamespaces");
            System.clearProperty("allayfolks.tests");
        }
    }
}
