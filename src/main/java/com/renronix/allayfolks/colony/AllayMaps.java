package com.renronix.allayfolks.colony;

import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.build.StructureFinds;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.CartographerDestinations;
import com.renronix.allayfolks.entity.job.CartographerGifts;
import com.renronix.allayfolks.entity.job.CartographerMap;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.CompanionTeleports;
import com.renronix.allayfolks.item.PocketMapItem;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Exploration map per player (or shared team): which chunks are discovered
 * and which key locations were noted, plus the Cartographer's mapping trips.
 * A trip stows an allay away for a while; the patch it surveys is discovered
 * as it flies, and when it gets home it brings the rest of the patch, its
 * notes and a gift with it.
 */
@EventBusSubscriber(modid = "allayfolks")
public final class AllayMaps extends SavedData {
    private static final String NAME = "allayfolks_maps";

    /** How often the walking map records discovery, in ticks. */
    private static final int TICKS = 20;

    /** Chunks a player afoot reveals around the one they stand in: the
     * smaller of the server's view distance and the client's, at least 1. */
    public static int walkRadius(ServerPlayer player) {
        return Math.max(1,
                Math.min(player.level().getServer().getPlayerList().getViewDistance(), player.requestedViewDistance()));
    }

    private final Map<UUID, Map<String, LongOpenHashSet>> discovered = new HashMap<>();

    /** Map sharing: a shared team owns one ledger. Members point at their
     * ledger's owner, and the head maps to itself, so every lookup is one
     * step. */
    private final Map<UUID, UUID> teamOf = new HashMap<>();

    /** The ledger a player's discoveries land in — themselves, unless shared. */
    public UUID mapOf(UUID player) {
        // Unshared players have no entry, so they resolve to themselves.
        return teamOf.getOrDefault(player, player);
    }

    /** Everyone drawing on this player's map, the player included (an
     * unshared player draws only on their own). */
    public List<UUID> sharing(UUID player) {
        UUID map = teamOf.get(player);
        List<UUID> members = new ArrayList<>();
        if (map == null) {
            members.add(player);
            return members;
        }
        // The head appears too, since it maps to itself. The order follows the HashMap.
        teamOf.forEach((member, team) -> {
            if (team.equals(map)) members.add(member);
        });
        return members;
    }

    /** The head whose ledger this player draws on, null when they hold
     * their own. */
    @Nullable
    public UUID sharedMap(UUID player) {
        return teamOf.get(player);
    }

    /** Join the founder's ledger (the founder's own team head when they have
     * one, the founder otherwise). Refused when the player already shares a
     * map or would join their own. Discoveries and notes made alone come
     * along. */
    public boolean share(UUID founder, UUID player) {
        UUID map = mapOf(founder);
        // A player already in teamOf, head or member, cannot join. Nor can a player whose
        // founder's head is themselves.
        if (teamOf.containsKey(player) || map.equals(player)) {
            return false;
        }
        /* The head is part of its own team. */
        teamOf.put(map, map);
        Map<String, LongOpenHashSet> mine = discovered.get(player);
        if (mine != null) {
            // The joiner's chunks are merged into the head's ledger. Their own entry stays in
            // discovered but is no longer read, because mapOf now redirects. It is only used again
            // after they leave.
            mine.forEach((dim, set) -> chunksOf(map, dim).addAll(set));
        }
        /* Notes travel with their owner into the shared ledger. */
        ListTag notes = this.notes.get(player);
        // The joiner's notes are appended without deduplication. The merged list can go past
        // MAX_NOTES until the next addNote trims it.
        if (notes != null) this.notes.computeIfAbsent(map, k -> new ListTag()).addAll(notes.copy());
        teamOf.put(player, map);
        setDirty();
        return true;
    }

