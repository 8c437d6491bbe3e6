// Stand-in for Minecraft (RenderPearl): only what Allay Folks calls.
package com.mojang.renderpearl.api.textures;

/** What a sampler reads outside the texture's 0..1 range. */
public enum AddressMode {
    REPEAT,
    CLAMP_TO_EDGE
}
