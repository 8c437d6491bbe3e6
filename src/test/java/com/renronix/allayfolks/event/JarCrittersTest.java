/*
 * Tests JarCritters directly and through the NeoForge event bus. petOf builds a tame wolf with a
 * chosen owner UUID. This lets catchIn be checked both ways: with a random owner it must return
 * FAIL and leave the pet and jar alone, and with the player's own UUID it must return CONSUME,
 * remove the pet and change what the hand holds. canCatch is checked on a grown rabbit, a baby
 * rabbit, a chicken and a cod. The last test posts EntityInteract events and expects only the one
 * carrying a jar to be cancelled with CONSUME and to remove the rabbit.
 */
package com.renronix.allayfolks.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.registry.ModItems;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** Catching a critter in the allay jar: a pet goes in only for its own owner. */
class JarCrittersTest {
    /**
     * Only an owner UUID is set, so the owner need not be a player in the world. The wolf is added
     * to the level, so isRemoved reflects whether a catch took it.
     */
    private static Wolf petOf(ServerLevel level, UUID owner) {
        Wolf pet = new Wolf(EntityTypes.WOLF, level);
        pet.setTame(true, false);
        pet.setOwnerReference(EntityReference.of(owner));
        level.addFreshEntity(pet);
        return pet;
    }

    @Test
    void someoneElsesPetIsRefused() {
        ServerPlayer player = Started.launcher().world().player();
        // A random UUID gives a pet whose owner is not the test player.
        Wolf pet = petOf(player.level(), UUID.randomUUID());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALLAY_JAR.get()));

        assertEquals(InteractionResult.FAIL, JarCritters.catchIn(player, InteractionHand.MAIN_HAND, pet));
        assertFalse(pet.isRemoved());
        // After the refusal, the hand still holds the allay jar item.
        assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).is(ModItems.ALLAY_JAR.get()));
    }

    @Test
    void ownPetGoesIntoTheJar() {
        ServerPlayer player = Started.launcher().world().player();
        Wolf pet = petOf(player.level(), player.getUUID());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALLAY_JAR.get()));

        assertEquals(InteractionResult.CONSUME, JarCritters.catchIn(player, InteractionHand.MAIN_HAND, pet));
        assertTrue(pet.isRemoved());
        // A successful catch leaves something other than ALLAY_JAR in the hand.
        assertFalse(player.getItemInHand(InteractionHand.MAIN_HAND).is(ModItems.ALLAY_JAR.get()));
    }

    @Test
    void onlySmallGrownLandMobsFitTheJar() {
        ServerLevel level = Started.launcher().world().player().level();
        // The rabbits here are created but never added to the level; canCatch is asked about the
        // mob object alone.
        Rabbit rabbit = EntityTypes.RABBIT.create(level);
        assertTrue(JarCritters.canCatch(rabbit));
        Rabbit baby = EntityTypes.RABBIT.create(level);
        baby.setBaby(true);
        assertFalse(JarCritters.canCatch(baby));
        // 0.4 wide but 0.7 tall: both sides must fit.
        assertFalse(JarCritters.canCatch(EntityTypes.CHICKEN.create(level)));
        // Small enough, but water critters are left to buckets.
        assertFalse(JarCritters.canCatch(EntityTypes.COD.create(level)));
    }

    @Test
    void onlyAJarInHandCatches() {
        ServerPlayer player = Started.launcher().world().player();
        Rabbit rabbit = EntityTypes.RABBIT.create(player.level());
        player.level().addFreshEntity(rabbit);
        // The event itself carries an apple. Posting it on the bus tests whatever listener reacts
        // to entity interactions, not a direct JarCritters call.
        PlayerInteractEvent.EntityInteract withApple = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND,
                rabbit, rabbit.blockPosition(), player.level(), new ItemStack(Items.APPLE));
        assertFalse(NeoForge.EVENT_BUS.post(withApple).isCanceled());
        assertFalse(rabbit.isRemoved());

        ItemStack jar = new ItemStack(ModItems.ALLAY_JAR.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, jar);
        PlayerInteractEvent.EntityInteract withJar = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND,
                rabbit, rabbit.blockPosition(), player.level(), jar);
        // post returns the event it was given, so its cancellation flag can be read at once. The
        // cancellation result must be CONSUME.
        assertTrue(NeoForge.EVENT_BUS.post(withJar).isCanceled());
        assertEquals(InteractionResult.CONSUME, withJar.getCancellationResult());
        assertTrue(rabbit.isRemoved());
    }
}