    /** Leaves a shared map; when the head leaves, the whole team splits up.
     * Every leaver keeps a copy of the shared chunks and notes, and a head
     * left alone draws only on their own again. Returns everyone who shared
     * the map. */
    public List<UUID> leave(UUID player) {
        UUID map = teamOf.get(player);
        if (map == null) return List.of();
        List<UUID> members = sharing(player);
        // When the head leaves, every member goes; otherwise only the leaver does.
        List<UUID> going = map.equals(player) ? members : List.of(player);
        for (UUID member : going) {
            teamOf.remove(member);
            // The head is skipped and keeps the ledger itself.
            if (member.equals(map)) continue;
            /* Each leaver walks off with a copy of the ledger — discovered
             * chunks and notes. The head keeps the ledger itself. */
            Map<String, LongOpenHashSet> shared = discovered.get(map);
            // Their teamOf entry is already removed, so chunksOf writes to their own ledger. It
            // ends up as the union of their old chunks and the shared ones.
            if (shared != null) shared.forEach((dim, set) -> chunksOf(member, dim).addAll(set));
            ListTag notes = this.notes.get(map);
            // This replaces the leaver's own notes. The shared list already holds them, since they
            // were merged in on joining.
            if (notes != null) this.notes.put(member, notes.copy());
        }
        // Only the head is left, or nobody: drop the head's self-entry so they hold their own map
        // again. When the head left, the entry is already gone and this removal does nothing.
        if (sharing(map).size() <= 1) teamOf.remove(map);
        setDirty();
        // The member list was taken before any removal, so it still names everyone who shared.
        return members;
    }

    /** One mapping flight: the worker, the patch, and where they return to.
     * The flight fields below default to the return point and time, and are
     * set on departure or loaded from the save. */
    public static final class Trip {
        public final UUID allay;
        public final UUID owner;
        final CompoundTag data;
        final String dimension;
        /** The dispatched patch, inclusive chunk bounds. */
        public final int x0, z0, x1, z1;
        final String backDimension;
        final BlockPos backAt;
        public long back;
        /** Flight: where the allay left from, when the sweep begins and
         * ends, and how wide it sees. */
        public double fromX, fromZ;
        public long start, flyEnd;
        public int sight;
        /** Chunks actually discovered so far — the report's honest count. */
        public int found;
        /** Key-location notes bound for this scout, drained as they fall
         * inside the surveyed band and handed in on arrival. */
        @Nullable
        volatile List<CompoundTag> notes;
        final String variant;

        Trip(UUID allay, UUID owner, CompoundTag data, String dimension,
                int x0, int z0, int x1, int z1,
                String backDimension, BlockPos backAt, long back) {
            this.allay = allay;
            this.owner = owner;
            this.data = data;
            this.dimension = dimension;
            this.x0 = x0;
            this.z0 = z0;
            this.x1 = x1;
            this.z1 = z1;
            this.backDimension = backDimension;
            this.backAt = backAt;
            this.back = back;
            // Defaults for a trip loaded without flight fields: it starts from the return point,
            // and start and flyEnd equal back.
            this.fromX = backAt.getX();
            this.fromZ = backAt.getZ();
            this.start = back;
            this.flyEnd = back;
            this.sight = Config.CARTOGRAPHER_TRIP_SIGHT.get();
            // An empty or absent Variant falls back to a name taken from the entity id.
            this.variant = data.getStringOr("Variant", "").isEmpty()
                    ? variantOf(data) : data.getStringOr("Variant", "");
        }

        /** The flight as geometry — patch, start point, return point (when in
         * the same dimension) and sight. */
        public TripPath path() {
            // The return point is null when home is in another dimension.
            double[] to = backDimension.equals(dimension)
                    ? new double[]{backAt.getX() + 0.5, backAt.getZ() + 0.5} : null;
            return new TripPath(new int[]{x0, z0, x1, z1}, new double[]{fromX, fromZ}, to, sight);
        }

        /** Sweep progress 0..1 at a tick; 1.0 once the sweep has ended. */
        public double progress(long now) {
            // With no sweep window (start and flyEnd both defaulted to back), progress jumps from
            // 0 to 1 at the return tick. Otherwise it is linear and clamped. With start 1000,
            // flyEnd 3000 and now 2000 it is 0.5.
            return flyEnd <= start ? (now >= back ? 1 : 0)
                    : Math.max(0, Math.min(1, (double) (now - start) / (flyEnd - start)));
        }

        /** The dimension being explored. */
        public String dimension() {
            return dimension;
        }
    }

    private final List<Trip> trips = new ArrayList<>();

    /** Key-location notes per ledger. */
    private final Map<UUID, ListTag> notes = new HashMap<>();

    private static String variantOf(CompoundTag data) {
        /* Without a stored variant, use the entity id minus its namespace and
         * the allay affix. */
        String id = data.getStringOr("id", "");
        // With no colon, indexOf gives -1 and the whole id is kept.
        // "allayfolks:cartographer_allay" gives "cartographer".
        String path = id.substring(id.indexOf(':') + 1);
        return path.replace("allay_", "").replace("_allay", "");
    }

