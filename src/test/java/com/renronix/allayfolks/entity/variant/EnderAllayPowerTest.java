/*
 * Drives the ender allay's pearl power by calling tickPower with a player directly, counting calls
 * instead of running the server, and the allay is never tamed. With an empty main hand the pearl
 * goes into it. With something held, the pearl comes later and lands as an item on the ground.
 */
package com.renronix.allayfolks.entity.variant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.registry.ModEffects;
import com.renronix.allayfolks.registry.ModEntityTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The ender allay's power: out with its player, it makes ender pearls. */
class EnderAllayPowerTest {
    /**
     * An untamed ender allay one block east of the player, added to the shared overworld.
     */
    private static EnderAllay enderNear(ServerPlayer player) {
        ServerLevel level = Allays.level();
        EnderAllay ender = new EnderAllay(ModEntityTypes.ALLAY_ENDER.get(), level);
        ender.snapTo(player.getX() + 1, player.getY(), player.getZ(), 0f, 0f);
        level.addFreshEntity(ender);
        return ender;
    }

    /**
     * Counts the ender pearl items lying within two blocks of the allay's box.
     */
    private static long pearlsAround(EnderAllay ender) {
        return ender.level().getEntitiesOfClass(ItemEntity.class, ender.getBoundingBox().inflate(2),
                item -> item.getItem().is(Items.ENDER_PEARL)).size();
    }

    @Test
    void withAFreeHandAPearlAppearsInItAfterThePearlTime() {
        ServerPlayer player = Allays.player("Pearler");
        EnderAllay ender = enderNear(player);

        // PEARL_TICKS minus one calls, so the pearl must turn up on exactly the PEARL_TICKS-th
        // call, made below.
        for (int i = 1; i < EnderAllay.PEARL_TICKS; i++) ender.tickPower(player);
        assertTrue(ender.getMainHandItem().isEmpty(), "no pearl before its time");
        ender.tickPower(player);

        assertTrue(ender.getMainHandItem().is(Items.ENDER_PEARL));
        assertTrue(player.hasEffect(ModEffects.PEARL_MAKER), "the power shows as the pearl maker boon");
    }

    @Test
    void withABusyHandThePearlTakesLongerAndDropsAtItsFeet() {
        ServerPlayer player = Allays.player("Busy");
        EnderAllay ender = enderNear(player);
        ender.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.TORCH));

        for (int i = 0; i < EnderAllay.PEARL_TICKS; i++) ender.tickPower(player);
        assertEquals(0, pearlsAround(ender), "a busy hand slows the pearl down");
        // Carries the count on from PEARL_TICKS calls to PEARL_TICKS_BUSY calls in all.
        for (int i = EnderAllay.PEARL_TICKS; i < EnderAllay.PEARL_TICKS_BUSY; i++) ender.tickPower(player);

        assertEquals(1, pearlsAround(ender));
        // The torch stays held, so the pearl went to the ground and not into the hand.
        assertTrue(ender.getMainHandItem().is(Items.TORCH));
    }
}
