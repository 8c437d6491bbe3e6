package com.renronix.allayfolks.event;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.menu.AllayMenu;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StandInWorld;

/** Picking a home from the allay's menu: the countdown line names the allay and the seconds left. */
class HomePickingTest {
    private static final int INTERACT_KEY = 225;

    @Test
    void theCountdownNamesTheAllayAndItsSeconds() throws CommandSyntaxException {
        StandInWorld host = Started.launcher().world();
        if (Minecraft.getInstance().getConnection() == null) host.join("Homer");
        ServerPlayer player = Minecraft.getInstance().getConnection().serverPlayer();
        AbstractModAllay allay = Allays.tamedBy(player);
        // The player turns the tips off, so no tip takes the countdown's place.
        host.server().getCommandDispatcher().execute("allayfolks tips off", host.sourceOf(player));

        // With the interact key held, an empty hand opens its menu; the home button starts the picking.
        Minecraft.getInstance().keyboardHandler.keyPress(INTERACT_KEY, true);
        host.tick(2);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.interactOn(allay, InteractionHand.MAIN_HAND);
        Minecraft.getInstance().keyboardHandler.keyPress(INTERACT_KEY, false);
        AllayMenu menu = assertInstanceOf(AllayMenu.class, player.containerMenu);
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, AllayMenu.SET_HOME);

        host.tick(3);

        String line = ActionBar.clientNotice.message().getString();
        assertTrue(line.matches("Right-click a home for " + Pattern.quote(allay.getDisplayName().getString()) + " \\(\\d\\ds\\)"), line);
    }
}
