package com.renronix.allayfolks.item;

import com.mojang.serialization.Codec;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.colony.SavedTags;
import com.renronix.allayfolks.compat.AllayCompassSlots;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.AncientCityAllayHomes;
import com.renronix.allayfolks.event.VillageAllayHomes;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModItems;
import com.renronix.allayfolks.registry.ModTags;
import com.renronix.allayfolks.worldgen.AncientCityHomeStructure;
import com.renronix.allayfolks.worldgen.VillageHomeStructure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.village.WandererTradesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Allay compass logic: per-player tracking of the nearest allay home that is neither found nor
 * taken, an incremental time-sliced search for it, and a world-wide record of taken homes.
 */
public final class AllayCompasses {
    private static final int SEARCH_RADIUS_CHUNKS = 100;

    private static final long SEARCH_NANOS_PER_TICK = 2_000_000; // about 2 ms of searching per tick

    private static final int SEARCH_AGAIN_DISTANCE = 96; // search again once moved this far from the last search origin

    /** Ticks to wait for a city or village home to be built before pointing at the structure's centre. */
    private static final int HOME_BUILD_WAIT_TICKS = 800;
    /** How close (blocks) a player must come to the target to count as arrived. */
    private static final int FOUND_HORIZONTAL = 8;
    private static final int FOUND_VERTICAL = 10;

