package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.event.ActionBar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Lets a player pick the chest an allay works from (for a live allay or an
 * occupant of its home), and moves or clears those picks when a chest is
 * broken or blown up.
 */
public class WorkChests {

    /**
     * 600 ticks, which is 30 seconds at 20 ticks per second.
     */
    private static final int CHOOSE_TICKS = 20 * 30;

    /** Max horizontal distance from the home to a work chest. */
    public static final int MAX_FROM_HOME = 32;

    private static final int MAX_FROM_HOME_VERTICAL = 16;

    /** Whether a chest position sits too far from its home to work from. */
    public static boolean tooFarFromHome(BlockPos home, BlockPos chest) {
        // Horizontal reach is a circle, not a square: dx=30, dz=20 gives about 36.06, which is
        // over 32 and so too far. Height is checked separately against 16.
        return Math.hypot(chest.getX() - home.getX(), chest.getZ() - home.getZ()) > MAX_FROM_HOME
                || Math.abs(chest.getY() - home.getY()) > MAX_FROM_HOME_VERTICAL;
    }

    private record Choosing(UUID allay, long until, @Nullable BlockPos home, Component job) {}

    /**
     * Keyed by player, so each player has at most one open picker and a new startChoosing replaces
     * it. An expired entry stays until that player's next click or logout.
     */
    private static final Map<UUID, Choosing> CHOOSING = new HashMap<>();

    /** Opens the picker for one allay (live entity or home occupant). */
    public static void startChoosing(ServerPlayer player, AbstractModAllay allay) {
        // Falls back to the display name when the allay has no roster job.
        Component job = allay.rosterJob() != null ? allay.rosterJob() : allay.getDisplayName();
        CHOOSING.put(player.getUUID(),
                new Choosing(allay.getUUID(), player.level().getGameTime() + CHOOSE_TICKS, allay.getHomePos(), job));
        ActionBar.countdown(player,
                secs -> Component.translatable("message.allayfolks.choose_work_chest", job, String.format("%02d", secs)),
                CHOOSE_TICKS, allay);
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        Choosing choosing = CHOOSING.get(player.getUUID());
        if (choosing == null) {
            return;
        }
        // Expiry is only checked here, on a click. A click on the tick equal to until is still
        // accepted.
        if (level.getGameTime() > choosing.until()) {
            CHOOSING.remove(player.getUUID());
            return;
        }
        BlockPos pos = event.getPos();
        // Clicks on anything that is not storage pass through normally and leave the picker open.
        if (!AllayJob.isStorage(level, pos)) {
            return;
        }
        // A picker click is never also a normal interaction.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // Either the live allay or, if it isn't loaded, its home. A live allay
        // must be managed by this player.
        Entity e = level.getEntity(choosing.allay());
        // Null when the allay is not loaded in this level.
        AbstractModAllay owned = e instanceof AbstractModAllay m ? m : null;

        // The home is only consulted when the allay is not loaded. On this path, the existence of
        // the home block entity is the only condition checked.
        AllayHomeBlockEntity homeBe = owned == null && choosing.home() != null
                && level.getBlockEntity(choosing.home()) instanceof AllayHomeBlockEntity h ? h : null;
        boolean owner = owned != null ? owned.mayManage(player) : homeBe != null;
        if (!owner) {
            // A failed ownership check ends the picker.
            CHOOSING.remove(player.getUUID());
            return;
        }
        // The home the reach limit measures from: the live allay knows it
        // best, the picker state is the fallback for occupants.
        BlockPos home = owned != null ? owned.getHomePos() : choosing.home();
        Component job = choosing.job();
        // Reach limit: a chest too far from the home is never accepted.
        if (home != null && tooFarFromHome(home, pos)) {
            ActionBar.countdown(player,
                    secs -> Component.translatable("message.allayfolks.work_chest_too_far",
                            job, MAX_FROM_HOME, String.format("%02d", secs)),
                    (int) (choosing.until() - level.getGameTime()), owned);
            return;
        }
        // Removed before the assignment, so a refused occupant update still ends the picker, with
        // no feedback.
        CHOOSING.remove(player.getUUID());

        if (owned != null) {
            owned.setWorkChest(pos);
            owned.triggerAnim("movement", "interact1");
        } else if (!homeBe.setOccupantWorkChest(choosing.allay(), pos)) {
            return;
        }
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 1.0,
                pos.getZ() + 0.5, 10, 0.4, 0.3, 0.4, 0.0);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.2f);
        if (owned != null) {
            ActionBar.say(player, owned,
                    Component.translatable("speech.allayfolks.work_chest_set"));
        } else {
            ActionBar.show(player,
                    Component.translatable("message.allayfolks.work_chest_set", job), pos);
        }
    }

    @SubscribeEvent
    public void onBreak(BreakBlockEvent event) {
        // A single break never takes both halves, so the other half of a double chest always
        // survives.
        if (event.getLevel() instanceof ServerLevel level && AllayJob.isStorage(level, event.getPos())) {
            chestGone(level, event.getPos(), event.getState(), Set.of());
        }
    }

    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Every blown storage block is handled, knowing the whole blast.
        Set<BlockPos> blown = new HashSet<>(event.getAffectedBlocks());
        for (BlockPos pos : blown) {
            BlockState state = level.getBlockState(pos);
            if (AllayJob.isStorage(level, pos)) {
                // Stored as a work chest, so it must not be a mutable position from the event
                // list.
                chestGone(level, pos.immutable(), state, blown);
            }
        }
    }

    /**
     * A chest position is going away: allays and homes working from it move
     * to the surviving half of a double chest, or are cleared.
     * {@code alsoGone} holds the other blocks removed at the same time.
     */
    private static void chestGone(ServerLevel level, BlockPos pos, BlockState state, Set<BlockPos> alsoGone) {
        BlockPos surviving = null;
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
            // If the blast also takes the other half, surviving stays null and the picks are
            // cleared.
            if (!alsoGone.contains(other)) {
                surviving = other;
            }
        }
        // Loaded allays working from this chest.
        List<AbstractModAllay> forget = level.getEntitiesOfClass(AbstractModAllay.class,
                new AABB(pos).inflate(MAX_FROM_HOME * 3), c -> pos.equals(c.getWorkChest()));
        for (AbstractModAllay gone : forget) {
            gone.setWorkChest(surviving);
        }
        // Every occupant default of every home loaded near the break.
        ChunkPos min = ChunkPos.containing(pos.offset(-MAX_FROM_HOME * 3, 0, -MAX_FROM_HOME * 3));
        ChunkPos max = ChunkPos.containing(pos.offset(MAX_FROM_HOME * 3, 0, MAX_FROM_HOME * 3));
        for (int cx = min.x(); cx <= max.x(); cx++) {
            for (int cz = min.z(); cz <= max.z(); cz++) {
                // Chunks that are not loaded return null and are not loaded here. Homes in them
                // keep the old position.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk != null) {
                    for (BlockEntity be : chunk.getBlockEntities().values()) {
                        if (be instanceof AllayHomeBlockEntity home) {
                            // A null surviving position clears the pick.
                            home.moveWorkChest(pos, surviving);
                        }
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops any open picker so the map does not keep players who have left.
        CHOOSING.remove(event.getEntity().getUUID());
    }
}
