package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.variant.SpiritAllay;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModTags;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Feeding an allay its favourite food: only a trusted player may, and it tames by the third feed. */
class AllayFeedingTest {
    private static boolean tagged;

    /** Cookies are the basic and the spirit allay's favourite food, as the game's data would say. */
    private static synchronized void favourites() {
        if (tagged) return;
        tagged = true;
        MappedRegistry<Item> items = (MappedRegistry<Item>) BuiltInRegistries.ITEM;
        items.addToTag(ModTags.Items.allayFood("basic"), Items.COOKIE);
        items.addToTag(ModTags.Items.allayFood("spirit"), Items.COOKIE);
    }

    private static InteractionResult feed(ServerPlayer player, AbstractModAllay allay) {
        return allay.mobInteract(player, InteractionHand.MAIN_HAND);
    }

    @Test
    void aTrustedPlayerTamesAWildAllayByTheThirdFeed() {
        favourites();
        ServerPlayer player = Allays.player("Feeder");
        AbstractModAllay allay = Allays.wild();
        allay.trustPlayer(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COOKIE, 8));

        int feeds = 0;
        while (!allay.isTame() && feeds < 3) {
            assertEquals(InteractionResult.CONSUME, feed(player, allay));
            feeds++;
        }

        assertTrue(allay.isOwnedBy(player), "tamed by the third feed at the latest");
        assertEquals(8 - feeds, player.getMainHandItem().getCount(), "each feed eats one cookie");
    }

    @Test
    void aShyAllayWillNotEatFromAStrangersHand() {
        favourites();
        ServerPlayer player = Allays.player("Stranger");
        AbstractModAllay allay = Allays.wild();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COOKIE, 3));

        for (int i = 0; i < 3; i++) feed(player, allay);

        assertFalse(allay.isTame());
        assertEquals(3, player.getMainHandItem().getCount());
    }

    @Test
    void aSpiritIsNeverTamedByFood() {
        favourites();
        ServerPlayer player = Allays.player("Medium");
        AbstractModAllay spirit = new SpiritAllay(ModEntityTypes.ALLAY_SPIRIT.get(), Allays.level());
        spirit.snapTo(player.getX() + 1, player.getY(), player.getZ(), 0f, 0f);
        Allays.level().addFreshEntity(spirit);
        spirit.trustPlayer(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COOKIE, 5));

        for (int i = 0; i < 5; i++) feed(player, spirit);

        assertFalse(spirit.isTame());
        assertEquals(0, player.getMainHandItem().getCount(), "it still eats what it is given");
    }
}
