/*
 * Keeps an allay's carried items: a nine-slot backpack, a one-slot work tool, and a list of stacks
 * the backpack could not fit. It also decides which job the allay holds and which tool it works
 * with. tick() reads an item put in the allay's main hand as a job choice, moves that item into
 * the work slot, and sends any earlier tool to the pack. takeOutTool can hold the tool in the hand
 * for a while, and the toolOut flag then makes the hand the tool's home instead of the slot.
 * Gathered counts record how much of each kind the job brought in, so depositGathered and
 * handGathered move only those amounts out of the pack. save and load write all of this to NBT,
 * storing gathered and overflow lists as an item plus a count.
 */
package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.CarrierJob;
import com.renronix.allayfolks.entity.job.CollectorJob;
import com.renronix.allayfolks.entity.job.MinerJob;
import com.renronix.allayfolks.entity.job.PorterJob;
import com.renronix.allayfolks.entity.job.RepairerJob;
import com.renronix.allayfolks.entity.station.AllayStations;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.item.ItemNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

/** An allay's own gear: the small backpack it carries, the tool it works with, the job it is doing, and the things that were gathered. */
public final class AllayGear {
    /** How many slots the allays backpack holds. */
    static final int BACKPACK_SLOTS = 9;

    /** How often the things that did not fit are tried again, in ticks. */
    private static final int OVERFLOW_INTERVAL_TICKS = 20;
    /** How long the tool stays in the allays hand after a "take out tool" order, in ticks. */
    private static final int TOOL_OUT_TICKS = 30;
    private final AbstractModAllay allay;
    /**
     * What the allay carries in its own little sack: the things its job gathered and spare tools.
     * Whatever could not go in is kept as overflow until there is room.
     */
    final SimpleContainer backpack = new SimpleContainer(BACKPACK_SLOTS);
    /** The tool the allay works with while it is not held in the hand. */
    final SimpleContainer workSlot = new SimpleContainer(1);
    /** The job the allay has been put on, or null before one is chosen. */
    @Nullable
    private String chosenJob;
    /**
     * Per kind, the amount the job brought in that is still owed to a chest or player; one entry
     * per distinct item and components, and the count may exceed a normal stack size.
     */
    private final List<ItemStack> gathered = new ArrayList<>();
    /**
     * Stacks that did not fit in the backpack; tick retries them every OVERFLOW_INTERVAL_TICKS and
     * depositGathered empties them into a chest after the gathered kinds.
     */
    private final List<ItemStack> overflow = new ArrayList<>();
    /** Whether the chosen job is paused; cleared whenever a different job is set. */
    private boolean jobPaused;
    /**
     * How often tickWorkSlot checks the work tool, in ticks.
     */
    private static final int WORK_SLOT_INTERVAL_TICKS = 20;
    /**
     * True while the work tool sits in the main hand rather than the work slot; workTool,
     * setWorkTool, takeWorkTool and putAwayWornTool all check it to find the tool.
     */
    private boolean toolOut;
    /**
     * Ticks left before tickToolOut puts the held tool back; a repeated takeOutTool on the held
     * stack resets it to TOOL_OUT_TICKS.
     */
    private int toolOutTicks;
    AllayGear(AbstractModAllay allay) {
        this.allay = allay;
    }

    /** The job the allay has been put on, or null before one is chosen. */
    @Nullable
    String chosenJob() {
        return chosenJob;
    }

    /**
     * Ticks between counts of minutes_carrying; 1200 ticks is one minute at the standard 20 ticks
     * per second. The field is static, so it is shared by every allay.
     */
    static int carryMinute = 1200;

    /**
     * Changes carryMinute for all allays at once, since the field is static.
     */
    public static void setCarryMinuteForTests(int ticks) {
        carryMinute = ticks;
    }

    /** Whether the allay's chosen job is paused. */
    boolean jobPaused() {
        return jobPaused;
    }

    void setJobPaused(boolean paused) {
        jobPaused = paused;
    }

