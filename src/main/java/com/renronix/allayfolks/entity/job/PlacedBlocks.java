/*
 * Keeps a set of packed block positions in each chunk, stored as a chunk attachment, under one of
 * three attachment types: logs, ores, or non-vanilla blocks set beside a log. Player place events
 * and markPlaced add positions, and break events and the blocks swapped out by a multi-place
 * remove them. The isPlaced queries only read a chunk's set. All writes go through Events.update,
 * which does nothing on the client and marks the chunk unsaved only when its set changed.
 */
package com.renronix.allayfolks.entity.job;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Remembers, per chunk, which logs and ores were placed by players, and which
 * non-vanilla blocks were placed next to logs.
 */
public final class PlacedBlocks {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "allayfolks");

    /**
     * Saved as a list of longs, but read back into a mutable HashSet so that update can add to it
     * and remove from it in place.
     */
    public static final Codec<Set<Long>> CODEC = Codec.LONG.listOf().xmap(HashSet::new, List::copyOf);

    /** the player-placed log positions, as packed block positions */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Set<Long>>> PLAYER_PLACED_LOGS = ATTACHMENT_TYPES.register("placed_logs", () -> AttachmentType.builder(
            (Supplier<Set<Long>>) (() -> new HashSet<>()))
            .serialize(CODEC.fieldOf("value"))
            .build()
    );
    /** the player-placed ore positions */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Set<Long>>> PLAYER_PLACED_ORES = ATTACHMENT_TYPES.register("placed_ores", () -> AttachmentType.builder(
            (Supplier<Set<Long>>) (() -> new HashSet<>()))
            .serialize(CODEC.fieldOf("value"))
            .build()
    );
    /** positions of non-vanilla blocks placed next to a log */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Set<Long>>> PLAYER_PLACED_ON_WOOD = ATTACHMENT_TYPES.register("placed_on_wood", () -> AttachmentType.builder(
            (Supplier<Set<Long>>) (() -> new HashSet<>()))
            .serialize(CODEC.fieldOf("value"))
            .build()
    );

    private PlacedBlocks() {}

    /** Is this an ore a player put down, rather than one the world grew? */
    public static boolean isPlacedOre(Level level, BlockPos pos) {
        return isPlaced(level, pos, PLAYER_PLACED_ORES);
    }

    public static boolean isPlacedOnWood(Level level, BlockPos pos) {
        return isPlaced(level, pos, PLAYER_PLACED_ON_WOOD);
    }

    /**
     * Unlike the event handler, this does not ask who placed the block. A log or ore goes only to
     * its own set, so it is never also recorded as on-wood.
     */
    public static void markPlaced(LevelAccessor level, BlockPos pos, BlockState state) {
        Supplier<AttachmentType<Set<Long>>> type = kind(state);
        if (type != null) {
            Events.update(level, pos, type, true);
        } else if (worthKeepingOnWood(level, pos, state)) {
            Events.update(level, pos, PLAYER_PLACED_ON_WOOD, true);
        }
    }

    /** Is this a log a player placed? */
    public static boolean isPlacedLog(Level level, BlockPos pos) {
        return isPlaced(level, pos, PLAYER_PLACED_LOGS);
    }

    private static boolean isPlaced(Level level, BlockPos pos, Supplier<AttachmentType<Set<Long>>> type) {
        // hasData is checked before getData so that a lookup never attaches an empty set to a
        // chunk that has none.
        ChunkAccess chunk = level.getChunk(pos);
        return chunk.hasData(type) && chunk.getData(type).contains(pos.asLong());
    }

    /** The attachment a placed block of this kind is recorded under, if it is one worth remembering. */
    private static Supplier<AttachmentType<Set<Long>>> kind(BlockState state) {
        // Logs are tested before ores, so a block in both groups is recorded as a log.
        if (state.is(BlockTags.LOGS)) return PLAYER_PLACED_LOGS;
        if (Ores.isOre(state)) return PLAYER_PLACED_ORES;
        return null;
    }

    private static boolean worthKeepingOnWood(LevelAccessor level, BlockPos pos, BlockState state) {
        // Vanilla blocks are ruled out, and so are dirt, sand, leaves and saplings from any
        // namespace. Of the rest, a block counts if any of its six neighbours is tagged as a log.
        // For example, a modded block placed on top of an oak log is kept, but a modded block with
        // no log beside it is not.
        if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft")
                || state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                || state.is(BlockTags.LEAVES) || state.is(BlockTags.SAPLINGS)) return false;
        for (Direction side : Direction.values()) {
            if (level.getBlockState(pos.relative(side)).is(BlockTags.LOGS)) return true;
        }
        return false;
    }

    public static final class Events {

        @SubscribeEvent
        public void onPlace(BlockEvent.EntityPlaceEvent event) {
            // a multi-place only clears the log and ore marks of the blocks it replaced
            if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
                for (var old : multi.getReplacedBlockSnapshots()) {
                    update(event.getLevel(), old.getPos(), PLAYER_PLACED_LOGS, false);
                    update(event.getLevel(), old.getPos(), PLAYER_PLACED_ORES, false);
                }
                // No new mark is added for a multi-place, even when a player placed it.
                return;
            }
            Supplier<AttachmentType<Set<Long>>> type = kind(event.getPlacedBlock());
            // Only placements by a Player are recorded. Blocks set down by any other entity leave
            // the sets unchanged.
            if (event.getEntity() instanceof Player && type != null) update(event.getLevel(), event.getPos(), type, true);
            else if (event.getEntity() instanceof Player && worthKeepingOnWood(event.getLevel(), event.getPos(), event.getPlacedBlock())) {
                update(event.getLevel(), event.getPos(), PLAYER_PLACED_ON_WOOD, true);
            }
        }

        @SubscribeEvent
        public void onBreak(BreakBlockEvent event) {
            Supplier<AttachmentType<Set<Long>>> type = kind(event.getState());
            // Removal runs for both sets, since the broken block may have been recorded as on-wood
            // whatever its kind is now. A removal from a chunk that has no set returns at once.
            if (type != null) update(event.getLevel(), event.getPos(), type, false);
            update(event.getLevel(), event.getPos(), PLAYER_PLACED_ON_WOOD, false);
        }

        /**
         * Adds or takes the position out of the chunk's set: a removal never
         * creates the set, and the chunk is marked unsaved only when the set
         * changed.
         */
        private static void update(LevelAccessor level, BlockPos pos, Supplier<AttachmentType<Set<Long>>> type, boolean added) {
            // Marks are kept on the server's chunks only.
            if (level.isClientSide()) return;
            ChunkAccess chunk = level.getChunk(pos);
            if (!added && !chunk.hasData(type)) return;
            Set<Long> logs = chunk.getData(type);
            // Set.add and Set.remove report whether the set changed. Adding a position twice, or
            // removing one that was never there, leaves the chunk's saved state alone.
            boolean changed = added ? logs.add(pos.asLong()) : logs.remove(pos.asLong());
            if (changed) chunk.markUnsaved();
        }
    }

}
