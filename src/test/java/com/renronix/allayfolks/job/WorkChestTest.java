/*
 * Sets an allay's work chest through JobWorld and checks whether the allay still holds it. A chest
 * destroyed by an explosion must be cleared to null, while a shulker box left standing must be
 * kept after 40 ticks.
 */
package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A work chest picked from the allay's menu is forgotten once it is blown up, and kept while it stands, a shulker box too. */
class WorkChestTest {

    @Test
    void forgetsAWorkChestBlownUp() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        AbstractModAllay allay = world.allay(world.at(6, 0, 0), world.at(-8, 0, 0), new ItemStack(Items.IRON_HOE));
        world.workChest(allay, chest);
        assertEquals(chest, allay.getWorkChest());

        // The blast is centred in the chest's block (+0.5 on each axis) with power 2.0. The next
        // assertion confirms the chest really is gone, so the null check tests the allay and not a
        // surviving block.
        world.level.explode(null, chest.getX() + 0.5, chest.getY() + 0.5, chest.getZ() + 0.5, 2.0F,
                Level.ExplosionInteraction.TNT);
        assertTrue(world.level.getBlockState(chest).isAir());
        assertNull(allay.getWorkChest(), "still working from " + allay.getWorkChest());
        allay.discard();
    }

    @Test
    void keepsAShulkerBoxPickedAsWorkChest() {
        JobWorld world = new JobWorld();
        BlockPos box = world.at(0, 0, 0);
        world.set(box, Blocks.SHULKER_BOX.defaultBlockState());
        AbstractModAllay allay = world.allay(world.at(6, 0, 0), world.at(-8, 0, 0), new ItemStack(Items.IRON_HOE));
        world.workChest(allay, box);
        assertEquals(box, allay.getWorkChest());

        // The condition is never true, so this always runs the full 40 ticks, giving the allay
        // time to drop the box if it would.
        world.tickUntil(40, () -> false);
        assertEquals(box, allay.getWorkChest(), "it let go of the shulker box");
        allay.discard();
    }
}
