package com.renronix.allayfolks.menu;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.BackpackBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.item.AllayBackpacks;
import com.renronix.allayfolks.item.BackpackOpeners;
import com.renronix.allayfolks.registry.ModMenus;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * The backpack's screen: a 2-row chest of the bag's own contents, plus the switches for its
 * skin, tag colour, lock and ride state.
 *
 * <p>A backpack can never be put inside a backpack, and the bag the menu is open over can't be
 * picked up or swapped out while the screen is up.
 */
public class AllayBackpackMenu extends ChestMenu {

    /** Menu-button base for unlocking skin {@code id - UNLOCK} (an index into {@link AllayBackpacks#SKINS}). */
    public static final int UNLOCK = 100;
    /** Toggles the player's "unlocks both" setting. */
    public static final int UNLOCK_BOTH = 200;
    /** Marks the player's new bags as seen. */
    public static final int SEEN = 201;
    /** Toggles {@link AllayBackpacks#rides}. */
    public static final int RIDE = 202;
    /** Toggles the bag's lock. */
    public static final int LOCK = 203;
    /** Menu-button base for the tag colour: {@link AbstractModAllay#TAG_COLOURS} index, shifted up by this. */
    public static final int TAG = 300;

    /** How many counts the client receives in {@link #petted}. */
    private static final int ANIMALS = 6;
    private final ItemStack bag;
    private final Inventory inventory;
    /** The player wearing the bag when it is opened on someone else's back; {@code null} otherwise. */
    @Nullable
    private final Player wearer;
    /** The player whose worn backpack lid was opened for this menu, server side; {@code null} if none. */
    @Nullable
    private Player lidOf;

    /** The placed backpack this opened from, if it did. */
    @Nullable
    private BackpackBlockEntity placed;

    /** The synced skin index (into {@link AllayBackpacks#SKINS}). */
    private final DataSlot skin;


    /** Whether "unlocks both" is on, synced. */
    private final DataSlot both;
    /** The may-wear mask, low and high 15 bits — bit i is skin i. */
    private final DataSlot mayLo, mayHi;
    /** The ready mask, low and high 15 bits — bit i is skin i. */
    private final DataSlot readyLo, readyHi;
    /** Whether the pack rides ({@link AllayBackpacks#rides}), synced. */
    private final DataSlot ride;
    /** The lock: 0 none, 1 locked by this player, 2 locked by another. */
    private final DataSlot lock;
    /** 1 when the bag isn't opened on a wearer. */
    private final DataSlot mine;
    /** The tag colour's index into {@link AbstractModAllay#TAG_COLOURS}, synced. */
    private final DataSlot tag;
    /** The bag's look, sent when the screen opens. */
    public String look = "plain";
    /** Bit i set when skin i's bag is new for the player. */
    public int freshMask;
    /** The player's counts for each skin goal's counter, in skin order. */
    public final int[] petted = new int[ANIMALS];

    public AllayBackpackMenu(int id, Inventory inventory, ItemStack bag) {
        this(id, inventory, bag, null);
    }

    public AllayBackpackMenu(int id, Inventory inventory, ItemStack bag, @Nullable BackpackBlockEntity placed) {
        this(id, inventory, bag, placed, null);
    }

    public AllayBackpackMenu(int id, Inventory inventory, ItemStack bag, @Nullable BackpackBlockEntity placed, @Nullable Player wearer) {
        this(id, inventory, bag, new Contents(bag, placed), wearer);
        this.placed = placed;
        // Open the lid — of a worn pack, or of a placed one — while the menu is up.
        if (!inventory.player.level().isClientSide()) {
            lidOf = wearer != null ? wearer
                    : placed == null && AllayBackpacks.worn(inventory.player) == bag ? inventory.player : null;
            if (lidOf != null) {
                BackpackOpeners.opened(lidOf);
            }
        }
        if (placed != null && inventory.player instanceof ServerPlayer) {
            placed.startOpen();
        }
    }

