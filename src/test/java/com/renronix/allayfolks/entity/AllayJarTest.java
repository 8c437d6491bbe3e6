/*
 * useJarOn puts a new allay jar in the player's main hand and passes it to mobInteract. When the
 * owner uses the jar, the result is CONSUME, the allay leaves the world and its tag is stored in
 * the stack the owner holds. letOut brings back an allay with the same UUID and owner. A wild
 * allay, or another player's allay, gives FAIL and stays in the world.
 */
package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.item.AllayJarItem;
import com.renronix.allayfolks.registry.ModItems;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The allay jar: only its owner can bottle a tame allay, and it comes back out as itself. */
class AllayJarTest {
    private static InteractionResult useJarOn(ServerPlayer player, AbstractModAllay allay) {
        // Every call makes a new stack, so no earlier jar's contents carry over.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALLAY_JAR.get()));
        return allay.mobInteract(player, InteractionHand.MAIN_HAND);
    }

    @Test
    void theOwnerBottlesItsAllayAndLetsTheSameOneOut() {
        ServerPlayer owner = Allays.player("Bottler");
        AbstractModAllay allay = Allays.tamedBy(owner);
        UUID id = allay.getUUID();

        assertEquals(InteractionResult.CONSUME, useJarOn(owner, allay));
        assertTrue(allay.isRemoved());
        // The tag is read from whatever stack the owner holds after the interaction, which must be
        // the filled jar.
        CompoundTag inside = AllayJarItem.storedAllay(owner.getMainHandItem());
        assertFalse(inside.isEmpty(), "the jar holds the allay");

        // The lookup by the old UUID below finds the released allay only if letOut kept that UUID.
        assertTrue(AllayJarItem.letOut(Allays.level(), inside, new BlockPos(0, 64, 5), owner));
        AbstractModAllay out = (AbstractModAllay) Allays.level().getEntity(id);
        assertTrue(out != null && out.isOwnedBy(owner), "the same allay, still its owner's, comes out");
    }

    @Test
    void aWildAllayWillNotGoInAJar() {
        ServerPlayer player = Allays.player("Catcher");
        AbstractModAllay allay = Allays.wild();

        assertEquals(InteractionResult.FAIL, useJarOn(player, allay));
        assertFalse(allay.isRemoved());
        // The refused jar stays in the player's hand.
        assertTrue(player.getMainHandItem().is(ModItems.ALLAY_JAR.get()));
    }

    @Test
    void someoneElsesAllayWillNotGoInTheirJar() {
        ServerPlayer owner = Allays.player("Rightful");
        ServerPlayer other = Allays.player("Grabber");
        AbstractModAllay allay = Allays.tamedBy(owner);

        assertEquals(InteractionResult.FAIL, useJarOn(other, allay));
        assertFalse(allay.isRemoved());
    }
}
