package com.renronix.allayfolks.entity.job;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * The item slots at a block, read through the item capability: count, read,
 * insert and extract, each insert or extract in a transaction of its own.
 */
public final class ItemSlots {

   /**
    * The handler every method here reads and writes; never null, because of() returns null instead
    * of wrapping none.
    */
   private final ResourceHandler<ItemResource> items;

   private ItemSlots(ResourceHandler<ItemResource> items) {
      this.items = items;
   }

   /**
    * @param items the handler, or null
    * @return null when there is no handler
    */
   @Nullable
   public static ItemSlots of(@Nullable ResourceHandler<ItemResource> items) {
      // A missing handler becomes a null ItemSlots, so a caller tests for null once instead of on
      // every call.
      return items == null ? null : new ItemSlots(items);
   }

   /**
    * The item handler of the block at `pos`.
    *
    * @param level the world to look in
    * @param pos the block to look at
    * @param side the face to look from, or null for any
    * @return the slots, or null
    */
   @Nullable
   public static ItemSlots at(Level level, BlockPos pos, @Nullable Direction side) {
      return of(level.getCapability(Capabilities.Item.BLOCK, pos, side));
   }

   /**
    * Like {@link #at(Level, BlockPos, Direction)} but with the state and block
    * entity already in hand.
    *
    * @param level the world to look in
    * @param pos the block to look at
    * @param state the state already read
    * @param be the block entity already read, or null
    * @param side the face to look from, or null for any
    * @return the slots, or null
    */
   @Nullable
   public static ItemSlots at(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity be, @Nullable Direction side) {
      return of(level.getCapability(Capabilities.Item.BLOCK, pos, state, be, side));
   }

   public int getSlots() {
      return this.items.size();
   }

   public ItemStack getStackInSlot(int slot) {
      ItemResource resource = this.items.getResource(slot);
      // An empty resource gives ItemStack.EMPTY and is never turned into a stack; the amount is
      // read as an int.
      return resource.isEmpty() ? ItemStack.EMPTY : resource.toStack(this.items.getAmountAsInt(slot));
   }

   /**
    * Only the slot's filter.
    *
    * @param slot the slot index
    * @param stack the stack to test (not modified, not inserted)
    * @return true if the slot's filter takes it
    */
   public boolean isItemValid(int slot, ItemStack stack) {
      // Only the item kind goes to the filter; the stack's count is never passed.
      return this.items.isValid(slot, ItemResource.of(stack));
   }

   /**
    * @param slot the slot index
    * @param stack the stack to insert (not modified)
    * @param simulate true to test without committing
    * @return what didn't fit, as a fresh stack
    */
   public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
      // An empty stack returns at once and opens no transaction.
      if (stack.isEmpty()) {
         return ItemStack.EMPTY;
      } else {
         // The root transaction rolls back on close unless committed, so a simulation runs the
         // same insert and then undoes it.
         try (Transaction transaction = Transaction.openRoot()) {
            int in = this.items.insert(slot, ItemResource.of(stack), stack.getCount(), transaction);
            if (!simulate) {
               transaction.commit();
            }

            // The caller's stack is left as it is. Of 64 offered with 40 taken, a copy of 24 comes
            // back; if all fit, EMPTY.
            return in >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - in);
         }
      }
   }

   /**
    * @param slot the slot index
    * @param amount the most wanted
    * @param simulate true to test without committing
    * @return what actually came out, as a fresh stack
    */
   public ItemStack extractItem(int slot, int amount, boolean simulate) {
      ItemResource resource = this.items.getResource(slot);
      // An empty slot or an amount of zero or less gives EMPTY without opening a transaction.
      if (!resource.isEmpty() && amount > 0) {
         try (Transaction transaction = Transaction.openRoot()) {
            // Extracts the kind the slot holds now; the result may be fewer than asked for.
            int out = this.items.extract(slot, resource, amount, transaction);
            if (!simulate) {
               transaction.commit();
            }

            // Nothing taken gives EMPTY, not a stack of zero.
            return out > 0 ? resource.toStack(out) : ItemStack.EMPTY;
         }
      } else {
         return ItemStack.EMPTY;
      }
   }
}
