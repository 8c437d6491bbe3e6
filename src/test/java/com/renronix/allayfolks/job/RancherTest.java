package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.job.LivestockDetection;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The rancher tends a cow as livestock, and a bucket offered to it comes back full of milk. */
class RancherTest {

    @Test
    void milksACow() {
        JobWorld world = new JobWorld();
        Cow cow = EntityTypes.COW.create(world.level, EntitySpawnReason.COMMAND);
        cow.snapTo(world.origin.getX() + 0.5, world.origin.getY(), world.origin.getZ() + 0.5, 0f, 0f);
        world.level.addFreshEntity(cow);
        LivestockDetection.forget();

        assertTrue(LivestockDetection.isLivestock(cow));
        assertTrue(LivestockDetection.milkOf(cow).is(Items.MILK_BUCKET));
        assertTrue(LivestockDetection.milk(world.level, cow).is(Items.MILK_BUCKET));
        assertFalse(LivestockDetection.isLivestock(world.player));
        cow.discard();
    }
}
