// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

import net.minecraft.world.level.block.Rotation;

/** One game test of the annotation-registry generation: its batch, name, structure and body. */
public record TestFunction(String batchName, String testName, String structureName, Rotation rotation,
        int maxTicks, long setupTicks, boolean required, Consumer<GameTestHelper> function) {
}
