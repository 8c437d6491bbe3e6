package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.job.Anvils;

import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The repairer works at an anvil, and the not-anvils list beats even a real one. */
class RepairerTest {

    @Test
    void knowsItsAnvil() {
        JobWorld world = new JobWorld();
        world.set(world.at(0, 0, 0), Blocks.ANVIL.defaultBlockState());
        world.set(world.at(2, 0, 0), Blocks.CRAFTING_TABLE.defaultBlockState());
        world.set(world.at(4, 0, 0), Blocks.CHIPPED_ANVIL.defaultBlockState());
        JobWorld.tag(Anvils.NOT_ANVILS, Blocks.CHIPPED_ANVIL);

        assertTrue(Anvils.isAnvil(world.level, world.at(0, 0, 0)));
        assertFalse(Anvils.isAnvil(world.level, world.at(2, 0, 0)));
        assertFalse(Anvils.isAnvil(world.level, world.at(4, 0, 0)));
    }
}