    /**
     * Runs the steps in a fixed order: carry-minute counting, overflow retry, job choice from the
     * held item, moving bag and toolbox items into the pack, the held-tool countdown, then the
     * work-slot check every WORK_SLOT_INTERVAL_TICKS.
     */
    void tick() {
        AbstractModAllay allay = this.allay;
        // Counts only on exact multiples of carryMinute, and only while the allay carries for an
        // owner it is with, within 32 blocks (1024 is 32 squared).
        if (allay.tickCount % carryMinute == 0 && allay.isCarryingForOwner() && allay.getOwner() != null
                && allay.isWithPlayer(allay.getOwner()) && allay.distanceToSqr(allay.getOwner()) < 1024.0) {
            AllayUnlocks.count(allay, "minutes_carrying", 1);
        }
        // Things that did not fit in the backpack are tried again every so often.
        if (!overflow.isEmpty() && allay.tickCount % OVERFLOW_INTERVAL_TICKS == 0) {
            // Each entry becomes whatever addItem could not fit, so a stack of 40 that gets 30 in
            // becomes 10; empty entries are removed after the loop so indexes stay stable while
            // iterating.
            for (int i = 0; i < overflow.size(); i++) {
                overflow.set(i, backpack.addItem(overflow.get(i)));
            }
            overflow.removeIf(ItemStack::isEmpty);
        }
        // An item put in the hand picks a job; once a job is chosen, anything but a porter item goes to the pack.
        AllayJob byTool = toolOut ? null : allay.jobByHand();
        // Once a job is set, a non-porter item in the hand goes into the pack instead of changing
        // the job; a porter item can still switch jobs.
        if (byTool != null && this.chosenJob != null && !(byTool instanceof PorterJob)) {
            ItemStack held = allay.getItemInHand(InteractionHand.MAIN_HAND);
            allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            keep(held);
            byTool = null;
        }
        // A bundle in the hand would pick the porter job, but a collector keeps the bundle in its
        // pack instead.
        if (byTool instanceof PorterJob && "collector".equals(this.chosenJob) && allay.getItemInHand(InteractionHand.MAIN_HAND).getItem() instanceof BundleItem) {
            ItemStack bundle = allay.getItemInHand(InteractionHand.MAIN_HAND);
            allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            keep(bundle);
            byTool = null;
        }
        if (byTool != null) {
            // The porter job first empties the handed item into its own pack; if the allay was out
            // with its owner, orderedToStay is cleared.
            if (byTool instanceof PorterJob porter) {
                boolean wasOut = allay.isCarryingForOwner() && allay.getOwner() != null
                        && allay.isWithPlayer(allay.getOwner());
                porter.emptyIntoPack(allay.getItemInHand(InteractionHand.MAIN_HAND));
                if (wasOut) {
                    allay.orderedToStay = false;
                }
            }
            // Leaving the porter job gives the carried things back to the owner.
            if ("porter".equals(this.chosenJob) && !(byTool instanceof PorterJob) && allay.getOwner() != null) {
                unpackFor(allay.getOwner());
            }
            // Whatever is still in the hand after that becomes the work tool, and the previous
            // tool is kept in the pack or overflow first so it is not overwritten.
            setJob(byTool.id());
            ItemStack given = allay.getItemInHand(InteractionHand.MAIN_HAND);
            allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            if (!this.workSlot.getItem(0).isEmpty()) {
                this.keep(this.workSlot.removeItemNoUpdate(0));
            }
            this.workSlot.setItem(0, given);
            this.allay.resetHadLight();
        }

        // The collector bag and the repair toolbox live in the pack, not in the hand.
        AllayJob job = this.job(this.chosenJob);
        if (job != null && !job.needsTool()) {
            ItemStack item = allay.getItemInHand(InteractionHand.MAIN_HAND);
            // Only a repair toolbox, or a collector bag while collecting, is moved, and only when
            // canAddItem reports space.
            if ((RepairerJob.isRepairerTool(item) || (job instanceof CollectorJob && CollectorJob.isCollectorTool(item)))
                    && this.backpack.canAddItem(item)) {
                allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                this.backpack.addItem(item);
            }
            // A collector needs no work tool, so whatever sits in the work slot goes to the pack.
            ItemStack slot = this.workSlot.getItem(0);
            if (job instanceof CollectorJob && !slot.isEmpty() && this.backpack.canAddItem(slot)) {
                this.backpack.addItem(this.workSlot.removeItemNoUpdate(0));
            }
        }

        // The countdown runs every tick, before the periodic work-slot check, so a tool put back
        // this tick is seen by that check.
        tickToolOut();
        if (allay.tickCount % WORK_SLOT_INTERVAL_TICKS == 0) {
            this.tickWorkSlot();
        }
    }

