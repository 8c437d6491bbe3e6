// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import net.minecraft.core.component.DataComponentType;

/**
 * An enchantment as a data pack defines it: its anvil cost, highest level and the effect
 * components it carries.
 */
public record Enchantment(int anvilCost, int maxLevel, Set<DataComponentType<?>> effects) {
    /** The effects map read by its keys, each an effect component's id. */
    private static final com.mojang.serialization.Codec<Set<DataComponentType<?>>> EFFECT_KEYS = new com.mojang.serialization.Codec<>() {
        public <T> com.mojang.serialization.DataResult<T> encode(Set<DataComponentType<?>> input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return com.mojang.serialization.DataResult.success(ops.createMap(input.stream().map(effect -> com.mojang.datafixers.util.Pair.of(
                    ops.createString(EnchantmentEffectComponents.idOf(effect).toString()), ops.createList(java.util.stream.Stream.empty())))));
        }

        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<Set<DataComponentType<?>>, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Set<DataComponentType<?>> effects = new java.util.HashSet<>();
                for (var entry : entries.toList()) {
                    var id = ops.getStringValue(entry.getFirst()).result().map(net.minecraft.resources.Identifier::parse).orElse(null);
                    DataComponentType<?> effect = id == null ? null : EnchantmentEffectComponents.byId(id);
                    if (effect == null) return com.mojang.serialization.DataResult.error(() -> "Unknown enchantment effect: " + entry.getFirst());
                    effects.add(effect);
                }
                return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(Set.copyOf(effects), ops.empty()));
            });
        }
    };

    /**
     * An enchantment in its data-pack form: its anvil cost, highest level and the effects it carries
     * (only which effects: the keys of its {@code effects} map; their values are not read).
     */
    public static final com.mojang.serialization.Codec<Enchantment> DIRECT_CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    com.mojang.serialization.Codec.INT.fieldOf("anvil_cost").forGetter(Enchantment::anvilCost),
                    com.mojang.serialization.Codec.INT.fieldOf("max_level").forGetter(Enchantment::maxLevel),
                    EFFECT_KEYS.optionalFieldOf("effects", Set.of()).forGetter(Enchantment::effects)
            ).apply(i, Enchantment::new));

    public int getAnvilCost() {
        return anvilCost;
    }

}
