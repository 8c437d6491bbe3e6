/*
 * Runs a three-slot cooking container inside an allay's carried furnace, smoker or blast furnace
 * item, ticking fuel and cook progress the way a placed furnace does. The constructor loads slot
 * contents and four burn counters from the item's container and custom data. Each server tick,
 * tick burns fuel and advances or decays progress, and each finished cook moves one input into the
 * result slot. Slot changes write everything back through setChanged, but only while the allay's
 * main hand still holds this exact item; the counters alone are also stamped every 20 quiet ticks.
 * The data view exposes the same counters to a screen by index.
 */
package com.renronix.allayfolks.entity.station;

import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.providers.number.floats.ResolvableFloat;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;
import net.neoforged.neoforge.common.loot.NeoForgeLootContextParams;

/**
 * A furnace carried by an allay (furnace, smoker or blast furnace), following
 * the vanilla cooking rules. Its slots and burn progress are stored on the
 * carried item.
 */
public class AllayFurnace extends SimpleContainer {

    /**
     * Slot indices: input 0, fuel 1, result 2, matching the size of 3 passed to the parent
     * container.
     */
    public static final int INPUT = 0;
    public static final int FUEL = 1;
    public static final int RESULT = 2;

    private final AbstractModAllay allay;
    /** The carried furnace item; the slots are its contents. */
    private final ItemStack furnace;
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    /**
     * Built once from the recipe type in the constructor, so every tick's lookup goes through the
     * same check object.
     */
    private final RecipeManager.CachedCheck<SingleRecipeInput, ? extends AbstractCookingRecipe> recipeCheck;

    /**
     * litTime counts down the ticks of fuel left; litDuration holds the burn time the current fuel
     * started with.
     */
    private int litTime;
    private int litDuration;
    private int cookingProgress;
    private int cookingTotalTime;
    /**
     * Set from each newly lit fuel and read by cookTime; every new instance starts at 1.
     */
    private float speedMultiplier = 1f;

