/*
 * Plays one night in a meadow. With the level at night and a bed placed and used, the owner's
 * tamed allay must be lying beside the player in sleepwear. Once the player leaves the bed, its
 * bedtime must end within a single tick.
 */
package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A following allay lies in its little bed beside its player's bed while they sleep, and gets up with them. */
class AllayBedtimeTest {

    @Test
    void itSleepsBesideItsPlayersBedAndGetsUpWithThem() {
        ServerPlayer player = Allays.player("Dozer");
        Meadow meadow = new Meadow(player);
        AbstractModAllay allay = Allays.tamedBy(player);
        // A night-time value, since a bed lays a player down only at night.
        meadow.level.setDayTime(14000L);
        // The bed goes onto the block below the origin, so the empty-handed use on the next line
        // clicks the bed that now stands at the origin.
        meadow.use(new ItemStack(Items.BED.red()), meadow.origin.below(), Direction.UP);
        meadow.use(ItemStack.EMPTY, meadow.origin, Direction.UP);
        // Ticks one at a time for at most 200 ticks and stops as soon as bedtime starts, so a slow
        // goal has time and a quick one ends the loop early.
        for (int i = 0; i < 200 && !allay.isBedtime(); i++) meadow.host.tick(1);

        assertTrue(player.isSleeping(), "the bed didn't lay the player down");
        assertTrue(allay.isBedtime() && allay.isSitting() && allay.isInSleepwear(), "it didn't lie down in its sleepwear");
        assertTrue(allay.distanceTo(player) < 1.5, "it lies " + allay.distanceTo(player) + " from its player");
        player.stopSleeping(); // the bed's Leave Bed button
        meadow.host.tick(1);
        assertFalse(allay.isBedtime() || allay.isSitting(), "it stayed in bed after its player got up");
    }
}
