package com.renronix.allayfolks.entity;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Launcher;
import standin.StandInWorld;

/**
 * The stand-in server the mod was started in, a stone floor of its overworld for one test, far from the
 * others', and what the player does there with a wild allay: spawn it from its egg and offer it food.
 */
public final class Meadow {
    private static final AtomicInteger PATCHES = new AtomicInteger();

    public final StandInWorld host;
    public final ServerLevel level;
    public final ServerPlayer player;
    /** The middle of this test's floor, on it. */
    public final BlockPos origin;

    public Meadow() {
        this(Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world().player());
    }

    /** A meadow for this player, who is put on it. */
    public Meadow(ServerPlayer player) {
        host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        level = host.server().overworld();
        this.player = player;
        origin = new BlockPos(4096 * PATCHES.incrementAndGet(), 64, -8192);
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-24, -1, -24), origin.offset(24, -1, 24))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        level.setDayTime(6000L);
        level.setWeatherParameters(24000, 0, false, false);
        player.snapTo(origin.getX() + 0.5, origin.getY(), origin.getZ() - 6.5, 0f, 0f);
    }

    /** The player right-clicks the block at {@code pos} holding {@code stack}. */
    public void use(ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false));
    }

    /** The allay the player spawns at {@code at} with its egg, used on the floor there. */
    public AbstractModAllay spawn(Item egg, BlockPos at) {
        use(new ItemStack(egg), at.below(), Direction.UP);
        return level.getEntitiesOfClass(AbstractModAllay.class, new AABB(at).inflate(1)).get(0);
    }

    /**
     * The player offers the allay what they hold, as one wins a shy allay over: steps back out of its way,
     * follows it at a walk, stands still and right-clicks it now and then, until {@code done} holds, for at most
     * {@code most} ticks. Says whether it came to hold.
     */
    public boolean offer(AbstractModAllay allay, int most, BooleanSupplier done) {
        player.snapTo(allay.getX(), player.getY(), allay.getZ() - 9.5, 0f, 0f);
        for (int i = 0; i < most; i++) {
            if (done.getAsBoolean()) return true;
            if (player.distanceTo(allay) > 9.5) {
                Vec3 step = allay.position().subtract(player.position()).multiply(1, 0, 1).normalize().scale(0.2);
                player.snapTo(player.getX() + step.x, player.getY(), player.getZ() + step.z, 0f, 0f);
            }
            if (level.getGameTime() % 50 == 0) player.interactOn(allay, InteractionHand.MAIN_HAND);
            host.tick(1);
        }
        return done.getAsBoolean();
    }
}
