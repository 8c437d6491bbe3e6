package com.renronix.allayfolks.worldgen;

import com.renronix.allayfolks.Config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

// Keeps Allay homes from different structure sets at least the configured distance apart:
// a home is dropped when a higher-ranked home of another set generates within that distance.
public final class AllayHomeSpacing {
    /**
     * Static helpers only; never instantiated.
     */
    private AllayHomeSpacing() {}

    // Set while crowded probes other homes, so their findValidGenerationPoint calls don't
    // re-enter the check.
    private static final ThreadLocal<Boolean> CHECKING = ThreadLocal.withInitial(() -> false);

    // Deterministic order between homes of different sets; the one that sorts later survives.
    // Ancient-city sets sort after plain ones, then by spacing, set id and start chunk.
    private record Rank(boolean ancientCity, int spacing, String name, int chunkX, int chunkZ) {}

    /**
     * Boolean order puts false before true, so ancient-city homes outrank plain ones. After that,
     * larger spacing, a later set id and then larger chunk coordinates rank higher. Two different
     * starts never tie, so of any pair exactly one defers.
     */
    private static final Comparator<Rank> RANK_ORDER =
            Comparator.comparing(Rank::ancientCity) // false (plain home) sorts first
                    .thenComparingInt(Rank::spacing)
                    .thenComparing(Rank::name)
                    .thenComparingInt(Rank::chunkX)
                    .thenComparingInt(Rank::chunkZ);

    /**
     * A set counts as ancient-city if any entry is an AncientCityHomeStructure. Placements other
     * than random spread get spacing 0, the lowest rank for that field.
     */
    private static Rank rankOf(String name, StructureSet set, ChunkPos start) {
        boolean ancientCity = set.structures().stream()
                .anyMatch(e -> e.structure().value() instanceof AncientCityHomeStructure);
        int spacing = set.placement() instanceof RandomSpreadStructurePlacement r ? r.spacing() : 0;
        return new Rank(ancientCity, spacing, name, start.x(), start.z());
    }

    // True when a higher-ranked Allay home of another start generates within the configured
    // distance of pos, so the home of `self` at pos should be dropped.
    static boolean crowded(Structure self, Structure.GenerationContext ctx, BlockPos pos) {
        // A distance of zero or less turns spacing off. While CHECKING is set, nested probes
        // return false so they don't recurse.
        int min = Config.allayHomeMinDistance();
        if (min <= 0 || CHECKING.get()) return false;

        Registry<StructureSet> sets = ctx.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
        Rank mine = null;
        for (var e : sets.entrySet()) {
            // Matches by identity and takes the first set containing self. A structure in no set
            // gets no rank and is never dropped.
            if (e.getValue().structures().stream().anyMatch(s -> s.structure().value() == self)) {
                mine = rankOf(e.getKey().identifier().toString(), e.getValue(), ctx.chunkPos());
                break;
            }
        }
        if (mine == null) return false;

        // The flag is thread-local, so parallel worldgen threads don't affect each other. The
        // finally block clears it even if a probe throws.
        CHECKING.set(true);
        try {
            for (var e : sets.entrySet()) {
                StructureSet set = e.getValue();
                // Only random-spread placements can be enumerated on their grid, so other sets are
                // never compared.
                if (!(set.placement() instanceof RandomSpreadStructurePlacement rs)
                        || !isAllayHomeSet(set)) continue;
                for (ChunkPos start : potentialStarts(rs, ctx.seed(), pos, min)) {
                    Rank theirs = rankOf(e.getKey().identifier().toString(), set, start);
                    if (theirs.equals(mine)) continue; // ourselves
                    // Only homes that outrank ours can drop it, which keeps the weaker one from
                    // also removing the stronger.
                    if (RANK_ORDER.compare(theirs, mine) <= 0) continue; // we outrank them
                    if (generatesNear(set, ctx, start, pos, min)) return true;
                }
            }
        } finally {
            CHECKING.set(false);
        }
        return false;
    }

    private static boolean isAllayHomeSet(StructureSet set) {
        return set.structures().stream().anyMatch(e -> isAllayHome(e.structure().value()));
    }

    private static boolean isAllayHome(Structure s) {
        return s instanceof AllayHutStructure || s instanceof AncientCityHomeStructure;
    }

