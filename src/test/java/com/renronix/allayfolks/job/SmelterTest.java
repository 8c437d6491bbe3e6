package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.job.Ovens;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The smelter works a furnace through its input, fuel and output slots; a chest is no oven. */
class SmelterTest {

    @Test
    void loadsAFurnaceAndTakesItsWork() {
        JobWorld world = new JobWorld();
        BlockPos furnace = world.at(0, 0, 0);
        world.set(furnace, Blocks.FURNACE.defaultBlockState());
        world.set(world.at(2, 0, 0), Blocks.CHEST.defaultBlockState());

        Ovens.Oven oven = Ovens.of(world.level, furnace);
        assertNotNull(oven);
        assertNull(Ovens.of(world.level, world.at(2, 0, 0)));
        oven.putIn(Ovens.INPUT, new ItemStack(Items.RAW_IRON, 4));
        oven.putIn(Ovens.FUEL, new ItemStack(Items.COAL, 2));
        assertTrue(oven.input().is(Items.RAW_IRON) && oven.fuel().is(Items.COAL));

        oven.putIn(Ovens.OUTPUT, new ItemStack(Items.IRON_INGOT, 3));
        ItemStack out = oven.takeOut(Ovens.OUTPUT);
        assertEquals(3, out.getCount());
        assertTrue(oven.output().isEmpty());
    }
}
