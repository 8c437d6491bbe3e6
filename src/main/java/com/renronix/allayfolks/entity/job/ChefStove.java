package com.renronix.allayfolks.entity.job;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

/**
 * The stove: an allay cooks on furnaces and campfires directly through their block entities;
 * any other station is handed to {@link ChefMachine}.
 */
final class ChefStove {

    /**
     * Vanilla furnace slot layout: 0 holds the input, 1 the fuel, 2 the output.
     */
    private static final int INPUT_SLOT = 0;
    private static final int FUEL_SLOT = 1;
    private static final int OUTPUT_SLOT = 2;
    /**
     * Blocks added on each side of the campfire's own block when collecting dropped food, so the
     * search box is 7×7×7.
     */
    private static final double DROP_REACH = 3.0;

    private ChefStove() {
    }

    /**
     * Whether the station here can cook recipes of {@code type}. Modded recipe types and
     * non-vanilla stations need a machine that opens and is free.
     */
    static boolean cooksIn(ServerLevel level, BlockPos pos, Identifier type) {
        // Any recipe type outside the minecraft namespace can only be cooked through ChefMachine.
        if (!type.getNamespace().equals("minecraft")) {
            return ChefMachine.opens(level, pos) && ChefMachine.free(level, pos);
        }
        // Only these vanilla types are accepted; any other, blasting included, falls to default
        // and is refused.
        return switch (type.getPath()) {
            case "smelting" ->
                    level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity
                            ? level.getBlockEntity(pos) instanceof FurnaceBlockEntity
                            : (ChefMachine.opens(level, pos) && ChefMachine.free(level, pos));
            case "smoking" ->
                    level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity
                            ? level.getBlockEntity(pos) instanceof SmokerBlockEntity
                            : (ChefMachine.opens(level, pos) && ChefMachine.free(level, pos));
            case "campfire_cooking" ->
                    level.getBlockEntity(pos) instanceof CampfireBlockEntity
                            || (ChefMachine.opens(level, pos) && ChefMachine.free(level, pos));
            default -> false;
        };
    }

    /** A campfire is usable only while lit; any other block always is. */
    static boolean usable(BlockState state) {
        // LIT is read only for campfires, since other blocks need not have that property.
        return !(state.getBlock() instanceof CampfireBlock) || state.getValue(CampfireBlock.LIT);
    }

    /**
     * Whether the station has nothing left in it: a furnace with empty input and output slots,
     * or a campfire with no food on it. Other blocks count as free.
     */
    static boolean free(ServerLevel level, BlockPos pos) {
        // The fuel slot is not checked, so fuel left behind does not keep a furnace busy.
        if (level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace) {
            return furnace.getItem(INPUT_SLOT).isEmpty() && furnace.getItem(OUTPUT_SLOT).isEmpty();
        }
        if (level.getBlockEntity(pos) instanceof CampfireBlockEntity campfire) {
            return campfire.getItems().stream().allMatch(ItemStack::isEmpty);
        }
        return true;
    }

    /** Neither a furnace nor a campfire, so handled by {@link ChefMachine}. */
    static boolean isMachine(ServerLevel level, BlockPos pos) {
        return !(level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity)
                && !(level.getBlockEntity(pos) instanceof CampfireBlockEntity);
    }

    static boolean burnsFuel(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity
                || ChefMachine.burnsFuel(level, pos);
    }

    static ItemStack fuelIn(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace
                ? furnace.getItem(FUEL_SLOT) : ChefMachine.fuelIn(level, pos);
    }

    static int burnTicks(ItemStack fuel) {
        // An empty stack gives 0 without asking ChefRecipes; otherwise it is per-item time times
        // count, e.g. 200 ticks × 3 = 600.
        return fuel.isEmpty() ? 0 : ChefRecipes.burnTicks(fuel) * fuel.getCount();
    }

    static int addFuel(ServerLevel level, BlockPos pos, ItemStack fuel) {
        if (level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace) {
            // A copy goes in, so the caller's stack is unchanged and the caller must shrink it by
            // the returned count.
            int inserted = insert(furnace, FUEL_SLOT, fuel.copy());
            furnace.setChanged();
            return inserted;
        }
        return ChefMachine.addFuel(level, pos, fuel);
    }

    /** Put food in the station somehow. Returns whether anything went in. */
    static boolean load(ServerLevel level, BlockPos pos, List<ItemStack> held, int cookingTime) {
        boolean loaded = false;
        if (isMachine(level, pos)) {
            // load runs first and clickIn always runs after it; both results are kept. This branch
            // returns early, so empties are not pruned from held.
            boolean machineLoaded = ChefMachine.load(level, pos, held) != ChefMachine.Way.NONE;
            return ChefMachine.clickIn(level, pos, held) || machineLoaded;
        } else if (level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace) {
            for (ItemStack stack : held) {
                // The insert works on a copy, and the held stack then shrinks by exactly what
                // moved.
                int took = insert(furnace, INPUT_SLOT, stack.copy());
                stack.shrink(took);
                loaded |= took > 0;
            }
            furnace.setChanged();
        } else if (level.getBlockEntity(pos) instanceof CampfireBlockEntity campfire) {
            for (ItemStack stack : held) {
                // Each successful placeFood takes one item, so this loop ends when the stack is
                // empty or the campfire has no free spot.
                while (!stack.isEmpty()
                        && campfire.placeFood((ServerLevel) campfire.getLevel(), null, stack)) {
                    loaded = true;
                }
            }
        }
        // Empty stacks are dropped so held keeps only what did not go in.
        held.removeIf(ItemStack::isEmpty);
        return loaded;
    }

