// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.block;

import javax.annotation.Nullable;

import net.minecraft.client.color.block.FluidTintSource;
import net.minecraft.client.renderer.texture.SpriteMaterial;

/** A fluid's look: its still texture and what tints it. */
public record FluidModel(SpriteMaterial stillMaterial, @Nullable FluidTintSource fluidTintSource) {
}