    /** A copy of the notes on file for an owner's map. */
    public ListTag notesOf(UUID owner) {
        ListTag list = notes.get(mapOf(owner));
        // A copy, so callers cannot change the stored list.
        return list == null ? new ListTag() : list.copy();
    }

    public static final int MAX_NOTES = 300;

    /** Files a note away: deduplicated within 64 blocks, capped, stamped with
     * the finder's variant and, when known, the finder's name. */
    private void addNote(MinecraftServer server, Trip trip, CompoundTag note, @Nullable String by) {
        ListTag list = notes.computeIfAbsent(mapOf(trip.owner), k -> new ListTag());
        // An earlier note with the same Id and Dim, and both X and Z under 64 blocks away, is
        // replaced by this one. X 100 against 163 is replaced; against 164 both are kept.
        list.removeIf(t -> t instanceof CompoundTag c && c.getStringOr("Id", "").equals(note.getStringOr("Id", ""))
                && c.getStringOr("Dim", "").equals(note.getStringOr("Dim", ""))
                && Math.abs(c.getIntOr("X", 0) - note.getIntOr("X", 0)) < 64
                && Math.abs(c.getIntOr("Z", 0) - note.getIntOr("Z", 0)) < 64);
        CompoundTag kept = note.copy();
        /* A structure note marks that structure as found for the owner. */
        Identifier found = Identifier.tryParse(note.getStringOr("Id", ""));
        // K == 1 marks a structure note; an unparsable Id is not recorded as found.
        if (note.getIntOr("K", 0) == 1 && found != null) {
            StructureFinds.find(server, trip.owner, found);
        }
        kept.putString("Variant", trip.variant);
        if (by != null) kept.putString("By", by);
        list.add(kept);
        while (list.size() > MAX_NOTES) list.remove(0);
        setDirty();
    }

    /** Hands a scout's surveyed notes to the map: everything when home
     * (seen is null), or only what the swept bands hold. */
    private void handNotes(MinecraftServer server, Trip trip, @Nullable List<double[]> seen) {
        List<CompoundTag> pending = trip.notes;
        if (pending == null || pending.isEmpty()) return;
        String by = null;
        CompoundTag info = AllayRoster.get(server).infoOf(trip.allay);
        if (info != null) {
            Component name = ComponentJson.fromJson(info.getStringOr("Name", ""), server.registryAccess());
            by = name == null ? null : name.getString();
        }
        List<CompoundTag> left = new ArrayList<>();
        for (CompoundTag note : pending) {
            boolean over = seen == null;
            // Bands are block bounds, min X, min Z, max X, max Z, inclusive. The search stops at
            // the first band holding the note.
            for (int i = 0; seen != null && i < seen.size() && !over; i++) {
                double[] band = seen.get(i);
                over = note.getIntOr("X", 0) >= band[0] && note.getIntOr("X", 0) <= band[2]
                        && note.getIntOr("Z", 0) >= band[1] && note.getIntOr("Z", 0) <= band[3];
            }
            if (over) addNote(server, trip, note, by);
            else left.add(note);
        }
        // Notes outside every band so far stay pending for later ticks or the return.
        trip.notes = left;
        setDirty();
    }

    public static AllayMaps get(MinecraftServer server) {
        // Stored in the overworld's data storage, so there is one instance per server.
        return server.overworld().getDataStorage().computeIfAbsent(SavedTags.type(NAME, AllayMaps::new, AllayMaps::load, AllayMaps::save));
    }

