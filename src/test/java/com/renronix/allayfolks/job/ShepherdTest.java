/*
 * Hatches a sheep with a spawn egg and gives an allay shears and a work chest. It then ticks until
 * white wool appears in the chest and checks that the sheep is sheared.
 */
package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The shepherd shears a woolly sheep, hatched from its egg, and brings its wool home. */
class ShepherdTest {

    @Test
    void shearsASheepAndBringsTheWoolHome() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        // The egg is used on the top face of the block below (4, 0, 0), so the sheep appears in
        // the block space that the next line searches.
        world.use(new ItemStack(Items.SHEEP_SPAWN_EGG), world.at(4, -1, 0), Direction.UP);
        // get(0) throws if the egg spawned nothing in that block space.
        Sheep sheep = world.level.getEntitiesOfClass(Sheep.class, new AABB(world.at(4, 0, 0))).get(0);
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.SHEARS));
        world.workChest(allay, chest);

        Container box = (Container) world.level.getBlockEntity(chest);
        assertTrue(world.tickUntil(1200, () -> box.countItem(Items.WOOL.white()) > 0), "no wool came home");
        assertTrue(sheep.isSheared());
        allay.discard();
        sheep.discard();
    }
}
