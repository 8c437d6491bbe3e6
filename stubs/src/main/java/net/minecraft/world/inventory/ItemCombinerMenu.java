// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu that combines two or three inputs into one result (an anvil, a smithing table). */
public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final SimpleContainer inputSlots;
    protected final ContainerLevelAccess access;
    protected final Player player;

    protected ItemCombinerMenu(MenuType<?> type, int containerId, Inventory inventory, ContainerLevelAccess access, int inputs) {
        super(type, containerId);
        this.access = access;
        this.player = inventory.player;
        this.inputSlots = new SimpleContainer(inputs);
        // Only input slots are made here, with no result slot, unlike Minecraft, whose combining
        // menus also hold a result slot.
        for (int i = 0; i < inputs; i++) addSlot(new Slot(inputSlots, i, 27 + i * 49, 47));
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        int inputs = inputSlots.getContainerSize();
        return moveSlotStack(index, inputs, 0, inputs);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        clearContainer(player, inputSlots);
    }
}
