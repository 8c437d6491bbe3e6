package com.renronix.allayfolks.event;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.block.AllayChestBlock;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.colony.SavedTags;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModTickets;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/// Puts a Golem Allay's chest in some village houses. Per village only houses whose chunks
/// are loaded are tried, so the rest get tried when the village is loaded again.
public class VillageAllayHomes {
    private static final String SAVE_NAME = "allayfolks_village_homes";
    private static final int HOUSES_PER_TICK = 2;
    private static final int DOOR_CLEARANCE = 2;
    private static final int ROOF_SEARCH = 10;
    private static final int BUILD_AHEAD_RADIUS = 2;

    //// villages waiting to be tried, per dimension, keyed and so deduped by the village
    private final Map<ResourceKey<Level>, Map<Long, StructureStart>> pending = new HashMap<>();
    ////  houses already tried, per village
    private final Map<Long, LongSet> searched = new HashMap<>();

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (!Config.villageHomes() || !(event.getLevel() instanceof ServerLevel level)) return;
        StructureStart village = villageStartIn(level, event.getChunk());
        if (village == null) return;
        // A village is keyed by the packed chunk position of its start, the same key HomesData and
        // homeIn use.
        long id = village.getChunkPos().pack();
        HomesData data = HomesData.get(level);
        if (data.villages.contains(id) || !getsHome(level.getSeed(), village.getChunkPos())) return;
        // Every loaded chunk of a village gets here. putIfAbsent keeps a single entry and its
        // place in the queue.
        pending.computeIfAbsent(level.dimension(), k -> new LinkedHashMap<>()).putIfAbsent(id, village);
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        // The empty check must come first, because next() on an empty queue throws.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Map<Long, StructureStart> levelPending = pending.get(level.dimension());
        if (levelPending == null || levelPending.isEmpty()) return;
        // take the oldest waiting village of this level off the queue
        var first = levelPending.entrySet().iterator();
        var next = first.next();
        first.remove();
        long id = next.getKey();
        StructureStart village = next.getValue();

        HomesData data = HomesData.get(level);
        if (data.villages.contains(id)) {
            searched.remove(id);
            return;
        }
        // the houses already tried in this village
        LongSet tried = searched.computeIfAbsent(id, unused -> new LongOpenHashSet());
        // for deterministic placing
        RandomSource random = RandomSource.create(level.getSeed() ^ id);
        
