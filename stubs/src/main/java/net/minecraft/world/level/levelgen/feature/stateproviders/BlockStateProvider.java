// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.feature.stateproviders;

public class BlockStateProvider {
}
