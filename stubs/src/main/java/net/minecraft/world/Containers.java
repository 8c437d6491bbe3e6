// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Drops stacks and containers into the world as item entities. */
public final class Containers {
    private Containers() {
    }

    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(slot));
        }
    }

    /** Drops the stack at the point, in pieces of at most a stack, with a little random spread. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        var random = level.getRandom();
        double spread = 0.75;
        while (!stack.isEmpty()) {
            ItemStack piece = stack.split(Math.max(1, Math.min(stack.getMaxStackSize(), 10 + random.nextInt(21))));
            ItemEntity item = new ItemEntity(level,
                    Math.floor(x) + random.nextDouble() * spread + 0.125,
                    Math.floor(y) + random.nextDouble() * spread,
                    Math.floor(z) + random.nextDouble() * spread + 0.125,
                    piece);
            level.addFreshEntity(item);
        }
    }
}
