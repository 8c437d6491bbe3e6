package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.RepairerJob;
import com.renronix.allayfolks.menu.AllayMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The repairer takes worn gear from its work chest to an anvil, mends it with the chest's material and brings it back. */
class RepairerTest {

    @Test
    void mendsAWornSwordFromItsChest() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        world.set(world.at(3, 0, 0), Blocks.ANVIL.defaultBlockState());
        Container work = (Container) world.level.getBlockEntity(chest);
        ItemStack worn = new ItemStack(Items.IRON_SWORD);
        worn.setDamageValue(10);
        work.setItem(0, worn);
        work.setItem(1, new ItemStack(Items.IRON_INGOT, 4));
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.IRON_INGOT));
        // Its job isn't known by the ingot: the player picks it from the menu.
        world.menu(allay, AllayMenu.JOB + allay.jobs().indexOf(allay.getJob(RepairerJob.class)));
        world.workChest(allay, chest);

        assertTrue(world.tickUntil(3200, () -> {
            for (int slot = 0; slot < work.getContainerSize(); slot++)
                if (work.getItem(slot).is(Items.IRON_SWORD) && work.getItem(slot).getDamageValue() < 10) return true;
            return false;
        }), "the sword never came back mended");
        allay.discard();
    }
}
