// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

import java.util.Collection;

/** Game tests run together under one batch name. */
public record GameTestBatch(String name, Collection<GameTestInfo> gameTestInfos) {
}