    // ===== The allays own gear =====
    ItemStack workTool() {
        ItemStack item = this.workSlot.getItem(0);
        return item.isEmpty() && this.toolOut ? allay.getItemInHand(InteractionHand.MAIN_HAND) : item;
    }

    /**
     * Copies each overflow stack so callers cannot change the pending items.
     */
    List<ItemStack> overflowNow() {
        List<ItemStack> all = new ArrayList<>();
        this.overflow.forEach(stack -> all.add(stack.copy()));
        return all;
    }

    void setWorkTool(ItemStack item) {
        // A held-out tool is cleared from the hand and toolOut reset, so the new item is the only
        // work tool.
        if (this.toolOut) {
            allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            this.toolOut = false;
        }
        this.workSlot.setItem(0, item);
    }

    /**
     * For jobs that need a tool, keeps a usable one in the slot. A wrong or worn-out tool goes to
     * the pack if there is space, then an empty slot is filled from the pack, else from a chest
     * through the job. Skipped while the tool is held out.
     */
    private void tickWorkSlot() {
        AllayJob job = this.job(this.chosenJob);
        if (job == null || !job.needsTool() || this.toolOut) {
            return;
        }
        ItemStack item = this.workSlot.getItem(0);
        if (!item.isEmpty() && (!job.isTool(item) || AllayJob.isWornOut(item)) && this.backpack.canAddItem(item)) {
            this.backpack.addItem(this.workSlot.removeItemNoUpdate(0));
        }
        // A tool that could not be moved to the pack stays put and stops any refill.
        if (!this.workSlot.getItem(0).isEmpty()) {
            return;
        }
        // An allay finds its own tools, but only the right job's tools — and never a tool worn out.
        for (int i = 0; i < this.backpack.getContainerSize(); i++) {
            ItemStack stack = this.backpack.getItem(i);
            if (job.isTool(stack) && !AllayJob.isWornOut(stack)) {
                // split(1) takes a single item from the pack stack, so a stack of 3 pickaxes
                // leaves 2; setChanged is needed because the stack was changed in place.
                this.workSlot.setItem(0, stack.split(1));
                this.backpack.setChanged();
                return;
            }
        }
        // Failing that, the job takes one from a chest.
        ItemStack fromChest = job.takeToolFromChest();
        if (!fromChest.isEmpty()) {
            this.workSlot.setItem(0, fromChest);
        }
    }

    /**
     * Moves the work-slot tool into the hand for TOOL_OUT_TICKS. stack is compared by identity
     * with the hand and slot stacks, so it must be the very object held there; if it is already
     * held, only the countdown restarts.
     */
    void takeOutTool(ItemStack stack) {
        AbstractModAllay allay = this.allay;
        ItemStack held = allay.getItemInHand(InteractionHand.MAIN_HAND);
        if (stack.isEmpty()) {
            return;
        }
        if (held == stack) {
            this.toolOutTicks = TOOL_OUT_TICKS;
            return;
        }
        // A held item the carrier job does not carry is pushed to the pack to free the hand, but
        // only when the request is for the work-slot stack.
        if (!held.isEmpty() && !CarrierJob.carries(held) && this.workSlot.getItem(0) == stack && this.backpack.canAddItem(held)) {
            this.backpack.addItem(held);
            allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            held = ItemStack.EMPTY;
        }
        // Gives up if the hand is still busy or the slot no longer holds that exact stack.
        if (!held.isEmpty() || this.workSlot.getItem(0) != stack) {
            return;
        }
        allay.setItemInHand(InteractionHand.MAIN_HAND, this.workSlot.removeItemNoUpdate(0));
        this.toolOut = true;
        this.toolOutTicks = TOOL_OUT_TICKS;
    }

