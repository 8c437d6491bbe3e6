// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.SpriteMaterial;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.block.state.BlockState;

/** The baked model of each block state; a state without one gets an empty model. */
public class BlockStateModelSet {
    private static final BlockStateModel EMPTY = new BlockStateModel(List.of());
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public BlockStateModel get(BlockState state) {
        return this.models.getOrDefault(state, EMPTY);
    }

    public SpriteMaterial getParticleMaterial(BlockState state) {
        return new SpriteMaterial(TextureAtlas.LOCATION_BLOCKS, TextureAtlas.MISSING_SPRITE);
    }
}
