package com.renronix.allayfolks.block;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Launcher;

/** The stand-in server the mod was started in, and a stone floor of its overworld for one test. */
final class BlockWorld {
    private static final AtomicInteger PATCHES = new AtomicInteger();

    final ServerLevel level;
    final ServerPlayer player;
    /** A spot on this test's floor (the floor is one below). */
    final BlockPos origin;

    BlockWorld() {
        var host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        level = host.server().overworld();
        player = host.player();
        origin = new BlockPos(-4096 * PATCHES.incrementAndGet(), 64, 4096);
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-4, -1, -4), origin.offset(4, -1, 4))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        player.setShiftKeyDown(false);
        player.snapTo(origin.getX() + 0.5, origin.getY(), origin.getZ() - 2.5, 0f, 0f);
    }

    /** The player, holding {@code stack}, uses it on the top of the block below {@code at}. */
    UseOnContext useOnFloor(ItemStack stack, BlockPos at) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos floor = at.below();
        return new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
    }

    BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }
}
