/*
 * Keeps, for each chunk, the positions of log blocks that players placed one at a time, so other
 * code can ask isPlayerPlaced to tell them apart from natural logs. The event handlers add a
 * position when a player places a log, and drop it when a log there breaks or a multi-block
 * placement replaces that spot. The set persists with the chunk through the codec below.
 */
package com.renronix.allayfolks.entity.job;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Tracks player-placed logs via a chunk data attachment.
 * <p>
 * Each chunk keeps a set of block-position longs, which is serialized with the chunk.
 */
public final class PlacedLogs {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "allayfolks");

    // Stored as a list of longs, read back into a mutable HashSet.
    private static final Codec<Set<Long>> CODEC = Codec.LONG.listOf().xmap(HashSet::new, List::copyOf);

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Set<Long>>> PLAYER_PLACED_LOGS =
            ATTACHMENT_TYPES.register("placed_logs",
                    () -> AttachmentType.builder(HashSet<Long>::new)
                            .serialize(CODEC)
                            .build());

    private PlacedLogs() {}

    public static boolean isPlayerPlaced(Level level, BlockPos pos) {
        ChunkAccess chunk = level.getChunk(pos);
        // Checking hasData first avoids getData attaching a new empty set to a chunk that only has
        // to be read.
        return chunk.hasData(PLAYER_PLACED_LOGS) && chunk.getData(PLAYER_PLACED_LOGS).contains(pos.asLong());
    }

    /** Event handlers that keep the attachment set in sync with world state. */
    public static final class Events {
        @SubscribeEvent
        public void onPlace(BlockEvent.EntityPlaceEvent event) {
            // Multi-block placements never add a position; they only clear any record at each
            // replaced spot, whatever block is placed.
            if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
                for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                    update(event.getLevel(), snapshot.getPos(), false);
                }
            } else if (event.getEntity() instanceof Player && event.getPlacedBlock().is(BlockTags.LOGS)) {
                update(event.getLevel(), event.getPos(), true);
            }
        }

        @SubscribeEvent
        public void onBreak(BlockEvent.BreakEvent event) {
            if (event.getState().is(BlockTags.LOGS)) {
                update(event.getLevel(), event.getPos(), false);
            }
        }

        private static void update(LevelAccessor level, BlockPos pos, boolean placed) {
            // Tracking happens only on the server side.
            if (level.isClientSide()) return;
            ChunkAccess chunk = level.getChunk(pos);
            // Don't create an empty attachment just to record a natural-log break.
            if (!placed && !chunk.hasData(PLAYER_PLACED_LOGS)) return;
            Set<Long> logs = chunk.getData(PLAYER_PLACED_LOGS);
            // add and remove return false for a duplicate place or a position not in the set, so
            // the chunk is only marked for saving when the set really changes.
            boolean changed = placed ? logs.add(pos.asLong()) : logs.remove(pos.asLong());
            if (changed) chunk.setUnsaved(true);
        }
    }

}
