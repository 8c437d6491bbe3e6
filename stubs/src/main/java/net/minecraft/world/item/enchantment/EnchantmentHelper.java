// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Applies the effects of a stack's enchantments. Enchantments carry effects only as their data
 * says (see {@link Enchantment#effects()}); an effect the stand-in has no rule for changes nothing.
 */
public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /** Whether any enchantment on the stack carries the effect. */
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        for (var enchantment : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet()) {
            if (enchantment.value().effects().contains(effect)) return true;
        }
        return false;
    }

    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        return damage;
    }

    /** Durability points mended per experience point. */
    public static int modifyDurabilityToRepairFromXp(ServerLevel level, ItemStack stack, int durability) {
        return has(stack, EnchantmentEffectComponents.REPAIR_WITH_XP) ? durability * 2 : durability;
    }

    /** The durability a use actually costs. */
    public static int processDurabilityChange(ServerLevel level, ItemStack stack, int change) {
        return change;
    }

    public static float getDamageProtection(ServerLevel level, LivingEntity entity, DamageSource source) {
        return 0.0F;
    }

    /** Seconds off the wait for a bite. */
    public static float getFishingTimeReduction(ServerLevel level, ItemStack rod, Entity angler) {
        return 0.0F;
    }

    public static float getFishingLuckBonus(ServerLevel level, ItemStack rod, Entity angler) {
        return 0.0F;
    }
}
