package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.FarmerJob;
import com.renronix.allayfolks.item.ItemNbt;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A job with a haul takes it to its work chest and puts it in. */
class WorkChestTest {

    @Test
    void deliversTheHaulToTheWorkChest() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        AbstractModAllay allay = world.allay(world.at(1, 0, 0), world.at(-4, 0, 0), new ItemStack(Items.IRON_HOE));
        allay.setWorkChest(chest);
        FarmerJob job = allay.getJob(FarmerJob.class);

        // A haul of wheat, as one read back from a save.
        ListTag load = new ListTag();
        load.add(ItemNbt.save(new ItemStack(Items.WHEAT, 12), world.level.registryAccess()));
        CompoundTag mine = new CompoundTag();
        mine.put("Load", load);
        CompoundTag saved = new CompoundTag();
        saved.put("Farmer", mine);
        job.load(saved);
        assertTrue(job.hasLoad());

        Container store = (Container) world.level.getBlockEntity(chest);
        assertTrue(world.tickUntil(1200, () -> count(store) == 12), "wheat in the chest: " + count(store));
        assertFalse(job.hasLoad());
        allay.discard();
    }

    @Test
    void forgetsAWorkChestBlownUp() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        AbstractModAllay allay = world.allay(world.at(6, 0, 0), world.at(-8, 0, 0), new ItemStack(Items.IRON_HOE));
        allay.setWorkChest(chest);
        assertTrue(chest.equals(allay.getWorkChest()));

        world.level.explode(null, chest.getX() + 0.5, chest.getY() + 0.5, chest.getZ() + 0.5, 2.0F,
                net.minecraft.world.level.Level.ExplosionInteraction.TNT);
        assertTrue(world.level.getBlockState(chest).isAir());
        assertTrue(allay.getWorkChest() == null, "still working from " + allay.getWorkChest());
        allay.discard();
    }

    private static int count(Container container) {
        int count = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).is(Items.WHEAT)) count += container.getItem(slot).getCount();
        }
        return count;
    }
}
