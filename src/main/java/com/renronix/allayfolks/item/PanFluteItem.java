/*
 * Provides the pan-flute item, which is held in use like a horn and opens the songbook through
 * PanFluteSongs, either unbound or for an allay the player owns. The use pose starts on both
 * sides, while opening the songbook and showing the not-yours action-bar message happen only for
 * server players. PanFluteSongbook reads songSlots() from the held flute to size the book.
 */
package com.renronix.allayfolks.item;

import com.renronix.allayfolks.client.screen.AllayGui;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.event.ActionBar;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

/**
 * The Pan-flute. Using it opens the songbook; using it on an allay you own
 * opens the songbook for that allay.
 */
public class PanFluteItem extends Item {

    /** Song slots of the basic flute. */
    public static final int BASIC_SLOTS = 5;

    public PanFluteItem(Properties properties) {
        super(properties);
    }

    /** Song slots in this flute's songbook. */
    public int songSlots() {
        // PanFluteSongbook.slots asks the held flute through this method, so a subclass returning
        // more would get a larger book.
        return BASIC_SLOTS;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Use starts on client and server alike so the pose shows at once; only the server opens
        // the songbook, with no allay.
        player.startUsingItem(hand);
        if (player instanceof ServerPlayer serverPlayer) PanFluteSongs.open(serverPlayer, null);
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.TOOT_HORN;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000; // effectively until released
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity entity, InteractionHand hand) {
        // Entities that aren't mod allays get PASS so other interactions can handle the click.
        if (!(entity instanceof AbstractModAllay allay)) return InteractionResult.PASS;
        // Only play the flute at allays the player owns.
        if (allay.isTame() && allay.isOwnedBy(player)) player.startUsingItem(hand);
        // The client returns SUCCESS without opening anything; an allay that isn't tame or isn't
        // this player's gets the not-yours message, still with SUCCESS.
        if (player instanceof ServerPlayer serverPlayer) {
            if (allay.isTame() && allay.isOwnedBy(player)) PanFluteSongs.open(serverPlayer, allay);
            else ActionBar.show(serverPlayer, Component.translatable("message.allayfolks.pan_flute.not_yours"), allay);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        AllayGui.shiftTooltip(List.of(Component.translatable("item.allayfolks.pan_flute.desc")
                .withStyle(ChatFormatting.GRAY))).forEach(lines);
    }

    // Sneaking still uses the flute rather than the clicked block.
    @Override
    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) {
        return true;
    }
}
