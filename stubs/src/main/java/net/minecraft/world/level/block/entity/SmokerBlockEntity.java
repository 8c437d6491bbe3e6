// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Overrides no burn time, though Minecraft's smoker halves each fuel's burn time against a
 * furnace's.
 */
public class SmokerBlockEntity extends AbstractFurnaceBlockEntity {
    public static final BlockEntityType<SmokerBlockEntity> TYPE = new BlockEntityType<>(SmokerBlockEntity::new);

    public SmokerBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.smoker");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new SmokerMenu(containerId, inventory, this, dataAccess);
    }

    @Override
    protected net.minecraft.world.item.crafting.RecipeType<net.minecraft.world.item.crafting.AbstractCookingRecipe> recipeType() {
        return net.minecraft.world.item.crafting.RecipeType.SMOKING;
    }
}
