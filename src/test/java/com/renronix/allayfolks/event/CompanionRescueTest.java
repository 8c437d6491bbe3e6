/*
 * Checks that a tamed allay removed from the world is brought back by the "allayfolks call"
 * command. It must return with the same UUID and still hold its lantern. The owner joins and gets
 * a tamed allay holding a lantern. The world runs before the allay is discarded, the command runs
 * as the owner, and the UUID is then looked up in the owner's level.
 */
package com.renronix.allayfolks.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Allays;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.StandInWorld;

/** A companion lost while out with its player comes back when called, as itself and with what it held. */
class CompanionRescueTest {
    @Test
    void aLostCompanionIsBroughtBackFromItsCopy() throws Exception {
        StandInWorld host = Started.launcher().world();
        ServerPlayer owner = host.join("Rescuer");
        AbstractModAllay allay = Allays.tamedBy(owner);
        allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LANTERN));
        UUID id = allay.getUUID();
        // These ticks run while the allay holds the lantern, before it is lost. Any copy taken in
        // this time includes the lantern.
        host.tick(41);

        allay.discard(); // lost, as in a crash
        host.server().getCommandDispatcher().execute("allayfolks call", host.sourceOf(owner));
        host.tick(20);

        // Passes only if the entity found by the old UUID is a mod allay, is not removed and holds
        // a lantern.
        assertTrue(owner.level().getEntity(id) instanceof AbstractModAllay back && !back.isRemoved()
                && back.getMainHandItem().is(Items.LANTERN), "it never came back as itself with its lantern");
    }
}
