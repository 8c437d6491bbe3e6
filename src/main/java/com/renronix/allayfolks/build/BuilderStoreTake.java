/*
 * Handles a client's request to fetch a builder allay's missing items from a storage block. handle
 * records the clicked block and game time per player, then calls take. take checks the allay, the
 * player's reach and rights, and fires a right-click event of its own so protection handlers can
 * cancel. It then moves the items still needed into the builder's crate if there is one, or into
 * the player's inventory, and reports the amounts with tookList. onRightClickBlock reads the
 * recorded click to swallow the player's ordinary right-click on that block, so it only works once
 * handle has stored the click.
 */
package com.renronix.allayfolks.build;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.event.ActionBar;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Lets a player fetch what a builder allay still needs out of a storage block they click,
 * moving it into the builder's crate or, without one, into the player's own inventory.
 */
@EventBusSubscriber(modid = "allayfolks")
public final class BuilderStoreTake {
    private BuilderStoreTake() {}

    /**
     * How many kinds of item the took-message names before summing up the rest.
     */
    static final int SHOWN_KINDS = 3;

    /**
     * The block a player last asked to take from, and the game time of that request.
     */
    private record Clicked(BlockPos pos, long time) {}

    /**
     * One entry per player UUID; each new request replaces the previous one.
     */
    private static final java.util.Map<java.util.UUID, Clicked> JUST_CLICKED = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Set while the protection check below fires its own right-click event, so that event is let through.
     */
    private static boolean asking;

    /**
     * Swallows the ordinary right-click on a block the player just sent a take request for
     * (within 5 ticks), so the container isn't used as well.
     */
    @SubscribeEvent
    static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Without the asking guard, the event take fires would be cancelled here, since handle has
        // just stored that same position, and take would treat it as a refusal.
        if (asking || !(event.getEntity() instanceof ServerPlayer player)) return;
        Clicked clicked = JUST_CLICKED.get(player.getUUID());
        if (clicked == null || !clicked.pos().equals(event.getPos())) return;
        // With a click stored at tick 100, a right-click at tick 105 is swallowed and one at tick
        // 106 goes through.
        if (player.level().getGameTime() - clicked.time() > 5) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * The codec writes the allay UUID as a UTF-8 string of at most 64 characters, then the
     * position, then the face, in that order.
     */
    public record TakePayload(String allayUuid, BlockPos pos, Direction face) implements CustomPacketPayload {
        public static final Type<TakePayload> TYPE = new Type<>(AllayFolks.id("builder_take"));
        static final StreamCodec<ByteBuf, TakePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), TakePayload::allayUuid,
                BlockPos.STREAM_CODEC, TakePayload::pos,
                Direction.STREAM_CODEC, TakePayload::face, TakePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * TOOK when anything moved; FULL or NOTHING when nothing moved, depending on whether the
     * target lacked room; REFUSED when a check failed.
     */
    public enum Result {TOOK, NOTHING, FULL, REFUSED}

    /**
     * Remembers the clicked block so the matching right-click is swallowed, then takes from it.
     */
    public static void handle(ServerPlayer player, TakePayload payload) {
        // The stored position is compared with equals in onRightClickBlock, so an immutable copy
        // is kept.
        JUST_CLICKED.put(player.getUUID(), new Clicked(payload.pos().immutable(), player.level().getGameTime()));
        take(player, payload.allayUuid(), payload.pos(), payload.face());
    }

    /**
     * Moves what the builder still has left to place out of the storage block at {@code pos}.
     */
    public static Result take(ServerPlayer player, String allayUuid, BlockPos pos, Direction face) {
        AbstractModAllay allay = builder(player, allayUuid);
        BuilderJob job = allay == null ? null : allay.getJob(BuilderJob.class);
        ServerLevel level = player.level();
        // The crate and the remaining list are read from the allay's own level, while the
        // container is read from the player's level; the reach check allows one extra block.
        if (job == null || job.placement() == null || !(allay.level() instanceof ServerLevel site)
                || player.isSpectator() || !level.isLoaded(pos)
                || !player.isWithinBlockInteractionRange(pos, 1)
                || !level.mayInteract(player, pos)) {
            return Result.REFUSED;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        BlockState state = level.getBlockState(pos);
        // The block needs both a Container block entity and a state that AllayJob.isStorage
        // accepts.
        if (!(blockEntity instanceof Container single) || !AllayJob.isStorage(state)) return Result.REFUSED;
        if (blockEntity instanceof BaseContainerBlockEntity locked && !locked.canOpen(player)) {
            return Result.REFUSED;
        }
        // Fire a right-click event on the block so protection mods can veto the take.
        asking = true;
        boolean refused;
        // The finally block clears asking even if a handler throws, so later right-clicks are not
        // let through by mistake.
        try {
            refused = CommonHooks.onRightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                    new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false)).isCanceled();
        } finally {
            asking = false;
        }
        if (refused) return Result.REFUSED;

