// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuSampler;

import javax.annotation.Nullable;

/** A texture the game can draw with, and how it is sampled. */
public abstract class AbstractTexture implements AutoCloseable {
    @Nullable
    protected GpuSampler sampler;

    @Override
    public void close() {
    }
}
