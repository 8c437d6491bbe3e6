// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The things a loot context may carry. */
public final class LootContextParams {
    /**
     * Only some of the game's keys are declared here; the game's class also has keys such as
     * damage_source and explosion_radius, which this stub lacks.
     */
    public static final ContextKey<Entity> THIS_ENTITY = key("this_entity");
    public static final ContextKey<Entity> ATTACKING_ENTITY = key("attacking_entity");
    public static final ContextKey<Vec3> ORIGIN = key("origin");
    public static final ContextKey<BlockState> BLOCK_STATE = key("block_state");
    public static final ContextKey<BlockEntity> BLOCK_ENTITY = key("block_entity");
    public static final ContextKey<ItemStack> TOOL = key("tool");
    public static final ContextKey<Container> CONTAINER = key("container");
    public static final ContextKey<Unit> ADDITIONAL_COST_COMPONENT_ALLOWED = key("additional_cost_component_allowed");

    private LootContextParams() {
    }

    private static <T> ContextKey<T> key(String name) {
        return new ContextKey<>(Identifier.withDefaultNamespace(name));
    }
}
