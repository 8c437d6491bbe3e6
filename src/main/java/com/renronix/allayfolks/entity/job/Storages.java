package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.block.AllayChestBlock;
import com.renronix.allayfolks.registry.ModTags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Decides what counts as storage and how to reach into it: chests,
 * barrels, allay chests, containers of enough slots, and blocks with
 * the item capability.
 */
public final class Storages {

    /** The fewest slots an untagged container needs to count as
     * storage. */
    public static final int MIN_SLOTS = 18;

    private Storages() {}

    /**
     * Decided by block class alone, without looking at the block entity.
     */
    public static boolean isPlainStorage(BlockState state) {
        return state.getBlock() instanceof ChestBlock
                || state.getBlock() instanceof BarrelBlock
                || state.getBlock() instanceof AllayChestBlock;
    }

    /**
     * The NOT_ALLAY_STORAGE tag overrides every other test, including the plain storage classes.
     */
    public static boolean isStorage(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(ModTags.Blocks.NOT_ALLAY_STORAGE)) return false;
        // Plain storage counts only if a container can actually be reached there.
        if (isPlainStorage(state)) return containerAt(level, pos) != null;
        if (!state.hasBlockEntity()) return false;
        // Tagged blocks count at any size.
        if (state.is(ModTags.Blocks.ALLAY_STORAGE)) {
            return container(level, pos, true) != null;
        }
        // Untagged ones need at least MIN_SLOTS.
        return container(level, pos, false) != null;
    }

    public static @Nullable Container containerAt(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(ModTags.Blocks.NOT_ALLAY_STORAGE)) return null;
        if (isPlainStorage(state)) {
            // The hopper lookup joins the halves of a double chest, so it can report 54 slots.
            Container plain = HopperBlockEntity.getContainerAt(level, pos);
            // When the hopper lookup fails but a block entity exists, any container or capability
            // there is used, at any size.
            return plain != null || !state.hasBlockEntity() ? plain
                    : container(level, pos, true);
        }
        return state.hasBlockEntity()
                ? container(level, pos, state.is(ModTags.Blocks.ALLAY_STORAGE)) : null;
    }

    private static @Nullable Container container(Level level, BlockPos pos, boolean anySize) {
        try {
            BlockEntity be = level.getBlockEntity(pos);
            // Containers go through the hopper lookup, which joins the
            // halves of a double chest.
            if (be instanceof Container container) {
                // Example: a 27-slot chest passes the 18-slot minimum, while a 9-slot container
                // does not.
                if (anySize || container.getContainerSize() >= MIN_SLOTS) {
                    return HopperBlockEntity.getContainerAt(level, pos);
                }
                return null;
            }
            if (be == null) return null;
            ResourceHandler<ItemResource> handler =
                    level.getCapability(Capabilities.Item.BLOCK, pos, null);
            return handler != null && (anySize || handler.size() >= MIN_SLOTS)
                    ? new Handler(handler) : null;
        } catch (RuntimeException e) {
            // Any runtime error while looking counts as no storage.
            return null;
        }
    }

    // ---- items ---------------------------------------------------------

    /**
     * Whether each block item places storage, remembered per item once
     * a server is at hand.
     */
    private static final Map<Item, Boolean> ITEMS =
            new ConcurrentHashMap<>();

    public static boolean isStorageItem(ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem item)) return false;
        BlockState state = item.getBlock().defaultBlockState();
        if (state.is(ModTags.Blocks.NOT_ALLAY_STORAGE)) return false;
        if (isPlainStorage(state)) return true;
        Boolean known = ITEMS.get(stack.getItem());
        if (known == null) {
            // Only answers made with a server at hand are cached.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Without a server the level is null, so only Container block entities can answer yes,
            // and that answer is not cached.
            known = holdsMany(server == null ? null : server.overworld(), state,
                    state.is(ModTags.Blocks.ALLAY_STORAGE));
            if (server != null) ITEMS.put(stack.getItem(), known);
        }
        return known;
    }

    /** Clears the remembered item answers. */
    public static void forget() {
        ITEMS.clear();
    }

    /**
     * Whether a scratch block entity built for the state holds storage,
     * judged by its container size or its item capability.
     */
    private static boolean holdsMany(@Nullable Level level, BlockState state,
            boolean anySize) {
        // A block that fails to build counts as no storage.
        try {
            if (!(state.getBlock() instanceof EntityBlock block)) return false;
            // The scratch block entity sits at BlockPos.ZERO and is never placed in any world.
            var be = block.newBlockEntity(BlockPos.ZERO, state);
            if (be == null) return false;
            // A Container answers without a level.
            if (be instanceof Container container) {
                return anySize || container.getContainerSize() >= MIN_SLOTS;
            }
            // The capability lookup needs a level.
            if (level == null) return false;
            be.setLevel(level);
            ItemSlots handler =
                    ItemSlots.of(Capabilities.Item.BLOCK.getCapability(level,
                            BlockPos.ZERO, state, be, null));
            return handler != null && (anySize || handler.getSlots() >= MIN_SLOTS);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The boolean "open" property of a state, if it has one. Chests
     * and allay chests are left out.
     */
    @Nullable
    public static BooleanProperty openProperty(BlockState state) {
        // Chests and allay chests are excluded even when they have an open-like property.
        if (state.getBlock() instanceof ChestBlock
                || state.getBlock() instanceof AllayChestBlock) return null;
        for (Property<?> property : state.getProperties()) {
            if (property instanceof BooleanProperty open
                    && "open".equals(property.getName())) return open;
        }
        return null;
    }

    /** A container view of an item resource handler; each write
     * commits its own transaction. */
    static final class Handler implements Container {

        private final ResourceHandler<ItemResource> items;

        Handler(ResourceHandler<ItemResource> items) {
            this.items = items;
        }

        @Override public int getContainerSize() {
            return items.size();
        }

        @Override public boolean isEmpty() {
            for (int i = 0; i < items.size(); i++) {
                if (items.getAmountAsLong(i) > 0) return false;
            }
            return true;
        }

        @Override public ItemStack getItem(int slot) {
            ItemResource resource = items.getResource(slot);
            return resource.isEmpty() ? ItemStack.EMPTY
                    : resource.toStack(items.getAmountAsInt(slot));
        }

        @Override public ItemStack removeItem(int slot, int amount) {
            ItemResource resource = items.getResource(slot);
            // A non-positive amount returns at once, without opening a transaction.
            if (resource.isEmpty() || amount <= 0) return ItemStack.EMPTY;
            try (Transaction tx = Transaction.openRoot()) {
                int taken = items.extract(slot, resource, amount, tx);
                // Without this commit, closing the transaction would roll back the extraction.
                tx.commit();
                return taken > 0 ? resource.toStack(taken) : ItemStack.EMPTY;
            }
        }

        @Override public ItemStack removeItemNoUpdate(int slot) {
            return removeItem(slot, items.getAmountAsInt(slot));
        }

        @Override public void setItem(int slot, ItemStack stack) {
            // Clearing the slot and inserting the new stack commit together in one transaction.
            try (Transaction tx = Transaction.openRoot()) {
                ItemResource there = items.getResource(slot);
                if (!there.isEmpty()) items.extract(slot, there, items.getAmountAsInt(slot), tx);
                if (!stack.isEmpty()) {
                    int inserted = items.insert(slot, ItemResource.of(stack), stack.getCount(), tx);
                    // What the slot can't hold goes into the other slots; when none of it goes in,
                    // nothing changes and the old contents stay.
                    for (int i = 0; i < items.size() && inserted < stack.getCount(); i++) {
                        inserted += items.insert(i, ItemResource.of(stack), stack.getCount() - inserted, tx);
                    }
                    if (inserted == 0) return;
                }
                tx.commit();
            }
        }

        @Override public boolean canPlaceItem(int slot, ItemStack stack) {
            return items.isValid(slot, ItemResource.of(stack));
        }

        @Override public void setChanged() {
            // Writes go straight to the handler.
        }

        @Override public boolean stillValid(Player player) {
            // Access is never refused, whichever player asks.
            return true;
        }

        @Override public void clearContent() {
            // Not supported.
        }
    }
}
