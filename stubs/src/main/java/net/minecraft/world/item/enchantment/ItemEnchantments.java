// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;

/** The enchantments on a stack, each with its level. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    /** Saved as a map of enchantment id to level; reading the ids needs the registries. */
    public static final com.mojang.serialization.Codec<ItemEnchantments> CODEC = codec(
            net.minecraft.resources.RegistryFixedCodec.create(net.minecraft.core.registries.Registries.ENCHANTMENT));

    private static com.mojang.serialization.Codec<ItemEnchantments> codec(com.mojang.serialization.Codec<Holder<Enchantment>> id) {
        return com.mojang.serialization.Codec.of(new com.mojang.serialization.Codec.Encoder<ItemEnchantments>() {
            @Override
            public <T> com.mojang.serialization.DataResult<T> encode(ItemEnchantments e, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
                java.util.List<com.mojang.datafixers.util.Pair<T, T>> entries = new java.util.ArrayList<>();
                for (Object2IntMap.Entry<Holder<Enchantment>> entry : e.entrySet()) {
                    var key = id.encodeStart(ops, entry.getKey()).result();
                    if (key.isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Not an enchantment: " + entry.getKey());
                    entries.add(com.mojang.datafixers.util.Pair.of(key.get(), ops.createInt(entry.getIntValue())));
                }
                return com.mojang.serialization.DataResult.success(ops.createMap(entries.stream()));
            }
        }, new com.mojang.serialization.Codec.Decoder<ItemEnchantments>() {
            @Override
            public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<ItemEnchantments, T>> decode(
                    com.mojang.serialization.DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(values -> {
                    Object2IntLinkedOpenHashMap<Holder<Enchantment>> read = new Object2IntLinkedOpenHashMap<>();
                    for (var pair : values.toList()) {
                        var key = id.parse(ops, pair.getFirst());
                        if (key.result().isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Unknown enchantment");
                        // A level that is not a number reads as 1, and any number, even 0, a
                        // negative or one above 255, is kept as read; Minecraft's codec accepts
                        // only levels 1 to 255 and fails otherwise.
                        read.put(key.result().get(), ops.getNumberValue(pair.getSecond()).result().map(Number::intValue).orElse(1));
                    }
                    return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(new ItemEnchantments(read), ops.empty()));
                });
            }
        });
    }

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) {
        this.enchantments = enchantments;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return enchantments.getInt(enchantment);
    }

    /**
     * This and entrySet hand out the map's own views, so a removal through them changes these
     * enchantments; Minecraft wraps both so they cannot be changed.
     */
    public Set<Holder<Enchantment>> keySet() {
        return enchantments.keySet();
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return enchantments.object2IntEntrySet();
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    /** A copy with the enchantment at the level (0 or less takes it off). */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> copy = new Object2IntLinkedOpenHashMap<>(enchantments);
        if (level <= 0) copy.removeInt(enchantment);
        else copy.put(enchantment, level);
        return new ItemEnchantments(copy);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemEnchantments e && e.enchantments.equals(enchantments);
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode();
    }
}
