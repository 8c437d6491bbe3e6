// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

public class HopperBlockEntity {
    /**
     * The container at a place, as a hopper finds it: both halves of a double chest, or the block
     * entity when it is a container; null when there is none.
     */
    @javax.annotation.Nullable
    public static net.minecraft.world.Container getContainerAt(net.minecraft.world.level.Level level,
                                                               net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock chest) {
            return net.minecraft.world.level.block.ChestBlock.getContainer(chest, state, level, pos, true);
        }
        return level.getBlockEntity(pos) instanceof net.minecraft.world.Container container ? container : null;
    }

    /**
     * Puts stack into the container as a hopper would: first onto like stacks, then into empty
     * slots. Returns what did not fit.
     */
    public static net.minecraft.world.item.ItemStack addItem(@javax.annotation.Nullable net.minecraft.world.Container from,
            net.minecraft.world.Container to, net.minecraft.world.item.ItemStack stack,
            @javax.annotation.Nullable net.minecraft.core.Direction side) {
        for (int slot = 0; slot < to.getContainerSize() && !stack.isEmpty(); slot++) {
            net.minecraft.world.item.ItemStack there = to.getItem(slot);
            if (!there.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(there, stack)
                    && to.canPlaceItem(slot, stack)) {
                int moved = Math.min(stack.getCount(), to.getMaxStackSize(there) - there.getCount());
                if (moved > 0) {
                    there.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < to.getContainerSize() && !stack.isEmpty(); slot++) {
            if (to.getItem(slot).isEmpty() && to.canPlaceItem(slot, stack)) {
                to.setItem(slot, stack.split(to.getMaxStackSize(stack)));
            }
        }
        if (stack.isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY;
        return stack;
    }
}
