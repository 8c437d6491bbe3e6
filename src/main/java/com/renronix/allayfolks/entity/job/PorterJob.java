package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.station.AllayStations;
import com.renronix.allayfolks.entity.variant.GolemAllay;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.registry.ModTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * The Porter job: a portable {@link #pack() pack} carried by the Allay. A
 * {@link com.renronix.allayfolks.entity.variant.GolemAllay Golem Allay} uses all 54 slots,
 * any other Allay the base 27. A storage item held as the work tool is emptied into the pack,
 * and a two-pass merge tops up matching stacks before it starts new ones.
 */
public class PorterJob extends AllayJob {

    /** Base pack size, in slots (three rows), for an Allay that isn't a Golem Allay. */
    public static final int SMALL = 27;

    /** Full pack size, in slots, when the host is a Golem Allay (six rows; a double chest). */
    public static final int PACK_SIZE = 54;

    /** The farthest a player can stand and still keep the pack open. */
    private static final double OPEN_DISTANCE = 8;

    /** The portable storage this job carries; always 54 slots, of which {@link #size()} are in use. */
    private final Pack pack;

    /**
     * The Porter's pack: stays valid while the Allay is alive, the player may open it and stands
     * within reach. Opening plays a leather equip sound; closing plays the bundle insert sound and
     * counts the items added while it was open.
     */
    private static final class Pack extends SimpleContainer {
        private final AbstractModAllay allay;
        private int viewers;
        /** Item count in the pack when the first viewer opened it; the gain is counted as items ported when the last one closes. */
        private int heldAtOpen;

        int held() {
            int n = 0;
            for (int i = 0; i < getContainerSize(); i++) n += getItem(i).getCount();
            return n;
        }

        Pack(AbstractModAllay allay) {
            // The backing store is always 54 slots, so a Golem Allay's full pack fits. size()
            // decides how many of them are in use.
            super(PACK_SIZE);
            this.allay = allay;
        }

        @Override
        public boolean stillValid(Player player) {
            // Checked on every menu tick. If the Allay dies, the player is no longer allowed, or
            // the player moves more than 8 blocks away, the menu closes.
            return this.allay.isAlive() && !this.allay.isRemoved()
                // Tame, manageable by this player, and able to work.
                && this.allay.getJob(PorterJob.class).canOpen(player)
                && player.distanceToSqr(this.allay) <= OPEN_DISTANCE * OPEN_DISTANCE;
        }

        @Override
        public void startOpen(ContainerUser user) {
            super.startOpen(user);
            // Only the first viewer takes the snapshot, so a second player opening the pack
            // doesn't reset the count of items ported.
            if (this.viewers++ == 0) this.heldAtOpen = held();
            this.allay.playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.8F, 1.15F);
        }

        @Override
        public void stopOpen(ContainerUser user) {
            super.stopOpen(user);
            // Clamped at 0 so a close without a matching open can't push the viewer count
            // negative.
            this.viewers = Math.max(0, this.viewers - 1);
            // Counted on the server only, once the last viewer has closed. The difference is
            // negative when more was taken out than put in.
            if (this.viewers == 0 && !this.allay.level().isClientSide()) {
                AllayUnlocks.count(
                    this.allay, "items_ported", held() - this.heldAtOpen);
            }
            this.allay.playSound(SoundEvents.BUNDLE_INSERT, 0.8F, 0.9F);
        }
    }

    public PorterJob(AbstractModAllay allay) {
        super(allay);
        this.pack = new Pack(allay);
    }

    /**
     * Whether the stack counts as a Porter tool: a storage item, a bundle, anything holding bundle
     * contents, or an item tagged as a pack rat bag.
     */
    public static boolean isPorterTool(ItemStack stack) {
        return AllayStations.isStorage(stack)
            || stack.getItem() instanceof BundleItem
            || stack.has(DataComponents.BUNDLE_CONTENTS)
            || stack.is(ModTags.Items.PACK_RAT_BAGS);
    }

    public SimpleContainer pack() {
        return this.pack;
    }

    /** Slots the Porter can use: the base 3 rows, or a full 6 for a Golem Allay. */
    public int size() {
        return this.allay instanceof GolemAllay ? PACK_SIZE : SMALL;
    }

    /**
     * Pack a stack in, filling partial stacks of the same item before opening new ones, and mark
     * the pack changed. Returns what didn't fit (empty if it all did).
     */
    public ItemStack addToPack(ItemStack stack) {
        // Works on a copy, so the caller's stack is never changed.
        ItemStack rest = stack.copy();
        int n = size();
        // Pass 0 tops up matching stacks, and pass 1 fills empty slots. Both passes stop once
        // nothing is left.
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int i = 0; i < n && !rest.isEmpty(); i++) {
                ItemStack slot = this.pack.getItem(i);
                if (pass == 0) {
                    // Top up stacks that already hold this item before opening new ones.
                    if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, rest)) {
                        // Bounded by the smaller of the item's and the pack's stack limits. For
                        // example, a slot holding 60 of a 64-stack item with 10 incoming moves 4
                        // and leaves 6.
                        int move = Math.min(rest.getCount(), Math.min(slot.getMaxStackSize(), this.pack.getMaxStackSize()) - slot.getCount());
                        if (move > 0) {
                            slot.grow(move);
                            rest.shrink(move);
                        }
                    }
                } else if (slot.isEmpty()) {
                    // Open a fresh slot with whatever's left.
                    this.pack.setItem(i, rest);
                    // The first empty slot takes the whole remainder, which ends both loops.
                    rest = ItemStack.EMPTY;
                }
            }
        }
        // Marked changed even when nothing moved.
        this.pack.setChanged();
        return rest;
    }

    // ------------------------------------------------------------------
    //  Job wiring
    // ------------------------------------------------------------------

    @Override public String id() { return "porter"; }
    @Override protected String saveTag() { return "Porter"; }

    /** The pack needs no station chest. */
    @Override public boolean needsChest() { return false; }

    /** Portable: carry the pack out in the rain just as easily as indoors. */
    @Override public boolean worksInRain() { return true; }

    @Override public boolean isTool(ItemStack stack) { return isPorterTool(stack); }

    /** No regular work; the pack is managed in {@link #tickAlways()}. */
    @Override public boolean tick() { return false; }
    @Override protected boolean tickWork(ServerLevel level) { return false; }
    @Override protected void resetWork() {}

    /** Once a second, empties a held storage item into the pack and moves stacks out of slots past the current size. */
    @Override
    public void tickAlways() {
        super.tickAlways();
        AbstractModAllay allay = this.allay;
        // Server side only, every 20 ticks.
        if (allay.level().isClientSide() || (allay.tickCount % 20) != 0) return;
        // Sweep whatever storage item is now held as the work tool.
        ItemStack tool = allay.getWorkTool();
        if (isPorterTool(tool)) emptyIntoPack(tool);
        // When the Allay isn't a Golem Allay, slots past 27 are out of use: move their stacks down.
        for (int i = size(); i < PACK_SIZE; i++) {
            ItemStack stash = this.pack.getItem(i);
            // addToPack only scans slots below size(), so this slot is never matched against
            // itself. Whatever doesn't fit stays where it was.
            if (!stash.isEmpty()) this.pack.setItem(i, addToPack(stash));
        }
    }

    /**
     * Empty a container item's bundle or container contents into the pack in place, keeping
     * whatever the pack can't take.
     */
    public void emptyIntoPack(ItemStack tool) {
        BundleContents bundle = tool.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null && !bundle.isEmpty()) {
            List<ItemStackTemplate> kept = new ArrayList<>();
            boolean moved = false;
            for (ItemStackTemplate template : bundle.items()) {
                ItemStack stack = template.create();
                ItemStack left = addToPack(stack);
                // Tracks whether any count changed, so the tool's component is rewritten only when
                // something actually moved.
                moved |= left.getCount() != stack.getCount();
                if (!left.isEmpty()) kept.add(ItemStackTemplate.fromNonEmptyStack(left));
            }
            // kept holds only leftovers, so entries that moved in full drop out of the bundle.
            if (moved) tool.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(kept));
        }
        // Shulkers and other container items store their items as a slot list.
        ItemContainerContents contents = tool.get(DataComponents.CONTAINER);
        if (contents == null || contents.equals(ItemContainerContents.EMPTY)) return;
        // Never fewer than 27 entries. Leftovers are written back at their original slot indices.
        NonNullList<ItemStack> items = NonNullList.withSize(Math.max(SMALL, contents.getSlots()), ItemStack.EMPTY);
        contents.copyInto(items);
        boolean moved = false;
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            ItemStack left = addToPack(stack);
            moved |= left.getCount() != stack.getCount();
            items.set(i, left);
        }
        if (!moved) return;
        // When everything moved, the component is removed rather than stored as an all-empty list.
        if (items.stream().allMatch(ItemStack::isEmpty)) tool.remove(DataComponents.CONTAINER);
        else tool.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
    }

    // ------------------------------------------------------------------
    //  Opening the pack
    // ------------------------------------------------------------------

    /** Is anyone reading the pack right now (the menu is open)? */
    public boolean isOpen() {
        return this.pack.viewers > 0;
    }

    /** A player may open the pack if the Allay is tame, they may manage it, and it can work. */
    public boolean canOpen(Player player) {
        return this.allay.isTame() && this.allay.mayManage(player) && canWork();
    }

    /** Open the pack as a chest-style GUI, titled with the Porter's name. False if it refused. */
    public boolean open(Player player) {
        if (!canOpen(player)) return false;
        Component title = Component.translatable("container.allayfolks.porter_pack", this.allay.getName());
        // 27 slots gives 3 rows and 54 gives 6, which picks the 9x3 or 9x6 menu below.
        int rows = size() / 9;
        // A view limited to the current size, so the menu shows only the slots in use.
        Container shown = new Shown(this.pack, size());
        return player.openMenu(new SimpleMenuProvider(
            (id, inventory, viewer) -> new ChestMenu(rows == 6 ? MenuType.GENERIC_9x6 : MenuType.GENERIC_9x3, id, inventory, shown, rows),
            title)).isPresent();
    }

    /** The pack rows a menu shows under a live-size cap, mirroring the backing slots. */
    private record Shown(SimpleContainer pack, int size) implements Container {
        /**
         * Reports only the capped size. The slots below it share their indices with the pack, so
         * every call forwards the slot number unchanged.
         */
        @Override public int getContainerSize() { return this.size; }
        @Override public boolean isEmpty() {
            for (int i = 0; i < this.size; i++) if (!this.pack.getItem(i).isEmpty()) return false;
            return true;
        }
        @Override public ItemStack getItem(int slot) { return this.pack.getItem(slot); }
        @Override public ItemStack removeItem(int slot, int amount) { return this.pack.removeItem(slot, amount); }
        @Override public ItemStack removeItemNoUpdate(int slot) { return this.pack.removeItemNoUpdate(slot); }
        @Override public void setItem(int slot, ItemStack stack) { this.pack.setItem(slot, stack); }
        @Override public void setChanged() { this.pack.setChanged(); }
        @Override public boolean stillValid(Player player) { return this.pack.stillValid(player); }
        @Override public void startOpen(ContainerUser user) { this.pack.startOpen(user); }
        @Override public void stopOpen(ContainerUser user) { this.pack.stopOpen(user); }
        /**
         * Clears only the slots in view. Slots past the cap keep their stacks.
         */
        @Override public void clearContent() { for (int i = 0; i < this.size; i++) this.pack.setItem(i, ItemStack.EMPTY); }
    }

    // ------------------------------------------------------------------
    //  Persistence
    // ------------------------------------------------------------------

    @Override
    protected void saveWork(CompoundTag tag) {
        // An empty pack writes nothing to the tag.
        if (!this.pack.isEmpty()) ItemNbt.saveAllItems(tag, this.pack.getItems(), this.allay.registryAccess());
    }

    @Override
    protected void loadWork(CompoundTag tag) {
        // Cleared first, so slots the tag doesn't list end up empty instead of keeping earlier
        // items.
        this.pack.clearContent();
        ItemNbt.loadAllItems(tag, this.pack.getItems(), this.allay.registryAccess());
    }

    /** Empty the pack and return its contents. */
    public List<ItemStack> takeAll() {
        return this.pack.removeAllItems();
    }
}
