package com.renronix.allayfolks.job;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Meadow;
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
import standin.Launcher;
import standin.StandInWorld;

/**
 * The stand-in server the mod was started in, and a patch of its overworld for one test: each
 * test gets its own patch, far from the others', on a stone floor at y 63.
 */
final class JobWorld {
    final Meadow meadow;
    final StandInWorld host;
    final ServerLevel level;
    final ServerPlayer player;
    /** The middle of this test's patch, on its floor. */
    final BlockPos origin;

    /** The player the client plays (one joins when no one does), on a floor of their own. */
    JobWorld() {
        StandInWorld started = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        if (Minecraft.getInstance().getConnection() == null) started.join("Worker");
        meadow = new Meadow(Minecraft.getInstance().getConnection().serverPlayer());
        host = meadow.host;
        level = meadow.level;
        player = meadow.player;
        origin = meadow.origin;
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
        home(allay, home);
        if (!tool.isEmpty()) handOver(allay, tool);
        menu(allay, AllayMenu.FOLLOW);
        return allay;
    }

    /**
     * A wild basic allay spawned from its egg at {@code at} and tamed with apples by the player standing still by it.
     * One that flees high out of the player's notice (the stand-in has no idle flight to bring it down) is left
     * for another egg, three at most.
     */
    AbstractModAllay tame(BlockPos at) {
        for (int egg = 0; egg < 3; egg++) {
            AbstractModAllay allay = meadow.spawn(ModItems.ALLAY_BASIC_SPAWN_EGG.get(), at);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE, 64));
            if (meadow.offer(allay, 1200, allay::isTame)) {
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                return allay;
            }
            allay.discard();
        }
        throw new AssertionError("the apples never tamed it");
    }

    /** The player sets the door item down at {@code home} and picks that door as the allay's home from its menu. */
    void home(AbstractModAllay allay, BlockPos home) {
        use(new ItemStack(ModItems.ALLAY_DOOR.get()), home.below(), Direction.UP);
        menu(allay, AllayMenu.SET_HOME);
        use(ItemStack.EMPTY, home, Direction.UP);
    }

    /** With the interact key held, the player hands the allay {@code stack} with a right click. */
    void handOver(AbstractModAllay allay, ItemStack stack) {
        holdKey(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.interactOn(allay, InteractionHand.MAIN_HAND);
        holdKey(false);
    }

    /** The player walks {@code blocks} on along +z at a walk, a tick a step. */
    void walk(int blocks) {
        for (int step = 0; step < blocks * 5; step++) {
            player.snapTo(player.getX(), player.getY(), player.getZ() + 0.2, 0f, 0f);
            host.tick(1);
        }
    }

    /** With the interact key held, opens the allay's menu with an empty hand and presses a button. */
    void menu(AbstractModAllay allay, int button) {
        handOver(allay, ItemStack.EMPTY);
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
        meadow.use(stack, pos, face);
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
