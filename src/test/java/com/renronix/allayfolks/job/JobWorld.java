package com.renronix.allayfolks.job;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import standin.Launcher;
import standin.StandInWorld;

/**
 * The stand-in server the mod was started in, and a patch of its overworld for one test: each
 * test gets its own patch, far from the others', on a stone floor at y 63.
 */
final class JobWorld {
    private static final AtomicInteger PATCHES = new AtomicInteger();

    final StandInWorld host;
    final ServerLevel level;
    final ServerPlayer player;
    /** The middle of this test's patch, on its floor. */
    final BlockPos origin;

    JobWorld() {
        host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        level = host.server().overworld();
        player = host.player();
        origin = new BlockPos(4096 * PATCHES.incrementAndGet(), 64, 0);
        fill(origin.offset(-24, -1, -24), origin.offset(24, -1, 24),
                net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        level.setDayTime(6000L);
        level.setWeatherParameters(24000, 0, false, false);
        player.snapTo(origin.getX() + 0.5, origin.getY(), origin.getZ() - 6.5, 0f, 0f);
    }

    BlockPos at(int x, int y, int z) {
        return origin.offset(x, y, z);
    }

    /** Fills a box, both corners included. */
    void fill(BlockPos from, BlockPos to, BlockState state) {
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) level.setBlock(pos, state, 3);
    }

    void set(BlockPos pos, BlockState state) {
        level.setBlock(pos, state, 3);
    }

    /** Puts blocks into a block tag, as the game's data would. */
    static void tag(TagKey<Block> tag, Block... blocks) {
        ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).addToTag(tag, blocks);
    }

    /**
     * A tame allay of the player standing at {@code at}, at home in a door at {@code home}, holding
     * {@code tool}, with the job that tool stands for.
     */
    AbstractModAllay allay(BlockPos at, BlockPos home, ItemStack tool) {
        AbstractModAllay allay = (AbstractModAllay) ModEntityTypes.ALLAY_BASIC.get().create(level,
                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        allay.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        allay.skipSpawnAnimation();
        set(home, ModBlocks.ALLAY_DOOR.get().defaultBlockState());
        CompoundTag tag = EntityNbt.saveWithoutId(allay);
        tag.store("Owner", UUIDUtil.CODEC, player.getUUID());
        tag.putBoolean("OrderedToStay", true);
        EntityNbt.load(allay, tag);
        allay.setHomePos(home);
        level.addFreshEntity(allay);
        allay.setItemInHand(InteractionHand.MAIN_HAND, tool);
        String job = AllayJob.jobIdFor(tool);
        if (job != null) allay.chooseJob(job, player);
        return allay;
    }

    /** Runs server ticks until the condition holds, at most {@code most}; says whether it came to hold. */
    boolean tickUntil(int most, BooleanSupplier done) {
        for (int i = 0; i < most; i++) {
            if (done.getAsBoolean()) return true;
            host.tick(1);
        }
        return done.getAsBoolean();
    }
}
