// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage.loot.providers.number.floats;

import java.util.function.Function;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** A float that may depend on the loot context. */
public interface ResolvableFloat {
    float resolve(LootContext context);

    static <C> float getFromItem(ItemStack stack, DataComponentType<C> type, Function<C, ResolvableFloat> value,
                                 LootContext context, float fallback) {
        C component = stack.get(type);
        return component == null ? fallback : value.apply(component).resolve(context);
    }

    record Constant(float value) implements ResolvableFloat {
        @Override
        public float resolve(LootContext context) {
            return value;
        }
    }
}
