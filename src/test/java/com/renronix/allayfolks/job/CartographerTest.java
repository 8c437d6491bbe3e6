package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.renronix.allayfolks.client.screen.CartographerScreen;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The cartographer, handed a spyglass, shows its owner the places it can explore. */
class CartographerTest {

    @Test
    void showsItsOwnerWhereItCanGo() {
        JobWorld world = new JobWorld();
        AbstractModAllay allay = world.allay(world.at(0, 0, 0), world.at(-4, 0, 0), new ItemStack(Items.SPYGLASS));
        world.host.tick(40);
        // An empty-handed click, without the interact key, asks for its map.
        world.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        world.player.interactOn(allay, InteractionHand.MAIN_HAND);
        world.host.tick(2);
        assertInstanceOf(CartographerScreen.class, Minecraft.getInstance().gui.screen());
        Minecraft.getInstance().gui.setScreen(null);
        allay.discard();
    }
}
