// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus when game tests are on, so mods add their test environments and tests. */
public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, Holder<TestEnvironmentDefinition<?>>> environments = new LinkedHashMap<>();
    private final Map<Identifier, FunctionGameTestInstance> tests = new LinkedHashMap<>();

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier id) {
        return environments.computeIfAbsent(id, key -> Holder.direct(new TestEnvironmentDefinition<Object>() {
            @Override
            public String toString() {
                return key.toString();
            }
        }));
    }

    public void registerTest(Identifier id, FunctionGameTestInstance test) {
        tests.put(id, test);
    }

    public Map<Identifier, Holder<TestEnvironmentDefinition<?>>> getEnvironments() {
        return environments;
    }

    public Map<Identifier, FunctionGameTestInstance> getTests() {
        return tests;
    }
}
