// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.storage.loot.LootContext;

/** A condition a loot entry or table checks against its context. */
public interface LootItemCondition extends Predicate<LootContext> {
    MapCodec<? extends LootItemCondition> codec();

    /** A condition named by its id among the data pack's predicates. */
    com.mojang.serialization.Codec<net.minecraft.core.Holder<LootItemCondition>> CODEC = net.minecraft.resources.Identifier.CODEC.xmap(
            id -> new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.resources.ResourceKey.createRegistryKey(net.minecraft.resources.Identifier.withDefaultNamespace("predicate")), id), null),
            holder -> holder.unwrapKey().orElseThrow().identifier());
}