    /** The client side: reads what {@link #write} sent; the bag itself stays on the server. */
    public AllayBackpackMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory, ItemStack.EMPTY, new Contents(ItemStack.EMPTY, null), null);
        this.look = buf.readUtf();
        this.freshMask = buf.readVarInt();
        for (int i = 0; i < ANIMALS; i++) {
            this.petted[i] = buf.readVarInt();
        }
    }

    /** The bag's look, which bags are new, and the goal counts, written once when the screen opens. */
    public static void write(RegistryFriendlyByteBuf buf, ServerPlayer player, ItemStack bag) {
        buf.writeUtf(AllayBackpacks.look(bag));
        com.renronix.allayfolks.colony.AllayUnlocks ledger = com.renronix.allayfolks.colony.AllayUnlocks.get(player.level().getServer());
        int fresh = 0;
        List<Integer> petted = new ArrayList<>();
        for (int i = 0; i < AllayBackpacks.SKINS.size(); i++) {
            com.renronix.allayfolks.colony.AllayUnlocks.Goal goal = AllayBackpacks.goalOf(AllayBackpacks.SKINS.get(i));
            if (goal != null) {
                if (ledger.isBagNew(player.getUUID(), goal)) fresh |= 1 << i;
                petted.add(ledger.count(player.getUUID(), goal.counter()));
            }
        }
        buf.writeVarInt(fresh);
        for (int i = 0; i < ANIMALS; i++) buf.writeVarInt(i < petted.size() ? petted.get(i) : 0);
    }

    private AllayBackpackMenu(int id, Inventory inventory, ItemStack bag, Contents contents, @Nullable Player wearer) {
        super(ModMenus.BACKPACK.get(), id, inventory, contents, 2);
        this.bag = bag;
        this.inventory = inventory;
        this.wearer = wearer;
        if (inventory.player instanceof ServerPlayer sp) {
            this.skin = addDataSlot(live(() -> AllayBackpacks.SKINS.indexOf(AllayBackpacks.skin(this.bag))));
            this.both = addDataSlot(live(() -> com.renronix.allayfolks.colony.AllayUnlocks.get(sp.level().getServer())
                    .unlocksBoth(sp.getUUID()) ? 1 : 0));
            this.mayLo = addDataSlot(live(() -> (mask(sp, false)) & 0x7FFF));
            this.mayHi = addDataSlot(live(() -> (mask(sp, false)) >> 15));
            this.readyLo = addDataSlot(live(() -> (mask(sp, true)) & 0x7FFF));
            this.readyHi = addDataSlot(live(() -> (mask(sp, true)) >> 15));
            this.ride = addDataSlot(live(() -> AllayBackpacks.rides(this.bag) ? 1 : 0));
            this.lock = addDataSlot(live(() -> {
                java.util.UUID by = AllayBackpacks.lockedBy(this.bag);
                return by == null ? 0 : by.equals(sp.getUUID()) ? 1 : 2;
            }));
            this.mine = addDataSlot(live(() -> this.wearer == null ? 1 : 0));
            this.tag = addDataSlot(live(() -> AbstractModAllay.TAG_COLOURS.indexOf(AllayBackpacks.tagColour(this.bag))));
        } else {
            this.skin = addDataSlot(DataSlot.standalone());
            this.both = addDataSlot(DataSlot.standalone());
            this.mayLo = addDataSlot(DataSlot.standalone());
            this.mayHi = addDataSlot(DataSlot.standalone());
            this.readyLo = addDataSlot(DataSlot.standalone());
            this.readyHi = addDataSlot(DataSlot.standalone());
            this.ride = addDataSlot(DataSlot.standalone());
            this.lock = addDataSlot(DataSlot.standalone());
            this.mine = addDataSlot(DataSlot.standalone());
            this.tag = addDataSlot(DataSlot.standalone());
        }
        // A backpack may not go inside the bag.
        for (int i = 0; i < AllayBackpacks.SLOTS; i++) {
            // Replace each bag slot with one at the same place that refuses backpacks.
            Slot old = slots.get(i);
            Slot guarded = new Slot(contents, i, old.x, old.y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return !AllayBackpacks.is(stack);
                }
            };
            // Keep the menu index the replaced slot had.
            guarded.index = i;
            slots.set(i, guarded);
        }
    }

    /** A {@link DataSlot} that reads {@code value} on every sync and ignores writes. */
    private static DataSlot live(java.util.function.IntSupplier value) {
        return new DataSlot() {
            @Override public int get() { return value.getAsInt(); }
            @Override public void set(int v) { }
        };
    }

    /** The skins as a bit mask: ready ones if {@code ready}, otherwise the ones the player may wear. */
    private static int mask(ServerPlayer player, boolean ready) {
        com.renronix.allayfolks.colony.AllayUnlocks ledger = com.renronix.allayfolks.colony.AllayUnlocks.get(player.level().getServer());
        int mask = 0;
        for (int i = 0; i < AllayBackpacks.SKINS.size(); i++) {
            String skin = AllayBackpacks.SKINS.get(i);
            com.renronix.allayfolks.colony.AllayUnlocks.Goal goal = AllayBackpacks.goalOf(skin);
            boolean on = ready ? (goal != null && ledger.isBagReady(player.getUUID(), goal))
                    : AllayBackpacks.mayWear(player, skin);
            if (on) mask |= 1 << i;
        }
        return mask;
    }

    /** The index of the skin the bag wears, as the server last said. */
    public int skinIndex() {
        return Math.max(0, skin.get());
    }

    /** Whether "unlocks both" is on, as the server last said. */
    public boolean unlocksBoth() { return both.get() != 0; }

    /** Whether the pack rides, as the server last said. */
    public boolean rides() { return ride.get() != 0; }

    /** Whether the bag is locked by anyone, as the server last said. */
    public boolean locked() { return lock.get() != 0; }

    /** Whether this player may use the switches: not opened on a wearer, and not locked by another. */
    public boolean ownsSwitches() { return mine.get() != 0 && lock.get() != 2; }

    /** The tag colour, or "" for none. */
    public String tagColour() {
        List<String> colours = AbstractModAllay.TAG_COLOURS;
        int i = tag.get();
        return i > 0 && i < colours.size() ? colours.get(i) : "";
    }

    /** Whether the server has said this player may wear the skin at {@code skinIndex}. */
    public boolean mayWear(int skinIndex) {
        return ((mayLo.get() | mayHi.get() << 15) & 1 << skinIndex) != 0;
    }

    /** Whether the skin at {@code skinIndex} is ready to unlock for the player. */
    public boolean ready(int skinIndex) {
        return ((readyLo.get() | readyHi.get() << 15) & 1 << skinIndex) != 0;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (player instanceof ServerPlayer sp && !bag.isEmpty()) {
            com.renronix.allayfolks.colony.AllayUnlocks ledger = com.renronix.allayfolks.colony.AllayUnlocks.get(sp.level().getServer());
            if (id >= 0 && id < AllayBackpacks.SKINS.size()) {
                // Apply a skin; a bag opened on a wearer can't be reskinned.
                if (wearer != null) return false;
                boolean set = AllayBackpacks.setSkin(sp, bag, AllayBackpacks.SKINS.get(id));
                changedPlaced();
                return set;
            }
            if (id >= UNLOCK && id < UNLOCK + AllayBackpacks.SKINS.size()) {
                // Unlock a skin's bag; the ledger decides whether the goal is met.
                com.renronix.allayfolks.colony.AllayUnlocks.Goal goal = AllayBackpacks.goalOf(AllayBackpacks.SKINS.get(id - UNLOCK));
                return goal != null && ledger.unlockBag(sp.getUUID(), goal);
            }
            if (id == UNLOCK_BOTH) {
                ledger.setUnlocksBoth(sp.getUUID(), !ledger.unlocksBoth(sp.getUUID()));
                return true;
            }
            if (id == LOCK) {
                if (!AllayBackpacks.mayLock(sp, bag, wearer != null)) return false;
                AllayBackpacks.setLock(bag, AllayBackpacks.lockedBy(bag) == null ? sp.getUUID() : null);
                changedPlaced();
                return true;
            }
            if (id >= TAG && id < TAG + AbstractModAllay.TAG_COLOURS.size()) {
                // Colouring the tag is gated like renaming.
                if (!mayRename(sp)) return false;
                boolean set = AllayBackpacks.setTagColour(bag, AbstractModAllay.TAG_COLOURS.get(id - TAG));
                changedPlaced();
                return set;
            }
            // A bag opened on a wearer can't have its ride switch thrown.
            if (id == RIDE && wearer != null) return false;
            if (id >= 0 && id < AllayBackpacks.SKINS.size() && wearer != null) return false;
            if (id == RIDE) {
                AllayBackpacks.setRides(bag, !AllayBackpacks.rides(bag));
                changedPlaced();
                return true;
            }
            if (id == SEEN) {
                ledger.markBagSeen(sp.getUUID());
                return true;
            }
            return false;
        }
        return false;
    }

    /** Whether the player may rename the bag (and colour its tag): not opened on a wearer, and allowed to open it. */
    public boolean mayRename(Player player) {
        return !bag.isEmpty() && wearer == null && AllayBackpacks.mayOpen(player, bag);
    }

    /** The client's rename request for the open backpack. */
    public record RenamePayload(String name) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RenamePayload> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("rename_backpack"));
        public static final StreamCodec<ByteBuf, RenamePayload> CODEC = ByteBufCodecs.stringUtf8(200)
                .map(RenamePayload::new, RenamePayload::name);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Renames the bag in the player's open backpack menu, if they may rename it and the menu is still valid. */
    public static boolean rename(Player player, String text) {
        if (!(player.containerMenu instanceof AllayBackpackMenu menu)
                || !menu.mayRename(player) || !menu.stillValid(player)) return false;
        AllayBackpacks.rename(menu.bag, text);
        menu.changedPlaced();
        return true;
    }

    /** Tell the placed backpack, if any, that the bag changed. */
    private void changedPlaced() {
        if (placed != null) placed.changed();
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput type, Player player) {
        // The open bag itself can't be picked up from a slot or swapped out with a number
        // or off-hand key; everything else moves as usual.
        if (!bag.isEmpty() && slotId >= 0 && slotId < slots.size() && slots.get(slotId).getItem() == bag) {
            return;
        }
        if (!bag.isEmpty() && type == ContainerInput.SWAP) {
            ItemStack incoming = button == 40 ? inventory.getItem(40) : inventory.getItem(button);
            if (incoming == bag) return;
        }
        super.clicked(slotId, button, type, player);
    }

    /**
     * Closes the placed backpack's lid and the worn one's when the screen is closed.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        if (placed != null && !player.level().isClientSide()) placed.stopOpen();
        if (lidOf != null && !player.level().isClientSide()) {
            BackpackOpeners.closed(lidOf);
            lidOf = null;
        }
    }

    /**
     * Valid only while the bag is still where it was opened: on a living wearer within reach,
     * in the placed backpack within reach, or in the player's inventory or worn by them.
     */
    @Override
    public boolean stillValid(Player player) {
        // The client holds only an empty stand-in bag; the server decides.
        if (player.level().isClientSide()) {
            return true;
        }
        if (bag.isEmpty() || !player.isAlive()) return false;
        if (wearer != null) {
            return wearer.isAlive() && !wearer.isRemoved() && AllayBackpacks.worn(wearer) == bag
                    && player.distanceToSqr(wearer) <= 25
                    && com.renronix.allayfolks.Config.openOthersBackpacks()
                    && AllayBackpacks.mayOpen(player, bag);
        }
        if (placed != null) {
            return !placed.isRemoved() && placed.bag() == bag
                    && player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(placed.getBlockPos())) <= 64;
        }
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i) == bag) return true;
        }
        return AllayBackpacks.worn(player) == bag;
    }

    /**
     * A backpack's contents: the bag's container component as an 18-slot {@link SimpleContainer}.
     */
    private static final class Contents extends SimpleContainer {

        private final ItemStack bag;
        @Nullable
        private final BackpackBlockEntity placed;

        Contents(ItemStack bag, @Nullable BackpackBlockEntity placed) {
            super(AllayBackpacks.SLOTS);
            this.bag = bag;
            this.placed = placed;

            ItemContainerContents saved = bag.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
            NonNullList<ItemStack> items = NonNullList.withSize(AllayBackpacks.SLOTS, ItemStack.EMPTY);
            saved.copyInto(items);
            for (int i = 0; i < items.size(); i++) {
                super.setItem(i, items.get(i));
            }
        }

        @Override
        public void setChanged() {
            super.setChanged();
            // Write the contents back to the bag as they change. Without a bag (the client's
            // stand-in) there is nothing to write to.
            if (bag.isEmpty()) return;
            bag.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(getItems()));
            if (placed != null) placed.setChanged();
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            // Everything but another backpack.
            return !AllayBackpacks.is(stack);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }
}
