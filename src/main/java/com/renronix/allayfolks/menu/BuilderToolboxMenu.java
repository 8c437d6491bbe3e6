/*
 * A chest-style menu for the builder's toolbox. Slots 0 to SLOTS-1 are the tool row, followed by
 * 27 main-inventory slots and then 9 hotbar slots. On the server the tool row reads the block
 * entity. On the client it reads a blank SimpleContainer that sync fills. Shift-clicks move stacks
 * between the tool row and the player's slots. The constructor calls startOpen and removed calls
 * stopOpen, but only when a block entity is present.
 */
package com.renronix.allayfolks.menu;

import com.renronix.allayfolks.block.BuilderToolboxBlockEntity;
import com.renronix.allayfolks.registry.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The builder's toolbox: one row of nine tool slots above the player's inventory.
 */
public class BuilderToolboxMenu extends AbstractContainerMenu {
    /** Where the player's inventory starts and ends among the slots. */
    private static final int INVENTORY_START = BuilderToolboxBlockEntity.SLOTS;
    /**
     * 36 is 27 main slots plus 9 hotbar slots. INVENTORY_END is the exclusive upper bound handed
     * to moveItemStackTo.
     */
    private static final int INVENTORY_END = INVENTORY_START + 36;

    /**
     * The container the tool row's slots read and write. On the server this is the same object as
     * box.
     */
    private final Container tools;
    /**
     * Null on the client, which is why every use of box below is null-checked.
     */
    @Nullable
    private final BuilderToolboxBlockEntity box;

    /** The client side menu; its slots are filled by sync. */
    public static BuilderToolboxMenu client(int id, Inventory inventory) {
        // The client copy has no block entity, so it never touches the open count, and stillValid
        // asks the SimpleContainer instead.
        return new BuilderToolboxMenu(id, inventory, new SimpleContainer(BuilderToolboxBlockEntity.SLOTS), null);
    }

    public BuilderToolboxMenu(int id, Inventory inventory, BuilderToolboxBlockEntity box) {
        // The block entity is passed twice: once as the slots' Container and once as the owner of
        // the open count.
        this(id, inventory, box, box);
    }

    private BuilderToolboxMenu(int id, Inventory inventory, Container tools, @Nullable BuilderToolboxBlockEntity box) {
        super(ModMenus.BUILDER_TOOLBOX.get(), id);
        this.tools = tools;
        this.box = box;
        for (int column = 0; column < BuilderToolboxBlockEntity.SLOTS; column++) {
            // Tool slots sit in one row at y 18. Their x is 8 + column * 18, so column 0 is at 8
            // and column 8 is at 152.
            addSlot(new Slot(tools, column, 8 + column * 18, 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return BuilderToolboxBlockEntity.isTool(stack);
                }

                @Override
                public int getMaxStackSize() {
                    // Holds at most one item per tool slot, whatever the stack's own limit.
                    return 1;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory index column + row * 9 + 9 covers main slots 9 to 35. For example, row
                // 1, column 0 is index 18 at y 68.
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 50 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar indexes 0 to 8 go in the bottom row at y 108.
            addSlot(new Slot(inventory, column, 8 + column * 18, 108));
        }
        // Paired with stopOpen in removed.
        if (box != null) box.startOpen(inventory.player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // From the tool row, the stack goes to the player's slots. The true flag fills them from
        // the end, so the hotbar is tried first.
        if (index < INVENTORY_START) {
            if (!moveItemStackTo(stack, INVENTORY_START, INVENTORY_END, true)) return ItemStack.EMPTY;
        } else if (!BuilderToolboxBlockEntity.isTool(stack)
                || !moveItemStackTo(stack, 0, INVENTORY_START, false)) {
            // A non-tool stack, or one that found no room, returns EMPTY, which ends the
            // shift-click.
            return ItemStack.EMPTY;
        }
        // A fully moved stack clears the slot. A partly moved one only marks it changed so the
        // smaller count is sent.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // The copy taken before the move is returned. A non-empty result tells the caller that
        // something moved.
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        // Delegates to whichever container backs the tool row.
        return tools.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Balances the startOpen in the constructor, so the box's open count drops when the screen
        // closes.
        if (box != null) box.stopOpen(player);
    }
}
