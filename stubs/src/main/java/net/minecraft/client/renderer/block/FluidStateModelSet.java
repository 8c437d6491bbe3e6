// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.SpriteMaterial;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.material.FluidState;

/** The look of each fluid state; untextured in the stand-in. */
public class FluidStateModelSet {
    private static final FluidModel PLAIN =
            new FluidModel(new SpriteMaterial(TextureAtlas.LOCATION_BLOCKS, TextureAtlas.MISSING_SPRITE), null);

    public FluidModel get(FluidState state) {
        return PLAIN;
    }
}
