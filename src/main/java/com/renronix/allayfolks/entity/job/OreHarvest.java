package com.renronix.allayfolks.entity.job;

import com.mojang.authlib.GameProfile;
import com.renronix.allayfolks.AllayFolks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Breaks an ore the way a player would, with a fake player holding the miner's tool, and catches
 * the item entities and experience orbs that the break spawns instead of letting them into the world.
 */
@EventBusSubscriber(modid = "allayfolks")
public final class OreHarvest {

    /** the items and xp that came out of a break. */
    public record Result(List<ItemStack> items, int orbExperience) {}

    /** stands in for the miner while the ore breaks. */
    private static final GameProfile PROFILE = new GameProfile(
            UUID.fromString("6b1f3c52-0a7e-4d0b-9a55-a11a7f01d5e1"), "[Allay Folks miner]");
    /** item entities at or past this age aren't taken as fresh drops. */
    private static final int FAKE_ITEM_AGE = 5999;
    /** set while a break runs; every item entity and orb joining a level then lands here instead. */
    @Nullable
    private static List<Entity> caught;

    private OreHarvest() {}

    /**
     * Breaks {@code pos} as if a player had, with a copy of {@code tool}. If the break throws, whatever
     * it spawned is discarded and the block's drops are computed the vanilla way instead. The block is
     * removed if it's still there afterwards. Items dropping near {@code pos} in the next few ticks are
     * handed to {@code late}.
     */
    public static Result breakAsPlayer(ServerLevel level, BlockPos pos, Entity breaker,
                                       ItemStack tool, Consumer<ItemStack> late) {
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Result result;
        List<ItemStack> items = new ArrayList<>();
        int orbs = 0;
        List<Entity> drops = new ArrayList<>();
        FakePlayer player = FakePlayerFactory.get(level, PROFILE);
        // The factory hands out the same player for this profile, so its inventory is cleared
        // before use and again in the finally, keeping no item from one break to the next.
        player.getInventory().clearContent();
        // The break damages and enchants off this copy, so the caller's stack is never worn down
        // here.
        ItemStack held = tool.copy();
        try {
            player.snapTo(breaker.getX(), breaker.getY(), breaker.getZ(),
                    breaker.getYRot(), breaker.getXRot());
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            // Capture is set only now, and cleared in the finally, so a throw anywhere still stops
            // drops being swallowed afterwards.
            caught = drops;
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
            // A harvest is asked for only if the held tool can harvest the block. Drops and xp come
            // only from playerDestroy, which runs only if the block was actually removed and harvested.
            boolean canHarvest = state.canHarvestBlock(level, pos, player);
            boolean removed = state.onDestroyedByPlayer(level, pos, player, held, canHarvest, level.getFluidState(pos));
            if (removed) {
                state.getBlock().destroy(level, pos, state);
                if (canHarvest) state.getBlock().playerDestroy(level, player, pos, state, blockEntity, held);
            }
            level.gameEvent(net.minecraft.world.level.gameevent.GameEvent.BLOCK_DESTROY, pos,
                    net.minecraft.world.level.gameevent.GameEvent.Context.of(breaker, state));
        } catch (Exception | LinkageError e) {
            AllayFolks.LOGGER.warn("Couldn't break {} like a player", state, e);
            // Nothing caught survives a failed break, and the fallback adds items only, so orbs
            // stay 0.
            drops.forEach(Entity::discard);
            drops.clear();
            items.addAll(Block.getDrops(state, level, pos, blockEntity, breaker, tool));
        } finally {
            caught = null;
            player.getInventory().clearContent();
        }
        for (Entity e : drops) {
            // Caught orbs add up by value, and any other caught entity is left out.
            if (e instanceof ItemEntity item && item.getAge() < FAKE_ITEM_AGE) {
                items.add(item.getItem().copy());
            } else if (e instanceof ExperienceOrb orb) {
                orbs += orb.getValue();
            }
        }
        // The block is removed only if the same state still stands, so a block the break already
        // replaced is left alone.
        if (!level.getBlockState(pos).isAir() && level.getBlockState(pos) == state) level.removeBlock(pos, false);
        // drops that only show up a few ticks later go to the late consumer.
        LATE.add(new Late(level, Vec3.atCenterOf(pos), level.getServer().getTickCount() + LATE_TICKS, late));
        result = new Result(items, orbs);
        return result;
    }

    /** a break whose late drops are still awaited, until server tick {@code until}. */
    private record Late(ServerLevel level, Vec3 at, int until, Consumer<ItemStack> to) {}
    private static final List<Late> LATE = new ArrayList<>();
    /** ticks after the break during which late drops are still caught. */
    private static final int LATE_TICKS = 3;
    /** how far from the broken block's center a late drop may land. */
    private static final double LATE_REACH = 1.5;
    /** set while a late drop is handed to its consumer, so it isn't caught again mid-way. */
    private static boolean handing;

    /** catches drops of a running break, and late drops landing near a recent one. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Read once, so a nested break clearing the field can't turn this into a null mid-check.
        List<Entity> catching = caught;
        if (catching != null && (event.getEntity() instanceof ItemEntity || event.getEntity() instanceof ExperienceOrb)) {
            catching.add(event.getEntity());
            // Cancelling keeps the entity out of the world. It is held only in the caught list.
            event.setCanceled(true);
            return;
        }
        // a fresh item landing near a recent break goes to that break's miner instead.
        if (handing || LATE.isEmpty() || !(event.getEntity() instanceof ItemEntity item)
                || item.getAge() >= FAKE_ITEM_AGE) return;
        // With no server, now is 0 and no entry expires.
        int now = event.getLevel().getServer() == null ? 0 : event.getLevel().getServer().getTickCount();
        // An entry stays live through tick until itself, since only until < now is dropped.
        LATE.removeIf(l -> l.until() < now);
        for (Late l : LATE) {
            // Squared distances are compared, so the reach is 1.5 × 1.5 = 2.25.
            if (l.level() == event.getLevel() && item.position().distanceToSqr(l.at()) <= LATE_REACH * LATE_REACH) {
                // Only the first matching break gets the item, even if several overlap.
                event.setCanceled(true);
                // Guards against re-entry if the consumer itself spawns an item near the block.
                handing = true;
                try {
                    l.to().accept(item.getItem().copy());
                } catch (RuntimeException e) {
                    AllayFolks.LOGGER.warn("Couldn't hand a late drop to its miner", e);
                } finally {
                    handing = false;
                }
                return;
            }
        }
    }
}
