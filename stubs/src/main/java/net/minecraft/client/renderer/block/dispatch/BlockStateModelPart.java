// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** One part of a block model: its quads per culled side, and those never culled (side null). */
public class BlockStateModelPart {
    public List<BakedQuad> getQuads(@Nullable Direction side) {
        return List.of();
    }
}
