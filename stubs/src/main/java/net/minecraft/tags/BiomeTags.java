// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

/** The game's biome tags the mod names. */
public final class BiomeTags {
    public static final TagKey<Biome> IS_BADLANDS = named("is_badlands");
    public static final TagKey<Biome> IS_BEACH = named("is_beach");
    public static final TagKey<Biome> IS_END = named("is_end");
    public static final TagKey<Biome> IS_FOREST = named("is_forest");
    public static final TagKey<Biome> IS_JUNGLE = named("is_jungle");
    public static final TagKey<Biome> IS_MOUNTAIN = named("is_mountain");
    public static final TagKey<Biome> IS_NETHER = named("is_nether");
    public static final TagKey<Biome> IS_OCEAN = named("is_ocean");
    public static final TagKey<Biome> IS_RIVER = named("is_river");
    public static final TagKey<Biome> IS_SAVANNA = named("is_savanna");
    public static final TagKey<Biome> IS_TAIGA = named("is_taiga");
    public static final TagKey<Biome> WITHOUT_WANDERING_TRADER_SPAWNS = named("without_wandering_trader_spawns");

    private BiomeTags() {
    }

    private static TagKey<Biome> named(String name) { return create(Identifier.withDefaultNamespace(name)); }
    public static TagKey<Biome> create(Identifier id) { return TagKey.create(Registries.BIOME, id); }
}
