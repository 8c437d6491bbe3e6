// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

public class HopperBlockEntity {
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
