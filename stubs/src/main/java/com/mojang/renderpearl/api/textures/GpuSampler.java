// Stand-in for Minecraft (RenderPearl): only what Allay Folks calls.
package com.mojang.renderpearl.api.textures;

/** How a texture is sampled: wrapping along u and v, and the minifying and magnifying filters. */
public record GpuSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter,
        FilterMode magFilter, boolean useMipmaps) {
}
