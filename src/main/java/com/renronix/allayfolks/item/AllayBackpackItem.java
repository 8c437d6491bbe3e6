package com.renronix.allayfolks.item;

import com.renronix.allayfolks.block.BackpackBlock;
import com.renronix.allayfolks.client.screen.AllayGui;
import com.renronix.allayfolks.compat.AllayCompassSlots;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

/**
 * The backpack item: sneak-use opens it, plain use puts it on, and using it on the ground
 * sets it down as a block.
 */
public class AllayBackpackItem extends Item {
    public AllayBackpackItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The menu opens only on the server, but both sides return SUCCESS so they agree the use
        // was handled.
        if (player.isSecondaryUseActive()) {
            if (player instanceof ServerPlayer serverPlayer) {
                AllayBackpacks.open(serverPlayer, stack);
            }
            return InteractionResult.SUCCESS;
        } else {
            return putOn(level, player, hand, stack);
        }
    }

    /** Set down against the face you clicked: no ground, no backpack. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        Level level = context.getLevel();
        if (player == null) {
            // No player to set it down for
            return InteractionResult.PASS;
        }

        // The spot is the block beside the clicked face. The clicked block must be ground and the
        // spot must fit; otherwise PASS leaves the use to other handling.
        BlockPos spot = BackpackBlock.spotFor(level, context.getClickedPos(), context.getClickedFace());
        if (!BackpackBlock.isGround(level, context.getClickedPos()) || !BackpackBlock.fits(level, spot)) {
            return InteractionResult.PASS;
        }
        // Only the server sets the block down and can answer FAIL. The client answers SUCCESS
        // without knowing whether that works.
        if (player instanceof ServerPlayer server) {
            if (!BackpackBlock.setDown(server, spot, context.getItemInHand(), context.getHand())) {
                return InteractionResult.FAIL;
            }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Onto a free back slot when the chest slot holds no bag, otherwise swapped into its
     * equippable slot. A bag already worn elsewhere blocks a second one.
     */
    private static InteractionResult putOn(Level level, Player player, InteractionHand hand, ItemStack stack) {
        // Already wearing one outside the chest slot: no second bag
        boolean chestHasBag = player.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof AllayBackpackItem;
        // worn() checks the chest slot first, so with no bag there, a non-empty result means one
        // is already in the back slot.
        if (!chestHasBag && !AllayBackpacks.worn(player).isEmpty()) {
            return InteractionResult.FAIL;
        }

        // A free back slot takes it first
        if (!chestHasBag && player instanceof ServerPlayer && AllayCompassSlots.hasFree(player, "back")) {
            // A copy goes to the back slot, and the hand is emptied only if wearing it worked.
            // Otherwise it falls through to the equippable swap.
            ItemStack worn = stack.copy();
            if (AllayCompassSlots.wear(player, worn, "back")) {
                player.setItemInHand(hand, ItemStack.EMPTY);
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
                return InteractionResult.SUCCESS.heldItemTransformedTo(ItemStack.EMPTY);
            }
        }

        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        // Without an equippable component the use passes; with a bag already in the chest slot,
        // the swap trades the held bag for the worn one.
        return equippable == null ? InteractionResult.PASS : equippable.swapWithEquipmentSlot(stack, player);
    }

    @Override
    public boolean canFitInsideContainerItems(ItemStack stack) {
        // Keeps the bag out of items that hold other items, such as bundles and shulker boxes.
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        AllayGui.shiftTooltip(List.of(
            Component.translatable("item.allayfolks.allay_backpack.desc").withStyle(ChatFormatting.GRAY))
        ).forEach(tooltip);
    }

    /** Sneaking still lets the clicked block handle the use. */
    @Override
    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) {
        return true;
    }
}
