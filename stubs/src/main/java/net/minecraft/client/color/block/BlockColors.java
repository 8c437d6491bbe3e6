// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The tint sources of each block, by tint index. */
public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public List<BlockTintSource> getTintSources(BlockState state) {
        return sources.getOrDefault(state.getBlock(), List.of());
    }
}
