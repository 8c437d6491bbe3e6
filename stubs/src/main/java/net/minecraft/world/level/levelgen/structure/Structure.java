// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A kind of generated structure: where in a chunk it may start and which pieces it lays down. */
public abstract class Structure {
    /** A structure in its data-pack form, keyed by its type. */
    public static final Codec<Structure> DIRECT_CODEC = BuiltInRegistries.STRUCTURE_TYPE.byNameCodec()
            .dispatch("type", Structure::type, type -> (MapCodec<? extends Structure>) type.codec());

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(settingsCodec(instance)).apply(instance, factory));
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    /** The start point in the context's chunk, if the structure generates there and its biome fits. */
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        return findGenerationPoint(context).filter(stub -> isValidBiome(stub, context));
    }

    private static boolean isValidBiome(GenerationStub stub, GenerationContext context) {
        BlockPos pos = stub.position();
        return context.validBiome().test(context.biomeResolver().getNoiseBiome(
                QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ())));
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** The biomes a structure may start in. */
    public record StructureSettings(HolderSet<Biome> biomes) {
        /** Biomes as a list of biome ids, or one "#tag"; read through the registries of a RegistryOps. */
        private static final Codec<HolderSet<Biome>> BIOMES = Codec.of(
                new Codec.Encoder<HolderSet<Biome>>() {
                    @Override
                    public <T> com.mojang.serialization.DataResult<T> encode(HolderSet<Biome> set,
                            com.mojang.serialization.DynamicOps<T> ops, T prefix) {
                        // Every set is written as a list of ids, tag-based sets included, and
                        // holders without a key are dropped; Minecraft writes a tag-based set back
                        // as its "#tag" string.
                        List<T> ids = new java.util.ArrayList<>();
                        for (Holder<Biome> biome : set) {
                            biome.unwrapKey().ifPresent(key -> ids.add(ops.createString(key.identifier().toString())));
                        }
                        return com.mojang.serialization.DataResult.success(ops.createList(ids.stream()));
                    }
                },
                new Codec.Decoder<HolderSet<Biome>>() {
                    @Override
                    public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<HolderSet<Biome>, T>> decode(
                            com.mojang.serialization.DynamicOps<T> ops, T input) {
                        if (!(ops instanceof net.minecraft.resources.RegistryOps<T> registryOps)) {
                            return com.mojang.serialization.DataResult.error(() -> "Biomes need registries to read");
                        }
                        var biomes = registryOps.lookupProvider().lookupOrThrow(Registries.BIOME);
                        var one = ops.getStringValue(input).result();
                        if (one.isPresent() && one.get().startsWith("#")) {
                            var tag = net.minecraft.tags.TagKey.create(Registries.BIOME,
                                    net.minecraft.resources.Identifier.parse(one.get().substring(1)));
                            return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(
                                    (HolderSet<Biome>) biomes.getOrThrow(tag), ops.empty()));
                        }
                        List<String> names = one.map(List::of).orElseGet(() -> ops.getStream(input).result()
                                .map(stream -> stream.map(t -> ops.getStringValue(t).result().orElse("")).toList())
                                .orElse(List.of()));
                        List<Holder<Biome>> holders = new java.util.ArrayList<>();
                        for (String name : names) {
                            // An id or tag missing from the registry throws from getOrThrow, here
                            // and for tags above; Minecraft's biome-list codec returns a failed
                            // DataResult instead.
                            holders.add(biomes.getOrThrow(net.minecraft.resources.ResourceKey.create(Registries.BIOME,
                                    net.minecraft.resources.Identifier.parse(name))));
                        }
                        return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(
                                HolderSet.direct(holders), ops.empty()));
                    }
                });

        /**
         * Only the biomes field is read; Minecraft's settings also carry spawn overrides, a
         * generation step and terrain adaptation.
         */
        public static final MapCodec<StructureSettings> CODEC = BIOMES.fieldOf("biomes")
                .xmap(StructureSettings::new, StructureSettings::biomes);
    }

    /** What a structure sees of the world while finding its start. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                                    Climate.Sampler climateSampler, RandomState randomState,
                                    StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
                                    LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        /** A random seeded for this world and chunk: the same every time it is asked. */
        public WorldgenRandom random() {
            // Each call builds a new random from the same start, so draws never carry over between
            // calls; Minecraft keeps one random in the context that advances as it is used.
            WorldgenRandom random = new WorldgenRandom(net.minecraft.util.RandomSource.create(0L));
            random.setLargeFeatureSeed(seed, chunkPos.x(), chunkPos.z());
            return random;
        }

        public BiomeResolver biomeResolver() {
            return biomeSource.createResolver(climateSampler);
        }
    }

    /** Where a structure starts, and how it lays its pieces down. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
