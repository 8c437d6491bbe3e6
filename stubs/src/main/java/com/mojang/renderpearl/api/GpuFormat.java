// Stand-in for Minecraft (RenderPearl): only what Allay Folks calls.
package com.mojang.renderpearl.api;

/** How one texel or one colour target entry is stored. */
public enum GpuFormat {
    RGBA8_UNORM,
    DEPTH32_FLOAT
}
