// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** A game test whose body is a registered test function. */
public record FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function,
        TestData<Holder<TestEnvironmentDefinition<?>>> info) {
}
