// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int amount);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return 99;
    }

    void setChanged();

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    boolean stillValid(Player player);

    void clearContent();

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    default void startOpen(net.minecraft.world.entity.ContainerUser user) {
    }

    default void stopOpen(net.minecraft.world.entity.ContainerUser user) {
    }

    /** How many of the item the container holds. */
    default int countItem(net.minecraft.world.item.Item item) {
        int count = 0;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    default boolean hasAnyMatching(java.util.function.Predicate<ItemStack> test) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (test.test(getItem(slot))) return true;
        }
        return false;
    }

    /** A block entity's container stays usable while the player is near it and it still stands. */
    static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity be, Player player) {
        return stillValidBlockEntity(be, player, 4.0F);
    }

    static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity be, Player player, float distance) {
        net.minecraft.world.level.Level level = be.getLevel();
        net.minecraft.core.BlockPos pos = be.getBlockPos();
        if (level == null || level.getBlockEntity(pos) != be) return false;
        // Reach here is fixed at 4.5 plus the buffer plus half a block, measured to the block's
        // center, whereas Minecraft calls the player's canInteractWithBlock, which uses the
        // player's block interaction range.
        double reach = distance + 0.5 + 4.5;
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= reach * reach;
    }
}
