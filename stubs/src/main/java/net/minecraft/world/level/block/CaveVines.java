// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Cave vines, which may bear glow berries. */
public interface CaveVines {
    BooleanProperty BERRIES = BlockStateProperties.BERRIES;

    static boolean hasGlowBerries(BlockState state) {
        return state.hasProperty(BERRIES) && state.getValue(BERRIES);
    }
}
