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

    /** The effect an enchantment's data names by its id, or null. */
    public static DataComponentType<?> byId(Identifier id) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.fromNamespaceAndPath(id.getNamespace(), "enchantment_effect/" + id.getPath()));
    }

    /** The id an enchantment's data names the effect by. */
    public static Identifier idOf(DataComponentType<?> effect) {
        Identifier key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(effect);
        return Identifier.fromNamespaceAndPath(key.getNamespace(), key.getPath().substring("enchantment_effect/".length()));
    }

    private static <T> DataComponentType<T> register(String name) {
        DataComponentType<T> type = DataComponentType.<T>builder().build();
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace("enchantment_effect/" + name), type);
    }
}
