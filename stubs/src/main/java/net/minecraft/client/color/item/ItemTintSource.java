// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.color.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Where an item model layer's tint comes from, named in the model by the codec's id. */
public interface ItemTintSource {
    /** The tint as 0xAARRGGBB. */
    int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity holder);

    MapCodec<? extends ItemTintSource> type();
}
