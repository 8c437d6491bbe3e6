// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage.loot.providers.number.ints;

import java.util.function.Function;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** An int that may depend on the loot context. */
public interface ResolvableInt {
    int resolve(LootContext context);

    /** The stack's component's int, resolved in the context; the fallback when it has none. */
    static <C> int getFromItem(ItemStack stack, DataComponentType<C> type, Function<C, ResolvableInt> value,
                               LootContext context, int fallback) {
        C component = stack.get(type);
        return component == null ? fallback : value.apply(component).resolve(context);
    }

    record Constant(int value) implements ResolvableInt {
        @Override
        public int resolve(LootContext context) {
            return value;
        }
    }
}