    /** Cold-compass range (blocks of altitude): full warmth within {@code LEVEL_BAND}, fading to none by {@code COLD_HEIGHT}. */
    public static final double LEVEL_BAND = 6.0;
    public static final double COLD_HEIGHT = 64.0;

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "allayfolks");

    /** Sets of home ids, serialized as a list of global positions. */
    public static final Codec<Set<GlobalPos>> FOUND_CODEC =
            GlobalPos.CODEC.listOf().xmap(HashSet::new, ArrayList::new);
    /** The homes a player has already found. Persists and copies on death. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Set<GlobalPos>>> FOUND_HOMES =
            ATTACHMENT_TYPES.register("found_allay_homes", () -> AttachmentType.<Set<GlobalPos>>builder(() -> new HashSet<>())
                    .serialize(FOUND_CODEC.fieldOf("value"))
                    .copyOnDeath()
                    .build());

    private static final Map<UUID, Tracker> TRACKERS = new HashMap<>();

    private AllayCompasses() {}

    /** Per-player needle state. */
    private static final class Tracker {
        /** Where the compass points: a home to reach, or a structure's centre once waiting for its home runs out. */
        @Nullable private GlobalPos target;

        /** The id recorded when the target is reached. */
        @Nullable private GlobalPos targetId;

        /** The start chunk of a city or village whose home isn't known yet; null once it is. */
        @Nullable private ChunkPos cityWithoutHome;

        /** The centre of that city or village, to point at if its home never appears. */
        @Nullable private GlobalPos cityCenter;

        /** Game time after which the needle stops waiting for the home and points at the centre. */
        private long givesUpOnHomeAt;

        @Nullable private Search search;
        @Nullable private GlobalPos lastSearchedFrom;
        private long lastTick = -1;
        private long lastSearchTick = -1;
    }

    /* ---- Per-tick update: arrival, and one time-sliced search at a time ---- */

    public static void tick(ServerPlayer player, ItemStack stack, boolean held) {
        // A tracker made after login or logout starts from the target stored on the stack, so the
        // needle keeps its mark. Its targetId stays null, so arrival records the target position
        // itself.
        Tracker tracker = TRACKERS.computeIfAbsent(player.getUUID(), uuid -> {
            Tracker fresh = new Tracker();
            fresh.target = stack.get(ModDataComponents.ALLAY_COMPASS_TARGET.get());
            return fresh;
        });
        ServerLevel level = player.level();
        long now = level.getGameTime();

        // tick may run more than once per game tick (once per worn stack, say); lastTick keeps the
        // arrival check to one run per game tick.
        if (tracker.lastTick != now) { // once per game tick, however often tick is called
            tracker.lastTick = now;
            checkArrival(player, level, tracker, now);
        }
        // Searching has its own guard, so a held call still searches once this tick even after an
        // unheld call already ran the arrival check.
        if (held && tracker.lastSearchTick != now) {
            tracker.lastSearchTick = now;
            search(player, level, tracker);
        }
    }

    private static void checkArrival(ServerPlayer player, ServerLevel level, Tracker tracker, long now) {
        BlockPos pos = player.blockPosition();

        // While waiting on a city or village home, the target is null or the structure's centre.
        // Arrival is not checked then; standing inside the structure records it below instead.
        if (tracker.target != null && tracker.cityWithoutHome == null && tracker.target.dimension() == level.dimension()
                && isAt(pos, tracker.target.pos())) {
            // Arrived at the target: record it by its id.
            markFound(player, tracker, tracker.targetId != null ? tracker.targetId : tracker.target);
        }

        // Structure lookups run only on game times divisible by 20, which is once a second at 20
        // ticks per second.
        if (now % 20 != 0) return; // the rest checks structures; no need every tick

        // Waiting on a city or village home? Once it exists, point at it.
        if (tracker.cityWithoutHome != null) {
            BlockPos home = AncientCityAllayHomes.homeIn(level, tracker.cityWithoutHome);
            if (home == null) home = VillageAllayHomes.homeIn(level, tracker.cityWithoutHome);
            if (home != null) {
                tracker.target = GlobalPos.of(level.dimension(), home);
                tracker.cityWithoutHome = null;
            } else if (tracker.target == null && now >= tracker.givesUpOnHomeAt) {
                // Gave up waiting; point at the structure's centre.
                tracker.target = tracker.cityCenter;
            }
        }

        // Standing in an allay hut? Mark it found (by its centre).
        StructureStart hut = level.structureManager().getStructureWithPieceAt(pos, ModTags.Structures.ALLAY_HOMES);
        // City and village homes are skipped here because they are recorded under their city or
        // village id, not their own centre.
        if (hut.isValid() && !(hut.getStructure() instanceof AncientCityHomeStructure)
                && !(hut.getStructure() instanceof VillageHomeStructure)) markFound(player, tracker, hutId(level, hut));

        // Standing in an ancient city? Mark it found.
        Structure ancientCity = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(BuiltinStructures.ANCIENT_CITY);
        if (ancientCity != null) {
            StructureStart city = level.structureManager().getStructureAt(pos, ancientCity);
            if (city.isValid() && AncientCityAllayHomes.getsHome(level.getSeed(), city.getChunkPos())) {
                markFound(player, tracker, cityId(level, city.getChunkPos()));
            }
        }

        // Standing in a village that has a home? Mark it found (by its start chunk).
        StructureStart village = level.structureManager().getStructureWithPieceAt(pos, StructureTags.VILLAGE);
        if (village.isValid() && VillageAllayHomes.getsHome(level.getSeed(), village.getChunkPos())) {
            markFound(player, tracker, cityId(level, village.getChunkPos()));
        }
    }

    private static void markFound(ServerPlayer player, Tracker tracker, GlobalPos id) {
        if (player.getData(FOUND_HOMES).add(id)) chime(player); // chime only on the first find
        // Marking it taken also clears any tracker pointing at it, this one included.
        markTaken(player.level(), id); // a found home leaves every player's compass
        if (pointsAt(tracker, id)) moveOn(tracker); // reached it; move on
    }

    /** Whether this compass points at the home with this id, by its id or by its target position. */
    private static boolean pointsAt(Tracker tracker, GlobalPos id) {
        // Both fields are checked because a city or village id (the start-chunk corner at y 0)
        // differs from the home position the needle points at.
        return id.equals(tracker.targetId) || id.equals(tracker.target);
    }

    /** Drop the current mark so the next search can pick another. */
    private static void moveOn(Tracker tracker) {
        tracker.target = null;
        tracker.targetId = null;
        tracker.cityWithoutHome = null;
        tracker.cityCenter = null;
        // lastSearchedFrom is cleared so that the next held tick starts a new search at once,
        // however little the player has moved.
        tracker.search = null;
        tracker.lastSearchedFrom = null;
    }

    /* ---- The taken-home registry, shared by every player ---- */

    /** Marks the home at this position taken, if it lies in an allay-home structure. */
    public static void homeTaken(ServerLevel level, @Nullable BlockPos homePos) {
        // A null position, or one outside any allay-home structure, records nothing.
        GlobalPos id = homePos == null ? null : homeIdAt(level, homePos);
        if (id != null) markTaken(level, id);
    }

    /** Remember a taken home, and drop it from every player's compass. */
    public static void markTaken(ServerLevel level, GlobalPos id) {
        // The set lives with the overworld, so one set covers every dimension. The ids carry their
        // dimension.
        TakenHomes.get(level).add(id);
        for (Tracker tracker : TRACKERS.values()) if (pointsAt(tracker, id)) moveOn(tracker);
    }

    /** Whether a home is flagged taken in this world. */
    public static boolean isTaken(ServerLevel level, GlobalPos id) {
        return TakenHomes.get(level).taken.contains(id);
    }

    /** For tests: point the player's compass straight at a target, as if searched from where they stand. */
    public static void pointAtForTest(ServerPlayer player, GlobalPos target, GlobalPos id) {
        Tracker tracker = TRACKERS.computeIfAbsent(player.getUUID(), uuid -> new Tracker());
        tracker.target = target;
        tracker.targetId = id;
        // Setting the origin to the player's position holds off any new search until they move
        // more than SEARCH_AGAIN_DISTANCE blocks away.
        tracker.lastSearchedFrom = GlobalPos.of(player.level().dimension(), player.blockPosition());
    }

    /** For tests: where the player's compass points, or null. */
    @Nullable
    public static GlobalPos targetForTest(ServerPlayer player) {
        Tracker tracker = TRACKERS.get(player.getUUID());
        return tracker == null ? null : tracker.target;
    }

    /** The id of the allay home whose structure covers this position, or null. */
    @Nullable
    private static GlobalPos homeIdAt(ServerLevel level, BlockPos pos) {
        StructureStart hut = level.structureManager().getStructureWithPieceAt(pos, ModTags.Structures.ALLAY_HOMES);
        if (hut.isValid() && !(hut.getStructure() instanceof AncientCityHomeStructure)
                && !(hut.getStructure() instanceof VillageHomeStructure)) return hutId(level, hut);

        Structure ancientCity = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(BuiltinStructures.ANCIENT_CITY);
        if (ancientCity != null) {
            StructureStart city = level.structureManager().getStructureAt(pos, ancientCity);
            if (city.isValid() && AncientCityAllayHomes.getsHome(level.getSeed(), city.getChunkPos())) {
                return cityId(level, city.getChunkPos());
            }
        }

        StructureStart village = level.structureManager().getStructureWithPieceAt(pos, StructureTags.VILLAGE);
        if (village.isValid() && VillageAllayHomes.getsHome(level.getSeed(), village.getChunkPos())) {
            return cityId(level, village.getChunkPos());
        }
        return null;
    }

    /** The homes taken in this world, shared by every player and saved with the overworld. */
    private static final class TakenHomes extends SavedData {
        private static final String NAME = "allayfolks_taken_homes";

        private final Set<GlobalPos> taken = new HashSet<>();

        static TakenHomes get(ServerLevel level) {
            return level.getServer().overworld().getDataStorage()
                    .computeIfAbsent(SavedTags.type(NAME, TakenHomes::new, TakenHomes::load, TakenHomes::save));
        }

        private static TakenHomes load(CompoundTag tag, HolderLookup.Provider registries) {
            TakenHomes data = new TakenHomes();
            // A missing or unparsable "Taken" entry loads as an empty set.
            if (tag.contains("Taken")) FOUND_CODEC.parse(NbtOps.INSTANCE, tag.get("Taken")).result().ifPresent(data.taken::addAll);
            return data;
        }

        void add(GlobalPos id) {
            // The data is marked dirty only when the id is new.
            if (taken.add(id)) setDirty();
        }

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // If encoding fails, no "Taken" key is written and the data saves as empty.
            FOUND_CODEC.encodeStart(NbtOps.INSTANCE, taken).result().ifPresent(saved -> tag.put("Taken", saved));
            return tag;
        }
    }


    /** A hut's id: the centre of its bounding box. */
    private static GlobalPos hutId(ServerLevel level, StructureStart hut) {
        // resolve points at this same centre for a hut, so reaching the target records the id the
        // search filters on.
        return GlobalPos.of(level.dimension(), hut.getBoundingBox().getCenter());
    }

    /** A city's or village's id: the corner of its start chunk at y 0. */
    private static GlobalPos cityId(ServerLevel level, ChunkPos city) {
        // For example, chunk (3, -2) gives the id (48, 0, -32).
        return GlobalPos.of(level.dimension(), new BlockPos(city.getMinBlockX(), 0, city.getMinBlockZ()));
    }

    private static void chime(ServerPlayer player) {
        ActionBar.notifySound(player, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Runs a slice of the current search, starting one from the player once they have moved far enough from the last origin. */
    private static void search(ServerPlayer player, ServerLevel level, Tracker tracker) {
        BlockPos pos = player.blockPosition();
        GlobalPos last = tracker.lastSearchedFrom;
        // The distance test is strict: the player must be more than 96 blocks away (9216 squared).
        // A missing origin or a change of dimension always counts as having moved.
        boolean movedOn = last == null || last.dimension() != level.dimension()
                || horizontalDistanceSqr(last.pos(), pos) > (long) SEARCH_AGAIN_DISTANCE * SEARCH_AGAIN_DISTANCE;
        // A running search is never restarted, even after the player moves on. It finishes from
        // its old origin first.
        if (tracker.search == null && movedOn) {
            // The taken set is passed as the live field, so homes taken during a long search are
            // still skipped.
            tracker.search = new Search(level, pos, player.getData(FOUND_HOMES), TakenHomes.get(level).taken);
            tracker.lastSearchedFrom = GlobalPos.of(level.dimension(), pos);
        }
        if (tracker.search != null) {
            // Each slice gets about 2 ms of wall-clock time from now.
            Hit hit = tracker.search.step(level, System.nanoTime() + SEARCH_NANOS_PER_TICK);
            // done stays false when the slice ran out of time, so the search is kept and resumed
            // on the next held tick.
            if (tracker.search.done) {
                tracker.search = null;
                // With no hit the current target is left as it is. No new search starts until the
                // player moves far enough.
                if (hit != null) {
                    tracker.targetId = hit.id();
                    tracker.cityWithoutHome = hit.cityWithoutHome();
                    if (hit.cityWithoutHome() == null) {
                        tracker.target = hit.home();
                    } else {
                        // The city or village has no home yet: have one built ahead, point at it once
                        // it stands, or at the structure's centre after the wait.
                        tracker.target = null;
                        tracker.cityCenter = hit.home();
                        // 800 ticks is 40 seconds at 20 ticks per second.
                        tracker.givesUpOnHomeAt = level.getGameTime() + HOME_BUILD_WAIT_TICKS;
                        if (hit.village()) VillageAllayHomes.buildAhead(level, hit.cityWithoutHome());
                        else AncientCityAllayHomes.buildAhead(level, hit.cityWithoutHome());
                    }
                }
            }
        }
    }

    /* ---- Carrying the target on the item ---- */

    /** Copies the tracker's target onto the compass stack, removing it when there is none. */
    public static void sync(ServerPlayer player, ItemStack stack) {
        Tracker tracker = TRACKERS.get(player.getUUID());
        // The stack is only written when the value differs, so the component is not reset every
        // tick. With no tracker the stack is left untouched.
        if (tracker == null || Objects.equals(stack.get(ModDataComponents.ALLAY_COMPASS_TARGET.get()), tracker.target)) return;
        if (tracker.target == null) stack.remove(ModDataComponents.ALLAY_COMPASS_TARGET.get());
        else stack.set(ModDataComponents.ALLAY_COMPASS_TARGET.get(), tracker.target);
    }

    /**
     * How warm the needle runs: 1 with the target level with the viewer, fading to 0 at
     * {@code COLD_HEIGHT} blocks above or below, and 0 with no target in the viewer's dimension.
     */
    public static float warmth(@Nullable GlobalPos target, Entity viewer) {
        if (target == null || target.dimension() != viewer.level().dimension()) return 0.0F;
        double off = Math.abs(target.pos().getY() - viewer.getY());
        // For example, 35 blocks off gives (35 - 6) / (64 - 6) = 0.5, so warmth is 0.5. Anything
        // within 6 blocks is 1, and 64 or more is 0.
        return (float) (1.0 - Math.clamp((off - LEVEL_BAND) / (COLD_HEIGHT - LEVEL_BAND), 0.0, 1.0));
    }

    /** Whether pos is close enough to home to count as arrived. */
    private static boolean isAt(BlockPos pos, BlockPos home) {
        // This is a horizontal circle of radius 8 combined with a vertical band of ±10, both
        // inclusive.
        return horizontalDistanceSqr(pos, home) <= (long) FOUND_HORIZONTAL * FOUND_HORIZONTAL
                && Math.abs(pos.getY() - home.getY()) <= FOUND_VERTICAL;
    }

    /** Squared horizontal distance, in longs so it cannot overflow. */
    private static long horizontalDistanceSqr(BlockPos a, BlockPos b) {
        long dx = a.getX() - b.getX();
        long dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /** A potential structure chunk near the search origin, with its squared distance in chunks. */
    private record Candidate(Holder<Structure> structure, StructurePlacement placement, ChunkPos chunk, long distanceSqr) {}

    /**
     * A found home: where to point, the id recorded when it is reached, the start chunk of a city or
     * village still waiting on its home, and whether it is a village.
     */
    private record Hit(GlobalPos home, GlobalPos id, @Nullable ChunkPos cityWithoutHome, boolean village) {}

    /**
     * An incremental search over the potential start chunks of every allay-home structure within
     * {@code SEARCH_RADIUS_CHUNKS} of the origin, nearest first, run in time slices.
     */
    private static final class Search {
        private final ChunkGeneratorStructureState state;
        private final List<Candidate> candidates = new ArrayList<>();
        private final Set<GlobalPos> found;
        private final Set<GlobalPos> taken;
        private int next;
        private boolean done;

        Search(ServerLevel level, BlockPos from, Set<GlobalPos> found, Set<GlobalPos> taken) {
            this.state = level.getChunkSource().getGeneratorState();
            this.found = found;
            this.taken = taken;
            ChunkPos origin = ChunkPos.containing(from);
            for (Holder<Structure> structure : level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                    .getTagOrEmpty(ModTags.Structures.ALLAY_HOMES)) {
                for (StructurePlacement placement : state.getPlacementsForStructure(structure)) {
                    // Only random-spread placements are searched; other placement kinds are
                    // skipped.
                    if (!(placement instanceof RandomSpreadStructurePlacement spread)) continue;
                    int spacing = spread.spacing();
                    // Each spacing-sized region holds one potential chunk. floorDiv keeps negative
                    // coordinates in the right region. For example, origin x 10 with spacing 24
                    // covers regions floorDiv(-90, 24) = -4 through floorDiv(110, 24) = 4.
                    for (int regionX = Math.floorDiv(origin.x() - SEARCH_RADIUS_CHUNKS, spacing);
                            regionX <= Math.floorDiv(origin.x() + SEARCH_RADIUS_CHUNKS, spacing); regionX++) {
                        for (int regionZ = Math.floorDiv(origin.z() - SEARCH_RADIUS_CHUNKS, spacing);
                                regionZ <= Math.floorDiv(origin.z() + SEARCH_RADIUS_CHUNKS, spacing); regionZ++) {
                            ChunkPos chunk = spread.getPotentialStructureChunk(state.getLevelSeed(),
                                    regionX * spacing, regionZ * spacing);
                            long dx = chunk.x() - origin.x();
                            long dz = chunk.z() - origin.z();
                            long distanceSqr = dx * dx + dz * dz;
                            // The square of regions is trimmed to a circle of SEARCH_RADIUS_CHUNKS
                            // chunks.
                            if (distanceSqr <= (long) SEARCH_RADIUS_CHUNKS * SEARCH_RADIUS_CHUNKS) {
                                candidates.add(new Candidate(structure, placement, chunk, distanceSqr));
                            }
                        }
                    }
                }
            }
            // Candidates are sorted by distance, so the first home that passes is the nearest one
            // within range.
            candidates.sort(Comparator.comparingLong(Candidate::distanceSqr));
        }

        /** Runs until the time budget lapses or a home is found; returns null while still searching (or when dry). */
        @Nullable
        Hit step(ServerLevel level, long deadline) {
            StructureManager structures = level.structureManager();
            while (next < candidates.size()) {
                // next advances before the checks, so a candidate is never revisited after a slice
                // ends.
                Candidate candidate = candidates.get(next++);
                // Only chunks this placement would use, and only where a start may be present.
                if (candidate.placement().isStructureChunk(state, candidate.chunk().x(), candidate.chunk().z())
                        && structures.checkStructurePresence(candidate.chunk(),
                        candidate.structure().value(), candidate.placement(), false)
                                != StructureCheckResult.START_NOT_PRESENT) {
                    // Anything other than START_NOT_PRESENT goes on to resolve, including results
                    // that need a chunk load.
                    Hit hit = resolve(level, candidate);
                    // Homes this player has found, or that any player has taken, are passed over
                    // and the search continues.
                    if (hit != null && !found.contains(hit.id()) && !taken.contains(hit.id())) {
                        done = true;
                        return hit;
                    }
                }
                // The deadline is checked after each candidate, so every slice handles at least
                // one. A slow chunk load can overrun the budget.
                if (System.nanoTime() > deadline) return null; // out of time this tick; carry on next tick
            }
            done = true; // ran dry without finding a home
            return null;
        }

        /** Where to point for the candidate's structure start, and its id; null when no valid start is there. */
        @Nullable
        private static Hit resolve(ServerLevel level, Candidate candidate) {
            // This loads or generates the chunk only up to the structure-starts stage.
            ChunkAccess chunk = level.getChunk(candidate.chunk().x(), candidate.chunk().z(), ChunkStatus.STRUCTURE_STARTS);
            StructureStart start = level.structureManager().getStartForStructure(candidate.structure().value(), chunk);
            if (start == null || !start.isValid()) return null;
            BlockPos center = start.getBoundingBox().getCenter();
            if (candidate.structure().value() instanceof AncientCityHomeStructure) {
                GlobalPos id = cityId(level, start.getChunkPos());
                // Point at the city's home once it exists.
                BlockPos home = AncientCityAllayHomes.homeIn(level, start.getChunkPos());
                if (home != null) return new Hit(GlobalPos.of(level.dimension(), home), id, null, false);
                // Otherwise point at the centre, and wait for the home unless one is already built.
                boolean built = AncientCityAllayHomes.hasHome(level, start.getChunkPos());
                // If a home is recorded as built but homeIn cannot place it, the hit points at the
                // centre without waiting.
                return new Hit(GlobalPos.of(level.dimension(), center), id, built ? null : start.getChunkPos(), false);
            }
            if (candidate.structure().value() instanceof VillageHomeStructure) {
                // Likewise for a village: its home if known, else its centre while the home is built.
                GlobalPos id = cityId(level, start.getChunkPos());
                BlockPos home = VillageAllayHomes.homeIn(level, start.getChunkPos());
                if (home != null) return new Hit(GlobalPos.of(level.dimension(), home), id, null, true);
                // Unlike cities, a village always waits when its home position is unknown.
                return new Hit(GlobalPos.of(level.dimension(), center), id, start.getChunkPos(), true);
            }
            return new Hit(GlobalPos.of(level.dimension(), center), hutId(level, start), null, false);
        }
    }

    public static final class Events {
        @SubscribeEvent
        public void onPlayerTick(PlayerTickEvent.Post event) {
            // Only server players are tracked.
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // While a compass is worn, update its tracker and copy the target onto it.
            ItemStack worn = AllayCompassSlots.worn(player);
            if (!worn.isEmpty()) {
                tick(player, worn, true);
                // tick runs before sync, so the target found this tick reaches the stack on the
                // same tick.
                sync(player, worn);
            }
        }

        @SubscribeEvent
        public void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
            // A player who logs back in starts again from the target stored on the compass stack.
            TRACKERS.remove(event.getEntity().getUUID());
        }

        @SubscribeEvent
        public void onWandererTrades(WandererTradesEvent event) {
            // The wandering trader sells the compass as a rare trade while compass trades are on.
            if (!Config.compassTrades()) return;
            event.getRareTrades().add(new VillagerTrades.ItemListing() {
                public MerchantOffer getOffer(Entity trader, RandomSource random) {
                    return new MerchantOffer(new ItemCost(Items.EMERALD, 8),
                            new ItemStack(ModItems.ALLAY_COMPASS.get()), 2, 1, 0.05f);
                }
            });
        }

        @SubscribeEvent
        public void onServerStopped(ServerStoppedEvent event) {
            // The map is static, so it is cleared here to keep trackers from carrying into the
            // next server started in the same process.
            TRACKERS.clear();
        }
    }
}
