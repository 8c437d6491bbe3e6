package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.TripSketches;
import com.renronix.allayfolks.client.screen.CartographerScreen;
import com.renronix.allayfolks.colony.AllayMaps;
import com.renronix.allayfolks.colony.AllayRepairs;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.colony.ComponentJson;
import com.renronix.allayfolks.colony.MapSharing;
import com.renronix.allayfolks.colony.MapSurface;
import com.renronix.allayfolks.colony.TripPath;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.item.PocketMapItem;

import io.netty.buffer.ByteBuf;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * A cartographer's server side: biome sampling for map views on the server
 * thread within a tick budget, height reads on a small thread pool, trip data
 * and structure notes.
 */
@EventBusSubscriber(modid = "allayfolks")
public final class CartographerMap {
    /** Block width of one cell at each scale. */
    public static final int[] SCALES = {4, 8, 16, 32, 64, 128, 256};

    /** The most cells one view may ask for. */
    public static final int MAX_CELLS = 40_960;

    /** Sampling time per server tick, shared between all running views. */
    private static final long NANOS_PER_TICK = 4_000_000L;

    /** How far up to re-sample when the surface is underground. */
    private static final int CAVE_STEP = 48;

    /**
     * The most times the biome is re-read further up.
     */
    private static final int CAVE_TRIES = 4;

    /** The allay id a pocket map's view uses. */
    public static final int POCKET = -1;

    /** The allay id a frame's view uses. */
    public static final int FRAME = -2;

    /** How far a frame's view centre may be from the player, in blocks. */
    private static final double FRAME_REACH = 160;

    /** The most notes one trip may bring. */
    public static final int NOTES_PER_TRIP = 40;

    /** The height word for a cell whose dimension gets no heights. */
    public static final int NO_HEIGHT = 1;

    /** Added to a height so it is stored above zero. */
    public static final int HEIGHT_OFFSET = 1024;

