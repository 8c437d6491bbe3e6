// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer;

public class BindGroupLayouts {
    public static final com.mojang.renderpearl.api.pipeline.BindGroupLayout SAMPLER1 =
            new com.mojang.renderpearl.api.pipeline.BindGroupLayout("sampler1");
}