    private static AllayMaps load(CompoundTag tag, HolderLookup.Provider registries) {
        AllayMaps maps = new AllayMaps();
        for (Tag t : tag.getListOrEmpty("Players")) {
            CompoundTag player = (CompoundTag) t;
            // Entries without a readable Id are skipped.
            if (player.read("Id", UUIDUtil.CODEC).isEmpty()) continue;
            Map<String, LongOpenHashSet> dims = new HashMap<>();
            CompoundTag chunks = player.getCompoundOrEmpty("Chunks");
            for (String dim : chunks.keySet()) {
                dims.put(dim, new LongOpenHashSet(chunks.getLongArray(dim).orElse(new long[0])));
            }
            maps.discovered.put(player.read("Id", UUIDUtil.CODEC).orElse(null), dims);
        }
        for (Tag t : tag.getListOrEmpty("Trips")) {
            CompoundTag trip = (CompoundTag) t;
            int[] area = trip.getIntArray("Area").orElse(new int[0]);
            int[] at = trip.getIntArray("BackAt").orElse(new int[0]);
            if (trip.read("Allay", UUIDUtil.CODEC).isEmpty() || trip.read("Owner", UUIDUtil.CODEC).isEmpty()
                    || area.length != 4 || at.length != 3) continue;
            Trip loaded = new Trip(trip.read("Allay", UUIDUtil.CODEC).orElse(null), trip.read("Owner", UUIDUtil.CODEC).orElse(null),
                    trip.getCompoundOrEmpty("Data"), trip.getStringOr("Dimension", ""),
                    area[0], area[1], area[2], area[3],
                    trip.getStringOr("BackDimension", ""), new BlockPos(at[0], at[1], at[2]),
                    trip.getLongOr("Back", 0));
            /* Records without the flight fields keep the constructor's
             * defaults. */
            if (trip.contains("Start")) {
                loaded.fromX = trip.getDoubleOr("FromX", 0);
                loaded.fromZ = trip.getDoubleOr("FromZ", 0);
                loaded.start = trip.getLongOr("Start", 0);
                loaded.flyEnd = trip.getLongOr("FlyEnd", 0);
                // A loaded sight is raised to at least 16.
                loaded.sight = Math.max(16, trip.getIntOr("Sight", 0));
                loaded.found = trip.getIntOr("Found", 0);
            }
            if (trip.contains("Notes")) {
                List<CompoundTag> pending = new ArrayList<>();
                trip.getListOrEmpty("Notes").forEach(n -> pending.add((CompoundTag) n));
                loaded.notes = pending;
            }
            maps.trips.add(loaded);
        }
        for (Tag t : tag.getListOrEmpty("Shared")) {
            CompoundTag entry = (CompoundTag) t;
            if (entry.read("Member", UUIDUtil.CODEC).isEmpty() || entry.read("Map", UUIDUtil.CODEC).isEmpty()) continue;
            maps.teamOf.put(entry.read("Member", UUIDUtil.CODEC).orElse(null), entry.read("Map", UUIDUtil.CODEC).orElse(null));
        }
        for (Tag t : tag.getListOrEmpty("Notes")) {
            CompoundTag entry = (CompoundTag) t;
            if (entry.read("Owner", UUIDUtil.CODEC).isEmpty()) continue;
            maps.notes.put(entry.read("Owner", UUIDUtil.CODEC).orElse(null), entry.getListOrEmpty("List"));
        }
        return maps;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag players = new ListTag();
        discovered.forEach((id, dims) -> {
            CompoundTag player = new CompoundTag();
            player.store("Id", UUIDUtil.CODEC, id);
            CompoundTag chunks = new CompoundTag();
            dims.forEach((dim, set) -> chunks.put(dim, new LongArrayTag(set.toLongArray())));
            player.put("Chunks", chunks);
            players.add(player);
        });
        tag.put("Players", players);
        ListTag list = new ListTag();
        for (Trip trip : trips) {
            CompoundTag t = new CompoundTag();
            t.store("Allay", UUIDUtil.CODEC, trip.allay);
            t.store("Owner", UUIDUtil.CODEC, trip.owner);
            t.put("Data", trip.data);
            t.putString("Dimension", trip.dimension);
            t.putIntArray("Area", new int[]{trip.x0, trip.z0, trip.x1, trip.z1});
            t.putString("BackDimension", trip.backDimension);
            t.putIntArray("BackAt", new int[]{trip.backAt.getX(), trip.backAt.getY(), trip.backAt.getZ()});
            t.putLong("Back", trip.back);
            t.putDouble("FromX", trip.fromX);
            t.putDouble("FromZ", trip.fromZ);
            t.putLong("Start", trip.start);
            t.putLong("FlyEnd", trip.flyEnd);
            t.putInt("Sight", trip.sight);
            t.putInt("Found", trip.found);
            List<CompoundTag> pending = trip.notes;
            if (pending != null) {
                ListTag notes = new ListTag();
                notes.addAll(pending);
                t.put("Notes", notes);
            }
            list.add(t);
        }
        tag.put("Trips", list);
        ListTag notes = new ListTag();
        this.notes.forEach((owner, kept) -> {
            CompoundTag entry = new CompoundTag();
            entry.store("Owner", UUIDUtil.CODEC, owner);
            entry.put("List", kept);
            notes.add(entry);
        });
        tag.put("Notes", notes);
        ListTag teams = new ListTag();
        teamOf.forEach((member, team) -> {
            CompoundTag entry = new CompoundTag();
            entry.store("Member", UUIDUtil.CODEC, member);
            entry.store("Map", UUIDUtil.CODEC, team);
            teams.add(entry);
        });
        tag.put("Shared", teams);
        return tag;
    }

