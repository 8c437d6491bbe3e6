// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import net.minecraft.core.component.DataComponentType;

/**
 * An enchantment as a data pack defines it: its anvil cost, highest level and the effect
 * components it carries.
 */
public record Enchantment(int anvilCost, int maxLevel, Set<DataComponentType<?>> effects) {
    /** An enchantment in its data-pack form: its anvil cost and highest level (its effects are not read). */
    public static final com.mojang.serialization.Codec<Enchantment> DIRECT_CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    com.mojang.serialization.Codec.INT.fieldOf("anvil_cost").forGetter(Enchantment::anvilCost),
                    com.mojang.serialization.Codec.INT.fieldOf("max_level").forGetter(Enchantment::maxLevel)
            ).apply(i, (cost, max) -> new Enchantment(cost, max, Set.of())));

    public int getAnvilCost() {
        return anvilCost;
    }

}
