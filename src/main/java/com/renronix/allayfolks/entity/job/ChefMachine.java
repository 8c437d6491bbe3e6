package com.renronix.allayfolks.entity.job;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Operates a machine through its menu, using a fake player: shift-click (quick
 * move), slot placement and taking are performed by the machine's own menu.
 * Blocks that are containers also have their contents touched directly.
 */
public final class ChefMachine {
    private static final GameProfile COOK =
            new GameProfile(UUID.fromString("6f1b1f0e-3c55-4c7e-9a44-7d3f2a1c5e10"), "[Allay Chef]");
    /** How far a machine's ejected output is collected from its block. */
    private static final double DROP_REACH = 3.0;

    private ChefMachine() {
    }

    private static FakePlayer cook(ServerLevel level) {
        // FakePlayerFactory hands out the same player for this profile and level on every call, so
        // its inventory is cleared here. Otherwise items left from an earlier use would be counted
        // by shiftIn or dropped by click.
        FakePlayer cook = FakePlayerFactory.get(level, COOK);
        cook.getInventory().clearContent();
        return cook;
    }

    /** The block's menu as the machine would show it, or null when it has none. */
    @Nullable
    private static AbstractContainerMenu menu(ServerLevel level, BlockPos pos, FakePlayer cook) {
        try {
            MenuProvider provider = level.getBlockEntity(pos) instanceof MenuProvider own
                    ? own : level.getBlockState(pos).getMenuProvider(level, pos);
            // The menu is built with id 0 and is never opened for the cook. It only serves to
            // drive the machine's slot logic.
            return provider == null ? null : provider.createMenu(0, cook.getInventory(), cook);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The menu's slots that belong to the machine (the cook's own are excluded). */
    private static List<Slot> blockSlots(AbstractContainerMenu created, FakePlayer cook) {
        // The cook's own slots are matched by inventory identity, so every other container's slots
        // count as the machine's.
        return created.slots.stream().filter(slot -> slot.container != cook.getInventory()).toList();
    }

    /**
     * Loads {@code hand} into the machine: through its menu by shift-click, then
     * into each machine slot that accepts the stack, and finally into the empty
     * slots of the block's own inventory when it is a container. Whatever is not
     * taken stays in the hand; emptied stacks are removed from it.
     */
    public static Way load(ServerLevel level, BlockPos pos, List<ItemStack> hand) {
        FakePlayer cook = cook(level);
        AbstractContainerMenu created = menu(level, pos, cook);
        Way way = Way.NONE;
        if (created != null) {
            for (ItemStack stack : hand) {
                // Quick move runs first; placeIn then puts whatever is left into empty machine
                // slots.
                int loaded = shiftIn(created, cook, stack) + placeIn(created, cook, stack);
                // Once any stack loads through the menu, way stays MENU.
                way = loaded > 0 ? Way.MENU : way;
            }
        }
        // The direct container pass runs even after the menu loaded something. It fills only empty
        // slots and never tops up a partial stack.
        if (level.getBlockEntity(pos) instanceof Container container) {
            for (ItemStack stack : hand) {
                for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
                    try {
                        if (!container.getItem(i).isEmpty() || !canPlace(container, i, stack)) {
                            continue;
                        }
                        container.setItem(i, stack.copyWithCount(Math.min(stack.getCount(), container.getMaxStackSize())));
                        stack.shrink(Math.min(stack.getCount(), container.getMaxStackSize()));
                        container.setChanged();
                        // CONTAINER is reported only when the menu moved nothing, so MENU wins
                        // once set.
                        way = way == Way.NONE ? Way.CONTAINER : way;
                    } catch (RuntimeException e) {
                        // a machine that refuses stays untouched
                    }
                }
            }
        }
        // The caller's list is changed in place, and fully loaded stacks leave it.
        hand.removeIf(ItemStack::isEmpty);
        return way;
    }

