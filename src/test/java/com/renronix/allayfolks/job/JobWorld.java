package com.renronix.allayfolks.job;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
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

    /**
     * A basic allay of the player's, reached as a player reaches one: spawned from its egg at {@code at}, tamed with
     * apples, given the door the player placed at {@code home} as its home through its menu, handed {@code tool}
     * (the job it stands for) and sent home to work.
     */
    AbstractModAllay allay(BlockPos at, BlockPos home, ItemStack tool) {
        AbstractModAllay allay = tame(at);
        use(new ItemStack(ModItems.ALLAY_DOOR.get()), home.below(), Direction.UP);
        menu(allay, AllayMenu.SET_HOME);
        use(ItemStack.EMPTY, home, Direction.UP);
        if (!tool.isEmpty()) {
            holdKey(true);
            player.setItemInHand(InteractionHand.MAIN_HAND, tool);
            player.interactOn(allay, InteractionHand.MAIN_HAND);
            holdKey(false);
        }
        menu(allay, AllayMenu.FOLLOW);
        return allay;
    }

    /** A wild basic allay spawned from its egg at {@code at} and tamed with apples by the player standing still by it. */
    AbstractModAllay tame(BlockPos at) {
        use(new ItemStack(ModItems.ALLAY_BASIC_SPAWN_EGG.get()), at.below(), Direction.UP);
        AbstractModAllay allay = level.getEntitiesOfClass(AbstractModAllay.class, new AABB(at).inflate(1)).get(0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE, 64));
        // It is shy: the player steps back out of its way, follows it at a walk and stands still until it trusts them.
        player.snapTo(allay.getX(), player.getY(), allay.getZ() - 9.5, 0f, 0f);
        boolean tamed = tickUntil(2400, () -> {
            if (player.distanceTo(allay) > 9.5) {
                Vec3 step = allay.position().subtract(player.position()).multiply(1, 0, 1).normalize().scale(0.2);
                player.snapTo(player.getX() + step.x, player.getY(), player.getZ() + step.z, 0f, 0f);
            }
            if (level.getGameTime() % 50 == 0) player.interactOn(allay, InteractionHand.MAIN_HAND);
            return allay.isTame();
        });
        if (!tamed) throw new AssertionError("the apples never tamed it");
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return allay;
    }

    /** With the interact key held, opens the allay's menu with an empty hand and presses a button. */
    void menu(AbstractModAllay allay, int button) {
        holdKey(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.interactOn(allay, InteractionHand.MAIN_HAND);
        holdKey(false);
        if (!(player.containerMenu instanceof AllayMenu menu)) throw new AssertionError("its menu didn't open");
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, button);
        host.tick(2);
        player.closeContainer();
    }

    /** The player picks the work chest at {@code chest} from the allay's menu. */
    void workChest(AbstractModAllay allay, BlockPos chest) {
        menu(allay, AllayMenu.WORK_CHEST);
        use(ItemStack.EMPTY, chest, Direction.UP);
    }

    /** The player right-clicks the block at {@code pos} holding {@code stack}. */
    void use(ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false));
    }

    /** Presses or lets go of the interact key on the client; the client tells the server. */
    void holdKey(boolean down) {
        Minecraft.getInstance().keyboardHandler.keyPress(INTERACT_KEY, down);
        host.tick(2);
    }

    private static final int INTERACT_KEY = 225;

    /** Runs server ticks until the condition holds, at most {@code most}; says whether it came to hold. */
    boolean tickUntil(int most, BooleanSupplier done) {
        for (int i = 0; i < most; i++) {
            if (done.getAsBoolean()) return true;
            host.tick(1);
        }
        return done.getAsBoolean();
    }
}
