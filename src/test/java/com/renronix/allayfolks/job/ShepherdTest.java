package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The shepherd shears a woolly sheep and brings its wool home. */
class ShepherdTest {

    @Test
    void shearsASheepAndBringsTheWoolHome() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        Sheep sheep = EntityTypes.SHEEP.create(world.level, EntitySpawnReason.SPAWN_ITEM_USE);
        sheep.snapTo(world.origin.getX() + 4.5, world.origin.getY(), world.origin.getZ() + 0.5, 0f, 0f);
        world.level.addFreshEntity(sheep);
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.SHEARS));
        world.workChest(allay, chest);

        Container box = (Container) world.level.getBlockEntity(chest);
        assertTrue(world.tickUntil(1200, () -> box.countItem(Items.WOOL.white()) > 0), "no wool came home");
        assertTrue(sheep.isSheared());
        allay.discard();
        sheep.discard();
    }
}
