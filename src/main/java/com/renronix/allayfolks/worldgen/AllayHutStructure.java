package com.renronix.allayfolks.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.registry.ModStructures;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * An Allay's hut, placed in a cave by default.
 *
 * <p>Cave spots are found from the generator's base columns: a floor with enough air above it, in a
 * valid biome, with open air around it.
 *
 * <p>When {@code on_surface} is set the hut is instead placed on the ground, found with the worldgen
 * heightmaps, on a spot whose surrounding grid columns are about level with it.
 */
public class AllayHutStructure extends Structure {

    /**
     * Both template and templates are optional. With neither given, the pool is empty and no hut
     * is ever placed.
     */
    public static final MapCodec<AllayHutStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            settingsCodec(instance),
            // A single template, added to the pool with weight 1.
            Identifier.CODEC.optionalFieldOf("template").forGetter(s -> s.template),
            // A weighted pool of templates to pick from per generation point.
            HutTemplate.CODEC.listOf().optionalFieldOf("templates", List.of()).forGetter(s -> s.templates),
            BuiltInRegistries.ENTITY_TYPE.byNameCodec().fieldOf("allay").forGetter(s -> s.allay),
            // Where the allay is placed within the hut.
            BlockPos.CODEC.optionalFieldOf("allay_offset", BlockPos.ZERO).forGetter(s -> s.allayOffset),
            // Cave only: the fewest blocks of open air above the floor for the hut to fit.
            Codec.intRange(1, 64).optionalFieldOf("min_ceiling_height", 9).forGetter(s -> s.minCeilingHeight),
            // How far out from the center the test columns are taken.
            Codec.intRange(0, 16).optionalFieldOf("open_radius", 5).forGetter(s -> s.openRadius),
            Codec.intRange(1, 64).optionalFieldOf("search_attempts", 16).forGetter(s -> s.searchAttempts),
            Codec.intRange(0, 96).optionalFieldOf("search_radius", 40).forGetter(s -> s.searchRadius),
            // Place the hut on the ground instead of in a cave.
            Codec.BOOL.optionalFieldOf("on_surface", false).forGetter(s -> s.onSurface),
            // Cave only: the highest floor the hut may stand on.
            Codec.INT.optionalFieldOf("max_floor_y").forGetter(s -> s.maxFloorY),
            // Surface only: the deepest water the hut may stand in; dry land by default.
            Codec.intRange(0, 8).optionalFieldOf("max_water_depth", 0).forGetter(s -> s.maxWaterDepth),
            // Cave and surface: shift the hut up or down from its floor column.
            Codec.intRange(-8, 8).optionalFieldOf("y_offset", 0).forGetter(s -> s.yOffset),
            // The block the piece fills in beneath the hut, if any.
            BlockState.CODEC.optionalFieldOf("foundation").forGetter(s -> s.foundation),
            // Cave only: how far below the floor each open-radius corner column must reach a non-air block.
            Codec.intRange(0, 8).optionalFieldOf("max_ground_drop", 3).forGetter(s -> s.maxGroundDrop)
    ).apply(instance, AllayHutStructure::new));

    /**
     * One weighted entry of the pool. Every weight is at least 1, so a non-empty pool always has a
     * positive total.
     */
    public record HutTemplate(Identifier id, Optional<Integer> yOffset, int weight) {
        public static final Codec<HutTemplate> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Identifier.CODEC.fieldOf("id").forGetter(HutTemplate::id),
                // Optional per-template y adjust; omit to use the structure-wide y_offset.
                Codec.intRange(-8, 8).optionalFieldOf("y_offset").forGetter(HutTemplate::yOffset),
                // A bigger weight is a bigger share of spawns.
                Codec.intRange(1, 1000).optionalFieldOf("weight", 1).forGetter(HutTemplate::weight)
        ).apply(instance, HutTemplate::new));
    }

    /** How far a surface hut's corner grid columns may sit above or below its centre column. */
    private static final int MAX_SURFACE_SLOPE = 1;
    /** A column's biome is sampled every this many blocks up. */
    private static final int BIOME_SAMPLE_STEP = 16;
    /** Cave biome checks are cached per square cell of this many bits (16 blocks) a side. */
    private static final int BIOME_CELL_BITS = 4;
    /** {@link #groundOrShallowWater}'s answer for a column too deep to stand a hut in. */
    private static final int NO_GROUND = Integer.MIN_VALUE;
    /** A cave floor is never searched for this close to the bottom of the world. */
    private static final int MIN_FLOOR_ABOVE_BOTTOM = BIOME_SAMPLE_STEP / 2;

    private final Optional<Identifier> template;
    private final List<HutTemplate> templates;
    private final EntityType<?> allay;
    private final BlockPos allayOffset;
    private final int minCeilingHeight;
    private final int openRadius;
    private final int searchAttempts;
    private final int searchRadius;
    private final boolean onSurface;
    private final Optional<Integer> maxFloorY;
    private final int maxWaterDepth;
    private final int yOffset;
    private final Optional<BlockState> foundation;
    private final int maxGroundDrop;

    public AllayHutStructure(StructureSettings settings,
                             Optional<Identifier> template,
                             List<HutTemplate> templates,
                             EntityType<?> allay,
                             BlockPos allayOffset,
                             int minCeilingHeight,
                             int openRadius,
                             int searchAttempts,
                             int searchRadius,
                             boolean onSurface,
                             Optional<Integer> maxFloorY,
                             int maxWaterDepth,
                             int yOffset,
                             Optional<BlockState> foundation,
                             int maxGroundDrop) {
        super(settings);
        this.template = template;
        this.templates = templates;
        this.allay = allay;
        this.allayOffset = allayOffset;
        this.minCeilingHeight = minCeilingHeight;
        this.openRadius = openRadius;
        this.searchAttempts = searchAttempts;
        this.searchRadius = searchRadius;
        this.onSurface = onSurface;
        this.maxFloorY = maxFloorY;
        this.maxWaterDepth = maxWaterDepth;
        this.yOffset = yOffset;
        this.foundation = foundation;
        this.maxGroundDrop = maxGroundDrop;
    }

    /**
     * Draws from the chunk's random in a fixed order: design, then spot, then rotation. Reordering
     * these draws changes which hut a given seed produces.
     */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Huts can be turned off in the config.
        if (!Config.generateHuts()) return Optional.empty();

        WorldgenRandom random = context.random();
        HutTemplate design = pickDesign(random);
        if (design == null) return Optional.empty();
        // The template's size sets both the cave clearance and the rotation pivot, so the design
        // must be picked before the spot is searched.
        Vec3i size = context.structureTemplateManager().getOrCreate(design.id()).getSize();
        int yOffset = design.yOffset().orElse(this.yOffset);

        // A cave spot, or a surface spot when on_surface is set.
        BlockPos floor = onSurface
                ? findSurfaceSpot(context, random)
                : findCaveSpot(context, random, size.getY());
        if (floor == null) return Optional.empty();
        // The hut stands on the block above the floor, moved by the offset. A floor at y 30 with
        // y_offset -2 puts the centre at y 29.
        BlockPos center = floor.above(1 + yOffset);

        // Skip spots that are too close to another allay home.
        if (AllayHomeSpacing.crowded(this, context, center)) return Optional.empty();

        // Rotate about the middle of the template's footprint, and shift the template so that
        // middle sits over the centre column.
        BlockPos pivot = new BlockPos(size.getX() / 2, 0, size.getZ() / 2);
        // A 7 by 9 footprint gives a pivot of (3, 0, 4), so the template's corner sits 3 blocks
        // west and 4 blocks north of the centre.
        BlockPos templatePos = center.offset(-pivot.getX(), 0, -pivot.getZ());
        Rotation rotation = Rotation.getRandom(random);

        return Optional.of(new GenerationStub(center, builder -> builder.addPiece(
                new AllayHutPiece(context.structureTemplateManager(), design.id(), templatePos, rotation, pivot,
                        allay, allayOffset, foundation.orElse(null)))));
    }

    /**
     * Pick the design for this spot, by weight. The {@code template} field joins the pool as a
     * weight-1 entry, so a single-template hut and a pool can be mixed freely.
     */
    @Nullable
    private HutTemplate pickDesign(WorldgenRandom random) {
        // This is a copy so the template entry can be added; the default List.of() cannot be added
        // to.
        List<HutTemplate> pool = new ArrayList<>(templates);
        template.ifPresent(id -> pool.add(new HutTemplate(id, Optional.empty(), 1)));

        int total = pool.stream().mapToInt(HutTemplate::weight).sum();
        // Only an empty pool gets here, since every weight is at least 1.
        if (total <= 0) return null;
        // Weights 3 and 1 give a total of 4. A roll of 0 to 2 picks the first, and a roll of 3
        // picks the second.
        int roll = random.nextInt(total);
        for (HutTemplate design : pool) {
            roll -= design.weight();
            if (roll < 0) return design;
        }
        // Not reached in practice: the roll starts below the total, so some entry drops it below
        // zero.
        return pool.getLast();
    }

    /** Find a fitting cave this chunk can use, or {@code null} when it has none to give. */
    @Nullable
    private BlockPos findCaveSpot(GenerationContext context, WorldgenRandom random, int templateHeight) {

        int chunkCenterX = context.chunkPos().getMiddleBlockX();
        int chunkCenterZ = context.chunkPos().getMiddleBlockZ();

        // Biome answers per cell, shared by the checks below.
        Long2BooleanOpenHashMap cells = new Long2BooleanOpenHashMap();

        // Give up early when no cell around the chunk, searchRadius out, has a valid biome.
        boolean anyBiome = false;
        // Nine probes cover the middle, edges and corners of the search square. With radius 40
        // they sit at offsets -40, 0 and 40 on each axis.
        for (int dx = -1; dx <= 1 && !anyBiome; dx++) {
            for (int dz = -1; dz <= 1 && !anyBiome; dz++) {
                anyBiome = cellHasBiome(context, cells,
                        chunkCenterX + dx * searchRadius, chunkCenterZ + dz * searchRadius);
            }
        }
        if (!anyBiome) return null;

        for (int i = 0; i < searchAttempts; i++) {
            // An offset in [-searchRadius, searchRadius]. Radius 40 gives 81 possible values per
            // axis.
            int x = chunkCenterX + random.nextInt(searchRadius * 2 + 1) - searchRadius;
            int z = chunkCenterZ + random.nextInt(searchRadius * 2 + 1) - searchRadius;
            // A cell whose biome check already failed skips the costly column scan.
            if (!cellHasBiome(context, cells, x, z)) continue;
            Optional<Integer> floorY = findCaveFloor(context, x, z, templateHeight);
            if (floorY.isPresent()) return new BlockPos(x, floorY.get(), z);
        }
        return null;
    }

    /** Whether the cell holding {@code (x, z)} has a valid biome in its middle column, cached in {@code cells}. */
    private boolean cellHasBiome(GenerationContext context, Long2BooleanMap cells, int x, int z) {
        // The arithmetic shift floors, so x = -1 falls in cell -1 (blocks -16 to -1), not cell 0.
        int cellX = x >> BIOME_CELL_BITS;
        int cellZ = z >> BIOME_CELL_BITS;
        // ChunkPos.pack only joins the two cell indices into one long key; these are 16-block
        // cells, not chunks.
        long key = ChunkPos.pack(cellX, cellZ);
        if (cells.containsKey(key)) return cells.get(key);
        // This is half of a 16-block cell, so the sample is the cell's middle column.
        int middle = 8;
        boolean found = hasValidBiomeInColumn(context, (cellX << BIOME_CELL_BITS) + middle,
                (cellZ << BIOME_CELL_BITS) + middle);
        cells.put(key, found);
        return found;
    }

    /**
     * Scan this column downward for a dry, non-air floor with enough air above it, in a valid biome
     * and with open air around it.
     */
    private Optional<Integer> findCaveFloor(GenerationContext context, int x, int z, int templateHeight) {
        NoiseColumn column = baseColumn(context, x, z);
        // Sampled only once a candidate floor is found.
        List<NoiseColumn> surroundings = null;

        // The floor needs room for both the configured ceiling and the template. A minimum of 9
        // and a 12-tall template require 12 air blocks.
        int clearance = Math.max(minCeilingHeight, templateHeight);
        int minY = context.heightAccessor().getMinY() + MIN_FLOOR_ABOVE_BOTTOM;
        // Leave room for `clearance` blocks of air above the floor, below the top of the world.
        int maxY = context.heightAccessor().getMaxY() + 1 - clearance - 1;
        // Start no higher than the highest allowed floor plus its clearance.
        if (maxFloorY.isPresent()) maxY = Math.min(maxY, maxFloorY.get() + clearance);

        // Counts the unbroken air directly above the current y, from the scan start down. Air
        // above the scan start is never counted.
        int airAbove = 0;

        for (int y = maxY; y >= minY; y--) {
            BlockState state = column.getBlock(y);
            if (state.isAir()) {
                airAbove++;
                continue;
            }
            // Blocks holding fluid, waterlogged ones included, never count as a floor. Like any
            // non-air block, they also reset the air run.
            boolean isFloor = airAbove >= clearance && state.getFluidState().isEmpty();
            airAbove = 0;
            if (!isFloor) continue;

            // The biome is sampled one block above the floor, where the hut stands.
            if (context.validBiome().test(context.biomeResolver().getNoiseBiome(
                    QuartPos.fromBlock(x), QuartPos.fromBlock(y + 1), QuartPos.fromBlock(z)))) {
                // The four corner columns are built only once and reused for every lower candidate
                // in this column.
                if (surroundings == null) surroundings = sampleSurroundings(context, x, z);
                // When the corners are not open, the scan goes on down to lower floors.
                if (isOpenAround(surroundings, y, templateHeight, maxGroundDrop)) return Optional.of(y);
            }
        }
        return Optional.empty();
    }

    /** Find a usable surface spot, or {@code null} when no nearby column can hold a level hut. */
    @Nullable
    private BlockPos findSurfaceSpot(GenerationContext context, WorldgenRandom random) {
        // The step is at least 1, so open_radius 0 still gives a grid spacing and the division
        // below never divides by zero.
        final int step = Math.max(1, openRadius);

        // Grid offsets, in steps of `step`, within searchRadius of the chunk middle, tried in random order.
        int reach = searchRadius / step;
        // searchRadius 40 with step 5 gives reach 8, a 17 by 17 grid of 289 offsets. A radius
        // below the step leaves only the centre offset.
        List<int[]> spots = new ArrayList<>();
        for (int i = -reach; i <= reach; i++) {
            for (int j = -reach; j <= reach; j++) spots.add(new int[]{i, j});
        }
        // Shuffling with the worldgen random fixes the order tried for each seed and chunk.
        Util.shuffle(spots, random);

        int chunkCenterX = context.chunkPos().getMiddleBlockX();
        int chunkCenterZ = context.chunkPos().getMiddleBlockZ();
        // A first biome check at sea level, before the ground is looked up.
        int seaLevel = context.chunkGenerator().getSeaLevel();

        // Ground heights per grid offset, so columns shared by several spots are looked up once.
        Long2IntOpenHashMap heights = new Long2IntOpenHashMap();

        // At most searchAttempts grid spots are tried, and fewer when the grid is smaller.
        for (int n = 0; n < Math.min(searchAttempts, spots.size()); n++) {
            int[] offset = spots.get(n);
            int x = chunkCenterX + offset[0] * step;
            int z = chunkCenterZ + offset[1] * step;
            // A cheap biome check at sea level comes before the heightmap lookups.
            if (!inValidBiome(context, x, seaLevel, z)) continue;

            // Heights are cached by grid offset, so the corner checks below reuse heights already
            // looked up for other spots.
            int y = groundOnGrid(context, heights, chunkCenterX, chunkCenterZ, step, offset[0], offset[1]);
            if (y == NO_GROUND) continue; // nothing to stand on here
            if (!inValidBiome(context, x, y + 1, z)) continue; // the ground itself must be in a valid biome too

            // Each diagonal neighbour on the grid must have ground within `MAX_SURFACE_SLOPE` of the centre.
            boolean flat = true;
            // With open_radius 0 no neighbours are checked, so any column with ground passes.
            if (openRadius > 0) {
                // di and dj take only -1 and 1, giving the four diagonal grid neighbours, each
                // step blocks away on both axes.
                for (int di = -1; di <= 1 && flat; di += 2) {
                    for (int dj = -1; dj <= 1 && flat; dj += 2) {
                        int corner = groundOnGrid(context, heights, chunkCenterX, chunkCenterZ, step, offset[0] + di, offset[1] + dj);
                        flat &= corner != NO_GROUND && Math.abs(corner - y) <= MAX_SURFACE_SLOPE;
                    }
                }
            }
            if (!flat) continue;
            return new BlockPos(x, y, z);
        }
        return null;
    }

    /** The ground of the grid column at `(i, j)` steps of {@code step} off the chunk middle, cached by offset. */
    private int groundOnGrid(GenerationContext context, Long2IntMap heights,
                             int originX, int originZ, int step, int i, int j) {
        // The key holds only the grid offset. A map is therefore valid only for one origin and
        // step, as within a single search.
        long key = ChunkPos.pack(i, j);
        if (heights.containsKey(key)) return heights.get(key);
        int y = groundOrShallowWater(context, originX + i * step, originZ + j * step);
        heights.put(key, y);
        return y;
    }

    private static boolean inValidBiome(GenerationContext context, int x, int y, int z) {
        return context.validBiome().test(context.biomeResolver().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z)));
    }

    /** The column's ground height, or the top of the water over it when that water is at most
     *  {@code max_water_depth} deep; {@link #NO_GROUND} otherwise. */
    private int groundOrShallowWater(GenerationContext context, int x, int z) {
        // OCEAN_FLOOR_WG stops at the first solid block under any water, while WORLD_SURFACE_WG
        // below also counts the water.
        int floor = context.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                context.heightAccessor(), context.randomState());
        // No ground in this column at all.
        if (floor <= context.heightAccessor().getMinY() + 1) return NO_GROUND;
        // Ground at sea level - 1 or higher is used as is, without measuring any water over it.
        // With sea level 63, a floor of 62 returns 62.
        if (floor >= context.chunkGenerator().getSeaLevel() - 1) return floor; // at or just below sea level

        int top = context.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
        // Depth is top minus floor. A floor of 58 under water reaching 62 is 4 deep; it passes
        // only when max_water_depth is at least 4, and then 62, the water's top, is returned.
        return top - floor <= maxWaterDepth ? top : NO_GROUND;
    }

    /** Whether the column has a valid biome at any sampled height between the bottom margin and the
     *  highest allowed floor. */
    private boolean hasValidBiomeInColumn(GenerationContext context, int x, int z) {
        // Starting half a step up puts each sample in the middle of its 16-block band. With a
        // bottom of -64, the samples are -56, -40 and so on.
        int minY = context.heightAccessor().getMinY() + BIOME_SAMPLE_STEP / 2;
        // Without maxFloorY, the samples run up to the top of the world.
        int maxY = maxFloorY.orElse(context.heightAccessor().getMaxY() + 1);
        for (int y = minY; y <= maxY; y += BIOME_SAMPLE_STEP) {
            if (inValidBiome(context, x, y, z)) return true;
        }
        return false;
    }

    /**
     * The four corner columns {@code openRadius} out from {@code (x, z)} that a floor is tested for
     * open air around; none when {@code openRadius} is 0.
     */
    private List<NoiseColumn> sampleSurroundings(GenerationContext context, int x, int z) {
        // Corners are added in the order (-r, -r), (-r, r), (r, -r), (r, r). With open_radius 0
        // the list stays empty and isOpenAround passes.
        List<NoiseColumn> columns = new ArrayList<>(4);
        if (openRadius > 0) {
            for (int dx : new int[]{-openRadius, openRadius}) {
                for (int dz : new int[]{-openRadius, openRadius}) {
                    columns.add(baseColumn(context, x + dx, z + dz));
                }
            }
        }
        return columns;
    }

    /** The generator's base column of blocks at {@code (x, z)}. */
    private static NoiseColumn baseColumn(GenerationContext context, int x, int z) {
        return context.chunkGenerator().getBaseColumn(x, z, context.heightAccessor(), context.randomState());
    }

    /**
     * Whether every surrounding column is air for {@code height} blocks above {@code floorY} and has
     * a non-air block within {@code maxGroundDrop} blocks at or below it.
     */
    private static boolean isOpenAround(List<NoiseColumn> surroundings, int floorY, int height, int maxGroundDrop) {
        // An empty list of columns always passes.
        for (NoiseColumn column : surroundings) {
            // Air is checked only up to the template's height, not the possibly larger clearance
            // the centre column needed.
            for (int dy = 1; dy <= height; dy++) {
                if (!column.getBlock(floorY + dy).isAir()) return false;
            }
            boolean hasGround = false;
            // The check runs from the floor level down, inclusive. max_ground_drop 3 tests floorY
            // to floorY - 3, and 0 needs a non-air block level with the floor.
            for (int dy = 0; dy >= -maxGroundDrop; dy--) {
                if (!column.getBlock(floorY + dy).isAir()) {
                    hasGround = true;
                    break;
                }
            }
            if (!hasGround) return false;
        }
        return true;
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.ALLAY_HUT.get();
    }
}