        Container container = single;
        // For a chest, the combined container covers both halves of a double chest; if none comes
        // back, the single container is kept.
        if (state.getBlock() instanceof ChestBlock chest) {
            Container both = ChestBlock.getContainer(chest, state, level, pos, true);
            if (both != null) container = both;
        }
        BuilderCrateBlockEntity crate = job.crateIn(site);
        // Without a crate, what the player already carries counts against what to fetch.
        java.util.Map<net.minecraft.world.item.Item, Integer> wanted = new java.util.LinkedHashMap<>();
        for (var row : job.leftToPlace(site)) {
            // With no crate, left 20, have 5 and 4 already carried gives 11 to fetch; with a
            // crate, carried items are not subtracted. Rows at zero or below are dropped.
            int toGet = row.left() - row.have()
                    - (crate != null ? 0 : player.getInventory().countItem(row.item()));
            if (toGet > 0) wanted.put(row.item(), toGet);
        }
        java.util.Map<net.minecraft.world.item.Item, Integer> took = new java.util.LinkedHashMap<>();
        boolean full = false;
        outer:
        for (var want : wanted.entrySet()) {
            int left = want.getValue();
            // Slots are scanned in order until this kind's amount is met or the container ends.
            for (int slot = 0; slot < container.getContainerSize() && left > 0; slot++) {
                ItemStack in = container.getItem(slot);
                if (in.isEmpty() || !in.is(want.getKey())) continue;
                int count = Math.min(left, in.getCount());
                ItemStack moving = in.copyWithCount(count);
                if (crate != null) crate.insert(moving);
                else player.getInventory().add(moving);
                // The insert or add reduces moving by what it accepted, so moved is what went in:
                // from 16 with room for 10, moving keeps 6 and moved is 10.
                int moved = count - moving.getCount();
                if (moved > 0) {
                    in.shrink(moved);
                    container.setItem(slot, in);
                    left -= moved;
                    took.merge(want.getKey(), moved, Integer::sum);
                    // The crate's contents changed, so the job's remembered counts are cleared
                    // after each crate insert.
                    if (crate != null) job.forgetCounts();
                }
                // A leftover means the target is full, so the scan stops for every remaining kind,
                // not just this one.
                if (!moving.isEmpty()) {
                    full = true;
                    break outer;
                }
            }
        }
        if (took.isEmpty()) {
            ActionBar.show(player, Component.translatable(full
                    ? "message.allayfolks.builder.take_full" : "message.allayfolks.builder.take_none"), pos);
            if (full) {
                level.playSound(null, pos, SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.4F, 1.4F);
            }
            return full ? Result.FULL : Result.NOTHING;
        }
        // setChanged marks the source dirty, and broadcastChanges sends the player's new inventory
        // contents to the client.
        container.setChanged();
        player.containerMenu.broadcastChanges();
        MutableComponent list = tookList(took);
        MutableComponent message = Component.translatable(crate != null
                        ? "message.allayfolks.builder.crated" : "message.allayfolks.builder.took",
                list, allay.getDisplayName());
        if (full) message.append(Component.translatable("screen.allayfolks.builder.gave_room"));
        ActionBar.show(player, message, pos);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.3F, 1.2F + level.getRandom().nextFloat() * 0.3F);
        return Result.TOOK;
    }

    /**
     * Lists up to three kinds as amount and name, separated by commas. With 5 kinds it shows
     * three, then took_more with 2. With exactly 4 kinds all four are shown, since a summary would
     * only stand in for one.
     */
    public static MutableComponent tookList(java.util.Map<net.minecraft.world.item.Item, Integer> took) {
        MutableComponent list = Component.empty();
        int shown = 0;
        for (var one : took.entrySet()) {
            if (shown == SHOWN_KINDS && took.size() > SHOWN_KINDS + 1) {
                list.append(Component.translatable("message.allayfolks.builder.took_more",
                        took.size() - SHOWN_KINDS));
                break;
            }
            if (shown > 0) list.append(", ");
            list.append(one.getValue() + " ").append(one.getKey().getName(new ItemStack(one.getKey())));
            shown++;
        }
        return list;
    }

    /**
     * Yields the allay only when it is found, the player may manage it, and its chosen job is
     * "builder"; a null makes take refuse.
     */
    private static @Nullable AbstractModAllay builder(ServerPlayer player, String allayUuid) {
        AbstractModAllay allay = BuilderPayloads.liveOrSaved(player, allayUuid);
        return allay != null && allay.mayManage(player) && "builder".equals(allay.getChosenJob()) ? allay : null;
    }
}
