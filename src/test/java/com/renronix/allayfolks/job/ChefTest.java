/*
 * Tests the chef job, which needs the "jordyscookbook" mod's cookbook item as its tool. Each test
 * sets up a chest holding two beef and two coal next to a furnace, hands the allay the cookbook
 * and ties it to the chest. It then orders cooked beef through the ChefMenu's button ids. The
 * first test waits for two cooked beef to land in the chest. The second restarts the world just
 * after the beef has left the chest, and checks that the beef comes back in some form rather than
 * being lost.
 */
package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.menu.ChefMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** With the Cookbook mod present, the chef cooks an order from its menu with what the chests hold. */
class ChefTest {

    @Test
    void cooksAnOrderedDish() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        world.set(world.at(3, 0, 0), Blocks.FURNACE.defaultBlockState());
        Container work = (Container) world.level.getBlockEntity(chest);
        // The chest's slot 0 holds the two raw beef and slot 1 the coal to burn in the furnace.
        work.setItem(0, new ItemStack(Items.BEEF, 2));
        work.setItem(1, new ItemStack(Items.COAL, 2));
        // The cookbook is looked up by registry id, since it belongs to another mod.
        ItemStack book = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("jordyscookbook", "cookbook")));
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), book);
        world.workChest(allay, chest);

        // The player opens its menu of dishes with an empty hand and orders two cooked beef.
        world.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // This runs on the server, so the player's container menu is set as soon as the call
        // returns.
        world.player.interactOn(allay, InteractionHand.MAIN_HAND);
        ChefMenu menu = assertInstanceOf(ChefMenu.class, world.player.containerMenu, "its menu of dishes didn't open");
        int beef = 0;
        while (!menu.offers().get(beef).result().is(Items.COOKED_BEEF)) beef++;
        // Each dish owns PER_DISH consecutive button ids, starting at its offer index times
        // PER_DISH. The click presses the one at offset 2 of the beef's block, so beef at index 3
        // gives 3 * PER_DISH + 2.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, beef * ChefMenu.PER_DISH + 2);
        world.host.tick(2);
        world.player.closeContainer();

        // Two cooked beef in the chest means both pieces were cooked and brought back, and the
        // wait gives up after 1600 ticks.
        assertTrue(world.tickUntil(1600, () -> work.countItem(Items.COOKED_BEEF) == 2), "the beef was never cooked");
        allay.discard();
    }

    @Test
    void keepsTheBeefItFetchedOverASave() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        world.set(world.at(3, 0, 0), Blocks.FURNACE.defaultBlockState());
        Container work = (Container) world.level.getBlockEntity(chest);
        work.setItem(0, new ItemStack(Items.BEEF, 2));
        work.setItem(1, new ItemStack(Items.COAL, 2));
        ItemStack book = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("jordyscookbook", "cookbook")));
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), book);
        world.workChest(allay, chest);
        world.player.interactOn(allay, InteractionHand.MAIN_HAND);
        // This cast has no instance check, because the first test already checks that this
        // interaction opens a ChefMenu.
        ChefMenu menu = (ChefMenu) world.player.containerMenu;
        int beef = 0;
        while (!menu.offers().get(beef).result().is(Items.COOKED_BEEF)) beef++;
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, beef * ChefMenu.PER_DISH + 2);
        world.host.tick(2);
        world.player.closeContainer();

        // The world is left and opened again just after the beef was taken from the chest.
        assertTrue(world.tickUntil(1600, () -> work.countItem(Items.BEEF) == 0), "the beef was never fetched");
        // Starting the launcher again gives the running game's launcher, and restart leaves the
        // world and opens it again.
        Launcher launcher = Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
        launcher.restart();
        // The level and the chest are fetched again after the restart, because the earlier
        // references belong to the world from before it.
        ServerLevel level = launcher.world().server().overworld();
        // The search box reaches 16 blocks past the chest on every side, to find dropped beef and
        // the allay.
        AABB around = new AABB(chest).inflate(16);
        Container after = (Container) level.getBlockEntity(chest);
        // Back in the chest, cooked, or on the ground by her.
        BooleanSupplier back = () -> after.countItem(Items.BEEF) + after.countItem(Items.COOKED_BEEF)
                + level.getEntitiesOfClass(ItemEntity.class, around, i -> i.getItem().is(Items.BEEF)).size() > 0;
        // The loop ticks until the beef is found or 900 ticks have passed.
        for (int i = 0; i < 900 && !back.getAsBoolean(); i++) launcher.world().tick(1);
        assertTrue(back.getAsBoolean(), "the fetched beef was lost");
        // All allays in the box are discarded, since the allay variable still refers to the entity
        // from before the restart.
        level.getEntitiesOfClass(AbstractModAllay.class, around).forEach(AbstractModAllay::discard);
    }
}
