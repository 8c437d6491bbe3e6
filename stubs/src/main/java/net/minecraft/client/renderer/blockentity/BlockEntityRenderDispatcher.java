// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The renderer of each block entity type. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    /** The renderers by block entity type. */
    public Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers() {
        return java.util.Collections.unmodifiableMap(renderers);
    }

    public void register(BlockEntityType<?> type, BlockEntityRenderer<?, ?> renderer) {
        renderers.put(type, renderer);
    }

    /** The renderer for this block entity's type, or null when it has none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<E, S> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E, S>) renderers.get(blockEntity.getType());
    }
}
