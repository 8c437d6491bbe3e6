// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.presets;

/** The kinds of world a player can create. */
public class WorldPresets {
    /** The normal overworld, nether and end. */
    public static net.minecraft.world.level.levelgen.WorldDimensions createNormalWorldDimensions(
            net.minecraft.core.HolderLookup.Provider registries) {
        return new net.minecraft.world.level.levelgen.WorldDimensions();
    }
}
