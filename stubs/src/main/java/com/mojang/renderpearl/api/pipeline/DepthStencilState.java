// Stand-in for Minecraft (RenderPearl): only what Allay Folks calls.
package com.mojang.renderpearl.api.pipeline;

/** The depth test a pipeline runs and whether it writes depth. */
public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
    /** Nearer or equal passes, and depth is written. */
    public static final DepthStencilState DEFAULT = new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true);
}
