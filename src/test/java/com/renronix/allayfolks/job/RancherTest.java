/*
 * Two tests give an allay handed a lead a work chest and cows hatched from spawn eggs nearby. The
 * first puts one bucket in the chest and waits up to 1200 ticks for a milk bucket there, with the
 * empty bucket gone. The second puts one wheat in the chest with two cows, ticks a flat 1200 ticks
 * and expects that wheat still there. Both discard the allay and the cows afterwards, as the patch
 * sits in a level other tests share.
 */
package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The rancher takes a bucket from its chest, milks a cow hatched from its egg and brings the milk home. */
class RancherTest {

    @Test
    void milksACowIntoABucketFromItsChest() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        Container box = (Container) world.level.getBlockEntity(chest);
        box.setItem(0, new ItemStack(Items.BUCKET));
        // Used on the top face of the floor block at y -1, the egg hatches the cow at (4, 0, 0),
        // the box looked up next.
        world.use(new ItemStack(Items.COW_SPAWN_EGG), world.at(4, -1, 0), Direction.UP);
        // get(0) throws when no cow is in that one-block box, so a failed hatch stops the test
        // here.
        Cow cow = world.level.getEntitiesOfClass(Cow.class, new AABB(world.at(4, 0, 0))).get(0);
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.LEAD));
        world.workChest(allay, chest);

        assertTrue(world.tickUntil(1200, () -> box.countItem(Items.MILK_BUCKET) > 0), "no milk came home");
        // Zero buckets left means the chest's one bucket was the one filled and carried back.
        assertEquals(0, box.countItem(Items.BUCKET));
        allay.discard();
        cow.discard();
    }

    @Test
    void leavesOneWheatInItsChestForAPairOfCows() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        Container box = (Container) world.level.getBlockEntity(chest);
        box.setItem(0, new ItemStack(Items.WHEAT));
        world.use(new ItemStack(Items.COW_SPAWN_EGG), world.at(4, -1, 0), Direction.UP);
        // A second cow 3 blocks along z from the first, so the allay has a pair to feed.
        world.use(new ItemStack(Items.COW_SPAWN_EGG), world.at(4, -1, 3), Direction.UP);
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.LEAD));
        world.workChest(allay, chest);

        // One wheat feeds only one of the pair: it stays in the chest.
        world.host.tick(1200);
        // A fixed run with no early stop, since the wheat staying is only shown by its still being
        // there at the end.
        assertEquals(1, box.countItem(Items.WHEAT), "the one wheat was fed away");
        allay.discard();
        // Inflating the one-block box by 8 each way reaches both hatch spots and cows that have
        // wandered a few blocks.
        world.level.getEntitiesOfClass(Cow.class, new AABB(world.at(4, 0, 0)).inflate(8)).forEach(Cow::discard);
    }
}
