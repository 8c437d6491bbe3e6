package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.LumberjackJob;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The lumberjack takes a log for a tree only when it stands in leaves, not a bare pillar or stone. */
class LumberjackTest {

    @Test
    void findsTheTreeAmongLogsAndStone() {
        JobWorld world = new JobWorld();
        AbstractModAllay allay = world.allay(world.at(0, 0, -4), world.at(-12, 0, -12), new ItemStack(Items.IRON_AXE));
        LumberjackJob job = allay.getJob(LumberjackJob.class);

        // An oak: four logs on dirt, leaves round the top two.
        BlockPos tree = world.at(0, 0, 0);
        world.set(tree.below(), Blocks.DIRT.defaultBlockState());
        for (int y = 0; y < 4; y++) world.set(tree.above(y), Blocks.OAK_LOG.defaultBlockState());
        for (int y = 2; y < 4; y++) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                world.set(tree.above(y).relative(side), Blocks.OAK_LEAVES.defaultBlockState());
            }
        }
        // A pillar of the same logs with no leaves at all.
        BlockPos pillar = world.at(6, 0, 0);
        world.set(pillar.below(), Blocks.DIRT.defaultBlockState());
        for (int y = 0; y < 3; y++) world.set(pillar.above(y), Blocks.OAK_LOG.defaultBlockState());

        assertEquals("yes", job.sweepCheck(world.level, tree));
        assertEquals("leaves", job.sweepCheck(world.level, pillar));
        assertNull(job.sweepCheck(world.level, world.at(3, -1, 3)));
        allay.discard();
    }
}
