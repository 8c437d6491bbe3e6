/*
 * Four checks on the allay chest. First, its items survive a save and load of the block entity
 * alone. Second, a filled jar used on it moves the allay in without opening the chest. Third,
 * breaking it with the client's attack input drops all it holds. Fourth, lid angles map to light
 * levels.
 */
package com.renronix.allayfolks.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModItems;

import java.io.OutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.StandInWorld;

/**
 * The allay chest is a chest that keeps its things, drops them when it is broken, and takes an allay from a jar; its
 * light follows how far its lid stands open.
 */
class AllayChestBlockTest {
    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * BlockWorld.
     */
    private final BlockWorld world = new BlockWorld();

    @Test
    void theChestKeepsItsThingsThroughASave() {
        BlockPos at = world.origin;
        // Flag 3 is Block.UPDATE_ALL: neighbours are updated and clients are told.
        world.level.setBlock(at, ModBlocks.ALLAY_CHEST.get().defaultBlockState(), 3);
        AllayChestBlockEntity chest = (AllayChestBlockEntity) world.level.getBlockEntity(at);
        chest.setItem(0, new ItemStack(Items.OAK_PLANKS, 12));
        // One item goes in the first slot and one in a far slot, while slot 1 stays empty to check
        // that empties load as empty.
        chest.setItem(26, new ItemStack(Items.APPLE, 3));

        // Only the block entity's own data is saved. It is read into a fresh entity that is never
        // placed in the level.
        CompoundTag saved = chest.saveCustomOnly(world.level.registryAccess());
        AllayChestBlockEntity loaded = new AllayChestBlockEntity(at, chest.getBlockState());
        // Read problems are discarded, so a bad field would show up as a wrong value in the
        // asserts below rather than as an error here.
        loaded.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, world.level.registryAccess(), saved));

        assertEquals(12, loaded.getItem(0).getCount());
        assertTrue(loaded.getItem(0).is(Items.OAK_PLANKS));
        assertEquals(3, loaded.getItem(26).getCount());
        assertTrue(loaded.getItem(1).isEmpty());
        assertEquals(AllayHomeBlockEntity.EMPTY, loaded.getTheme(), "an unclaimed chest has no theme");
    }

    @Test
    void aFilledJarUsedOnTheChestMovesItsAllayIn() {
        BlockPos at = world.origin;
        world.level.setBlock(at, ModBlocks.ALLAY_CHEST.get().defaultBlockState(), 3);
        AbstractModAllay allay = Allays.tamedBy(world.player);
        world.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALLAY_JAR.get()));
        // Using the empty jar on the tamed allay catches her, leaving the filled jar in the main
        // hand.
        world.player.interactOn(allay, InteractionHand.MAIN_HAND);

        // The filled jar is used on the chest. Success means she is inside, the hand holds an
        // empty jar again, and no chest screen has opened.
        world.player.gameMode.useItemOn(world.player, world.level, world.player.getMainHandItem(),
                InteractionHand.MAIN_HAND, world.hit(at));

        AllayHomeBlockEntity home = (AllayHomeBlockEntity) world.level.getBlockEntity(at);
        assertTrue(home.hasOccupant(allay.getUUID()), "she didn't move in");
        assertTrue(world.player.getMainHandItem().is(ModItems.ALLAY_JAR.get()), "the jar wasn't emptied");
        assertSame(world.player.inventoryMenu, world.player.containerMenu, "the chest opened instead");
    }

    @Test
    void brokenWithTheAttackKeyItDropsWhatItHolds() {
        // The player the client plays sets the chest down from its item, opens it and shift-clicks planks in.
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        Minecraft minecraft = Minecraft.getInstance();
        // Joins a player only when the client has no connection yet, so serverPlayer below always
        // has one to return.
        if (minecraft.getConnection() == null) host.join("Breaker");
        ServerPlayer player = minecraft.getConnection().serverPlayer();
        BlockPos at = world.origin;
        // Stands 1.5 blocks north of the chest's block centre with yaw 0, facing south toward it.
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() - 1.5, 0f, 0f);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALLAY_CHEST.get()));
        // Clicking the block below places the chest at the spot itself.
        player.gameMode.useItemOn(player, world.level, player.getMainHandItem(), InteractionHand.MAIN_HAND, world.hit(at.below()));
        // Inventory index 9 is the first main-inventory slot, which is not on the hotbar.
        player.getInventory().setItem(9, new ItemStack(Items.OAK_PLANKS, 12));
        player.gameMode.useItemOn(player, world.level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, false));
        // One tick lets the opened menu reach the client before the click.
        host.tick(1);
        ChestMenu menu = assertInstanceOf(ChestMenu.class, minecraft.player.containerMenu);
        // In a ChestMenu the player's slots begin right after the chest rows, so rowCount * 9 is
        // inventory index 9, where the planks are; with 3 rows that is slot 27. QUICK_MOVE
        // shift-clicks them into the chest.
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, menu.getRowCount() * 9, 0, ContainerInput.QUICK_MOVE);
        host.tick(1);
        // The screen is closed before the chest is broken.
        minecraft.player.closeContainer();
        host.tick(1);

        // Looking down at it, the player clicks the attack key: the chest breaks and its planks fall out.
        minecraft.player.snapTo(player.getX(), player.getY(), player.getZ(), 0f, 30f);
        host.tick(1);
        // A press followed by a release, each handled as its own event.
        minecraft.mouseHandler.onPress(1, true);
        minecraft.mouseHandler.onPress(1, false);
        host.tick(2);
        assertTrue(world.level.getBlockState(at).isAir(), "the chest still stands");
        // The planks are summed over every item entity within two blocks, so all 12 count even if
        // they drop as several stacks.
        int planks = 0;
        for (ItemEntity item : world.level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2))) {
            if (item.getItem().is(Items.OAK_PLANKS)) planks += item.getItem().getCount();
        }
        assertEquals(12, planks);
    }

    @Test
    void theLidLightsByHowFarItStandsOpen() {
        // A lid under half a degree is shut; wide open is the chest's full light.
        assertEquals(0, AllayHomeLid.CHEST.light(0.3F));
        // 120 degrees is at or past wide open, so the chest gives its full 14.
        assertEquals(14, AllayHomeLid.CHEST.light(120.0F));
        // Between the curve's points the light is interpolated: 50 degrees gives 11.
        assertEquals(11, AllayHomeLid.CHEST.light(50.0F));
        // The door is dimmer wide open, and any crack lets out at least 1.
        assertEquals(13, AllayHomeLid.DOOR.light(100.0F));
        assertEquals(1, AllayHomeLid.DOOR.light(0.6F));
    }
}