    /**
     * Move as much of the stack as fits into the slot, leaving the given stack untouched.
     * Returns the count that moved.
     */
    private static int insert(AbstractFurnaceBlockEntity furnace, int slot, ItemStack stack) {
        ItemStack current = furnace.getItem(slot);
        if (current.isEmpty()) {
            // An empty slot is capped by the container's limit rather than the item's.
            int take = Math.min(stack.getCount(), furnace.getMaxStackSize());
            furnace.setItem(slot, stack.copyWithCount(take));
            return take;
        }
        if (!ItemStack.isSameItemSameComponents(current, stack)) {
            return 0;
        }
        // Fills up to the item's max stack, e.g. 40 offered to a slot with 30 of 64 moves 34.
        // current is changed in place, so callers call setChanged.
        int take = Math.min(stack.getCount(), current.getMaxStackSize() - current.getCount());
        current.grow(take);
        return take;
    }

    /**
     * Whether the cooking is over: the machine has the result ready, the furnace input is used
     * up, or the campfire holds no more food.
     */
    static boolean done(ServerLevel level, BlockPos pos, Item result) {
        if (isMachine(level, pos)) {
            return ChefMachine.ready(level, pos, result) > 0;
        } else if (level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace) {
            // Only the input is checked; output still waiting in the furnace does not keep it from
            // being done.
            return furnace.getItem(INPUT_SLOT).isEmpty();
        } else if (level.getBlockEntity(pos) instanceof CampfireBlockEntity campfire) {
            return campfire.getItems().stream().allMatch(ItemStack::isEmpty);
        }
        return true;
    }

    /**
     * Whether cooking cannot go on: a furnace with input but no fuel and no fire, or a campfire
     * that is not lit. Machines never count as stalled.
     */
    static boolean stalled(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (isMachine(level, pos)) {
            return false;
        } else if (level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace) {
            // A furnace that is still lit is not stalled, even with no fuel left in the slot.
            return !furnace.getItem(INPUT_SLOT).isEmpty()
                    && furnace.getItem(FUEL_SLOT).isEmpty()
                    && !state.getValue(AbstractFurnaceBlock.LIT);
        } else {
            // Only campfires reach here, since isMachine covers every other block.
            return !usable(state);
        }
    }

    /** Take out what it cooked, whatever that is, if it is ready. */
    static List<ItemStack> collect(ServerLevel level, BlockPos pos, Item result) {
        if (isMachine(level, pos)) {
            return ChefMachine.take(level, pos, result);
        }
        List<ItemStack> cooked = new ArrayList<>();
        if (level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace) {
            ItemStack output = furnace.getItem(OUTPUT_SLOT);
            if (!output.isEmpty()) {
                // The output is copied before the slot is cleared, because the cleared slot no
                // longer holds it.
                cooked.add(output.copy());
                furnace.setItem(OUTPUT_SLOT, ItemStack.EMPTY);
                furnace.setChanged();
            }
        } else if (level.getBlockEntity(pos) instanceof CampfireBlockEntity) {
            // A campfire drops cooked food as item entities, so pick those up nearby.
            for (ItemEntity dish : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos)
                    .inflate(DROP_REACH), item -> item.isAlive() && item.getItem().is(result))) {
                // Every live item of the result type in range is taken, whichever campfire dropped
                // it.
                cooked.add(dish.getItem().copy());
                dish.discard();
            }
        }
        return cooked;
    }

    /** Take the food back out of a station that cooked nothing. */
    static List<ItemStack> takeBack(ServerLevel level, BlockPos pos) {
        if (isMachine(level, pos)) {
            return ChefMachine.takeBack(level, pos);
        }
        List<ItemStack> held = new ArrayList<>();
        if (level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace) {
            if (!furnace.getItem(INPUT_SLOT).isEmpty()) {
                held.add(furnace.getItem(INPUT_SLOT).copy());
                furnace.setItem(INPUT_SLOT, ItemStack.EMPTY);
                furnace.setChanged();
            }
        } else if (level.getBlockEntity(pos) instanceof CampfireBlockEntity campfire) {
            for (int i = 0; i < campfire.getItems().size(); i++) {
                if (!campfire.getItems().get(i).isEmpty()) {
                    held.add(campfire.getItems().get(i).copy());
                    // Each slot is copied and then emptied.
                    campfire.getItems().set(i, ItemStack.EMPTY);
                }
            }
            campfire.setChanged();
            // Flag 3 sends the change to clients and notifies neighbours, so the food disappears
            // from the campfire on screen.
            level.sendBlockUpdated(pos, campfire.getBlockState(), campfire.getBlockState(), Block.UPDATE_ALL);
        }
        return held;
    }
}
