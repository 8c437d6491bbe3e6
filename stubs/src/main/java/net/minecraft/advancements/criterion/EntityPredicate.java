// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Tests on an entity, as an advancement's file writes them. */
public final class EntityPredicate {
    /** A criterion's player field: the list of conditions the player must pass. */
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC =
            LootItemCondition.CODEC.listOf().xmap(ContextAwarePredicate::new, ContextAwarePredicate::conditions);

    private EntityPredicate() {
    }
}