    /** The vanilla quantities as a screen reads them. */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            // Index order must match set and getCount; any other index reads as 0.
            return switch (index) {
                case 0 -> litTime;
                case 1 -> litDuration;
                case 2 -> cookingProgress;
                case 3 -> cookingTotalTime;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Indices outside 0 to 3 are ignored.
            switch (index) {
                case 0 -> litTime = value;
                case 1 -> litDuration = value;
                case 2 -> cookingProgress = value;
                case 3 -> cookingTotalTime = value;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    };

    public AllayFurnace(AbstractModAllay allay, ItemStack furnace, RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(3);
        this.allay = allay;
        this.furnace = furnace;
        this.recipeType = recipeType;
        this.recipeCheck = RecipeManager.createCheck(recipeType);
        // The carried item doubles as storage: load its contents and saved progress.
        furnace.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .copyInto(getItems());
        // Counters live in a nested "AllayFurnace" compound; a missing tag or key reads as 0, so a
        // fresh item starts unlit and idle.
        CompoundTag progress = furnace.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompoundOrEmpty("AllayFurnace");
        this.litTime = progress.getIntOr("LitTime", 0);
        this.litDuration = progress.getIntOr("LitDuration", 0);
        this.cookingProgress = progress.getIntOr("CookingProgress", 0);
        this.cookingTotalTime = progress.getIntOr("CookingTotalTime", 0);
    }

    /**
     * Counts ticks with no change for the 20-tick save cadence; it is not saved, so a new instance
     * restarts the count.
     */
    private int ticks;

    /**
     * @param stack the carried item
     * @return the cooking recipe type it implements, or null for anything else
     */
    public static @Nullable RecipeType<? extends AbstractCookingRecipe> recipeTypeFor(ItemStack stack) {
        // Any other item, including an empty stack, yields null.
        if (stack.is(Items.FURNACE)) {
            return RecipeType.SMELTING;
        }
        if (stack.is(Items.SMOKER)) {
            return RecipeType.SMOKING;
        }
        if (stack.is(Items.BLAST_FURNACE)) {
            return RecipeType.BLASTING;
        }
        return null;
    }

    /** Whether this instance backs exactly {@code stack}. */
    public boolean isFor(ItemStack stack) {
        // Identity, not equality: another stack with the same item and contents does not match,
        // which stops setChanged writing once the allay holds something else.
        return furnace == stack;
    }

    /** @return whether fuel is burning. */
    public boolean isLit() {
        return litTime > 0;
    }

    /** Game tick: fuel, progress, result — the vanilla algorithm. */
    public void tick(Level level) {
        // Recipe lookup and the fuel loot context need a ServerLevel, so nothing cooks elsewhere.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        boolean dirty = false;
        // Counting down first lets the tick on which the fuel runs out light the next fuel at
        // once.
        if (litTime > 0) {
            litTime--;
        }
        ItemStack input = getItem(INPUT);
        ItemStack fuelStack = getItem(FUEL);
        // An empty input skips the lookup; a null recipe makes canBurn false, so no fuel is spent
        // with nothing to cook.
        RecipeHolder<? extends AbstractCookingRecipe> recipe = input.isEmpty() ? null
                : recipeCheck.getRecipeFor(new SingleRecipeInput(input), server).orElse(null);

        // Fuel is taken only when unlit, a cook can fit the result slot and fuel is present. Burn
        // time and speed come from the fuel's cooking-fuel component resolved in the loot context;
        // without one, burn time is 0.
        if (litTime <= 0 && canBurn(level, recipe) && !fuelStack.isEmpty()) {
            LootContext ctx = fuelContext(server, fuelStack);
            litTime = ResolvableInt.getFromItem(fuelStack, DataComponents.COOKING_FUEL, CookingFuel::burnTime, ctx, 0);
            speedMultiplier = ResolvableFloat.getFromItem(fuelStack, DataComponents.COOKING_FUEL,
                    CookingFuel::speedMultiplier, ctx, 1f);
            litDuration = litTime;
            // A zero burn time leaves the fuel stack untouched and the furnace unlit.
            if (litTime > 0) {
                // The remainder is read before shrinking and replaces the fuel only once the last
                // item of the stack is used.
                ItemStackTemplate remainder = fuelStack.getCraftingRemainder();
                fuelStack.shrink(1);
                if (fuelStack.isEmpty() && remainder != null) {
                    setItem(FUEL, remainder.create());
                }
                dirty = true;
            }
        }

        if (litTime > 0 && canBurn(level, recipe)) {
            // The total is fixed when a cook starts, using the speed of the fuel burning at that
            // moment.
            if (cookingTotalTime <= 0) {
                cookingTotalTime = cookTime(recipe);
            }
            cookingProgress++;
            // Example: cookingTime 200 with speedMultiplier 2 gives 100, so the item finishes on
            // the 100th lit tick; the total is then recomputed for the next item.
            if (cookingProgress >= cookingTotalTime) {
                cookingProgress = 0;
                cookingTotalTime = cookTime(recipe);
                burn(level, recipe);
                dirty = true;
            }
        } else if (litTime <= 0 && cookingProgress > 0) {
            // Without fuel, progress drops by 2 per tick down to 0, e.g. 5, 3, 1, 0.
            cookingProgress = Math.max(0, cookingProgress - 2);
        } else if (recipe == null) {
            // With no recipe for the input progress resets at once; a lit furnace with a full
            // result slot keeps its progress.
            cookingProgress = 0;
        }

        // Dirty only when fuel was used or an item finished cooking.
        if (dirty) {
            setChanged();
        } else if (++ticks % 20 == 0) {
            // The counters change every tick without setChanged, so they are
            // stamped into the carried item once every 20 ticks.
            saveProgress();
        }
    }

    private int cookTime(RecipeHolder<? extends AbstractCookingRecipe> recipe) {
        int base = recipe.value().cookingTime();
        // A zero or negative multiplier keeps the base time; ceil rounds up, so 200 at 1.5 gives
        // 134.
        return speedMultiplier > 0f ? (int) Math.ceil(base / speedMultiplier) : base;
    }

    /**
     * Created on the first fuel lookup at the allay's position then and reused for the life of
     * this instance.
     */
    private @Nullable BlockEntity standIn;

    /**
     * The loot context fuel values are resolved in: the carried furnace's
     * block, a stand-in block entity and the allay's position as origin.
     */
    private LootContext fuelContext(ServerLevel level, ItemStack stack) {
        var item = furnace.getItem();
        // A carried item that is not a block item resolves fuel as a plain furnace.
        Block block = item instanceof BlockItem bi ? bi.getBlock() : Blocks.FURNACE;
        BlockState state = block.defaultBlockState();
        if (standIn == null) {
            standIn = block instanceof EntityBlock eb
                    ? eb.newBlockEntity(allay.blockPosition(), state)
                    : null;
            // blocks without a block entity fall back to a plain furnace
            if (standIn == null) {
                standIn = new FurnaceBlockEntity(
                        allay.blockPosition(), Blocks.FURNACE.defaultBlockState());
            }
        }
        // The fuel stack is passed as the queried stack, and this container as the container
        // parameter.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.BLOCK_STATE, state)
                .withParameter(LootContextParams.BLOCK_ENTITY, standIn)
                .withParameter(LootContextParams.ORIGIN, allay.position())
                .withParameter(LootContextParams.CONTAINER, this)
                .withOptionalParameter(NeoForgeLootContextParams.QUERIED_STACK, stack)
                .create(LootContextParamSets.CONTAINER_PROCESS);
        return new LootContext.Builder(params).create(Optional.empty());
    }

    private boolean canBurn(Level level, @Nullable RecipeHolder<? extends AbstractCookingRecipe> recipe) {
        if (recipe == null || getItem(INPUT).isEmpty()) {
            return false;
        }
        // The result is assembled from the current input; an empty result means nothing can cook.
        ItemStack result = recipe.value().assemble(new SingleRecipeInput(getItem(INPUT)));
        if (result.isEmpty()) {
            return false;
        }
        ItemStack out = getItem(RESULT);
        // The result fits if the slot is empty, or holds the same item and components within both
        // the container and item stack limits, e.g. 63 plus 1 of a 64 stack fits, 64 plus 1 does
        // not.
        return out.isEmpty()
                || (ItemStack.isSameItemSameComponents(out, result)
                && out.getCount() + result.getCount() <= Math.min(getMaxStackSize(), out.getMaxStackSize()));
    }

    private void burn(Level level, RecipeHolder<? extends AbstractCookingRecipe> recipe) {
        ItemStack input = getItem(INPUT);
        // Called only after canBurn passed this tick, so the result is known to fit.
        ItemStack result = recipe.value().assemble(new SingleRecipeInput(input));
        ItemStack out = getItem(RESULT);
        if (out.isEmpty()) {
            setItem(RESULT, result.copy());
        } else {
            out.grow(result.getCount());
        }
        // One input is used per cook, whatever the result count.
        input.shrink(1);
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // The carried item is the storage; only write back while the allay
        // still holds this furnace.
        if (isFor(allay.getItemInHand(InteractionHand.MAIN_HAND))) {
            // Writes a snapshot of all three slots, then the counters.
            furnace.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(getItems()));
            saveProgress();
        }
    }

    /** Stamps the burn counters into the carried item's custom data. */
    public void saveProgress() {
        // Keys match those the constructor reads; the update replaces only the "AllayFurnace"
        // entry in the item's custom data.
        CompoundTag tag = new CompoundTag();
        tag.putInt("LitTime", litTime);
        tag.putInt("LitDuration", litDuration);
        tag.putInt("CookingProgress", cookingProgress);
        tag.putInt("CookingTotalTime", cookingTotalTime);
        CustomData.update(DataComponents.CUSTOM_DATA, furnace, custom -> custom.put("AllayFurnace", tag));
    }

    @Override
    public boolean stillValid(Player player) {
        // Menu access is decided by the allay's canServe check for this player and this item.
        return allay.canServe(player, furnace);
    }
}
