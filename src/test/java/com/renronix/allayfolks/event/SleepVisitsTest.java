/*
 * Checks a bed and a nightmare visitor. After "allayfolks nightmare", a player who places a bed
 * and uses it must be asleep two ticks later. A nightmare AbstractModAllay must also be within 4
 * blocks of the meadow origin. Meadow supplies the level and the origin. The bed is used on the
 * block below the origin, facing up, and an empty-hand use on the origin follows.
 */
package com.renronix.allayfolks.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Meadow;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.StandInWorld;

/** Armed for a nightmare, a player who sets a bed down and lies in it at night gets the visitor by the bed. */
class SleepVisitsTest {

    @Test
    void theNightmareVisitorComesToTheSleeper() throws Exception {
        StandInWorld host = Started.launcher().world();
        // The current client player is reused when a connection exists; a player named "Sleeper"
        // joins only when there is none.
        if (Minecraft.getInstance().getConnection() == null) host.join("Sleeper");
        ServerPlayer player = Minecraft.getInstance().getConnection().serverPlayer();
        Meadow meadow = new Meadow(player);
        // The day time is set before the command and the bed, so the bed is used at that time.
        meadow.level.setDayTime(14000L);
        host.server().getCommandDispatcher().execute("allayfolks nightmare", host.sourceOf(player));

        meadow.use(new ItemStack(Items.BED.red()), meadow.origin.below(), Direction.UP);
        // The empty hand is used on the origin, the spot above the block the bed was placed on.
        meadow.use(ItemStack.EMPTY, meadow.origin, Direction.UP);
        host.tick(2);

        assertTrue(player.isSleeping(), "the bed didn't lay the player down");
        // Only allays for which isNightmare holds count. Any other mod allay within the box grown
        // by 4 would not satisfy the check.
        assertFalse(meadow.level.getEntitiesOfClass(AbstractModAllay.class, new AABB(meadow.origin).inflate(4),
                AbstractModAllay::isNightmare).isEmpty(), "no visitor came");
        player.stopSleeping(); // the bed's Leave Bed button
    }
}
