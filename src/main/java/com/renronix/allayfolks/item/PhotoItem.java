package com.renronix.allayfolks.item;

import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A Photo. Blank unless it carries a {@linkplain ModDataComponents#PHOTO photo id}; the
 * tooltip tells a blank one from a taken one.
 */
public class PhotoItem extends Item {

    public PhotoItem(Properties props) {
        super(props);
    }

    public static ItemStack of(UUID photo) {
        ItemStack stack = new ItemStack(ModItems.PHOTO.get());
        stack.set(ModDataComponents.PHOTO.get(), photo);
        return stack;
    }

    /** The photo id, or {@code null} if the stack is blank or not a photo. */
    @Nullable
    public static UUID photoOf(ItemStack stack) {
        return stack.is(ModItems.PHOTO.get())
                ? stack.get(ModDataComponents.PHOTO.get())
                : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tip, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(photoOf(stack) == null
                ? "item.allayfolks.photo.blank"
                : "item.allayfolks.photo.tip")
                .withStyle(ChatFormatting.GRAY));
        lines.forEach(tip);
    }
}
