// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Plain fields; rotation stays zero, and setItem keeps the stack itself, not Minecraft's one-count
 * copy.
 */
public class ItemFrame extends Entity {
    private Direction direction = Direction.SOUTH;
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        this(net.minecraft.world.entity.EntityTypes.ITEM_FRAME, level);
        this.direction = direction;
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    private int rotation;

    /** How far the framed item is turned, in eighths of a turn. */
    public int getRotation() {
        return rotation;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }
}
