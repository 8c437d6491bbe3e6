// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome: what falls from its sky and how warm it is. */
public class Biome {
    /** A biome in its data-pack form: whether it rains (or snows) there, and its temperature. */
    public static final com.mojang.serialization.Codec<Biome> DIRECT_CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    com.mojang.serialization.Codec.BOOL.fieldOf("has_precipitation").forGetter(Biome::hasPrecipitation),
                    com.mojang.serialization.Codec.FLOAT.fieldOf("temperature").forGetter(b -> b.temperature)
            ).apply(i, (rains, temperature) -> new Biome(rains ? Precipitation.RAIN : Precipitation.NONE, temperature)));

    private final Precipitation precipitation;
    private final float temperature;

    public Biome(Precipitation precipitation, float temperature) {
        this.precipitation = precipitation;
        this.temperature = temperature;
    }

    public boolean hasPrecipitation() {
        return precipitation != Precipitation.NONE;
    }

    /** Rain, or snow where it is cold enough; none for a dry biome. */
    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation()) return Precipitation.NONE;
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public boolean coldEnoughToSnow(BlockPos pos) {
        return temperature < 0.15F;
    }

    /** Cold enough at that spot; the stand-in biome is as cold at every height. */
    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return coldEnoughToSnow(pos);
    }

    /** The leaves colour, colder and bluer where it snows, like the grass. */
    public int getFoliageColor() {
        return temperature < 0.15F ? 0x60A17B : 0x77AB2F;
    }

    /** What the biome changes in the world's environment: nothing in the stand-in. */
    public net.minecraft.world.attribute.EnvironmentAttributeMap getAttributes() {
        return net.minecraft.world.attribute.EnvironmentAttributeMap.EMPTY;
    }

    /** The grass colour: plains green, or a colder, bluer one where it snows. */
    public int getGrassColor(double x, double z) {
        return temperature < 0.15F ? 0x80B497 : 0x91BD59;
    }

    public int getWaterColor() {
        return 0x3F76E4;
    }

    /** What the biome places as it grows: a stand-in world grows nothing. */
    public BiomeGenerationSettings getGenerationSettings() {
        return BiomeGenerationSettings.EMPTY;
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
