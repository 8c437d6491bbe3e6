package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.OutputStream;
import java.io.PrintStream;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.StandInWorld;

/** A wandering trader allay sent to the player opens its trades on a right click, on the client too. */
class TraderAllayTest {

    @Test
    void aRightClickOpensItsTrades() throws Exception {
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null) host.join("Buyer");
        ServerPlayer player = minecraft.getConnection().serverPlayer();
        Meadow meadow = new Meadow(player);
        // The trader lands on a random spot within 48 blocks: off the meadow there is no ground, so "no room"
        // happens now and then, and the player asks again.
        for (int tries = 0; tries < 10 && host.server().getCommandDispatcher()
                .execute("allayfolks trader", host.sourceOf(player)) == 0; tries++) {
        }
        AbstractModAllay trader = meadow.level.getEntitiesOfClass(AbstractModAllay.class,
                new AABB(player.blockPosition()).inflate(48), AbstractModAllay::isTrader).get(0);

        // The player walks up to it and right-clicks it.
        player.snapTo(trader.getX(), player.getY(), trader.getZ() - 2, 0f, 0f);
        player.interactOn(trader, InteractionHand.MAIN_HAND);
        host.tick(1);
        assertInstanceOf(MerchantMenu.class, minecraft.player.containerMenu);
        minecraft.player.closeContainer();
        trader.discard();
    }
}
