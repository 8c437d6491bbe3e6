/*
 * Checks that a player's allay milestones are recorded as they happen and that the tip AllayTips
 * gives for that allay moves on with them. The first test disconnects the client and joins a new
 * owner. It tames an allay and opens the allay's menu with the interact key held and an empty
 * hand. Then it uses an allay jar on the allay, asserting TAME, SCREEN and JAR in turn and the tip
 * going from "open" to "home". The second test names the allay with a tag and polls the shared
 * world for the NAME milestone. Both tests use the world from Started.
 */
package com.renronix.allayfolks.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.StandInWorld;

/** A player's first steps with an allay are kept as milestones as they happen, and the tips move on. */
class AllayMilestonesTest {
    /**
     * Key code passed to the client's keyboard handler. It is held around the interactOn call in
     * the first test.
     */
    private static final int INTERACT_KEY = 225;

    @Test
    void tamingOpeningItsMenuAndJarringItAreKept() {
        // A newcomer the client plays: whoever it played before leaves first.
        StandInWorld host = Started.launcher().world();
        Minecraft.getInstance().disconnectFromWorld(Component.empty());
        ServerPlayer owner = host.join("Beginner");
        AbstractModAllay allay = Allays.tamedBy(owner);
        assertTrue(AllayMilestones.has(owner, AllayMilestones.TAME));
        assertEquals("open", AllayTips.tipFor(owner, allay));

        // The key goes down and two ticks run before the interaction, so the held key is in place
        // when interactOn is handled. It is released afterwards, with two more ticks, before the
        // menu is checked.
        Minecraft.getInstance().keyboardHandler.keyPress(INTERACT_KEY, true);
        host.tick(2);
        owner.interactOn(allay, InteractionHand.MAIN_HAND);
        Minecraft.getInstance().keyboardHandler.keyPress(INTERACT_KEY, false);
        host.tick(2);
        // Nothing is put in the owner's hand before this point, so this interaction is the
        // empty-hand case the message describes.
        assertTrue(owner.containerMenu instanceof AllayMenu, "the key and an empty hand open a tame allay's menu");
        assertTrue(AllayMilestones.has(owner, AllayMilestones.SCREEN));
        assertEquals("home", AllayTips.tipFor(owner, allay), "the tips move on once the menu was opened");
        // The menu is closed before the jar goes into the hand, so the next interactOn starts with
        // no container open.
        owner.closeContainer();

        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALLAY_JAR.get()));
        owner.interactOn(allay, InteractionHand.MAIN_HAND);
        assertTrue(AllayMilestones.has(owner, AllayMilestones.JAR));
    }

    @Test
    void aNameTagOnOnesAllayIsKept() {
        ServerPlayer owner = Allays.player("Namer");
        AbstractModAllay allay = Allays.tamedBy(owner);
        // A tag named on an anvil.
        ItemStack tag = new ItemStack(Items.NAME_TAG);
        tag.set(DataComponents.CUSTOM_NAME, Component.literal("Pip"));
        owner.setItemInHand(InteractionHand.MAIN_HAND, tag);
        owner.interactOn(allay, InteractionHand.MAIN_HAND);

        assertEquals("Pip", allay.getName().getString());
        // Ticks one at a time, up to 60 ticks, and stops as soon as NAME is recorded. This allows
        // the name milestone to land some ticks after the tag is used rather than at once.
        for (int i = 0; i < 60 && !AllayMilestones.has(owner, AllayMilestones.NAME); i++) Started.launcher().world().tick(1);
        assertTrue(AllayMilestones.has(owner, AllayMilestones.NAME));
        // The allay is removed so it does not stay in the shared world for later tests.
        allay.discard();
    }
}
