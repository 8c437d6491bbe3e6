// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import net.minecraft.core.component.DataComponentType;

/**
 * An enchantment as a data pack defines it: its anvil cost, highest level and the effect
 * components it carries.
 */
public record Enchantment(int anvilCost, int maxLevel, Set<DataComponentType<?>> effects) {
    public int getAnvilCost() {
        return anvilCost;
    }

}
