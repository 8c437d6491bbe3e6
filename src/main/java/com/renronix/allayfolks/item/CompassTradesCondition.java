/*
 * Defines a loot condition with no parameters whose result is the config's compass trades setting,
 * read afresh on every test.
 */
package com.renronix.allayfolks.item;

import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.Config;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** True only when the compass trades config is on. */
public final class CompassTradesCondition implements LootItemCondition {

    public static final CompassTradesCondition INSTANCE = new CompassTradesCondition();

    /**
     * MapCodec.unit writes no fields and always decodes to the shared INSTANCE.
     */
    public static final MapCodec<CompassTradesCondition> CODEC = MapCodec.unit(INSTANCE);

    private CompassTradesCondition() {
    }

    @Override
    public MapCodec<CompassTradesCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test(LootContext context) {
        return Config.compassTrades();
    }
}
