// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

import net.minecraft.util.context.ContextKey;

/** Which parameters each kind of loot context needs. */
public final class LootContextParamSets {
    public static final Set<ContextKey<?>> FISHING = Set.of(LootContextParams.ORIGIN, LootContextParams.TOOL);
    public static final Set<ContextKey<?>> CONTAINER_PROCESS = Set.of(LootContextParams.ORIGIN);
    public static final Set<ContextKey<?>> ENTITY = Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN);
    public static final Set<ContextKey<?>> VILLAGER_TRADE = Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY);

    private LootContextParamSets() {
    }
}
