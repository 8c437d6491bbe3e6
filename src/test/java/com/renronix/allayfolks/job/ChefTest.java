package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.ChefJob;
import com.renronix.allayfolks.entity.job.ChefOrders;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The chef cooks its orders one after another: a new order for a waiting dish joins it at the back. */
class ChefTest {

    @Test
    void cooksItsOrdersInTurn() {
        JobWorld world = new JobWorld();
        ChefJob.enableForTests(Items.BOWL);
        AbstractModAllay allay = world.allay(world.at(0, 0, 0), world.at(-4, 0, 0), new ItemStack(Items.BOWL));
        ChefJob job = allay.getJob(ChefJob.class);
        Identifier stew = Identifier.withDefaultNamespace("mushroom_stew");
        Identifier bread = Identifier.withDefaultNamespace("bread");

        job.setOrder(stew, 2);
        job.queueOrder(bread, 1);
        job.queueOrder(stew, 3);
        job.queueOrder(bread, 2);
        assertEquals(List.of(new ChefOrders.Order(stew, 2), new ChefOrders.Order(stew, 3), new ChefOrders.Order(bread, 3)),
                job.orders());

        // Two portions cooked end the first order; the next in the queue starts.
        job.addToOrder(-2);
        assertEquals(stew, job.orderCook());
        assertEquals(3, job.orderLeft());
        job.stopAll();
        assertEquals(List.of(), job.orders());
        allay.discard();
    }
}
