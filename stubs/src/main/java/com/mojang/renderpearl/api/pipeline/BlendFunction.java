// Stand-in for Minecraft (RenderPearl): only what Allay Folks calls.
package com.mojang.renderpearl.api.pipeline;

/** How a drawn colour is mixed with the colour already there. */
public record BlendFunction(String name) {
    /** Source over destination by the source's alpha. */
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
}
