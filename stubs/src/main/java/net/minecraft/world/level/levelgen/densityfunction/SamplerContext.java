// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.densityfunction;

/** How a climate sampler caches (the stand-in samples nothing). */
public final class SamplerContext {
    public static final SamplerContext EMPTY_UNCACHED = new SamplerContext();

    private SamplerContext() {
    }
}
