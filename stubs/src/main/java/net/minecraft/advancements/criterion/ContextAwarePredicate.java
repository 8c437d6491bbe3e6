// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.advancements.criterion;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** What an advancement's criterion asks of the player it is checked for: conditions that all must pass. */
public record ContextAwarePredicate(List<Holder<LootItemCondition>> conditions) {
}
