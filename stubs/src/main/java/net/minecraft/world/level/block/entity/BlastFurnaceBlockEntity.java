// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.level.block.state.BlockState;

public class BlastFurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public static final BlockEntityType<BlastFurnaceBlockEntity> TYPE = new BlockEntityType<>(BlastFurnaceBlockEntity::new);

    public BlastFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.blast_furnace");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new BlastFurnaceMenu(containerId, inventory, this, dataAccess);
    }

    /**
     * Only the recipe kind differs in this stub, so fuel burns for its full time, whereas
     * Minecraft's blast furnace halves each fuel's burn time.
     */
    @Override
    protected net.minecraft.world.item.crafting.RecipeType<net.minecraft.world.item.crafting.AbstractCookingRecipe> recipeType() {
        return net.minecraft.world.item.crafting.RecipeType.BLASTING;
    }
}
