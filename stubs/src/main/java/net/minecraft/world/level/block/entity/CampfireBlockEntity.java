// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A campfire's four cooking spots. */
public class CampfireBlockEntity extends BlockEntity {
    public static final BlockEntityType<CampfireBlockEntity> TYPE = new BlockEntityType<>(CampfireBlockEntity::new);

    private final NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);
    private final int[] cookingProgress = new int[4];

    public CampfireBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public NonNullList<ItemStack> getItems() {
        return items;
    }

    /** Lays one of the stack on the first free spot; false when every spot is taken. */
    public boolean placeFood(ServerLevel level, @Nullable LivingEntity cook, ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                cookingProgress[i] = 0;
                items.set(i, stack.consumeAndReturn(1, cook));
                setChanged();
                level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
                return true;
            }
        }
        return false;
    }

    /**
     * A tick of a lit campfire: each spot's food cooks for its campfire recipe's time, then drops
     * beside the fire as its result.
     */
    public static void cookTick(ServerLevel level, BlockPos pos, BlockState state, CampfireBlockEntity campfire) {
        if (!state.getValue(net.minecraft.world.level.block.CampfireBlock.LIT)) return;
        for (int i = 0; i < campfire.items.size(); i++) {
            ItemStack food = campfire.items.get(i);
            if (food.isEmpty()) continue;
            var input = new net.minecraft.world.item.crafting.SingleRecipeInput(food);
            var recipe = level.recipeAccess().getRecipeFor(
                    net.minecraft.world.item.crafting.RecipeType.CAMPFIRE_COOKING, input, level);
            if (recipe.isEmpty() || ++campfire.cookingProgress[i] < recipe.get().value().cookingTime()) continue;
            campfire.items.set(i, ItemStack.EMPTY);
            net.minecraft.world.Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(),
                    recipe.get().value().assemble(input));
            campfire.setChanged();
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }
}
