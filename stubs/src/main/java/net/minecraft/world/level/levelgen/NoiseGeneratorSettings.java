// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The shape of a noise world: here only its lowest block and its height. */
public class NoiseGeneratorSettings {
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<NoiseGeneratorSettings> NETHER = ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace("nether"));

    private final int minY;
    private final int height;

    public NoiseGeneratorSettings(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    public int minY() {
        return minY;
    }

    public int height() {
        return height;
    }
}
