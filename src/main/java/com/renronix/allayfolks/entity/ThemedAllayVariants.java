package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.entity.variant.AxolotlAllay;
import com.renronix.allayfolks.entity.variant.MushroomAllay;
import com.renronix.allayfolks.entity.variant.SculkAllay;
import com.renronix.allayfolks.entity.variant.SlimeAllay;
import com.renronix.allayfolks.entity.variant.UndeadAllay;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.Tags;

/**
 * Picks the themed allay variant for a spawn location, first match wins.
 */
public final class ThemedAllayVariants {
    /** A spawn location test and the variant factory it calls for. Matching is first-wins, so
     *  the order below is a priority list: a nether swamp is undead, a swamp elsewhere is slime. */
    private record VariantRule(BiPredicate<Level, BlockPos> matches,
                               Function<Level, AbstractModAllay> factory) {
    }

    /**
     * Evaluated top to bottom, by biome tag.
     */
    private static final List<VariantRule> VARIANT_RULES = List.of(
            new VariantRule((level, pos) -> level.getBiome(pos).is(Tags.Biomes.IS_NETHER),
                    level -> new UndeadAllay(ModEntityTypes.ALLAY_UNDEAD.get(), level)),
            new VariantRule((level, pos) -> level.getBiome(pos).is(Tags.Biomes.IS_SPOOKY),
                    level -> new SculkAllay(ModEntityTypes.ALLAY_SCULK.get(), level)),
            new VariantRule((level, pos) -> level.getBiome(pos).is(Tags.Biomes.IS_MUSHROOM),
                    level -> new MushroomAllay(ModEntityTypes.ALLAY_MUSHROOM.get(), level)),
            new VariantRule((level, pos) -> level.getBiome(pos).is(Tags.Biomes.IS_SWAMP),
                    level -> new SlimeAllay(ModEntityTypes.ALLAY_SLIME.get(), level)),
            // Lush biomes, or water at the spawn position.
            new VariantRule((level, pos) -> level.getBiome(pos).is(Tags.Biomes.IS_LUSH)
                    || level.getFluidState(pos).is(FluidTags.WATER),
                    level -> new AxolotlAllay(ModEntityTypes.ALLAY_AXOLOTL.get(), level)));

    /**
     * Not instantiable; only static lookups.
     */
    private ThemedAllayVariants() {
    }

    /**
     * @return the matching variant's factory, or empty when the plain allay should spawn.
     */
    public static Optional<Function<Level, AbstractModAllay>> pickFactory(Level level, BlockPos pos) {
        // Rules are tested in list order and only the first match's factory is returned. The
        // factory is not called here. The water test reads the fluid at the exact position and is
        // only reached after every biome tag has failed. A position that matches no rule gives
        // empty, and then the plain allay spawns.
        return VARIANT_RULES.stream()
                .filter(rule -> rule.matches().test(level, pos))
                .findFirst()
                .map(VariantRule::factory);
    }
}