    /**
     * Counts down while toolOutTicks is positive, and the tool goes back on the first call that
     * finds it zero, so a countdown of 30 puts the tool back on the 31st call.
     */
    private void tickToolOut() {
        if (this.toolOutTicks > 0) {
            this.toolOutTicks--;
            return;
        }
        if (this.toolOut) {
            this.putBackHeld();
        }
    }

    /**
     * If another tool took the slot while this one was out, the held one goes to the pack or
     * overflow instead of replacing it.
     */
    private void putBackHeld() {
        ItemStack held = allay.getItemInHand(InteractionHand.MAIN_HAND);
        allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        this.toolOut = false;
        if (this.workSlot.getItem(0).isEmpty()) {
            this.workSlot.setItem(0, held);
        } else {
            this.keep(held);
        }
    }

    /** Puts a stack in the backpack; what does not fit is kept as overflow. */
    private void keep(ItemStack stack) {
        ItemStack left = this.backpack.addItem(stack);
        if (!left.isEmpty()) {
            this.overflow.add(left);
        }
    }

    /**
     * Sets the job from a player's choice: an unknown or disabled id is ignored, while null clears
     * the job. Leaving porter returns its items to the player, the hand is emptied, a tool wrong
     * for the new job goes to the pack, and tickWorkSlot then looks for a fitting one.
     */
    void choose(@Nullable String jobId, Player player) {
        AbstractModAllay allay = this.allay;
        AllayJob job = jobId == null ? null : this.job(jobId);
        if (jobId != null && (job == null || !job.enabled())) {
            return;
        }
        if ("porter".equals(this.chosenJob) && !"porter".equals(jobId)) {
            this.unpackFor(player);
        }
        this.setJob(jobId);
        // The held-out tool returns to the work slot first, so the check below can keep it if it
        // suits the new job.
        if (this.toolOut) {
            this.putBackHeld();
        }
        if (!allay.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            this.stowHeld(player);
        }
        ItemStack work = this.workSlot.getItem(0);
        if (!work.isEmpty() && (job == null || !job.isTool(work))) {
            this.keep(this.workSlot.removeItemNoUpdate(0));
        }
        this.tickWorkSlot();
    }

    /**
     * When the job changes, a work chest other than the home position is forgotten and any pause
     * is lifted; setting the same id keeps both, and coming from no job keeps the work chest.
     */
    private void setJob(@Nullable String id) {
        if (this.chosenJob != null && !this.chosenJob.equals(id) && !Objects.equals(allay.getWorkChest(), allay.getHomePos())) {
            allay.setWorkChest(null);
        }
        if (!Objects.equals(this.chosenJob, id)) {
            this.jobPaused = false;
        }
        this.chosenJob = id;
    }

    /**
     * Takes everything from the porter job and gives each non-empty stack to the player, speaking
     * only if something was returned.
     */
    private void unpackFor(Player player) {
        List<ItemStack> taken = this.allay.getJob(PorterJob.class).takeAll();
        taken.removeIf(ItemStack::isEmpty);
        if (taken.isEmpty()) {
            return;
        }
        taken.forEach(stack -> AbstractModAllay.giveBack(player, stack));
        ActionBar.say(player, allay, Component.translatable("speech.allayfolks.porter_unpacked"));
    }

    /**
     * Clears the hand and puts the stack read at the start into the pack, giving any remainder to
     * the player; a station item also triggers dropHeldFurnace, and the miner job hands over to
     * the player every time.
     */
    private void stowHeld(Player player) {
        AbstractModAllay allay = this.allay;
        ItemStack held = allay.getItemInHand(InteractionHand.MAIN_HAND);
        if (AllayStations.isStation(held)) {
            allay.dropHeldFurnace();
        }
        allay.getJob(MinerJob.class).handOver(player);
        allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ItemStack left = this.backpack.addItem(held);
        if (!left.isEmpty()) {
            AbstractModAllay.giveBack(player, left);
        }
    }

