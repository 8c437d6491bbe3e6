// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in helper, not a Minecraft class: the shared body of the work tables' menus, their input
 * slots over the player's inventory, opened at a block.
 */
public abstract class WorkTableMenu extends AbstractContainerMenu {
    protected final SimpleContainer inputs;
    private final int size;
    protected final ContainerLevelAccess access;

    protected WorkTableMenu(MenuType<?> type, int size, int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(type, containerId);
        this.inputs = new SimpleContainer(size);
        this.size = size;
        this.access = access;
        for (int i = 0; i < size; i++) addSlot(new Slot(inputs, i, 30 + (i % 3) * 18, 17 + (i / 3) * 18));
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return moveSlotStack(index, size, 0, size);
    }

    /** What is left in the inputs goes back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        clearContainer(player, inputs);
    }
}
