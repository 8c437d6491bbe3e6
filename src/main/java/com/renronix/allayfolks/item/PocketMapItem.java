package com.renronix.allayfolks.item;

import com.renronix.allayfolks.client.screen.AllayGui;
import com.renronix.allayfolks.compat.AllayCompassSlots;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModItems;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

/**
 * The Pocket Map.
 *
 * <p>Whether a map is live is a stored flag on the stack ({@link ModDataComponents#MAP_LIVE}),
 * written by {@link #markLive}, not a passing look at the inventory. A live map in either hand
 * or {@linkplain AllayCompassSlots worn} makes its holder count as carrying a live map, and a
 * live map glints.
 */
public class PocketMapItem extends Item {

    public PocketMapItem(Properties props) {
        super(props);
    }

    /** Switch for the pocket map's live behaviour; off. */
    public static final boolean ENABLED = false;

    /**
     * Whether the player holds a live map in a hand, or wears one.
     */
    public static boolean isLive(Player player) {
        Item map = ModItems.POCKET_MAP.get();
        for (ItemStack held : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem(),
                AllayCompassSlots.worn(player, map)}) {
            if (held.is(map) && Boolean.TRUE.equals(held.get(ModDataComponents.MAP_LIVE.get()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the player carries a map; always {@code false}.
     */
    public static boolean carried(Player player) {
        return false;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // A live map glints.
        return Boolean.TRUE.equals(stack.get(ModDataComponents.MAP_LIVE.get()))
                || super.isFoil(stack);
    }

    /**
     * Set or clear the live flag on every map in this player's inventory and on the worn one.
     * Only touches a stack whose flag actually changes.
     */
    public static void markLive(Player player, boolean live) {
        Item map = ModItems.POCKET_MAP.get();
        Consumer<ItemStack> stamp = stack -> {
            if (stack.is(map) && live != Boolean.TRUE.equals(
                    stack.get(ModDataComponents.MAP_LIVE.get()))) {
                if (live) {
                    stack.set(ModDataComponents.MAP_LIVE.get(), true);
                } else {
                    stack.remove(ModDataComponents.MAP_LIVE.get());
                }
            }
        };
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            stamp.accept(player.getInventory().getItem(i));
        }
        // And the one worn in the compass slot.
        stamp.accept(AllayCompassSlots.worn(player, map));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * Sneaking with the map still uses the block it is pointed at.
     */
    @Override
    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tip, TooltipFlag flag) {
        AllayGui.shiftTooltip(List.of(
                Component.translatable("item.allayfolks.pocket_map.desc").withStyle(ChatFormatting.GRAY)
        )).forEach(tip);
    }
}