    /** How many threads read heights off the server thread. */
    private static final int HEIGHT_THREADS = Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() / 2));

    /** Cells one heightmap task reads. */
    private static final int HEIGHT_BATCH = 24;

    /**
     * This pool is shared by height batches and trip scans. Its threads are daemons, so they never
     * keep the JVM alive.
     */
    private static final ExecutorService HEIGHTS = Executors.newFixedThreadPool(HEIGHT_THREADS, task -> {
        Thread thread = new Thread(task, "allayfolks-map-heights");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * This map is not synchronised. The handlers here touch it only on the server thread, through
     * enqueueWork and the server tick event. A player's frame view and other view are kept under
     * separate keys and run side by side.
     */
    private static final Map<Key, Job> JOBS = new HashMap<>();

    private CartographerMap() {
    }

    /** The trips of the player's allays, with the player's map notes and team, for the map page. */
    public static CompoundTag trips(ServerPlayer player) {
        AllayRoster roster = AllayRoster.get(player.level().getServer());
        ListTag list = new ListTag();
        for (AllayMaps.Trip trip : AllayMaps.get(player.level().getServer()).tripsOf(player.getUUID())) {
            CompoundTag tag = new CompoundTag();
            tag.store("Id", UUIDUtil.CODEC, trip.allay);
            CompoundTag info = roster.infoOf(trip.allay);
            if (info != null) {
                tag.putString("Type", info.getStringOr("Type", ""));
                tag.put("Look", info.getCompoundOrEmpty("Look").copy());
                Component name = ComponentJson.fromJson(info.getStringOr("Name", ""), player.registryAccess());
                tag.putString("Name", name == null ? "" : name.getString());
            }
            tag.putString("Dim", trip.dimension());
            tag.putIntArray("Area", new int[]{trip.x0, trip.z0, trip.x1, trip.z1});
            // The route the allay flies; the end is missing when it has none yet.
            TripPath path = trip.path();
            tag.putDouble("FromX", path.from()[0]);
            tag.putDouble("FromZ", path.from()[1]);
            // The end point is left out while the path has none.
            if (path.to() != null) {
                tag.putDouble("ToX", path.to()[0]);
                tag.putDouble("ToZ", path.to()[1]);
            }

            tag.putInt("Sight", trip.sight);
            tag.putLong("Start", trip.start);
            tag.putLong("FlyEnd", trip.flyEnd);
            list.add(tag);
        }
        CompoundTag data = new CompoundTag();
        data.put("Trips", list);
        // The player's map notes.
        AllayMaps maps = AllayMaps.get(player.level().getServer());
        data.put("Notes", maps.notesOf(player.getUUID()));
        // The names of the other players sharing this map.
        ListTag team = new ListTag();
        // Without a shared map, the team list is sent empty.
        if (maps.sharedMap(player.getUUID()) != null) {
            for (UUID member : maps.sharing(player.getUUID())) {
                if (!member.equals(player.getUUID())) {
                    Optional<NameAndId> profile = player.level().getServer().services().nameToIdCache().get(member);
                    // A member whose name is not cached is shown as "?".
                    team.add(StringTag.valueOf(profile.map(NameAndId::name).orElse("?")));
                }
            }
        }
        data.put("Team", team);
        // The server clock the trip times are read against.
        data.putLong("Clock", AllayRepairs.now(player.level().getServer()));
        return data;
    }

    static void register(PayloadRegistrar registrar) {
        MapSharing.register(registrar);
        registrar.playToServer(View.TYPE, View.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                view(player, payload);
            }
        }));
        // Quote: what a trip over the area would cost, answered only for the player's own allay.
        registrar.playToServer(Quote.TYPE, Quote.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                    && CartographerPayloads.mine(player, payload.allay()) != null) {
                // The corners are sorted before quoting. The reply echoes them as sent, so the
                // client can match it to its request.
                int[] area = {Math.min(payload.x0(), payload.x1()), Math.min(payload.z0(), payload.z1()),
                        Math.max(payload.x0(), payload.x1()), Math.max(payload.z0(), payload.z1())};
                int[] quote = AbstractModAllay.quoteTrip(player, area);
                PacketDistributor.sendToPlayer(player, new Quoted(payload.x0(), payload.z0(), payload.x1(), payload.z1(),
                        quote == null ? -1 : quote[0], quote == null ? 0 : quote[1], quote == null ? 0 : quote[2]));
            }
        }));
        registrar.playToServer(TripsAsk.TYPE, TripsAsk.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player, new Trips(trips(player)));
            }
        }));
        registrar.playToClient(Trips.TYPE, Trips.CODEC, (payload, context) -> context.enqueueWork(() ->
                TripSketches.receive(payload.data())));
        registrar.playToClient(Quoted.TYPE, Quoted.CODEC, (payload, context) -> context.enqueueWork(() ->
                CartographerScreen.receiveQuote(payload)));
        registrar.playToClient(Cells.TYPE, Cells.CODEC, (payload, context) -> context.enqueueWork(() ->
                CartographerScreen.receiveCells(payload.dimension(), payload.scale(), payload.data())));
    }

    /**
     * Marking the job as dropped is what stops its batches on the pool threads. Removing it from
     * JOBS alone would not.
     */
    private static void drop(@Nullable Job job) {
        if (job != null) {
            job.dropped = true;
        }
    }

    // -- Sampling --

    /** Accepts a new view and starts sampling it, or drops the old one. */
    public static void view(ServerPlayer player, View view) {
        // An id that cannot be parsed gives a null level, which drops the view.
        net.minecraft.resources.Identifier location = net.minecraft.resources.Identifier.tryParse(view.dimension());
        ServerLevel level = location == null ? null
                : player.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, location));
        // A frame's view must be in the player's dimension and centred near them.
        boolean frame = view.allay() == FRAME;
        Key key = new Key(player.getUUID(), frame);
        // This is the view's centre in blocks. With x0 = 10, w = 20 and scale 16, it is (10 + 10)
        // * 16 = 320.
        double px = (view.x0() + view.w() / 2.0) * view.scale();
        double pz = (view.z0() + view.h() / 2.0) * view.scale();
        boolean ok = frame
                ? level == player.level()
                && Math.abs(px - player.getX()) < FRAME_REACH && Math.abs(pz - player.getZ()) < FRAME_REACH
                // A pocket map works only while carried, in the player's own dimension.
                : view.allay() == POCKET
                ? PocketMapItem.carried(player) && level == player.level()
                : CartographerPayloads.mine(player, view.allay()) != null;
        if (!ok || level == null || CartographerDestinations.isHidden(location) || !isScale(view.scale())
                || view.w() <= 0 || view.h() <= 0 || view.w() * view.h() > MAX_CELLS) {
            // An invalid view also ends the player's running view of the same kind, frame or not.
            drop(JOBS.remove(key));
            return;
        }
        int[] same = {view.scale(), view.x0(), view.z0(), view.w(), view.h()};
        Job running = JOBS.get(key);
        // If the same view is sent again while it is still running, it is ignored. A finished view
        // sent again is sampled afresh.
        if (running != null && running.level == level && Arrays.equals(running.view, same) && !running.finished()) {
            return;
        }
        BitSet wanted = BitSet.valueOf(view.wanted());
        // Only wanted cells the player has discovered are sampled.
        List<int[]> cells = new ArrayList<>();
        AllayMaps maps = AllayMaps.get(player.level().getServer());
        // Bits past w * h are skipped. A wanted array shorter than the view just leaves the
        // remaining cells unsampled.
        for (int i = wanted.nextSetBit(0); i >= 0 && i < view.w() * view.h(); i = wanted.nextSetBit(i + 1)) {
            int cx = view.x0() + i % view.w();
            int cz = view.z0() + i / view.w();
            if (discovered(maps, player.getUUID(), view.dimension(), cx, cz, view.scale())) {
                cells.add(new int[] {cx, cz});
            }
        }
        // Nearest the view's centre first, so what the player looks at arrives first.
        double mx = view.x0() + view.w() / 2.0;
        double mz = view.z0() + view.h() / 2.0;
        // Cells are ranked by the distance from their centre (+0.5) to the view's centre, measured
        // in cells.
        cells.sort(Comparator.comparingDouble(c -> (c[0] + 0.5 - mx) * (c[0] + 0.5 - mx)
                + (c[1] + 0.5 - mz) * (c[1] + 0.5 - mz)));
        // The cells are flattened to x, z pairs, so cell i sits at indices 2i and 2i + 1.
        int[] flat = new int[cells.size() * 2];
        for (int i = 0; i < cells.size(); i++) {
            flat[2 * i] = cells.get(i)[0];
            flat[2 * i + 1] = cells.get(i)[1];
        }
        Job job = new Job(level, view.scale(), flat);
        job.view = same;
        // The job this replaces is marked dropped, so its pending height batches stop early.
        drop(JOBS.put(key, job));
    }

    /**
     * Whether a cell's ground is known, judged by a sparse grid of the chunks
     * under it rather than by every chunk or by its centre alone.
     */
    public static boolean discovered(AllayMaps maps, UUID owner, String dimension, int cx, int cz, int scale) {
        // chunks is the cell's width in chunks, and step spaces about four samples along each
        // side. At scale 256 there are 16 chunks and a step of 4, so dx and dz take 2, 6, 10 and
        // 14: 16 of the 256 chunks are tested. At scale 64, all 16 chunks are tested. Scales of 16
        // and below test one chunk.
        int chunks = Math.max(1, scale / 16);
        int step = Math.max(1, chunks / 4);
        // floorDiv keeps negative cells in the right chunk. Cell -1 at scale 4 covers blocks
        // -4..-1, which lie in chunk -1, not chunk 0.
        int x0 = Math.floorDiv(cx * scale, 16);
        int z0 = Math.floorDiv(cz * scale, 16);
        for (int dx = step / 2; dx < chunks; dx += step) {
            for (int dz = step / 2; dz < chunks; dz += step) {
                if (maps.isDiscovered(owner, dimension, x0 + dx, z0 + dz)) {
                    return true;
                }
            }
        }
        // Cells smaller than a chunk also check the chunk under their centre.
        return scale < 16 && maps.isDiscovered(owner, dimension,
                Math.floorDiv(cx * scale + scale / 2, 16), Math.floorDiv(cz * scale + scale / 2, 16));
    }

    /** Drops a player's running view, frames aside. */
    public static void stop(ServerPlayer player) {
        // Only the non-frame view is stopped. A frame view keeps running until it is replaced,
        // becomes invalid, or the player leaves.
        drop(JOBS.remove(new Key(player.getUUID(), false)));
    }

    /**
     * Only the exact block widths in SCALES are accepted.
     */
    public static boolean isScale(int scale) {
        for (int s : SCALES) {
            if (s == scale) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        if (JOBS.isEmpty()) {
            return;
        }
        // The tick's sampling time is split between the running views.
        long share = NANOS_PER_TICK / JOBS.size();
        Iterator<Map.Entry<Key, Job>> iterator = JOBS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, Job> entry = iterator.next();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey().player());
            Job job = entry.getValue();
            if (player == null) {
                drop(job);
                iterator.remove();
                continue;
            }
            IntArrayList out = new IntArrayList();
            sample(job, share, out);
            // Heightmaps resolve off the server thread: gather whatever they have finished.
            for (int[] batch = job.done.poll(); batch != null; batch = job.done.poll()) {
                out.addElements(out.size(), batch);
            }
            if (!out.isEmpty()) {
                PacketDistributor.sendToPlayer(player, new Cells(job.level.dimension().identifier().toString(),
                        job.scale, out.toIntArray()));
            }
            // A job is done only when every height batch has been queued, none is still running,
            // and none is waiting to be sent.
            if (job.finished()) {
                if (!FMLEnvironment.isProduction()) {
                    AllayFolks.LOGGER.debug("allayfolks map: {} cells in {} ms",
                            job.cells.length / 2, (System.nanoTime() - job.started) / 1_000_000);
                }
                iterator.remove();
            }
        }
    }

    private static void sample(Job job, long nanos, IntArrayList out) {
        BiomeSource source = CartographerDestinations.biomeSource(job.level);
        Climate.Sampler sampler = job.level.getChunkSource().randomState()
                .createClimateSampler(SamplerContext.EMPTY_UNCACHED);
        Registry<Biome> registry = job.level.registryAccess().lookupOrThrow(Registries.BIOME);
        long end = System.nanoTime() + nanos;
        int n = job.cells.length / 2;
        // Dimensions with a ceiling get no heights. Their cells carry NO_HEIGHT straight away.
        boolean heights = !job.level.dimensionType().hasCeiling();
        while (job.next < n && System.nanoTime() < end) {
            // next is advanced before sampling, so a cell that throws is not retried on the next
            // tick.
            int i = job.next++;
            int cx = job.cells[2 * i];
            int cz = job.cells[2 * i + 1];
            Holder<Biome> biome = surfaceBiome(job.level, source, sampler,
                    cx * job.scale + job.scale / 2, cz * job.scale + job.scale / 2);
            out.add(cx);
            out.add(cz);
            out.add(registry.getId(biome.value()));
            // 0 while a height is still to come; NO_HEIGHT where none will be.
            out.add(heights ? 0 : NO_HEIGHT);
        }
        if (!heights) {
            // With no heights to read, nextHeight follows next, so finished() can become true once
            // the biomes are done.
            job.nextHeight = job.next;
            return;
        }
        // Heights are read in batches only once every biome has been sent.
        while (job.next >= n && job.nextHeight < n && job.inFlight.get() < HEIGHT_THREADS * 2) {
            int from = job.nextHeight;
            int to = Math.min(n, from + HEIGHT_BATCH);
            job.nextHeight = to;
            job.inFlight.incrementAndGet();
            HEIGHTS.execute(() -> {
                try {
                    // A dropped view's queued batches still run, but they do no sampling.
                    if (!job.dropped) {
                        job.done.add(heights(job, source, sampler, registry, from, to));
                    }
                } catch (RuntimeException e) {
                    AllayFolks.LOGGER.debug("allayfolks map: a height batch failed", e);
                } finally {
                    // This decrement runs in finally, so a failed or skipped batch still lets
                    // finished() become true. Otherwise the job would stay in JOBS for good.
                    job.inFlight.decrementAndGet();
                }
            });
        }
    }

    /** Heightmaps for a range of cells, off the server thread. */
    private static int[] heights(Job job, BiomeSource source, Climate.Sampler sampler,
            Registry<Biome> registry, int from, int to) {
        int[] out = new int[(to - from) * 4];
        MapSurface surface = MapSurface.current();
        String dimension = job.level.dimension().identifier().toString();
        // This loop also stops partway once the job is dropped, so a replaced view does not keep
        // the pool busy.
        for (int i = from; i < to && !job.dropped; i++) {
            int cx = job.cells[2 * i];
            int cz = job.cells[2 * i + 1];
            int x = cx * job.scale + job.scale / 2;
            int z = cz * job.scale + job.scale / 2;
            int height = surfaceHeight(job.level, x, z);
            // The biome just under the ground, not at sea level.
            Holder<Biome> biome = surfaceBiome(job.level, source, sampler, x, z, Math.max(height - 1, job.level.getSeaLevel()));
            int k = (i - from) * 4;
            out[k] = cx;
            out[k + 1] = cz;
            out[k + 2] = registry.getId(biome.value());
            // Low 16 bits: the offset height; the bits above: the surface colour, 0 when unknown.
            int colour = surface == null ? 0 : surface.colourAt(dimension, x, z);
            // The height is clamped to -1022..4000 and then offset, so the low 16 bits hold
            // 2..5024: never 0 (pending) or NO_HEIGHT (1), and always below 65536. For example,
            // height 64 becomes 1088, and a colour of 5 makes the word 1088 | 5 << 16. Addition
            // binds tighter than the bitwise or, so the offset is applied before the colour is
            // merged in.
            out[k + 3] = Mth.clamp(height, -HEIGHT_OFFSET + 2, 4000) + HEIGHT_OFFSET | (colour << 16);
        }
        return out;
    }

    // -- Structures --

    /**
     * Notes on the structures placed and the rare biomes found in a square of
     * chunks, at most {@link #NOTES_PER_TRIP}. Structures are judged by their
     * placement and biome, whether they have generated or not.
     */
    public static List<CompoundTag> scan(ServerLevel level, int x0, int z0, int x1, int z1) {
        List<CompoundTag> notes = new ArrayList<>();
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        BiomeSource source = CartographerDestinations.biomeSource(level);
        Climate.Sampler sampler = level.getChunkSource().randomState()
                .createClimateSampler(SamplerContext.EMPTY_UNCACHED);
        Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        String dimension = level.dimension().identifier().toString();
        // Each rare biome is noted once per scan.
        Set<String> biomes = new HashSet<>();
        for (int cx = x0; cx <= x1 && notes.size() < NOTES_PER_TRIP; cx++) {
            for (int cz = z0; cz <= z1 && notes.size() < NOTES_PER_TRIP; cz++) {
                // The chunk's biome is sampled at most once, and only when needed.
                Holder<Biome> biome = null;
                for (Holder<StructureSet> set : state.possibleStructureSets()) {
                    // Placement is decided from the seed alone, so chunks that were never
                    // generated can still be tested.
                    if (!set.value().placement().isStructureChunk(state, cx, cz)) {
                        continue;
                    }
                    if (biome == null) {
                        biome = surfaceBiome(level, source, sampler, cx * 16 + 8, cz * 16 + 8);
                    }
                    for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
                        // Only the first structure in the set that may spawn in this biome is
                        // noted, then the set is left.
                        if (entry.structure().value().biomes().contains(biome)) {
                            Identifier id = structures.getKey(entry.structure().value());
                            if (id != null && !CartographerDestinations.isHidden(id)) {
                                notes.add(note(dimension, cx * 16 + 8, cz * 16 + 8, 1, id));
                            }
                            break;
                        }
                    }
                }
                // Biomes are judged at one chunk in sixteen.
                if ((cx & 3) == 0 && (cz & 3) == 0) {
                    Holder<Biome> here = biome != null ? biome
                            : surfaceBiome(level, source, sampler, cx * 16 + 8, cz * 16 + 8);
                    Optional<ResourceKey<Biome>> key = here.unwrapKey();
                    if (here.is(Tags.Biomes.IS_RARE) && key.isPresent()
                            && biomes.add(key.get().identifier().toString())
                            && !CartographerDestinations.isHidden(key.get().identifier())) {
                        notes.add(note(dimension, cx * 16 + 8, cz * 16 + 8, 0, key.get().identifier()));
                    }
                }
            }
        }
        return notes;
    }

    private static CompoundTag note(String dimension, int x, int z, int kind, net.minecraft.resources.Identifier id) {
        CompoundTag note = new CompoundTag();
        note.putString("Dim", dimension);
        note.putInt("X", x);
        note.putInt("Z", z);
        note.putInt("K", kind);
        note.putString("Id", id.toString());
        return note;
    }

    /**
     * Scans a trip's area of chunks off the server thread and hands the notes
     * to {@code done}, or an empty list if the scan fails.
     */
    public static void notesFor(ServerLevel level, int[] area, Consumer<List<CompoundTag>> done) {
        HEIGHTS.execute(() -> {
            try {
                done.accept(scan(level, area[0], area[1], area[2], area[3]));
            } catch (RuntimeException e) {
                AllayFolks.LOGGER.debug("allayfolks map: a trip's scan failed", e);
                // done is called exactly once, with an empty list if the scan throws.
                done.accept(List.of());
            }
        });
    }

    /** The generated ground height at a point. */
    public static int surfaceHeight(ServerLevel level, int x, int z) {
        // The height comes from the generator's noise rather than from a loaded chunk, so the
        // point does not need to be generated.
        return level.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                level, level.getChunkSource().randomState());
    }

    /** The biome at a point from sea level, stepping up out of caves. */
    public static Holder<Biome> surfaceBiome(ServerLevel level, BiomeSource source, Climate.Sampler sampler, int x, int z) {
        return surfaceBiome(level, source, sampler, x, z, level.getSeaLevel());
    }

    /** The biome at a point from the height given, stepping up out of caves. */
    public static Holder<Biome> surfaceBiome(ServerLevel level, BiomeSource source, Climate.Sampler sampler,
            int x, int z, int from) {
        // The starting height is clamped into the world's vertical range.
        int y = Math.max(level.getMinY(), Math.min(from, level.getMaxY()));
        Holder<Biome> biome = source.createResolver(sampler)
                .getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z));
        // A cave's biome is not the forest above it: step up to the surface.
        for (int i = 0; i < CAVE_TRIES && (biome.is(Tags.Biomes.IS_CAVE) || biome.is(Tags.Biomes.IS_UNDERGROUND)); i++) {
            y += CAVE_STEP;
            // Stop once the next read would be above the top of the world. The last biome read is
            // returned, even if it is still a cave.
            if (y >= level.getMaxY() + 1) {
                break;
            }
            biome = source.createResolver(sampler)
                    .getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z));
        }
        return biome;
    }

    /** Whether the map is still being sampled for this player. */
    public static boolean isSampling(ServerPlayer player) {
        // Frame views are not counted.
        return JOBS.containsKey(new Key(player.getUUID(), false));
    }

    // -- Network --

    /**
     * The part of the map a player is looking at, with a bit set in
     * {@code wanted} for each cell still to be drawn. Bits beyond the view's
     * cells are ignored.
     */
    public record View(int allay, String dimension, int scale, int x0, int z0, int w, int h, long[] wanted)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<View> TYPE = new CustomPacketPayload.Type<>(
                com.renronix.allayfolks.AllayFolks.id("cartographer_map_view"));

        public static final StreamCodec<ByteBuf, View> CODEC = new StreamCodec<>() {
            @Override
            public View decode(ByteBuf buf) {
                int allay = ByteBufCodecs.VAR_INT.decode(buf);
                String dimension = ByteBufCodecs.stringUtf8(256).decode(buf);
                int scale = ByteBufCodecs.VAR_INT.decode(buf);
                int x0 = ByteBufCodecs.INT.decode(buf);
                int z0 = ByteBufCodecs.INT.decode(buf);
                int w = ByteBufCodecs.VAR_INT.decode(buf);
                int h = ByteBufCodecs.VAR_INT.decode(buf);
                // Cap the length read from the wire to what the largest view needs.
                int n = Math.min(ByteBufCodecs.VAR_INT.decode(buf), MAX_CELLS / 64 + 1);
                long[] wanted = new long[n];
                for (int i = 0; i < n; i++) {
                    wanted[i] = buf.readLong();
                }
                return new View(allay, dimension, scale, x0, z0, w, h, wanted);
            }

            @Override
            public void encode(ByteBuf buf, View view) {
                ByteBufCodecs.VAR_INT.encode(buf, view.allay());
                ByteBufCodecs.stringUtf8(256).encode(buf, view.dimension());
                ByteBufCodecs.VAR_INT.encode(buf, view.scale());
                ByteBufCodecs.INT.encode(buf, view.x0());
                ByteBufCodecs.INT.encode(buf, view.z0());
                ByteBufCodecs.VAR_INT.encode(buf, view.w());
                ByteBufCodecs.VAR_INT.encode(buf, view.h());
                ByteBufCodecs.VAR_INT.encode(buf, view.wanted().length);
                for (long l : view.wanted()) {
                    buf.writeLong(l);
                }
            }
        };

        @Override
        public CustomPacketPayload.Type<View> type() {
            return TYPE;
        }
    }

    /**
     * Cells of the map, as a flat run of {@code [cellX, cellZ, biomeId, height]}.
     *
     * <p>The height word is 0 while a height is still to come, {@link #NO_HEIGHT}
     * where none will be, and otherwise the height plus {@link #HEIGHT_OFFSET} in
     * its low 16 bits with the surface colour above.
     */
    public record Cells(String dimension, int scale, int[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Cells> TYPE = new CustomPacketPayload.Type<>(
                com.renronix.allayfolks.AllayFolks.id("cartographer_map_cells"));

        public static final StreamCodec<ByteBuf, Cells> CODEC = new StreamCodec<>() {
            @Override
            public Cells decode(ByteBuf buf) {
                String dimension = ByteBufCodecs.stringUtf8(256).decode(buf);
                int scale = ByteBufCodecs.VAR_INT.decode(buf);
                // Cap what can be read, not what was asked.
                int n = Math.min(ByteBufCodecs.VAR_INT.decode(buf), MAX_CELLS * 4);
                int[] data = new int[n];
                for (int i = 0; i < n; i++) {
                    data[i] = buf.readInt();
                }
                return new Cells(dimension, scale, data);
            }

            @Override
            public void encode(ByteBuf buf, Cells cells) {
                ByteBufCodecs.stringUtf8(256).encode(buf, cells.dimension());
                ByteBufCodecs.VAR_INT.encode(buf, cells.scale());
                ByteBufCodecs.VAR_INT.encode(buf, cells.data().length);
                for (int i : cells.data()) {
                    buf.writeInt(i);
                }
            }
        };

        @Override
        public CustomPacketPayload.Type<Cells> type() {
            return TYPE;
        }
    }

    /** Asks the server for the player's trips. */
    public record TripsAsk() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TripsAsk> TYPE = new CustomPacketPayload.Type<>(
                com.renronix.allayfolks.AllayFolks.id("map_trips_ask"));
        public static final StreamCodec<ByteBuf, TripsAsk> CODEC = StreamCodec.unit(new TripsAsk());

        @Override
        public CustomPacketPayload.Type<TripsAsk> type() {
            return TYPE;
        }
    }

    /** The player's trips, notes and team, as built by {@link #trips}. */
    public record Trips(CompoundTag data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Trips> TYPE = new CustomPacketPayload.Type<>(
                com.renronix.allayfolks.AllayFolks.id("map_trips"));
        public static final StreamCodec<ByteBuf, Trips> CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Trips::data, Trips::new);

        @Override
        public CustomPacketPayload.Type<Trips> type() {
            return TYPE;
        }
    }

    /**
     * Asks what a trip over the rectangle would cost. Either pair of corners may be the smaller
     * one.
     */
    public record Quote(int allay, int x0, int z0, int x1, int z1) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Quote> TYPE = new CustomPacketPayload.Type<>(
                com.renronix.allayfolks.AllayFolks.id("cartographer_map_quote"));

        public static final StreamCodec<ByteBuf, Quote> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Quote::allay,
                ByteBufCodecs.INT, Quote::x0, ByteBufCodecs.INT, Quote::z0,
                ByteBufCodecs.INT, Quote::x1, ByteBufCodecs.INT, Quote::z1, Quote::new);

        @Override
        public CustomPacketPayload.Type<Quote> type() {
            return TYPE;
        }
    }

    /** What an allay would charge, and how long it needs. {@code chunks} is -1 when no quote was given. */
    public record Quoted(int x0, int z0, int x1, int z1, int chunks, int cost, int seconds)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Quoted> TYPE = new CustomPacketPayload.Type<>(
                com.renronix.allayfolks.AllayFolks.id("cartographer_map_quoted"));

        public static final StreamCodec<ByteBuf, Quoted> CODEC = new StreamCodec<>() {
            @Override
            public Quoted decode(ByteBuf buf) {
                return new Quoted(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                        buf.readInt(), buf.readInt(), buf.readInt());
            }

            @Override
            public void encode(ByteBuf buf, Quoted q) {
                buf.writeInt(q.x0()).writeInt(q.z0()).writeInt(q.x1()).writeInt(q.z1())
                        .writeInt(q.chunks()).writeInt(q.cost()).writeInt(q.seconds());
            }
        };

        @Override
        public CustomPacketPayload.Type<Quoted> type() {
            return TYPE;
        }
    }

    /**
     * Each player has at most one frame view and one other view, tracked separately.
     */
    private record Key(java.util.UUID player, boolean frame) {
    }

    /**
     * A view being sampled: the cells to test, where it has got to, and the
     * heightmaps that come back off the server thread.
     */
    private static final class Job {
        final ServerLevel level;
        final int scale;
        final int[] cells;
        int next;
        /** The cell the heightmaps have been asked about up to. */
        int nextHeight;
        /**
         * The server thread raises this count and the pool threads lower it.
         */
        final AtomicInteger inFlight = new AtomicInteger();
        final Queue<int[]> done = new ConcurrentLinkedQueue<>();
        /**
         * This is volatile because the pool threads read it while the server thread sets it.
         */
        volatile boolean dropped;

        Job(ServerLevel level, int scale, int[] cells) {
            this.level = level;
            this.scale = scale;
            this.cells = cells;
        }
        /**
         * This is used only for the debug timing log.
         */
        final long started = System.nanoTime();

        boolean finished() {
            return nextHeight >= cells.length / 2 && inFlight.get() == 0 && done.isEmpty();
        }

        /**
         * The empty default never equals a real five-element view, so a new job is never mistaken
         * for a repeat.
         */
        int[] view = new int[0];
    }
}