    /** The discovered set of the ledger a player draws on. */
    private LongOpenHashSet chunks(UUID owner, String dimension) {
        return chunksOf(mapOf(owner), dimension);
    }

    /**
     * This creates empty entries on demand, so use it only where a write follows. Pure queries
     * read discovered directly.
     */
    private LongOpenHashSet chunksOf(UUID map, String dimension) {
        return discovered.computeIfAbsent(map, k -> new HashMap<>())
                .computeIfAbsent(dimension, k -> new LongOpenHashSet());
    }

    public boolean isDiscovered(UUID owner, String dimension, int chunkX, int chunkZ) {
        Map<String, LongOpenHashSet> dims = discovered.get(mapOf(owner));
        LongOpenHashSet set = dims == null ? null : dims.get(dimension);
        return set != null && set.contains(ChunkPos.pack(chunkX, chunkZ));
    }

    /** Marks a rectangle of chunks discovered; returns how many were new. */
    public int discover(UUID owner, String dimension, int x0, int z0, int x1, int z1) {
        // Bounds are inclusive; with x1 < x0 or z1 < z0 nothing is added and 0 comes back.
        LongOpenHashSet set = chunks(owner, dimension);
        int added = 0;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (set.add(ChunkPos.pack(x, z))) added++;
            }
        }
        // Marked dirty only when something was actually new.
        if (added > 0) setDirty();
        return added;
    }

    /** How much of a patch is new ground for this ledger. */
    public int undiscovered(UUID owner, String dimension, int x0, int z0, int x1, int z1) {
        Map<String, LongOpenHashSet> dims = discovered.get(mapOf(owner));
        LongOpenHashSet set = dims == null ? null : dims.get(dimension);
        int count = 0;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // A ledger with no set for the dimension counts every chunk as new. For a 3 x 3
                // patch with 4 known chunks the result is 5.
                if (set == null || !set.contains(ChunkPos.pack(x, z))) count++;
            }
        }
        return count;
    }

    /** Effective per-trip chunk cap (the UNLIMITED toggle uncaps it). */
    public static final int UNLIMITED_CHUNKS = 1 << 20;

    public static int tripMaxChunks() {
        return Config.CARTOGRAPHER_TRIP_UNLIMITED.get() ? UNLIMITED_CHUNKS : Config.CARTOGRAPHER_TRIP_MAX_CHUNKS.get();
    }

    /** Levels a mapping trip of the given length costs: the base fee plus
     * one per N minutes out, capped. */
    public static int tripCost(int seconds) {
        // Integer division: with a base of 2 and 5 minutes per level, 900 s costs 2 + 900/300 = 5.
        // Minutes per level must be positive; zero divides by zero.
        int levels = Config.CARTOGRAPHER_TRIP_LEVELS.get()
                + seconds / (60 * Config.CARTOGRAPHER_TRIP_MINUTES_PER_LEVEL.get());
        // The cap is never lower than the base fee, even if the max setting is.
        return Math.min(levels, Math.max(Config.CARTOGRAPHER_TRIP_LEVELS.get(), Config.CARTOGRAPHER_TRIP_MAX_LEVELS.get()));
    }

    /** How long mapping a patch takes from a given distance away. */
    public static int tripSeconds(int chunks, double distance) {
        double speed = Config.CARTOGRAPHER_TRIP_SPEED.get();
        // Lanes is the patch area in blocks over the sight width, the length of the sweep.
        // Distance is doubled for out and back. For 4 chunks, sight 16, base 30, speed 8 and
        // distance 200: 1024/16 = 64 lanes, 30 + (400 + 64) / 8 = 88 s.
        double lanes = chunks * 16.0 * 16.0 / Config.CARTOGRAPHER_TRIP_SIGHT.get();
        return (int) Math.min(Integer.MAX_VALUE,
                Config.CARTOGRAPHER_TRIP_BASE.get() + (2 * distance + lanes) / speed);
    }

    public List<Trip> tripsOf(UUID owner) {
        List<Trip> list = new ArrayList<>();
        for (Trip trip : trips) if (trip.owner.equals(owner)) list.add(trip);
        return list;
    }

    @Nullable
    public Trip tripOf(UUID allay) {
        for (Trip trip : trips) if (trip.allay.equals(allay)) return trip;
        return null;
    }

    /** Sends an allay off to scout a patch: stows them now, brings them back
     * {@code seconds} later. */
    public boolean depart(AbstractModAllay allay, ServerLevel level, int x0, int z0, int x1, int z1, int seconds) {
        UUID owner = allay.getOwnerId();
        CompoundTag data = allay.saveForStorage(true);
        // Nothing has changed yet when it refuses: no trip is added and the allay stays.
        if (owner == null || data == null) return false;
        BlockPos home = allay.getHomePos();
        ResourceKey<Level> homeDimension = allay.getHomeDimension();
        // With both a home position and a home dimension it returns home, one block above.
        // Otherwise it returns to where it stood, in the current dimension.
        boolean toHome = home != null && homeDimension != null;
        long start = AllayRepairs.now(level.getServer());
        // 20 ticks per second.
        long back = start + 20L * seconds;
        Trip trip = new Trip(allay.getUUID(), owner, data,
                level.dimension().identifier().toString(), x0, z0, x1, z1,
                (toHome ? homeDimension : level.dimension()).identifier().toString(),
                toHome ? home.above() : allay.blockPosition(), back);
        trip.fromX = allay.getX();
        trip.fromZ = allay.getZ();
        /* The sweep ends ahead of the return; the time left over is the
         * flight home. */
        trip.start = start;
        // The sweep ends before the return by half the trip or the base time, whichever is less.
        // For a 120 s trip with a base of 30 it ends 30 s early; for 40 s it ends 20 s early.
        long sweepEnd = back - 20L * Math.min(seconds / 2, Config.CARTOGRAPHER_TRIP_BASE.get());
        // Kept at least one tick after start so progress() never divides by zero.
        trip.flyEnd = Math.max(start + 1, sweepEnd);
        trips.add(trip);
        /* The scout goes out with the key notes bound for the patch, handed
         * over when the surveyed band finds them */
        CartographerMap.notesFor(level, new int[]{x0, z0, x1, z1}, found -> trip.notes = new ArrayList<>(found));
        setDirty();

        allay.report(Component.translatable("message.allayfolks.cartographer_off",
                (x1 - x0 + 1) + " x " + (z1 - z0 + 1), AbstractModAllay.clock(seconds)));
        allay.updateRoster(level, "away");
        AllayRoster.get(level.getServer()).markAway(allay.getUUID(), start, back, new int[]{x0, z0, x1, z1});
        if (level.getServer().getPlayerList().getPlayer(owner) instanceof ServerPlayer player) {
            AllayCompanions.release(player, allay);
        }
        level.sendParticles(ParticleTypes.CLOUD, allay.getX(), allay.getY() + 0.4, allay.getZ(), 14, 0.3, 0.3, 0.3, 0.05);
        level.playSound(null, allay.blockPosition(), SoundEvents.ALLAY_ITEM_TAKEN, SoundSource.NEUTRAL, 1.0f, 0.8f);
        level.playSound(null, allay.blockPosition(), SoundEvents.PHANTOM_FLAP, SoundSource.NEUTRAL, 0.6f, 1.6f);
        // Discarded only after its data was saved above; comeBack rebuilds it from that data.
        allay.discard();
        return true;
    }

    /** A further note bound for this trip. */
    public void noteOnTrip(UUID allay, CompoundTag note) {
        Trip trip = tripOf(allay);
        if (trip != null) {
            List<CompoundTag> pending = trip.notes == null ? new ArrayList<>() : new ArrayList<>(trip.notes);
            pending.add(note);
            trip.notes = pending;
        }
    }

    /** Ends this trip at the next check. */
    public void endSoon(UUID allay, MinecraftServer server) {
        Trip trip = tripOf(allay);
        if (trip != null) {
            trip.back = AllayRepairs.now(server);
            setDirty();
        }
    }

    private void comeBack(MinecraftServer server, Trip trip) {
        Identifier dim = Identifier.tryParse(trip.backDimension);
        ServerLevel level = dim == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
        // A back dimension that is unparsable or no longer loaded falls back to the overworld.
        if (level == null) level = server.overworld();
        BlockPos at = trip.backAt;
        /* Load the chunk the allay returns to */
        level.getChunk(at.getX() >> 4, at.getZ() >> 4);

        /* What the sweep found on the way plus whatever of the patch is
         * still new. */
        int added = trip.found + discover(trip.owner, trip.dimension, trip.x0, trip.z0, trip.x1, trip.z1);
        /* Home again, every note lands */
        handNotes(server, trip, null);
        Entity entity = EntityNbt.loadEntityRecursive(trip.data.copy(), level, e -> e);
        if (!(entity instanceof AbstractModAllay allay)) return;
        // If an entity with this UUID is already in the level, the returning allay gets a fresh
        // one so both can exist.
        if (level.getEntity(allay.getUUID()) != null) allay.setUUID(Mth.createInsecureUUID(level.getRandom()));
        allay.snapTo(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, allay.getYRot(), 0);
        allay.skipSpawnAnimation();
        level.addFreshEntity(allay);
        CompanionTeleports.holdChunk(level, at);
        allay.updateRoster(level, "world");
        level.sendParticles(ParticleTypes.CLOUD, allay.getX(), allay.getY() + 0.4, allay.getZ(), 14, 0.3, 0.3, 0.3, 0.05);
        level.playSound(null, at, SoundEvents.ALLAY_ITEM_GIVEN, SoundSource.NEUTRAL, 1.0f, 1.2f);
        level.playSound(null, at, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.NEUTRAL, 1.0f, 1.0f);

        /* The gift is picked from the far land and handed over here, at
         * home. */
        CartographerGifts.Gift gift = giftOf(server, trip, level);
        Component giftName = gift == null ? null
                : gift.item().getCount() > 1
                        ? Component.literal(gift.item().getCount() + " ").append(gift.item().getHoverName())
                        : gift.item().getHoverName();
        Component from = gift == null ? null : CartographerDestinations.name(gift.kind(), gift.from());
        ServerPlayer owner = server.getPlayerList().getPlayer(trip.owner);
        // 2304 is 48 squared, so near means the same level and under 48 blocks away.
        boolean near = owner != null && owner.level() == level && owner.distanceToSqr(allay) < 2304.0;
        ItemStack toHand = ItemStack.EMPTY;
        if (gift != null) {
            // The gift goes into the backpack first. When some is left over, it drops at the allay
            // if the owner is far. If the owner is near, it goes to their inventory, or drops at
            // them when full.
            ItemStack left = allay.getBackpack().addItem(gift.item().copy());
            if (!left.isEmpty()) {
                if (!near) allay.spawnAtLocation((ServerLevel) allay.level(), left);
                else if (!owner.getInventory().add(left)) owner.drop(left, false, Prediction.SERVER_ONLY);
            } else if (near) {
                // The gift is handed over in the return animation only when it fit entirely and
                // the owner is near.
                toHand = gift.item().copy();
            }
        }
        /* Play the return, handing the gift over when the owner is near. */
        allay.startCartoBack(toHand, trip.owner);

        Component message = gift == null
                ? Component.translatable("message.allayfolks.cartographer_back", allay.getDisplayName(), added)
                : Component.translatable("message.allayfolks.cartographer_back_gift",
                        allay.getDisplayName(), added, giftName, from);
        allay.report(message);
        if (owner != null) {
            /* Beside the owner it's said aloud; away, the report is told to
             * them. */
            if (near) {
                ActionBar.say(owner, allay, gift == null
                        ? Component.translatable("speech.allayfolks.cartographer_back", added)
                        : Component.translatable("speech.allayfolks.cartographer_back_gift", added, giftName, from));
            } else {
                ActionBar.tell(owner, message);
            }
        }
    }

    /** Picks a gift from the explored patch; null when its dimension is
     * gone. */
    @Nullable
    private CartographerGifts.Gift giftOf(MinecraftServer server, Trip trip, ServerLevel fallback) {
        Identifier dim = Identifier.tryParse(trip.dimension);
        ServerLevel there = dim == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
        // If the explored dimension is gone, there is no gift.
        if (there == null) return null;
        /* Every structure note in the ledger that fell inside the surveyed
         * patch is passed on to the pick. */
        List<Identifier> structures = new ArrayList<>();
        ListTag list = notes.get(mapOf(trip.owner));
        for (int i = 0; list != null && i < list.size(); i++) {
            CompoundTag note = list.getCompoundOrEmpty(i);
            // The arithmetic shift floors, so block -1 is chunk -1, not 0.
            int cx = note.getIntOr("X", 0) >> 4, cz = note.getIntOr("Z", 0) >> 4;
            Identifier id = Identifier.tryParse(note.getStringOr("Id", ""));
            // Only K == 1 notes in the trip's dimension, with their chunk inside the patch, count.
            if (id != null && note.getIntOr("K", 0) == 1
                    && note.getStringOr("Dim", "").equals(trip.dimension)
                    && cx >= trip.x0 && cx <= trip.x1 && cz >= trip.z0 && cz <= trip.z1) {
                structures.add(id);
            }
        }
        return CartographerGifts.pick(there, trip.x0, trip.z0, trip.x1, trip.z1, structures, fallback.getRandom());
    }

    @SubscribeEvent
    static void onRegisterCommands(RegisterCommandsEvent event) {
        /* Dev only: force in-flight mapping trips to finish and come home */
        if (FMLEnvironment.isProduction()) return;
        event.getDispatcher().register(Commands.literal("allayfolks")
                .then(Commands.literal("trips_done").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).executes(context -> {
                    MinecraftServer server = context.getSource().getServer();
                    AllayMaps maps = AllayMaps.get(server);
                    long now = AllayRepairs.now(server);
                    // Trips only finish at the next 20-tick check, where now >= back holds.
                    maps.trips.forEach(trip -> trip.back = now);
                    maps.setDirty();
                    int count = maps.trips.size();
                    context.getSource().sendSuccess(() -> Component.literal(count + " mapping trip(s) ended"), true);
                    return count;
                })));
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once a second, every 20 ticks.
        if (server.getTickCount() % TICKS != 0) return;
        AllayMaps maps = get(server);
        /* Walking maps: each player reveals the chunks around them within
         * the view distance, sampled once a second. */
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Keyed on trips this player owns, not on their team's.
            PocketMapItem.markLive(player, !maps.tripsOf(player.getUUID()).isEmpty());
            if (player.isSpectator()) continue;
            ChunkPos c = player.chunkPosition();
            int r = walkRadius(player);
            // discover resolves the team ledger, so a shared map gains the walker's chunks.
            maps.discover(player.getUUID(), player.level().dimension().identifier().toString(),
                    c.x() - r, c.z() - r, c.x() + r, c.z() + r);
        }
        long now = AllayRepairs.now(server);
        for (Trip trip : maps.trips) {
            double progress = trip.progress(now);
            // Trips whose sweep has not begun do nothing.
            if (progress <= 0.0) continue;
            /* Notes inside the bands swept so far are filed during the
             * flight. */
            List<double[]> seen = trip.path().seen(progress);
            maps.handNotes(server, trip, seen);

            /* Sketching where they've covered: everything inside the band */
            for (double[] band : seen) {
                int cx0 = Math.max(trip.x0, Mth.floor(band[0]) >> 4);
                int cz0 = Math.max(trip.z0, Mth.floor(band[1]) >> 4);
                // A band's far edge counts as exclusive: ceil minus one, then shift. The minus
                // binds before the shift. For a band from 10.5 to 32.0 this gives chunks 0 to 1,
                // not 0 to 2. The result is clamped to the dispatched patch.
                int cx1 = Math.min(trip.x1, Mth.ceil(band[2]) - 1 >> 4);
                int cz1 = Math.min(trip.z1, Mth.ceil(band[3]) - 1 >> 4);
                if (cx1 >= cx0 && cz1 >= cz0) {
                    trip.found += maps.discover(trip.owner, trip.dimension, cx0, cz0, cx1, cz1);
                }
            }
        }
        // Finished trips are taken out with the iterator first and brought home afterwards, so the
        // list is never changed mid-loop.
        Iterator<Trip> it = maps.trips.iterator();
        List<Trip> done = new ArrayList<>();
        while (it.hasNext()) {
            Trip trip = it.next();
            if (now >= trip.back) {
                it.remove();
                done.add(trip);
            }
        }
        if (!done.isEmpty()) {
            maps.setDirty();
            for (Trip trip : done) maps.comeBack(server, trip);
        }
    }
}
