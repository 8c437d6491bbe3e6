// Stand-in for Minecraft (RenderPearl): only what Allay Folks calls.
package com.mojang.renderpearl.api.pipeline;

/** The named textures and buffers a pipeline's shaders bind. */
public record BindGroupLayout(String name) {
}