    // Potential start chunks of the placement within reach of pos; callers confirm each one
    // actually generates.
    private static Set<ChunkPos> potentialStarts(RandomSpreadStructurePlacement rs, long seed,
                                                  BlockPos pos, int min) {
        // The pad is the distance in chunks plus 6 chunks of slack; for example, min 100 gives 6 +
        // 6 = 12. Stepping by the spacing samples each placement cell, and the extra +spacing reaches
        // the last partly covered cell.
        int pad = (min >> 4) + 6;
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        int spacing = rs.spacing();
        Set<ChunkPos> starts = new HashSet<>();
        for (int x = cx - pad; x <= cx + pad + spacing; x += spacing) {
            for (int z = cz - pad; z <= cz + pad + spacing; z += spacing) {
                ChunkPos c = rs.getPotentialStructureChunk(seed, x, z);
                // A square chunk filter; the exact block distance is checked in generatesNear. The
                // HashSet drops repeats when samples in one cell return the same start.
                if (Math.abs(c.x() - cx) <= pad && Math.abs(c.z() - cz) <= pad) starts.add(c);
            }
        }
        return starts;
    }

    private static boolean generatesNear(StructureSet set, Structure.GenerationContext base,
                                          ChunkPos start, BlockPos pos, int min) {
        for (var sel : set.structures()) {
            Structure s = sel.structure().value();
            if (!isAllayHome(s)) continue;
            // Rebuilt with the other home's start chunk and its own biome filter, so the probe
            // sees what real generation at that start would.
            Structure.GenerationContext gc = new Structure.GenerationContext(
                    base.registryAccess(), base.chunkGenerator(), base.biomeSource(),
                    base.climateSampler(), base.randomState(), base.structureTemplateManager(),
                    base.seed(), start, base.heightAccessor(), s.biomes()::contains);
            var stub = s.findValidGenerationPoint(gc);
            if (stub.isPresent()) {
                BlockPos o = stub.get().position();
                double dx = o.getX() - pos.getX(), dz = o.getZ() - pos.getZ();
                // Squared horizontal distance, ignoring Y, avoids a square root. Casting before
                // multiplying keeps large distances from overflowing int. Homes exactly min apart
                // are allowed.
                if (dx * dx + dz * dz < (double) min * min) return true;
            }
        }
        return false;
    }

    // Positions of Allay homes around center that would generate, grouped by structure set id.
    public static Map<String, List<BlockPos>> homesByVariant(
            ServerLevel level, BlockPos center, int radiusBlocks) {
        var chunkSource = level.getChunkSource();
        return homesByVariant(level, chunkSource.getGenerator(), chunkSource.randomState(),
                level.getSeed(), center, radiusBlocks);
    }

    // Same probe against a given generator, random state and seed.
    public static Map<String, List<BlockPos>> homesByVariant(
            ServerLevel level, ChunkGenerator gen, RandomState rs,
            long seed, BlockPos center, int radiusBlocks) {
        var reg = level.registryAccess();
        // The biome check here accepts everything because each probe below builds its own context
        // with its structure's biomes and start chunk.
        Structure.GenerationContext ctx = new Structure.GenerationContext(reg, gen,
                gen.getBiomeSource(), rs.createClimateSampler(SamplerContext.EMPTY_UNCACHED),
                rs, level.getStructureTemplateManager(), seed, ChunkPos.containing(center),
                LevelHeightAccessor.create(gen.getMinY(), gen.getGenDepth()),
                s -> true);
        // TreeMap keeps set ids sorted for stable output. Every Allay home set gets an entry, even
        // one with no hits.
        Map<String, List<BlockPos>> bySet = new TreeMap<>();
        for (var e : reg.lookupOrThrow(Registries.STRUCTURE_SET).entrySet()) {
            StructureSet set = e.getValue();
            if (!(set.placement() instanceof RandomSpreadStructurePlacement rsp) || !isAllayHomeSet(set)) continue;
            var hits = bySet.computeIfAbsent(e.getKey().identifier().toString(),
                    id -> new ArrayList<>());
            // The radius is used as the pad distance, so hits are not filtered by exact distance.
            // Any start within the padded chunk square is reported.
            for (ChunkPos cp : potentialStarts(rsp, seed, center, radiusBlocks)) {
                for (var sel : set.structures()) {
                    Structure s = sel.structure().value();
                    if (!isAllayHome(s)) continue;
                    Structure.GenerationContext gc = new Structure.GenerationContext(
                            ctx.registryAccess(), ctx.chunkGenerator(), ctx.biomeSource(),
                            ctx.climateSampler(), ctx.randomState(), ctx.structureTemplateManager(),
                            ctx.seed(), cp, ctx.heightAccessor(), s.biomes()::contains);
                    Optional<Structure.GenerationStub> stub = s.findValidGenerationPoint(gc);
                    // A set holding several Allay home structures can add more than one position
                    // for a single start.
                    stub.ifPresent(st -> hits.add(st.position()));
                }
            }
        }
        return bySet;
    }

    /**
     * Flattens all sets in set-id order; positions are not deduplicated.
     */
    public static List<BlockPos> homesAround(ServerLevel level, BlockPos center, int r) {
        List<BlockPos> all = new ArrayList<>();
        homesByVariant(level, center, r).values().forEach(all::addAll);
        return all;
    }
}
