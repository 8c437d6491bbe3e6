package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.registry.ModItems;
import java.io.OutputStream;
import java.io.PrintStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.StandInWorld;

/** A wandering trader allay sent to the player opens its trades on a right click, and sells its compass for emeralds. */
class TraderAllayTest {
    private static final int LEFT_BUTTON = 1;
    private static final int ESCAPE_KEY = 41;
    private static final int RESULT_SLOT = 2;

    @Test
    void aRightClickOpensItsTradesAndTheCompassIsBought() throws Exception {
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null) host.join("Buyer");
        ServerPlayer player = minecraft.getConnection().serverPlayer();
        Meadow meadow = new Meadow(player);
        // A trader sells two of its six allay things: the player sends traders until one sells the compass.
        AbstractModAllay trader = null;
        MerchantScreen screen = null;
        int compass = -1;
        for (int sent = 0; sent < 40 && compass < 0; sent++) {
            if (trader != null) {
                minecraft.player.closeContainer();
                trader.discard();
            }
            // The trader lands on a random spot within 48 blocks: off the meadow there is no ground, so "no room"
            // happens now and then, and the player asks again.
            for (int tries = 0; tries < 10 && host.server().getCommandDispatcher()
                    .execute("allayfolks trader", host.sourceOf(player)) == 0; tries++) {
            }
            trader = meadow.level.getEntitiesOfClass(AbstractModAllay.class,
                    new AABB(player.blockPosition()).inflate(48), AbstractModAllay::isTrader).get(0);
            // The player walks up to it and right-clicks it.
            player.snapTo(trader.getX(), player.getY(), trader.getZ() - 2, 0f, 0f);
            player.interactOn(trader, InteractionHand.MAIN_HAND);
            host.tick(1);
            assertInstanceOf(MerchantMenu.class, minecraft.player.containerMenu);
            screen = assertInstanceOf(MerchantScreen.class, minecraft.gui.screen());
            for (int i = 0; i < screen.getMenu().getOffers().size(); i++) {
                if (screen.getMenu().getOffers().get(i).getResult().is(ModItems.ALLAY_COMPASS.get())) compass = i;
            }
        }
        assertTrue(compass >= 0, "no trader sold the compass");
        int emeralds = player.getInventory().countItem(Items.EMERALD);
        int compasses = player.getInventory().countItem(ModItems.ALLAY_COMPASS.get());

        // With 3 emeralds the compass's offer is picked: they go into the payment, and no compass shows.
        player.getInventory().add(new ItemStack(Items.EMERALD, 3));
        host.tick(1);
        AbstractWidget offer = (AbstractWidget) screen.children().get(compass);
        minecraft.mouseHandler.moveTo(offer.getX() + offer.getWidth() / 2.0, offer.getY() + offer.getHeight() / 2.0);
        minecraft.mouseHandler.onPress(LEFT_BUTTON, true);
        minecraft.mouseHandler.onPress(LEFT_BUTTON, false);
        host.tick(1);
        assertTrue(minecraft.player.containerMenu.getSlot(RESULT_SLOT).getItem().isEmpty(), "a compass for 3 emeralds");

        // With 8 the compass shows; the player takes it and closes the screen.
        player.getInventory().add(new ItemStack(Items.EMERALD, 5));
        host.tick(1);
        minecraft.mouseHandler.onPress(LEFT_BUTTON, true);
        minecraft.mouseHandler.onPress(LEFT_BUTTON, false);
        host.tick(1);
        assertTrue(minecraft.player.containerMenu.getSlot(RESULT_SLOT).getItem().is(ModItems.ALLAY_COMPASS.get()));
        minecraft.gameMode.handleInventoryMouseClick(minecraft.player.containerMenu.containerId, RESULT_SLOT, 0,
                ContainerInput.PICKUP);
        host.tick(1);

        // The compass sells twice: with 16 more emeralds the player buys the second, and with the 8 left over
        // in the payment no compass shows any more.
        player.getInventory().add(new ItemStack(Items.EMERALD, 16));
        host.tick(1);
        minecraft.mouseHandler.onPress(LEFT_BUTTON, true);
        minecraft.mouseHandler.onPress(LEFT_BUTTON, false);
        host.tick(1);
        minecraft.gameMode.handleInventoryMouseClick(minecraft.player.containerMenu.containerId, RESULT_SLOT, 0,
                ContainerInput.PICKUP);
        host.tick(1);
        assertTrue(minecraft.player.containerMenu.getSlot(RESULT_SLOT).getItem().isEmpty(), "a used-up offer shows");
        minecraft.keyboardHandler.keyPress(ESCAPE_KEY, true);
        minecraft.keyboardHandler.keyPress(ESCAPE_KEY, false);
        host.tick(1);
        assertEquals(compasses + 2, minecraft.player.getInventory().countItem(ModItems.ALLAY_COMPASS.get()));
        assertEquals(emeralds + 8, minecraft.player.getInventory().countItem(Items.EMERALD));
        assertEquals(2, trader.getTraderOffers().get(compass).getUses());
        trader.discard();
    }
}
