// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** The slots of a vanilla Container as an item ResourceHandler. */
public class VanillaContainerWrapper implements ResourceHandler<ItemResource> {
    private final Container container;

    protected VanillaContainerWrapper(Container container) {
        this.container = container;
    }

    public static ResourceHandler<ItemResource> of(Container container) {
        return new VanillaContainerWrapper(container);
    }

    @Override
    public int size() {
        return container.getContainerSize();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(container.getItem(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return container.getItem(index).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return resource.isEmpty() ? container.getMaxStackSize()
                : Math.min(container.getMaxStackSize(), resource.getMaxStackSize());
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return container.canPlaceItem(index, resource.toStack(1));
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) {
            return 0;
        }
        ItemStack there = container.getItem(index);
        if (!there.isEmpty() && !resource.matches(there)) {
            return 0;
        }
        int room = (int) getCapacityAsLong(index, resource) - there.getCount();
        int moved = Math.min(room, amount);
        if (moved <= 0) {
            return 0;
        }
        set(index, resource.toStack(there.getCount() + moved), transaction);
        return moved;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        ItemStack there = container.getItem(index);
        if (resource.isEmpty() || amount <= 0 || there.isEmpty() || !resource.matches(there)) {
            return 0;
        }
        int moved = Math.min(there.getCount(), amount);
        set(index, moved == there.getCount() ? ItemStack.EMPTY : there.copyWithCount(there.getCount() - moved), transaction);
        return moved;
    }

    /**
     * Each change reaches the container at once and is put back on abort, with setChanged called
     * both times; NeoForge's container wrapper instead marks the container changed once, when the
     * outermost transaction commits.
     */
    private void set(int index, ItemStack stack, TransactionContext transaction) {
        ItemStack before = container.getItem(index).copy();
        container.setItem(index, stack);
        container.setChanged();
        transaction.onAbort(() -> {
            container.setItem(index, before);
            container.setChanged();
        });
    }
}
