package com.renronix.allayfolks.item;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.renronix.allayfolks.client.screen.PhotoBookScreen;
import com.renronix.allayfolks.entity.Meadow;
import com.renronix.allayfolks.registry.ModItems;

import java.io.OutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.StandInWorld;

/** The photo book opens with the use key, also while the player looks at the ground. */
class PhotoBookItemTest {
    private static final int RIGHT_BUTTON = 3;
    private static final int ESCAPE_KEY = 41;

    @Test
    void theBookClickedOnTheGroundOpens() {
        StandInWorld started = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null) started.join("Reader");
        Meadow meadow = new Meadow(minecraft.getConnection().serverPlayer());
        meadow.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PHOTO_BOOK.get()));

        // Looking down at the floor a step ahead, the player clicks the use key: the floor passes, the book opens.
        minecraft.player.snapTo(meadow.player.getX(), meadow.player.getY(), meadow.player.getZ(), 0f, 60f);
        meadow.host.tick(2);
        minecraft.mouseHandler.onPress(RIGHT_BUTTON, true);
        minecraft.mouseHandler.onPress(RIGHT_BUTTON, false);
        meadow.host.tick(3);
        assertInstanceOf(PhotoBookScreen.class, minecraft.gui.screen());

        minecraft.keyboardHandler.keyPress(ESCAPE_KEY, true);
        minecraft.keyboardHandler.keyPress(ESCAPE_KEY, false);
        meadow.host.tick(1);
    }
}
