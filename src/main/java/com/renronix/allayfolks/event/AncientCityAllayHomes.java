/*
 * Builds one Sculk Allay home in each ancient city that passes a seed-based spacing filter, and
 * remembers it per level. Chunk loads look up the city start that the chunk references and queue
 * it per dimension. Each server level tick takes the first queued city, picks a random template
 * and scans at most four of the city's chunks, nearest the start chunk first, for a floor where
 * the template fits. A found spot places the template, spawns a persistent allay at the door and
 * records the city and door in saved data. If the budget runs out, the city is requeued. Public
 * helpers read that data or add a build-ahead ticket.
 */
package com.renronix.allayfolks.event;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.colony.SavedTags;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModTickets;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class AncientCityAllayHomes {

    // Home template variants; one is picked at random per build
    private static final List<Identifier> TEMPLATES = List.of(
            AllayFolks.id("sculk_allay_home"),
            AllayFolks.id("sculk_allay_home_2"),
            AllayFolks.id("sculk_allay_home_3"));

    // door/allay local coordinates in the template
    private static final BlockPos DOOR = new BlockPos(2, 1, 3);
    /**
     * Offsets from the template corner; the allay spawns one block west of the door, centred on
     * its block.
     */
    private static final BlockPos ALLAY = new BlockPos(1, 1, 3);

    private static final String SAVE_NAME = "allayfolks_ancient_city_homes";
    /**
     * Read only in HomesData.get, and only when no data exists yet under SAVE_NAME.
     */
    private static final String LEGACY_SAVE_NAME = "betterallays_ancient_city_homes";

    /**
     * Per tick and per level; the fifth unsearched chunk in a tick ends the pass as unfinished.
     */
    private static final int CHUNKS_PER_TICK = 4;
    private static final int BUILD_AHEAD_RADIUS = 2;

    /** Cities discovered by {@code ChunkEvent.Load}, awaiting a build slot, per dimension. Transient but deduped by the saved cities set. */
    private final Map<ResourceKey<Level>, Map<Long, StructureStart>> pending = new HashMap<>();
    /** Chunks already scanned for a given city's home, so each is scanned once. Transient. */
    private final Map<Long, LongSet> searched = new HashMap<>();

    /**
     * Keyed by the packed start chunk, so every loaded chunk of one city maps to one queue entry,
     * and putIfAbsent keeps the first StructureStart.
     */
    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (!Config.ancientCityHomes() || !(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        StructureStart city = cityStartIn(serverLevel, event.getChunk());
        if (city == null) {
            return;
        }
        long key = city.getChunkPos().pack();
        // Cities that already have a home, or that the spacing filter rejects, are never queued.
        if (HomesData.get(serverLevel).cities.contains(key) || !getsHome(serverLevel.getSeed(), city.getChunkPos())) {
            return;
        }
        // Candidate found, queue it to be built
        pending.computeIfAbsent(serverLevel.dimension(), k -> new LinkedHashMap<>()).putIfAbsent(key, city);
    }

    /**
     * At most one city is handled per level per tick.
     */
    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Map<Long, StructureStart> levelPending = pending.get(level.dimension());
        if (levelPending == null || levelPending.isEmpty()) {
            return;
        }
        //Take one pending city
        var it = levelPending.entrySet().iterator();
        var entry = it.next();
        it.remove();
        long key = entry.getKey();
        StructureStart city = entry.getValue();
        HomesData data = HomesData.get(level);

        // Drops the city and its scan state if saved data already lists it.
        if (data.cities.contains(key)) {
            searched.remove(key);
            return;
        }
        // A template is chosen anew on each attempt, so a requeued city may be scanned for a
        // different size.
        var templateOpt = level.getStructureTemplateManager().get(TEMPLATES.get(level.getRandom().nextInt(TEMPLATES.size())));
        if (templateOpt.isEmpty()) {
            // Template missing; the city is dropped from the queue
            return;
        }
        StructureTemplate template = templateOpt.get();
        // The searched set lives across ticks, so a resumed scan skips chunks that already failed.
        Search result = searchNearCenter(level, city, template.getSize(), searched.computeIfAbsent(key, k -> new LongOpenHashSet()));

        if (result.spot() != null) {
            BlockPos boxOrigin = result.spot();
            build(level, template, boxOrigin);
            AllayFolks.LOGGER.debug("Built a Sculk Allay home in the ancient city at {}, {}, {}", boxOrigin.getX() + 3, boxOrigin.getY() + 1, boxOrigin.getZ() + 3);
            data.cities.add(key);
            // Stores the door position (corner plus DOOR), which homeIn later returns.
            data.homes.put(key, boxOrigin.offset(DOOR).asLong());
            data.setDirty();
            searched.remove(key);
        } else if (result.unfinished()) {
            levelPending.put(key, city);
        }
    }

    /**
     * spot is non-null only on success; unfinished is true only when the budget ran out.
     */
    private record Search(@Nullable BlockPos spot, boolean unfinished) {
    }

    private static final int CITY_CELL_CHUNKS = 24;

    /** Scans the city's chunks nearest its start chunk first; {@code unfinished} means the per-tick budget ran out. */
    private static Search searchNearCenter(ServerLevel level, StructureStart city, Vec3i size, LongSet searched) {
        // The "center" below is the start chunk's minimum corner, not the box centre; start chunk
        // (10, -3) gives block (160, -48).
        BoundingBox city_bounding_box = city.getBoundingBox();
        int city_center_x = city.getChunkPos().getMinBlockX();
        int city_center_z = city.getChunkPos().getMinBlockZ();

        List<ChunkPos> chunks = new ArrayList<>();
        // Lists every chunk the bounding box overlaps. blockToSectionCoord floors, so minX -1
        // falls in chunk -1.
        for (int cx = SectionPos.blockToSectionCoord(city_bounding_box.minX()); cx <= SectionPos.blockToSectionCoord(city_bounding_box.maxX()); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(city_bounding_box.minZ()); cz <= SectionPos.blockToSectionCoord(city_bounding_box.maxZ()); cz++) {
                chunks.add(new ChunkPos(cx, cz));
            }
        }
        // Orders chunks by the squared distance from each chunk's middle block to that corner.
        chunks.sort(Comparator.comparingDouble(chunk -> distanceSqr(chunk.getMiddleBlockX(), chunk.getMiddleBlockZ(), city_center_x, city_center_z)));

        int budget = CHUNKS_PER_TICK;
        for (ChunkPos chunk : chunks) {
            if (searched.contains(chunk.pack())) {
                continue;
            }
            // The city leaves the queue without being marked unfinished.
            if (!level.hasChunk(chunk.x(), chunk.z())) {
                // An unloaded chunk ends the search for this city
                return new Search(null, false);
            }
            // Counts only loaded, unsearched chunks. With a budget of 4, four are scanned, and a
            // fifth one returns unfinished.
            if (budget-- == 0) {
                return new Search(null, true);
            }
            // On success the chunk is not added to searched; the caller drops the whole set
            // anyway.
            BlockPos spot = findOpenFloor(level, chunk, city_bounding_box, size, city_center_x, city_center_z);
            if (spot != null) {
                return new Search(spot, false);
            }
            searched.add(chunk.pack());
        }
        return new Search(null, false);
    }

    /**
     * Squared distance is enough because it is only compared, never shown.
     */
    private static double distanceSqr(int x, int z, int toX, int toZ) {
        double dx = x - toX;
        double dz = z - toZ;
        return dx * dx + dz * dz;
    }

    /**
     * {@code true} when this city should get a home. Cities are grouped into cells of {@link #CITY_CELL_CHUNKS}
     * chunks, and a seed-derived offset picks which cells get a home.
     */
    public static boolean getsHome(long seed, ChunkPos cityStart) {
        int spacing = Config.ancientCityHomeSpacing();
        // A spacing of 0 or 1 gives every city a home.
        if (spacing <= 1) {
            return true;
        }
        // Mixes the seed, then takes two per-axis offsets from different bit ranges (from bit 16
        // and from bit 40), each reduced into [0, spacing).
        long mixed = seed * 0x9E3779B97F4A7C15L;

        // Cell index plus offset; spacing 3, start chunk x 50 and offset 1 give 2 + 1 = 3, which
        // passes on this axis because 3 mod 3 is 0.
        int cx = Math.floorDiv(cityStart.x(), CITY_CELL_CHUNKS) + Math.floorMod(mixed >>> 16, spacing);
        int cz = Math.floorDiv(cityStart.z(), CITY_CELL_CHUNKS) + Math.floorMod(mixed >>> 40, spacing);
        // One cell in every spacing-by-spacing block of cells passes, and all cities whose start
        // falls in that cell get the same answer.
        return Math.floorMod(cx, spacing) == 0 && Math.floorMod(cz, spacing) == 0;
    }

    private static StructureStart cityStartIn(ServerLevel level, ChunkAccess chunk) {
        // Returns null if the registry has no ancient city entry.
        Structure city = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(BuiltinStructures.ANCIENT_CITY);
        if (city == null) {
            return null;
        }
        // Packed chunk positions of the structure starts whose pieces reach this chunk.
        LongSet references = chunk.getReferencesForStructure(city);
        for (long reference : references) {
            // Asks for each referenced start chunk at STRUCTURE_STARTS status, which is enough to
            // read its start; the first valid one wins.
            StructureStart start = level.getChunk(ChunkPos.getX(reference), ChunkPos.getZ(reference), ChunkStatus.STRUCTURE_STARTS).getStartForStructure(city);
            if (start != null && start.isValid()) {
                return start;
            }
        }
        return null;
    }

    /** Nearest-to-city-center corner in this chunk where the template fits: a sturdy, dry floor under
     *  the footprint and replaceable blocks above it, within the city's height range. */
    @Nullable
    private static BlockPos findOpenFloor(ServerLevel level, ChunkPos chunkPos, BoundingBox cityBox, Vec3i size, int cityCenterX, int cityCenterZ) {
        // Templates must fit inside this one chunk: with a footprint 5 wide, footX runs from 0 to
        // 11.
        int startX = chunkPos.getMinBlockX();
        int startZ = chunkPos.getMinBlockZ();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // The corner's y layer is the floor that fits checks, and the template's lowest layer is
        // placed on it; the top stays within the city box.
        for (int y = cityBox.minY(); y <= cityBox.maxY() - size.getY(); y++) {
            for (int footX = 0; footX + size.getX() <= 16; footX++) {
                for (int footZ = 0; footZ + size.getZ() <= 16; footZ++) {
                    BlockPos corner = new BlockPos(startX + footX, y, startZ + footZ);
                    // Measures from the footprint's middle, using integer halves of the size.
                    double distance = distanceSqr(corner.getX() + size.getX() / 2, corner.getZ() + size.getZ() / 2, cityCenterX, cityCenterZ);
                    // The cheap distance test runs first, so fits is called only for closer
                    // corners; ties keep the earlier corner.
                    if (distance < bestDistance && fits(level, corner, size)) {
                        best = corner;
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    private static boolean fits(ServerLevel level, BlockPos corner, Vec3i size) {
        // One mutable position is reused for every block checked.
        BlockPos.MutableBlockPos checked = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < size.getX(); dx++) {
            for (int dz = 0; dz < size.getZ(); dz++) {
                checked.set(corner.getX() + dx, corner.getY(), corner.getZ() + dz);
                BlockState floor = level.getBlockState(checked);
                // Each floor block needs a sturdy top face and no fluid, so waterlogged blocks are
                // rejected.
                if (!floor.isFaceSturdy(level, checked, Direction.UP) || !floor.getFluidState().isEmpty()) {
                    return false;
                }
                // dy starts at 1 because layer 0 is the floor checked above.
                for (int dy = 1; dy < size.getY(); dy++) {
                    checked.set(corner.getX() + dx, corner.getY() + dy, corner.getZ() + dz);
                    if (!level.getBlockState(checked).canBeReplaced()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static void build(ServerLevel level, StructureTemplate template, BlockPos corner) {
        // Default settings mean no rotation or mirroring.
        template.placeInWorld(level, corner, corner, new StructurePlaceSettings(), level.getRandom(), Block.UPDATE_CLIENTS);
        AbstractModAllay allay = ModEntityTypes.ALLAY_SCULK.get().create(level, EntitySpawnReason.COMMAND);
        // If creation fails, the template stays placed and the caller still records the city.
        if (allay == null) {
            return;
        }
        BlockPos spawnPos = corner.offset(ALLAY);
        // Centres the allay on its block with a random yaw.
        allay.snapTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        EventHooks.finalizeMobSpawn(allay, level, level.getCurrentDifficultyAt(spawnPos), EntitySpawnReason.STRUCTURE, null);
        // Keeps the allay from despawning.
        allay.setPersistenceRequired();
        // Bind the home to the template's own door block; if the door wasn't placed,
        // leave the allay unbound.
        BlockPos door = corner.offset(DOOR);
        // The home is bound only if the door block really stands at the template's door offset.
        if (level.getBlockState(door).is(ModBlocks.ALLAY_DOOR.get())) {
            allay.setHomePos(door);
        }
        level.addFreshEntity(allay);
    }

    /** The home door position in {@code city}, or {@code null} if no home was built there. */
    @Nullable
    public static BlockPos homeIn(ServerLevel level, ChunkPos city) {
        HomesData data = HomesData.get(level);
        long key = city.pack();
        // The containsKey test is needed because a Long2LongMap get on a missing key returns the
        // default value of 0, not null.
        return data.homes.containsKey(key) ? BlockPos.of(data.homes.get(key)) : null;
    }

    /** Adds a build-ahead ticket around {@code city} unless it already has a home. */
    public static void buildAhead(ServerLevel level, ChunkPos city) {
        // Adds the ticket only while the city has no home; while it holds, the city's nearby
        // chunks stay loaded and can reach the queue.
        if (!hasHome(level, city)) {
            level.getChunkSource().addTicketWithRadius(ModTickets.BUILD_AHEAD.get(), city, BUILD_AHEAD_RADIUS);
        }
    }

    public static boolean hasHome(ServerLevel level, ChunkPos city) {
        // Checks the cities set, which is filled together with homes on every build.
        return HomesData.get(level).cities.contains(city.pack());
    }

    private static final class HomesData extends SavedData {

            // Cities that got a home, keyed by the packed ChunkPos of the city's start chunk
            private final LongSet cities = new LongOpenHashSet();
            // Packed city ChunkPos -> packed home door BlockPos
            private final Long2LongMap homes = new Long2LongOpenHashMap();

            static HomesData get(ServerLevel level) {
                SavedDataStorage storage = level.getDataStorage();
                // The type descriptor is built on each call, tying the name to the constructor,
                // loader and saver.
                SavedDataType<HomesData> dataType = SavedTags.type(SAVE_NAME, HomesData::new, HomesData::load, HomesData::save);
                HomesData data = storage.get(dataType);
                // Null means nothing is stored under the current name yet; only then is legacy
                // data merged in.
                if (data == null) {
                    data = storage.computeIfAbsent(dataType);
                    // Carry over data saved under the legacy name
                    HomesData legacy = storage.get(SavedTags.type(LEGACY_SAVE_NAME, HomesData::new, HomesData::load, HomesData::save));
                    if (legacy != null) {
                        data.cities.addAll(legacy.cities);
                        data.homes.putAll(legacy.homes);
                        // Marking dirty writes the merged data under the new name, so the legacy
                        // data is not merged again.
                        data.setDirty();
                    }
                }
                return data;
            }

            static HomesData load(CompoundTag tag, HolderLookup.Provider registries) {
                HomesData data = new HomesData();
                // Missing arrays are read as empty.
                for (long city : tag.getLongArray("Cities").orElse(new long[0])) {
                    data.cities.add(city);
                }
                long[] homeCities = tag.getLongArray("HomeCities").orElse(new long[0]);
                long[] homePositions = tag.getLongArray("HomePositions").orElse(new long[0]);
                // Pairs by index; extra entries in the longer array are ignored.
                for (int i = 0; i < Math.min(homeCities.length, homePositions.length); i++) {
                    data.homes.put(homeCities[i], homePositions[i]);
                }
                return data;
            }

            public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
                tag.put("Cities", new LongArrayTag(cities.toLongArray()));
                // Written as two parallel arrays in the same key order, matching how load pairs
                // them.
                long[] homeCities = homes.keySet().toLongArray();
                long[] homePositions = new long[homeCities.length];
                for (int i = 0; i < homeCities.length; i++) {
                    homePositions[i] = homes.get(homeCities[i]);
                }
                tag.put("HomeCities", new LongArrayTag(homeCities));
                tag.put("HomePositions", new LongArrayTag(homePositions));
                return tag;
            }
        }
}
