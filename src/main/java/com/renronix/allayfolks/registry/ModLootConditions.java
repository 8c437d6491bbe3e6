/*
 * Registers one loot condition type whose registry entry is the condition's codec, so loot tables
 * naming allayfolks:compass_trades are decoded by CompassTradesCondition.CODEC.
 */
package com.renronix.allayfolks.registry;

import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.item.CompassTradesCondition;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registrations for our custom loot condition types.
 *
 * <p>Referenced by loot table JSONs by the ID
 * {@code allayfolks:compass_trades}.
 */
public final class ModLootConditions {

    private ModLootConditions() {}

    public static final DeferredRegister<MapCodec<? extends LootItemCondition>> CONDITIONS =
            DeferredRegister.create(Registries.LOOT_CONDITION_TYPE, "allayfolks");

    /**
     * The supplier returns the existing static codec rather than building a new one, so the
     * registry entry and CODEC are the same object.
     */
    public static final DeferredHolder<MapCodec<? extends LootItemCondition>, MapCodec<CompassTradesCondition>>
            COMPASS_TRADES = CONDITIONS.register("compass_trades",
                    () -> CompassTradesCondition.CODEC);
}
