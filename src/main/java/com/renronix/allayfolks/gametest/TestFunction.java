/*
 * Holds one game test's batch, name, template, tick limits, required flag and the body it runs.
 */
package com.renronix.allayfolks.gametest;

import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;

public record TestFunction(String batch, String name, String template, int timeoutTicks, long setupTicks,
        boolean required, Consumer<GameTestHelper> run) {
}
