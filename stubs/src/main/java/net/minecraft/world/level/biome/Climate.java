// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.biome;

/** The climate a biome is chosen by. */
public final class Climate {
    private Climate() {}

    /** What samples the climate at a place; a stand-in world's biomes don't vary by climate. */
    public record Sampler() {
    }
}
