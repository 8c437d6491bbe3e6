// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The kinds of effect an enchantment may carry. */
public final class EnchantmentEffectComponents {
    public static final DataComponentType<Boolean> REPAIR_WITH_XP = register("repair_with_xp");

    private EnchantmentEffectComponents() {
    }

    private static <T> DataComponentType<T> register(String name) {
        DataComponentType<T> type = DataComponentType.<T>builder().build();
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace("enchantment_effect/" + name), type);
    }
}
