// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.blockentity.state;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** What a block entity renderer took from its block entity for one frame. */
public class BlockEntityRenderState implements GeoRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    @Nullable
    public BlockState blockState;
    @Nullable
    public BlockEntityType<?> blockEntityType;
    public int lightCoords = 0xF000F0;
    @Nullable
    public ModelFeatureRenderer.CrumblingOverlay breakProgress;
    private final Map<DataTicket<?>, Object> geckolibData = new IdentityHashMap<>();

    @Override
    public Map<DataTicket<?>, Object> getDataMap() {
        return geckolibData;
    }
}
