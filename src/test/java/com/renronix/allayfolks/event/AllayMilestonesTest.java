package com.renronix.allayfolks.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A player's first steps with an allay are kept as milestones as they happen, and the tips move on. */
class AllayMilestonesTest {
    @Test
    void tamingOpeningItsMenuAndJarringItAreKept() {
        ServerPlayer owner = Allays.player("Beginner");
        AbstractModAllay allay = Allays.tamedBy(owner);
        assertTrue(AllayMilestones.has(owner, AllayMilestones.TAME));
        assertEquals("open", AllayTips.tipFor(owner, allay));

        AllayInteractKey.setHeld(owner, true); // as the held key's payload sets it
        owner.interactOn(allay, InteractionHand.MAIN_HAND);
        AllayInteractKey.setHeld(owner, false);
        assertTrue(owner.containerMenu instanceof AllayMenu, "the key and an empty hand open a tame allay's menu");
        assertTrue(AllayMilestones.has(owner, AllayMilestones.SCREEN));
        assertEquals("home", AllayTips.tipFor(owner, allay), "the tips move on once the menu was opened");
        owner.closeContainer();

        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALLAY_JAR.get()));
        owner.interactOn(allay, InteractionHand.MAIN_HAND);
        assertTrue(AllayMilestones.has(owner, AllayMilestones.JAR));
    }
}