    /**
     * Moves the current work tool, held or slotted, into the pack and at once looks for a
     * replacement; nothing happens if the pack reports no room.
     */
    void putAwayWornTool() {
        ItemStack item = this.workTool();
        if (!item.isEmpty() && this.backpack.canAddItem(item)) {
            if (this.toolOut) {
                allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                this.toolOut = false;
            } else {
                this.workSlot.setItem(0, ItemStack.EMPTY);
            }
            this.backpack.addItem(item);
            this.tickWorkSlot();
        }
    }

    /** Takes the work tool away, whether it is held out or sits in the work slot. */
    ItemStack takeWorkTool() {
        if (this.toolOut) {
            this.toolOut = false;
            ItemStack stack = allay.getItemInHand(InteractionHand.MAIN_HAND);
            allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            return stack;
        }
        return this.workSlot.removeItemNoUpdate(0);
    }

    /** Whether the allay wants a tool it has not been given. */
    boolean isWaitingForTool() {
        AllayJob job = this.job(this.chosenJob);
        return job != null && job.enabled() && job.needsTool() && !job.canWork();
    }

    /** Counts what the work has brought in, by kind. */
    void noteGathered(ItemStack item, int amount) {
        if (amount <= 0) {
            return;
        }
        for (ItemStack kind : this.gathered) {
            // Stacks with the same item and components merge into one entry, so noting 5 and then
            // 3 cobblestone leaves a single entry of 8.
            if (ItemStack.isSameItemSameComponents(kind, item)) {
                kind.setCount(kind.getCount() + amount);
                return;
            }
        }
        // copyWithCount keeps the entry separate from the caller's stack.
        this.gathered.add(item.copyWithCount(amount));
    }

