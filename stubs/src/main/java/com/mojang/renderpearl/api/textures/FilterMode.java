// Stand-in for Minecraft (RenderPearl): only what Allay Folks calls.
package com.mojang.renderpearl.api.textures;

/** How a sampler picks between texels. */
public enum FilterMode {
    NEAREST,
    LINEAR
}
