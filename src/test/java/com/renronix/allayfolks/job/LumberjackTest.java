package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.menu.AllayMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import org.junit.jupiter.api.Test;

/**
 * The lumberjack, handed an axe, fells the oak by its home, leaves a bare pillar of logs and a tree the player
 * put a log on standing, and brings the logs to its work chest, swinging its axe as it chops.
 */
class LumberjackTest {

    @Test
    void fellsTheTreeIntoItsChest() {
        JobWorld world = new JobWorld();
        // An oak: four logs on dirt, leaves round the top two.
        BlockPos tree = world.at(0, 0, 0);
        world.set(tree.below(), Blocks.DIRT.defaultBlockState());
        for (int y = 0; y < 4; y++) world.set(tree.above(y), Blocks.OAK_LOG.defaultBlockState());
        for (int y = 2; y < 4; y++) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                world.set(tree.above(y).relative(side), Blocks.OAK_LEAVES.defaultBlockState());
            }
        }
        // A pillar of the same logs with no leaves: someone's build, not a tree.
        BlockPos pillar = world.at(4, 0, 0);
        for (int y = 0; y < 3; y++) world.set(pillar.above(y), Blocks.OAK_LOG.defaultBlockState());
        // A tree nearer its home that the player topped with a log of their own, set down on the top face.
        BlockPos built = world.at(-5, 0, 1);
        world.set(built.below(), Blocks.DIRT.defaultBlockState());
        for (int y = 0; y < 3; y++) world.set(built.above(y), Blocks.OAK_LOG.defaultBlockState());
        for (Direction side : Direction.Plane.HORIZONTAL) world.set(built.above(2).relative(side), Blocks.OAK_LEAVES.defaultBlockState());
        world.use(new ItemStack(Items.OAK_LOG), built.above(2), Direction.UP);
        assertEquals(Direction.Axis.Y, world.level.getBlockState(built.above(3)).getValue(RotatedPillarBlock.AXIS));
        BlockPos chest = world.at(-3, 0, -3);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        AbstractModAllay allay = world.allay(world.at(0, 0, -4), world.at(-6, 0, -6), new ItemStack(Items.IRON_AXE));
        world.workChest(allay, chest);

        Container store = (Container) world.level.getBlockEntity(chest);
        // Whether it was ever seen swinging its axe at the tree.
        boolean[] swung = {false};
        assertTrue(world.tickUntil(2400, () -> (swung[0] |= allay.isChopping()) && store.countItem(Items.OAK_LOG) == 4), "logs in the chest: " + store.countItem(Items.OAK_LOG) + ", swung " + swung[0]);
        for (int y = 0; y < 3; y++) assertTrue(world.level.getBlockState(pillar.above(y)).is(Blocks.OAK_LOG));
        for (int y = 0; y < 4; y++) assertTrue(world.level.getBlockState(built.above(y)).is(Blocks.OAK_LOG), "felled the player's log tree");
        allay.discard();
    }

    @Test
    void switchedOffItLeavesTheTreeStanding() {
        JobWorld world = new JobWorld();
        BlockPos tree = world.at(0, 0, 0);
        world.set(tree.below(), Blocks.DIRT.defaultBlockState());
        for (int y = 0; y < 3; y++) world.set(tree.above(y), Blocks.OAK_LOG.defaultBlockState());
        for (Direction side : Direction.Plane.HORIZONTAL) world.set(tree.above(2).relative(side), Blocks.OAK_LEAVES.defaultBlockState());
        BlockPos chest = world.at(-3, 0, -3);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        AbstractModAllay allay = world.allay(world.at(0, 0, -4), world.at(-6, 0, -6), new ItemStack(Items.IRON_AXE));
        world.workChest(allay, chest);
        // The player switches its job off on its screen.
        world.menu(allay, AllayMenu.JOB_OFF);

        assertFalse(world.tickUntil(600, () -> !world.level.getBlockState(tree.above(2)).is(Blocks.OAK_LOG)),
                "switched off, it felled the tree");
        allay.discard();
    }
}
