// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

/** A furnace-like block entity: an input, a fuel and a result slot, and its burn and cook times. */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;

    protected final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    /** Lit time, lit duration, cooking progress and cooking total, as a furnace menu reads them. */
    protected final ContainerData dataAccess = new SimpleContainerData(4);

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    /** Nothing goes into the result slot by hand. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot != SLOT_RESULT;
    }

    /** The burn time left is kept with the slots, so a furnace saved while burning goes on burning. */
    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        output.putShort("BurnTime", (short) dataAccess.get(0));
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        dataAccess.set(0, input.getShortOr("BurnTime", (short) 0));
        dataAccess.set(1, dataAccess.get(0));
    }

    public boolean isLit() {
        return dataAccess.get(0) > 0;
    }

    /** The kind of recipe it cooks by. */
    protected RecipeType<AbstractCookingRecipe> recipeType() {
        return RecipeType.SMELTING;
    }

    /**
     * A tick of work: while there is input its recipe takes, it lights a fuel when none burns, cooks the input
     * for the recipe's time into the result slot, and the block shows lit while it burns.
     */
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state,
                                  AbstractFurnaceBlockEntity furnace) {
        ItemStack input = furnace.items.get(SLOT_INPUT);
        var recipe = input.isEmpty() ? Optional.<RecipeHolder<AbstractCookingRecipe>>empty()
                : level.recipeAccess().getRecipeFor(furnace.recipeType(), new SingleRecipeInput(input), level);
        ItemStack made = recipe.map(holder -> holder.value().assemble(new SingleRecipeInput(input))).orElse(ItemStack.EMPTY);
        ItemStack result = furnace.items.get(SLOT_RESULT);
        boolean fits = !made.isEmpty() && (result.isEmpty() || ItemStack.isSameItemSameComponents(result, made)
                && result.getCount() + made.getCount() <= result.getMaxStackSize());
        ContainerData data = furnace.dataAccess;
        if (data.get(0) > 0) data.set(0, data.get(0) - 1);
        ItemStack fuel = furnace.items.get(SLOT_FUEL);
        CookingFuel burns = fuel.get(DataComponents.COOKING_FUEL);
        if (data.get(0) == 0 && fits && burns != null
                && burns.burnTime() instanceof ResolvableInt.Constant time) {
            data.set(0, time.value());
            data.set(1, time.value());
            fuel.shrink(1);
            furnace.setChanged();
        }
        if (data.get(0) > 0 && fits) {
            data.set(3, recipe.get().value().cookingTime());
            data.set(2, data.get(2) + 1);
            if (data.get(2) >= data.get(3)) {
                data.set(2, 0);
                if (result.isEmpty()) furnace.items.set(SLOT_RESULT, made);
                else result.grow(made.getCount());
                input.shrink(1);
                furnace.setChanged();
            }
        } else {
            data.set(2, 0);
        }
        if (state.getValue(AbstractFurnaceBlock.LIT) != data.get(0) > 0) {
            level.setBlock(pos, state.setValue(AbstractFurnaceBlock.LIT, data.get(0) > 0), 3);
        }
    }
}
