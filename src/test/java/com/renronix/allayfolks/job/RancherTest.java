package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The rancher takes a bucket from its chest, milks a cow and brings the milk home. */
class RancherTest {

    @Test
    void milksACowIntoABucketFromItsChest() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        Container box = (Container) world.level.getBlockEntity(chest);
        box.setItem(0, new ItemStack(Items.BUCKET));
        Cow cow = EntityTypes.COW.create(world.level, EntitySpawnReason.SPAWN_ITEM_USE);
        cow.snapTo(world.origin.getX() + 4.5, world.origin.getY(), world.origin.getZ() + 0.5, 0f, 0f);
        world.level.addFreshEntity(cow);
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.LEAD));
        world.workChest(allay, chest);

        assertTrue(world.tickUntil(1200, () -> box.countItem(Items.MILK_BUCKET) > 0), "no milk came home");
        assertEquals(0, box.countItem(Items.BUCKET));
        allay.discard();
        cow.discard();
    }
}
