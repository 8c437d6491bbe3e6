package com.renronix.allayfolks.entity.job;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Remembers storage listings and container contents so they need not
 * be read again every beat.
 *
 * Per index: the counts found in each container and when each was
 * read, and the listing of the containers near a centre. Per level:
 * the instants positions last changed, which invalidate the records.
 */
public final class StorageIndex {

    /**
     * At 20 ticks a second, a listing lasts 30 seconds and a container record lasts 60.
     */
    static final int LIST_TICKS = 600;
    static final int REREAD_TICKS = 1200;
    /** Reach, in blocks, around a player closing a container within
     * which block entities are marked changed. */
    private static final int CLOSE_MARK = 7;

    /**
     * Counts per item for one container, and the game time at which they were read.
     */
    record Seen(Map<Item, Integer> counts, long readAt) {}

    private final Map<BlockPos, Seen> seen = new HashMap<>();
    private List<BlockPos> listed = List.of();
    /**
     * The null listedRound means the first call always lists. Together with listedBlocks starting
     * at -1, a fresh index never reuses anything.
     */
    private long listedAt = Long.MIN_VALUE;
    private @Nullable BlockPos listedRound;
    private int reads;
    private long listedBlocks = -1;


    /**
     * The storages inside the zone, nearest {@code from} first. The
     * listing is reused for the same centre for LIST_TICKS, unless a
     * block entity was placed or broken since it was made.
     */
    List<BlockPos> chests(ServerLevel level, BlockPos centre,
            Predicate<BlockPos> inZone, Predicate<BlockPos> isStorage,
            BlockPos from, int radius) {
        long now = level.getGameTime();
        // A listing stamped later than now is not reused, so a game time that goes backwards
        // forces a new listing.
        if (centre.equals(listedRound) && now - listedAt < LIST_TICKS
                && now >= listedAt && listedBlocks == blocksChanged) return listed;
        listedBlocks = blocksChanged;
        List<BlockPos> found = new ArrayList<>();
        // >> 4 floor-divides by 16 for negative coordinates too. Example: centre x 20 with radius
        // 8 scans chunk columns 0 and 1.
        for (int cx = (centre.getX() - radius) >> 4;
             cx <= (centre.getX() + radius) >> 4; cx++) {
            for (int cz = (centre.getZ() - radius) >> 4;
                 cz <= (centre.getZ() + radius) >> 4; cz++) {
                // getChunkNow loads nothing; containers in unloaded chunks are left out of the
                // listing.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                // Walks the loaded chunks' block entities rather than
                // every cell of the area.
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    BlockPos pos = blockEntity.getBlockPos();
                    if (blockEntity.isRemoved() || !inZone.test(pos)
                            || !isStorage.test(pos)) continue;
                    found.add(pos.immutable());
                }
            }
        }
        // Sorted by squared distance, which gives the same order as true distance.
        found.sort(Comparator.comparingDouble(pos -> pos.distSqr(from)));
        listed = found;
        listedAt = now;
        listedRound = centre.immutable();
        // Records of containers no longer listed are dropped.
        seen.keySet().retainAll(new HashSet<>(found));
        return found;
    }

    /**
     * One chest's contents: from memory when the record is fresh and
     * the chest unaltered since, otherwise read now and remembered.
     * No slot is written either way.
     */
    Map<Item, Integer> contents(ServerLevel level, BlockPos pos,
            Container container) {
        long now = level.getGameTime();
        Seen last = seen.get(pos);
        if (last != null && now >= last.readAt()
                && now - last.readAt() < REREAD_TICKS
                && !changedSince(level, pos, last.readAt())) return last.counts();
        Map<Item, Integer> counts = new HashMap<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) counts.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        seen.put(pos, new Seen(counts, now));
        reads++;
        return counts;
    }

    /** How many container reads have been made rather than served
     * from memory. */
    public int reads() {
        return reads;
    }

    /** Drops the record for a position, so the next look reads it
     * again. */
    void forget(BlockPos pos) {
        seen.remove(pos);
    }


    /** The game time each position was last marked changed, per
     * level. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Long>>
            CHANGED = new HashMap<>();
    /** How many block entities have been placed or broken; a change
     * invalidates listings. */
    private static long blocksChanged;

    private static boolean changedSince(ServerLevel level, BlockPos pos, long at) {
        Map<BlockPos, Long> touches = CHANGED.get(level.dimension());
        Long mark = touches == null ? null : touches.get(pos);
        // A change in the same tick as the read counts as after it.
        return mark != null && mark >= at;
    }

    /** Marks a position, and the other half of a double chest there,
     * as changed now. */
    public static void changed(Level level, BlockPos pos) {
        if (level.isClientSide()) return;
        Map<BlockPos, Long> touches = CHANGED.computeIfAbsent(
                level.dimension(), dim -> new HashMap<>());
        long now = level.getGameTime();
        // Pruning runs only once a level holds more than 4096 marks. A mark older than
        // REREAD_TICKS can never beat a record, since such records are read again anyway.
        if (touches.size() > 4096) {
            // Prune marks older than any record could be, or from the
            // future.
            touches.values().removeIf(t -> now - t > REREAD_TICKS || t > now);
        }
        touches.put(pos.immutable(), now);
        // A change to one half of a double chest changes what either
        // half reads.
        if (level instanceof ServerLevel server) {
            // The second half of a double chest gets the same timestamp, if there is one.
            BlockPos other = CollectorJob.otherHalf(server, pos);
            if (other != null) touches.put(other.immutable(), now);
        }
    }

    /**
     * Marks block entities changed when a player closes a container
     * near them, or when a block entity is placed or broken.
     */
    @EventBusSubscriber(modid = "allayfolks")
    public static final class Events {

        private Events() {}

        @SubscribeEvent
        public static void onClose(PlayerContainerEvent.Close event) {
            if (!(event.getEntity().level() instanceof ServerLevel level)) return;
            // Every block entity near the player is marked, whatever
            // container was closed.
            BlockPos at = event.getEntity().blockPosition();
            for (int cx = (at.getX() - CLOSE_MARK) >> 4;
                 cx <= (at.getX() + CLOSE_MARK) >> 4; cx++) {
                for (int cz = (at.getZ() - CLOSE_MARK) >> 4;
                     cz <= (at.getZ() + CLOSE_MARK) >> 4; cz++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                    if (chunk == null) continue;
                    for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                        BlockPos pos = blockEntity.getBlockPos();
                        // The chunk walk already bounds the area; this distance test only trims
                        // within those chunks.
                        if (pos.distManhattan(at) <= CLOSE_MARK + 14) {
                            changed(level, pos);
                        }
                    }
                }
            }
        }

        /** A placed block entity changes the listings. */
        @SubscribeEvent
        public static void onPlace(BlockEvent.EntityPlaceEvent event) {
            if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;
            if (event.getPlacedBlock().hasBlockEntity()) {
                // The counter is shared by every level, so a placement anywhere invalidates every
                // index's listing.
                blocksChanged++;
                changed(level, event.getPos());
            }
        }

        /** So does a broken one. */
        @SubscribeEvent
        public static void onBreak(BreakBlockEvent event) {
            if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;
            if (event.getState().hasBlockEntity()) {
                blocksChanged++;
                changed(level, event.getPos());
            }
        }
    }
}
