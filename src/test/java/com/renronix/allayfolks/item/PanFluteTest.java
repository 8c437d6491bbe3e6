package com.renronix.allayfolks.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.renronix.allayfolks.client.screen.PanFluteScreen;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.registry.ModItems;
import java.io.OutputStream;
import java.io.PrintStream;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.StandInWorld;

/** The pan flute played at the player's own allay. */
class PanFluteTest {
    @Test
    void aClickOnTheirAllayOpensTheTeachScreen() {
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        if (Minecraft.getInstance().getConnection() == null) host.join("Piper");
        ServerPlayer player = Minecraft.getInstance().getConnection().serverPlayer();
        AbstractModAllay allay = Allays.tamedBy(player);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAN_FLUTE.get()));
        player.interactOn(allay, InteractionHand.MAIN_HAND);
        host.tick(2);

        PanFluteScreen screen = assertInstanceOf(PanFluteScreen.class, Minecraft.getInstance().gui.screen());
        assertEquals("Teach " + allay.getDisplayName().getString() + " a song", screen.getTitle().getString());
        Minecraft.getInstance().player.closeContainer();
    }
}
