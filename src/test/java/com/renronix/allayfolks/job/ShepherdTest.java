package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.renronix.allayfolks.entity.job.ShearDetection;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The shepherd shears a woolly sheep for its wool, and then it is bare. */
class ShepherdTest {

    @Test
    void shearsASheepOnce() {
        JobWorld world = new JobWorld();
        Sheep sheep = EntityTypes.SHEEP.create(world.level, EntitySpawnReason.COMMAND);
        sheep.snapTo(world.at(0, 0, 0).getX() + 0.5, world.origin.getY(), world.origin.getZ() + 0.5, 0f, 0f);
        world.level.addFreshEntity(sheep);
        ItemStack shears = new ItemStack(Items.SHEARS);

        assertTrue(ShearDetection.isReady(sheep, shears));
        List<ItemStack> wool = ShearDetection.shear(world.level, sheep, shears);
        assertTrue(!wool.isEmpty() && wool.stream().allMatch(stack -> stack.is(Items.WOOL.white())), wool.toString());
        assertFalse(ShearDetection.isReady(sheep, shears));
        sheep.discard();
    }
}
