// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.item;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Turns item stacks into item render states. */
public class ItemModelResolver {
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                LivingEntity entity) {
        this.updateForTopItem(state, stack, context, entity.level(), entity, entity.getId());
    }

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                 @Nullable Level level, @Nullable LivingEntity owner, int seed) {
        // Unlike Minecraft, no model is resolved: the state keeps only a stack copy and the
        // context.
        state.clear();
        state.stack = stack.copy();
        state.displayContext = context;
    }
}