    /** Whether there is anything to open the chest for. */
    boolean hasGathered() {
        if (!this.overflow.isEmpty()) {
            return true;
        }
        for (ItemStack stack : this.gathered) {
            // A gathered entry counts only while matching items are still in the pack, since they
            // may have been taken out.
            if (this.countInBackpack(stack) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the kind with the most that can be moved now. The first overflow stack's count is the
     * starting value, and each gathered kind counts as the smaller of its noted amount and what
     * the pack holds. With 10 torches in overflow and 20 stone noted but 12 in the pack, stone
     * wins with 12.
     */
    ItemStack mostGathered() {
        ItemStack most = this.overflow.isEmpty() ? ItemStack.EMPTY : this.overflow.get(0);
        int count = most.getCount();
        for (ItemStack kind : this.gathered) {
            int here = Math.min(kind.getCount(), this.countInBackpack(kind));
            if (here > count) {
                most = kind;
                count = here;
            }
        }
        return most;
    }

    /** Whether the chest has room for something gathered or overflowing. */
    boolean gatheredFits(Container chest) {
        for (ItemStack stack : this.gathered) {
            if (this.countInBackpack(stack) > 0 && hasRoom(chest, stack)) {
                return true;
            }
        }
        for (ItemStack stack : this.overflow) {
            if (hasRoom(chest, stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any slot is empty, or holds the same item and components below the smaller of the
     * item's and the chest's stack limit; && binds tighter than ||, so an empty slot is enough on
     * its own.
     */
    private static boolean hasRoom(Container chest, ItemStack item) {
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack slot = chest.getItem(i);
            if (slot.isEmpty() || ItemStack.isSameItemSameComponents(slot, item)
                    && slot.getCount() < Math.min(slot.getMaxStackSize(), chest.getMaxStackSize())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the owners inventory has room for something the allay gathered. */
    boolean gatheredFits(Player player) {
        // With a free slot anything fits, so the answer is whether anything is gathered at all;
        // otherwise only partial stacks of a gathered kind in the pack count, and overflow is not
        // checked.
        if (player.getInventory().getFreeSlot() >= 0) {
            return this.hasGathered();
        }
        for (ItemStack stack : this.gathered) {
            if (this.countInBackpack(stack) > 0 && player.getInventory().getSlotWithRemainingSpace(stack) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves gathered items from the pack into the chest, never more per kind than the noted amount
     * or than the pack holds, then empties overflow into the chest; returns how many items were
     * stored in total.
     */
    int depositGathered(Container chest) {
        int added = 0;
        for (ItemStack item : this.gathered) {
            int wanted = Math.min(item.getCount(), this.countInBackpack(item));
            for (int i = 0; i < this.backpack.getContainerSize() && wanted > 0; i++) {
                ItemStack slot = this.backpack.getItem(i);
                if (ItemStack.isSameItemSameComponents(slot, item)) {
                    int chunk = Math.min(wanted, slot.getCount());
                    // HopperBlockEntity.addItem inserts as a hopper would and returns what did not
                    // fit; a non-empty rest means the chest is full for this kind, so the slot
                    // loop stops.
                    ItemStack rest = HopperBlockEntity.addItem(null, chest, slot.copyWithCount(chunk), null);
                    int stored = chunk - rest.getCount();
                    slot.shrink(stored);
                    wanted -= stored;
                    added += stored;
                    // Shrinking the entry lowers what is still owed for this kind.
                    item.shrink(stored);
                    if (!rest.isEmpty()) {
                        break;
                    }
                }
            }
        }
        // Entries are capped to what the pack still holds; for example, 20 noted with 12 left in
        // the pack becomes 12.
        for (ItemStack item : this.gathered) {
            item.setCount(Math.min(item.getCount(), this.countInBackpack(item)));
        }
        this.gathered.removeIf(ItemStack::isEmpty);
        // What did not fit in the backpack goes into the chest too.
        for (int i = 0; i < this.overflow.size(); i++) {
            ItemStack item = this.overflow.get(i);
            int before = item.getCount();
            // The count is read before the call so the stored amount is the difference from what
            // remains.
            ItemStack remaining = HopperBlockEntity.addItem(null, chest, item, null);
            added += before - remaining.getCount();
            this.overflow.set(i, remaining);
        }
        this.overflow.removeIf(ItemStack::isEmpty);
        this.backpack.setChanged();
        chest.setChanged();
        return added;
    }

    /**
     * Same transfer as depositGathered, but into the player's inventory. Inventory.add shrinks the
     * given copy by what it stored, so what is left in give is what did not fit. Overflow stays,
     * and entries are not capped to the pack here.
     */
    int handGathered(Player player) {
        int given = 0;
        for (ItemStack item : this.gathered) {
            int wanted = Math.min(item.getCount(), this.countInBackpack(item));
            for (int i = 0; i < this.backpack.getContainerSize() && wanted > 0; i++) {
                ItemStack slot = this.backpack.getItem(i);
                if (ItemStack.isSameItemSameComponents(slot, item)) {
                    int chunk = Math.min(wanted, slot.getCount());
                    ItemStack give = slot.copyWithCount(chunk);
                    player.getInventory().add(give);
                    int stored = chunk - give.getCount();
                    slot.shrink(stored);
                    wanted -= stored;
                    given += stored;
                    item.shrink(stored);
                    if (!give.isEmpty()) {
                        break;
                    }
                }
            }
        }
        this.gathered.removeIf(ItemStack::isEmpty);
        this.backpack.setChanged();
        return given;
    }

    /**
     * Sums every pack slot with the same item and components, so slots of 40 and 24 give 64.
     */
    private int countInBackpack(ItemStack item) {
        int count = 0;
        for (int i = 0; i < this.backpack.getContainerSize(); i++) {
            ItemStack slot = this.backpack.getItem(i);
            if (ItemStack.isSameItemSameComponents(slot, item)) {
                count += slot.getCount();
            }
        }
        return count;
    }

    /**
     * Returns the overflow stacks themselves and empties the list, so the caller now holds them.
     */
    List<ItemStack> takeOverflow() {
        List<ItemStack> taken = new ArrayList<>(this.overflow);
        this.overflow.clear();
        return taken;
    }

    /**
     * Finds the allay's job whose id equals the given one; a null or unknown id gives null.
     */
    @Nullable
    private AllayJob job(@Nullable String id) {
        for (AllayJob job : allay.jobs()) {
            if (job.id().equals(id)) {
                return job;
            }
        }
        return null;
    }

    /**
     * Backpack stacks are written without empty slots. The work tool is read through workTool, so
     * a held-out tool is stored as the work tool. Gathered and overflow use saveStacks so counts
     * above a stack limit survive.
     */
    void save(CompoundTag nbt) {
        ListTag backpack = new ListTag();
        for (ItemStack stack : this.backpack.getItems()) {
            if (!stack.isEmpty()) {
                backpack.add(ItemNbt.save(stack, allay.registryAccess()));
            }
        }
        nbt.put("Backpack", backpack);
        ItemStack workTool = this.workTool();
        if (!workTool.isEmpty()) {
            nbt.put("WorkTool", ItemNbt.save(workTool, allay.registryAccess()));
        }
        nbt.putBoolean("ToolOut", this.toolOut);
        if (chosenJob != null) {
            nbt.putString("ChosenJob", this.chosenJob);
        }
        if (this.jobPaused) {
            nbt.putBoolean("JobPaused", true);
        }
        nbt.put("Gathered", this.saveStacks(this.gathered));
        if (!this.overflow.isEmpty()) {
            nbt.put("BackpackOverflow", this.saveStacks(this.overflow));
        }
    }

    /**
     * Refills the backpack by adding stacks in order, so anything beyond nine slots becomes
     * overflow. A held-out tool is cleared from the hand because save stored it as WorkTool, which
     * then fills the slot.
     */
    void load(CompoundTag nbt) {
        this.backpack.clearContent();
        this.overflow.clear();
        for (ItemStack stack : this.loadStacks(nbt.getListOrEmpty("Backpack"))) {
            ItemStack left = this.backpack.addItem(stack);
            if (!left.isEmpty()) {
                this.overflow.add(left);
            }
        }
        this.overflow.addAll(this.loadStacks(nbt.getListOrEmpty("BackpackOverflow")));
        if (this.toolOut || nbt.getBooleanOr("ToolOut", false)) {
            allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            this.toolOut = false;
        }
        this.workSlot.setItem(0, ItemNbt.parseOptional(allay.registryAccess(), nbt.getCompoundOrEmpty("WorkTool")));
        this.gathered.clear();
        this.gathered.addAll(this.loadStacks(nbt.getListOrEmpty("Gathered")));
        // A missing ChosenJob key means no job.
        this.chosenJob = nbt.contains("ChosenJob") ? nbt.getStringOr("ChosenJob", "") : null;
        this.jobPaused = nbt.getBooleanOr("JobPaused", false);
    }

    /**
     * Each entry stores the item as a single with its count kept apart, so a noted amount such as
     * 200 is not limited by the item's stack size.
     */
    private ListTag saveStacks(List<ItemStack> stacks) {
        ListTag nbt = new ListTag();
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.put("Item", ItemNbt.save(stack.copyWithCount(1), allay.registryAccess()));
                entry.putInt("Count", stack.getCount());
                nbt.add(entry);
            }
        }
        return nbt;
    }

    /**
     * Reads entries in the saveStacks form and also plain item tags without an Item key, which are
     * parsed whole and keep their own count; empty or unreadable items are skipped.
     */
    private List<ItemStack> loadStacks(ListTag nbt) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < nbt.size(); i++) {
            CompoundTag entry = nbt.getCompoundOrEmpty(i);
            ItemStack stack = entry.contains("Item") ? ItemNbt.parseOptional(allay.registryAccess(), entry.getCompoundOrEmpty("Item")) : ItemNbt.parseOptional(allay.registryAccess(), entry);
            if (!stack.isEmpty()) {
                if (entry.contains("Count") && entry.contains("Item")) {
                    stack.setCount(entry.getIntOr("Count", 0));
                }
                stacks.add(stack);
            }
        }
        return stacks;
    }
}