        List<BoundingBox> houses = houses(village);
        Util.shuffle(houses, random);
        int budget = HOUSES_PER_TICK;
        // If every loaded house fails, the village leaves the queue. Its tried set stays, so only
        // untried houses are searched when one of its chunks loads again.
        for (BoundingBox house : houses) {
            // A house is keyed by the minimum corner of its box.
            long houseId = BlockPos.asLong(house.minX(), house.minY(), house.minZ());
            if (tried.contains(houseId) || !isLoaded(level, house)) continue;
            // The third loaded, untried house ends the tick, so at most HOUSES_PER_TICK houses are
            // searched per tick. That house is not marked, and it comes up first next tick because
            // the shuffle repeats.
            if (budget-- == 0) {
                // out of houses for this tick, queue the village again
                levelPending.put(id, village);
                return;
            }
            Spot spot = findSpot(level, house, random);
            if (spot != null) {
                build(level, spot);
                AllayFolks.LOGGER.debug("Put a Golem Allay's chest in a village house at {}", spot.pos());
                data.villages.add(id);
                data.homes.put(id, spot.pos().asLong());
                data.setDirty();
                searched.remove(id);
                return;
            }
            // Only loaded houses with no spot are marked. Unloaded houses are left for later.
            tried.add(houseId);
        }
    }

    /// @see #findSpot(ServerLevel, BoundingBox, RandomSource)
    /// @param pos
    ///     Where the chest goes
    /// @param facing
    ///     The direction the chest faces
    public record Spot(BlockPos pos, Direction facing) {}

    private static List<BoundingBox> houses(StructureStart village) {
        List<BoundingBox> houses = new ArrayList<>();
        for (StructurePiece piece : village.getPieces()) {
            // Only jigsaw pieces whose element text contains "/houses/" count as houses.
            if (piece instanceof PoolElementStructurePiece pool && pool.getElement().toString().contains("/houses/")) {
                houses.add(piece.getBoundingBox());
            }
        }
        return houses;
    }

    private static boolean isLoaded(ServerLevel level, BoundingBox box) {
        for (int x = SectionPos.blockToSectionCoord(box.minX()); x <= SectionPos.blockToSectionCoord(box.maxX()); x++) {
            for (int z = SectionPos.blockToSectionCoord(box.minZ()); z <= SectionPos.blockToSectionCoord(box.maxZ()); z++) {
                // A house box may cross chunk borders. For example, x 30..40 spans chunk columns 1
                // and 2, and both must be loaded before any block is read.
                if (!level.hasChunk(x, z)) return false;
            }
        }
        return true;
    }

    /// Finds a random spot in `box` that could fit the chest.
    ///
    /// The spot is free air with headroom under a roof, on a solid floor with free room in
    /// front, backed by a sturdy face in the block behind it and away from doors.
    @Nullable
    public static Spot findSpot(ServerLevel level, BoundingBox box, RandomSource random) {
        List<Spot> spots = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                if (fits(level, pos, facing)) {
                    // betweenClosed hands out one reused mutable position, so it must be copied
                    // before it is kept.
                    spots.add(new Spot(pos.immutable(), facing));
                    // Only the first fitting facing, in Direction.Plane.HORIZONTAL order, is kept,
                    // so each position counts once in the random pick.
                    break;
                }
            }
        }
        return spots.isEmpty() ? null : spots.get(random.nextInt(spots.size()));
    }

    private static boolean fits(ServerLevel level, BlockPos pos, Direction facing) {
        BlockPos side = pos.relative(facing);
        BlockPos back = pos.relative(facing.getOpposite());
        // pos, pos+1 and pos+DOOR_CLEARANCE must all be air, which gives three blocks of room.
        return level.getBlockState(pos).isAir()
            && level.getBlockState(pos.above()).isAir()
            && level.getBlockState(pos.above(DOOR_CLEARANCE)).isAir()
            // under a roof
            && underRoof(level, pos)
            // on a solid floor, also in front
            && isFloor(level, pos.below()) && isFloor(level, side.below())
            && level.getBlockState(side).isAir() && level.getBlockState(side.above()).isAir()
            && level.getBlockState(back).isFaceSturdy(level, back, facing)
            && !nearDoor(level, pos);
    }

    private static boolean underRoof(ServerLevel level, BlockPos spot) {
        // Starts above the three air blocks already checked, so with the current values it scans
        // 3..10 blocks above the spot.
        for (int y = DOOR_CLEARANCE + 1; y <= ROOF_SEARCH; y++) {
            if (level.getBlockState(spot.above(y)).canOcclude()) return true;
        }
        return false;
    }

    private static boolean isFloor(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isFaceSturdy(level, pos, Direction.UP) && state.getFluidState().isEmpty();
    }

    /// Keep the chest out of the house's doorways: `true` if a block in the `DOORS` tag is
    /// within two blocks sideways and one block up or down.
    private static boolean nearDoor(ServerLevel level, BlockPos spot) {
        // Scans a 5x3x5 box centred on the spot.
        for (BlockPos near : BlockPos.betweenClosed(spot.offset(-BUILD_AHEAD_RADIUS, -1, -BUILD_AHEAD_RADIUS), spot.offset(BUILD_AHEAD_RADIUS, 1, BUILD_AHEAD_RADIUS))) {
            if (level.getBlockState(near).is(BlockTags.DOORS)) return true;
        }
        return false;
    }

    /// Places the allay chest at the spot and spawns a Golem Allay living in it.
    public static void build(ServerLevel level, Spot spot) {
        BlockPos pos = spot.pos();
        level.setBlock(pos, ModBlocks.ALLAY_CHEST.get().defaultBlockState().setValue(AllayChestBlock.FACING, spot.facing()), Block.UPDATE_ALL);

        AbstractModAllay allay = ModEntityTypes.ALLAY_GOLEM.get().create(level, EntitySpawnReason.COMMAND);
        // If either is missing, the chest stays without an allay, and the village is still
        // recorded as done.
        if (!(allay != null && level.getBlockEntity(pos) instanceof AllayHomeBlockEntity home)) return;

        // Centred on the chest and one block above it, with a random yaw.
        allay.snapTo(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0F);
        EventHooks.finalizeMobSpawn(allay, level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.STRUCTURE, null);
        allay.setPersistenceRequired();
        allay.setHomePos(pos);
        level.addFreshEntity(allay);
        home.tryAddOccupant(allay);
    }

    ////
    //// == Utility ==
    ////

    /// `true` for one in every [Config#villageHomeChance()] villages, hashed from the world
    /// seed and village so the same ones qualify every time
    public static boolean getsHome(long seed, ChunkPos village) {
        int chance = Config.villageHomeChance();
        // floorMod keeps the result in 0..chance-1 even when the hash is negative. The chance must
        // be at least 1, because floorMod by zero throws.
        return Math.floorMod(HashCommon.murmurHash3(seed ^ HashCommon.murmurHash3(village.pack())), (long) chance) == 0;
    }

    @Nullable
    private static StructureStart villageStartIn(ServerLevel level, ChunkAccess chunk) {
        for (var structure : level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getTagOrEmpty(StructureTags.VILLAGE)) {
            for (long start : chunk.getReferencesForStructure(structure.value())) {
                // Each reference is the packed chunk position of a start, and that chunk is
                // fetched at STRUCTURE_STARTS to read the start.
                StructureStart found = level.getChunk(ChunkPos.getX(start), ChunkPos.getZ(start), ChunkStatus.STRUCTURE_STARTS)
                    .getStartForStructure(structure.value());
                // isValid skips starts that have no pieces.
                if (found != null && found.isValid()) return found;
            }
        }
        return null;
    }

    /// The chest placed in this village, or `null` if none was placed yet.
    @Nullable
    public static BlockPos homeIn(ServerLevel level, ChunkPos village) {
        HomesData data = HomesData.get(level);
        long id = village.pack();
        // Long2LongMap.get returns 0 for a missing key, and 0 is also a valid packed position, so
        // containsKey has to be checked first.
        return data.homes.containsKey(id) ? BlockPos.of(data.homes.get(id)) : null;
    }

    /// `true` once a chest was placed in this village.
    public static boolean hasHome(ServerLevel level, ChunkPos village) {
        return HomesData.get(level).villages.contains(village.pack());
    }

    /// Adds a ticket loading the chunks around the village so its home can be built,
    /// unless it has one already.
    public static void buildAhead(ServerLevel level, ChunkPos village) {
        if (hasHome(level, village)) return;
        level.getChunkSource().addTicketWithRadius(ModTickets.VILLAGE_BUILD_AHEAD.get(), village, BUILD_AHEAD_RADIUS);
    }

    ////
    //// == Storage ==
    ////

    /// The villages with a chest and where it is, saved as `allayfolks_village_homes`.
    private static final class HomesData extends SavedData {
        private final LongSet villages = new LongOpenHashSet();
        private final Long2LongMap homes = new Long2LongOpenHashMap();

        static HomesData get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(SavedTags.type(SAVE_NAME, HomesData::new, HomesData::load, HomesData::save));
        }

        static HomesData load(CompoundTag tag, HolderLookup.Provider registries) {
            HomesData data = new HomesData();
            long[] villages = tag.getLongArray("Villages").orElse(new long[0]);
            long[] positions = tag.getLongArray("Homes").orElse(new long[0]);
            // Villages and positions are paired by index. Extra entries in the longer array are
            // dropped.
            for (int i = 0; i < Math.min(villages.length, positions.length); i++) {
                data.villages.add(villages[i]);
                data.homes.put(villages[i], positions[i]);
            }
            return data;
        }

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            long[] villages = this.villages.toLongArray();
            long[] positions = new long[villages.length];
            // Written in the same order as villages, so load can pair them by index.
            for (int i = 0; i < villages.length; i++) positions[i] = homes.get(villages[i]);
            tag.put("Villages", new LongArrayTag(villages));
            tag.put("Homes", new LongArrayTag(positions));
            return tag;
        }
    }
}
