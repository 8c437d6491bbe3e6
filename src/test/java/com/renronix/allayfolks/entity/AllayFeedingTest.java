/*
 * Checks feeding with apples. A wild basic allay refuses apples from a stranger at first, then is
 * offered apples through Meadow.offer until it is tame, eating one to three of them. A spirit
 * allay, whose food apples are not, is only patted and eats none. An empty-handed pat on a tame
 * allay shows the love face. apples() reads the count left in the player's main hand.
 */
package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.registry.ModItems;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Feeding a wild allay its favourite food, as the game's data names it: it tames one that trusts the player. */
class AllayFeedingTest {
    /**
     * A fresh Meadow for each test, since JUnit makes a new instance of the class for every test
     * method.
     */
    private final Meadow meadow = new Meadow();

    private int apples() {
        return meadow.player.getMainHandItem().getCount();
    }

    @Test
    void aWildAllayThatTrustsThePlayerIsTamedByApples() {
        AbstractModAllay allay = meadow.spawn(ModItems.ALLAY_BASIC_SPAWN_EGG.get(), meadow.origin);
        meadow.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE, 64));
        meadow.player.interactOn(allay, InteractionHand.MAIN_HAND);
        // This first interaction comes before any trust is built, so the stack must still hold 64.
        assertEquals(64, apples(), "a shy allay eats nothing from a stranger's hand");

        // offer gets a limit and a stop condition, and the assertion relies on it returning true
        // once isTame holds.
        assertTrue(meadow.offer(allay, 2400, allay::isTame), "the apples never tamed it");

        assertTrue(allay.isOwnedBy(meadow.player));
        // The count eaten is 64 minus what is left; for example, 62 left means two eaten, which is
        // inside the one-to-three range.
        assertTrue(64 - apples() >= 1 && 64 - apples() <= 3, "tamed by the third apple at the latest, ate " + (64 - apples()));
    }

    @Test
    void applesAreNoSpiritsFoodSoTheyOnlyPatIt() {
        AbstractModAllay spirit = meadow.spawn(ModItems.ALLAY_SPIRIT_SPAWN_EGG.get(), meadow.origin);
        meadow.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE, 64));

        // The condition never holds, so the offering runs to its limit of 600, and its result is
        // ignored.
        meadow.offer(spirit, 600, () -> false);

        assertFalse(spirit.isTame());
        assertEquals(64, apples(), "a pat eats nothing");
    }

    @Test
    void aPatShowsLoveOnItsFace() {
        AbstractModAllay allay = Allays.tamedBy(meadow.player);
        // An empty hand makes the interaction a pat rather than a feeding.
        meadow.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        meadow.player.interactOn(allay, InteractionHand.MAIN_HAND);
        // Two ticks let the face change before it is read.
        meadow.host.tick(2);
        assertEquals(AllayFace.LOVE, allay.getFace(), "a pat shows no love on its face");
    }
}
