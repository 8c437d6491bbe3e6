package com.renronix.allayfolks.item;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The allay compass: points at the nearest allay home not yet found or taken. Held in a hand it
 * searches; anywhere in the inventory it still notices arriving. The search lives in
 * {@link AllayCompasses}; a worn compass is ticked there.
 */
public class AllayCompassItem extends Item {
    public AllayCompassItem(Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        if (!(entity instanceof ServerPlayer player)) return;
        boolean held = slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
        AllayCompasses.tick(player, stack, held);
        AllayCompasses.sync(player, stack);
    }
}