    /** Whether {@code container} accepts {@code stack} in {@code slot}, guarding mod errors. */
    private static boolean canPlace(Container container, int slot, ItemStack stack) {
        try {
            return container.canPlaceItem(slot, stack);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Puts {@code source} into the first main-inventory slot of the cook shown by the
     * menu and quick-moves it into the machine.
     *
     * @return how many items the machine took
     */
    private static int shiftIn(AbstractContainerMenu created, FakePlayer cook, ItemStack source) {
        if (source.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < created.slots.size(); i++) {
            Slot slot = created.slots.get(i);
            // Only a cook slot at inventory index 9 or above is used, which skips the hotbar slots
            // 0–8. The loop stops at the first such slot, so the quick move is tried once.
            if (slot.container != cook.getInventory() || slot.getContainerSlot() < 9) {
                continue;
            }
            int before = source.getCount();
            // The stack sits in the cook's inventory slot that menu slot i shows.
            cook.getInventory().clearContent();
            cook.getInventory().setItem(slot.getContainerSlot(), source.copy());
            try {
                created.quickMoveStack(cook, i);
            } catch (RuntimeException e) {
                return 0;
            }
            // The inventory was cleared before the move, so anything of this item still in it is
            // what the machine refused, even if the quick move shifted it to another cook slot.
            // For example, 64 in and 24 left means 40 were taken.
            int left = cook.getInventory().countItem(source.getItem());
            cook.getInventory().clearContent();
            // The source keeps only the refused count. The copy left in the cook's inventory was
            // cleared just above, so items are never counted twice.
            source.setCount(left);
            return before - left;
        }
        return 0;
    }

    private static int placeIn(AbstractContainerMenu created, FakePlayer cook, ItemStack source) {
        int moved = 0;
        for (Slot slot : blockSlots(created, cook)) {
            try {
                // Only empty slots are filled, so a partial stack already in the machine is not
                // topped up.
                if (source.isEmpty() || slot.hasItem() || !mayPlace(slot, source)) {
                    continue;
                }
                // getMaxStackSize(source) caps the count by both the slot's and the item's limit.
                int take = Math.min(source.getCount(), slot.getMaxStackSize(source));
                slot.set(source.copyWithCount(take));
                source.shrink(take);
                moved += take;
            } catch (RuntimeException e) {
                // a misbehaving modded slot keeps its items
            }
        }
        return moved;
    }

    /** Whether the slot accepts the stack, guarding mod slot implementations. */
    private static boolean mayPlace(Slot slot, ItemStack stack) {
        try {
            return slot.mayPlace(stack);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Right-clicks the block with {@code held}, falling back to an empty-hand use
     * when the block asks for it. {@code held} keeps what is left of it; a different
     * item ending up in the hand, and anything handed to the fake player's
     * inventory, is dropped above the block.
     *
     * @return true when the interaction consumed the action
     */
    public static boolean click(ServerLevel level, BlockPos pos, ItemStack held) {
        FakePlayer cook = cook(level);
        Item used = held.getItem();
        cook.setItemInHand(InteractionHand.MAIN_HAND, held.copy());
        BlockState state = level.getBlockState(pos);
        // The hit is aimed at the block's centre, on its top face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        boolean interacted;
        try {
            InteractionResult result = state.useItemOn(
                    cook.getItemInHand(InteractionHand.MAIN_HAND), level, cook, InteractionHand.MAIN_HAND, hit);
            interacted = result.consumesAction();
            // Some blocks answer an item use with TRY_WITH_EMPTY_HAND. The empty-hand use then
            // replaces the first result.
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND) {
                interacted = state.useWithoutItem(level, cook, hit).consumesAction();
            }
        } catch (RuntimeException e) {
            // a mod that chokes on the fake player must not take the cook down
            interacted = false;
        }
        ItemStack result = cook.getItemInHand(InteractionHand.MAIN_HAND);
        // An empty held stack is left alone, so sneakClick's ItemStack.EMPTY is never given a
        // count.
        if (!held.isEmpty()) {
            // The held stack keeps the hand's count only when the hand still holds the same item.
            // If a water bucket comes back as an empty bucket, for instance, held drops to 0 and
            // the bucket is popped above the block.
            held.setCount(result.is(used) ? result.getCount() : 0);
        }
        // A different item replaced the held one; it would otherwise be lost with the fake player.
        if (!result.isEmpty() && !result.is(used)) {
            Block.popResource(level, pos.above(), result);
        }
        // The hand stack was settled above, so it is cleared before the inventory is scanned.
        cook.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Whatever the interaction handed to the fake player's inventory is dropped as well.
        for (int slot = 0; slot < cook.getInventory().getContainerSize(); slot++) {
            ItemStack handed = cook.getInventory().getItem(slot);
            if (!handed.isEmpty()) {
                Block.popResource(level, pos.above(), handed.copy());
            }
        }
        // The shared fake player is left holding nothing for the next call.
        cook.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        cook.getInventory().clearContent();
        return interacted;
    }

    /** Right-clicks with every held stack in turn; {@code held} keeps what was not used. */
    public static boolean clickIn(ServerLevel level, BlockPos pos, List<ItemStack> held) {
        boolean lit = false;
        for (ItemStack stack : held) {
            int before = stack.getCount();
            click(level, pos, stack);
            // Only a use that shrank the stack counts. A click that consumed the action but used
            // nothing does not set lit.
            lit |= stack.getCount() < before;
        }
        held.removeIf(ItemStack::isEmpty);
        return lit;
    }

    /** Shift-right-clicks the block with an empty hand. */
    public static boolean sneakClick(ServerLevel level, BlockPos pos) {
        FakePlayer cook = cook(level);
        // This works only because click fetches the same shared fake player, which keeps the sneak
        // flag. The finally block resets it so later clicks are not sneaking.
        cook.setShiftKeyDown(true);
        try {
            return click(level, pos, ItemStack.EMPTY);
        } finally {
            cook.setShiftKeyDown(false);
        }
    }

    /** Picks up dropped items near {@code pos} whose stack {@code wanted} accepts. */
    public static List<net.minecraft.world.item.ItemStack> pickUp(ServerLevel level, BlockPos pos,
                                                                  java.util.function.Predicate<net.minecraft.world.item.ItemStack> wanted) {
        List<net.minecraft.world.item.ItemStack> taken = new ArrayList<>();
        for (net.minecraft.world.entity.item.ItemEntity drop : level.getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(pos).inflate(DROP_REACH),
                drop -> drop.isAlive() && wanted.test(drop.getItem()))) {
            taken.add(drop.getItem().copy());
            drop.discard();
        }
        return taken;
    }

    /** Whether the block has a menu or contents the folk can work with at all. */
    public static boolean opens(ServerLevel level, BlockPos pos) {
        net.minecraft.world.level.block.entity.BlockEntity entity = level.getBlockEntity(pos);
        // Unlike menu, this checks only the block entity, so a menu that comes from the block
        // state alone is not seen here.
        return entity instanceof Container || entity instanceof net.minecraft.world.MenuProvider;
    }

    /** Whether every slot the machine shows is either empty or fuel. */
    public static boolean free(ServerLevel level, BlockPos pos) {
        // An empty machine counts as free.
        return slots(level, pos).stream().allMatch(stack -> stack.isEmpty() || SmelterJob.isFuel(stack));
    }

    /** A signature of the block's state and its block entity's saved contents. */
    public static int state(ServerLevel level, BlockPos pos) {
        net.minecraft.world.level.block.entity.BlockEntity entity = level.getBlockEntity(pos);
        int state = level.getBlockState(pos).hashCode();
        try {
            return entity == null ? state
                    : state * 31 + entity.saveWithoutMetadata(level.registryAccess()).hashCode();
        } catch (RuntimeException e) {
            // If saving fails, the block state alone serves as the signature.
            return state;
        }
    }

    /** Whether the machine's menu has a fuel slot. */
    public static boolean burnsFuel(ServerLevel level, BlockPos pos) {
        return fuelSlot(level, pos) != null;
    }

    /** The first machine slot that accepts coal but not cobblestone, or null. */
    @Nullable
    private static Slot fuelSlot(ServerLevel level, BlockPos pos) {
        FakePlayer cook = cook(level);
        AbstractContainerMenu created = menu(level, pos, cook);
        if (created == null) {
            return null;
        }
        ItemStack coal = new ItemStack(net.minecraft.world.item.Items.COAL);
        ItemStack rock = new ItemStack(net.minecraft.world.item.Items.COBBLESTONE);
        // A fuel slot accepts coal but not cobblestone. Slots that accept any item also accept
        // cobblestone, so this test leaves them out.
        return blockSlots(created, cook).stream()
                .filter(slot -> mayPlace(slot, coal) && !mayPlace(slot, rock))
                .findFirst().orElse(null);
    }

    /** What is in the machine's fuel slot, or empty when it has none. */
    public static ItemStack fuelIn(ServerLevel level, BlockPos pos) {
        Slot slot = fuelSlot(level, pos);
        return slot == null ? ItemStack.EMPTY : slot.getItem();
    }

    /**
     * Adds {@code fuel} to the machine's fuel slot, filling it or topping up a
     * matching stack.
     *
     * @return how much was added
     */
    public static int addFuel(ServerLevel level, BlockPos pos, ItemStack fuel) {
        Slot slot = fuelSlot(level, pos);
        if (slot == null) {
            return 0;
        }
        try {
            ItemStack there = slot.getItem();
            if (there.isEmpty()) {
                slot.set(fuel.copy());
                // Reports the whole count without shrinking fuel, so the caller must take the
                // returned amount off its own stack.
                return fuel.getCount();
            }
            if (!ItemStack.isSameItemSameComponents(there, fuel)) {
                return 0;
            }
            // The stack is topped up only to its own maximum. For example, 50 coal there and 20
            // offered grows it by 14 and returns 14.
            int grow = Math.min(fuel.getCount(), there.getMaxStackSize() - there.getCount());
            // The stack from getItem is grown in place, so setChanged follows to mark the machine
            // as changed.
            there.grow(grow);
            slot.setChanged();
            return grow;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Takes finished {@code result} items out of the machine and from the ground around it. */
    public static List<ItemStack> take(ServerLevel level, BlockPos pos, Item result) {
        return out(level, pos, stack -> stack.is(result), true);
    }

    /** Takes everything that is not fuel back out of the machine. */
    public static List<ItemStack> takeBack(ServerLevel level, BlockPos pos) {
        return out(level, pos, stack -> !SmelterJob.isFuel(stack), false);
    }

    /**
     * Takes the machine's contents matching {@code wanted}: from the menu's machine
     * slots when it has a menu, from the block's own contents when it does not.
     * Slots that object to being emptied are left alone.
     */
    private static List<ItemStack> out(ServerLevel level, BlockPos pos,
                                       java.util.function.Predicate<ItemStack> wanted,
                                       boolean collectDrops) {
        List<ItemStack> taken = new ArrayList<>();
        FakePlayer cook = cook(level);
        AbstractContainerMenu created = menu(level, pos, cook);
        if (created != null) {
            for (Slot slot : blockSlots(created, cook)) {
                try {
                    if (slot.hasItem() && wanted.test(slot.getItem()) && slot.mayPickup(cook)) {
                        ItemStack moved = slot.remove(slot.getItem().getCount());
                        // The removed stack goes through onTake so the slot's pick-up handling
                        // runs as it would for a player.
                        slot.onTake(cook, moved);
                        taken.add(moved);
                    }
                } catch (RuntimeException e) {
                    // leave it for the player
                }
            }
        } else if (level.getBlockEntity(pos) instanceof Container container) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                try {
                    ItemStack stack = container.getItem(i);
                    if (!stack.isEmpty() && wanted.test(stack)) {
                        taken.add(stack.copy());
                        container.setItem(i, ItemStack.EMPTY);
                    }
                } catch (RuntimeException e) {
                    // a misbehaving modded container keeps its slot
                }
            }
            // The container is marked changed once, after every slot has been tried.
            container.setChanged();
        }
        // Some machines eject outputs into the world.
        if (collectDrops) {
            for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(pos).inflate(DROP_REACH), drop -> drop.isAlive() && wanted.test(drop.getItem()))) {
                taken.add(drop.getItem().copy());
                drop.discard();
            }
        }
        return taken;
    }

    /** How many finished {@code result} items are in or around the machine. */
    public static int ready(ServerLevel level, BlockPos pos, Item result) {
        int count = 0;
        for (ItemStack stack : slots(level, pos)) {
            count += stack.is(result) ? stack.getCount() : 0;
        }
        // Items the machine ejected nearby are counted as ready too, matching what take collects.
        for (ItemEntity drop : dropped(level, pos, result)) {
            count += drop.getItem().getCount();
        }
        return count;
    }

    /**
     * Every stack the machine shows: its own inventory when it is a container,
     * otherwise the machine slots of its menu. Blocks with neither yield an empty list.
     */
    public static List<ItemStack> slots(ServerLevel level, BlockPos pos) {
        List<ItemStack> stacks = new ArrayList<>();
        net.minecraft.world.level.block.entity.BlockEntity entity = level.getBlockEntity(pos);
        try {
            // A container's own inventory is read in preference to its menu, and the menu is not
            // built at all.
            if (entity instanceof Container container) {
                for (int i = 0; i < container.getContainerSize(); i++) {
                    stacks.add(container.getItem(i));
                }
                return stacks;
            }
            FakePlayer cook = cook(level);
            AbstractContainerMenu created = menu(level, pos, cook);
            if (created != null) {
                blockSlots(created, cook).forEach(slot -> stacks.add(slot.getItem()));
            }
        } catch (RuntimeException e) {
            // a mod that lies must never take the job down with it
        }
        return stacks;
    }

    private static List<ItemEntity> dropped(ServerLevel level, BlockPos pos, Item result) {
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(DROP_REACH),
                drop -> drop.isAlive() && drop.getItem().is(result));
    }

    /** How items were loaded into the machine, or that nothing was. */
    public enum Way {
        /** Items moved through the block's own menu slots. */
        MENU,
        /** Items placed directly into the block's own inventory. */
        CONTAINER,
        /** Nothing moved. */
        NONE
    }
}
