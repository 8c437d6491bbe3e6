/*
 * Runs the allay's management screen on both sides. The server builds the menu from the live allay
 * and computes her status values on each read. The client rebuilds it from the buffer that write
 * fills and from the synced slots and data values. Button presses arrive as number ids in
 * clickMenuButton, which checks permission, splits the id into ranges for tips, pages, settings,
 * looks and jobs, and hands each to the allay. PageSlot and shownGroup split her slots into pages,
 * and quickMoveStack routes shift-clicks by the same page. Gear maps four indices onto her hand,
 * head, work tool and chestplate, and the two packets act on whatever AllayMenu the sender has
 * open.
 */
package com.renronix.allayfolks.menu;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.JobSettings;
import com.renronix.allayfolks.event.AllayMilestones;
import com.renronix.allayfolks.registry.ModMenus;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The allay's own screen: her gear, her backpack and her jobs. The menu shows
 * what she reports and forwards what you do to her.
 *
 * The screen pages: {@link #shownGroup} picks which group of slots is live —
 * a slot that isn't shown can't be clicked.
 */
public class AllayMenu extends AbstractContainerMenu {

    /** Button ids for {@link #clickMenuButton}. */
    public static final int FOLLOW = 0;
    /** Drop the chosen job. */
    public static final int NO_JOB = 3;
    /** Close the screen and start picking her home. */
    public static final int SET_HOME = 4;
    public static final int PAT = 10;
    public static final int FEED = 11;
    /**
     * Owner only; the button closes the screen before toggling the perch.
     */
    public static final int PERCH = 12;
    public static final int STATION = 13;
    /**
     * Like FEED and VARIANT_ITEM, this button reports the allay's own result instead of always
     * reporting true.
     */
    public static final int COSTUME = 14;
    /** Close the screen and start guiding her. */
    public static final int GUIDE = 15;
    public static final int VARIANT_ITEM = 16;
    /** Close the screen and pick her work chest. */
    public static final int WORK_CHEST = 20;
    /** Hand her the cursor's stack; what she gives back stays on the cursor. */
    public static final int USE_CARRIED = 21;
    /** Stop her expedition. */
    public static final int EXPLORE_STOP = 23;
    /** Resume her job. */
    public static final int JOB_ON = 24;
    /**
     * JOB_ON and JOB_OFF call the same pause setter with opposite values, and the result shows as
     * FLAG_JOB_PAUSED.
     */
    public static final int JOB_OFF = 25;
    /**
     * Armor visibility is read back through FLAG_ARMOR_HIDDEN.
     */
    public static final int ARMOR_SHOW = 26;
    public static final int ARMOR_HIDE = 27;
    /** Look i answers on LOOK + i: she wears it, or it is unlocked right after UNLOCK_LOOK. */
    public static final int LOOK = 60;
    /** Owner only: mark the new looks as seen. */
    public static final int LOOKS_SEEN = 29;
    /** Arms the next {@link #LOOK} click to unlock that look instead of wearing it. */
    public static final int UNLOCK_LOOK = 28;
    /**
     * UNLOCK_LOOK sets this. The next button that gets past the tips, page and settings checks
     * clears it, so an unlock only happens when the LOOK click comes straight after UNLOCK_LOOK.
     */
    private boolean unlockArmed;
    /** Show slot group N: answers on PAGE + 2 + N. */
    public static final int PAGE = 30;
    /** The tips on tab N were read: answers on SCREEN_TIPS_SEEN + N, stored per player. */
    public static final int SCREEN_TIPS_SEEN = 40;
    /** Send the chosen job's settings list to the player. */
    public static final int SETTINGS_LIST = 50;
    /** Send the settings sources to the player. */
    public static final int SETTINGS_SOURCES = 51;
    /** Choose job i: JOB + i. */
    public static final int JOB = 100;

    /**
     * Menu slot 0 holds her main hand but is never active. The carry slot reaches the same gear
     * index.
     */
    public static final int HAND_SLOT = 0;
    public static final int HELMET_SLOT = 1;
    /** The backpack grid's top-left slot: backpack slot i is BACKPACK_START + i. */
    public static final int BACKPACK_START = 2;
    /**
     * With nine slots the backpack takes menu slots 2 to 10, so the player's slots start at 11.
     */
    public static final int BACKPACK_SLOTS = 9;
    /** The player's three rows of pack, hotbar after. */
    private static final int PLAYER_START = BACKPACK_START + BACKPACK_SLOTS;
    /**
     * Exclusive end at 47: the pack is slots 11 to 37 and the hotbar is 38 to 46.
     */
    private static final int PLAYER_END = PLAYER_START + 36;
    /**
     * Menu slot 47 wraps gear index 0, the same hand as HAND_SLOT, and menu slot 48 wraps gear
     * index 2, the work tool.
     */
    public static final int CARRY_SLOT = PLAYER_END;
    public static final int WORK_SLOT = CARRY_SLOT + 1;
    /** Her chestplate. */
    public static final int CHEST_SLOT = WORK_SLOT + 1;

    /**
     * Indices into data: 0 holds the chosen job's index and 1 holds the FLAG_ bits.
     */
    private static final int DATA_JOB = 0;
    private static final int DATA_FLAGS = 1;
    /** Which first-time tips were read, one bit per tab, per player. */
    private static final int DATA_SCREEN_TIPS = 2;
    /** The chosen job's settings summary, in two words. */
    private static final int DATA_SETTINGS = 3;
    /**
     * Five values in all, because the settings summary uses both 3 and 4.
     */
    private static final int DATA_COUNT = 5;

    private final ContainerData data;
    /**
     * Null when she has no home. The client reads it from the write buffer and the server reads it
     * from her at open.
     */
    private final @Nullable BlockPos home;
    private final ItemStack homeItem;
    /** The owner's goal counts and look states, as sent by {@link #write}. */
    private final java.util.Map<String, Integer> goalCounts = new java.util.HashMap<>();
    /** Look state bits, stored under the goal id + "!". */
    public static final int EARNED = 1, OPENED = 2, NEW = 4;

    /**
     * A look counts as unlocked once its OPENED bit is set, whether or not it was earned here.
     */
    public boolean unlocked(com.renronix.allayfolks.entity.AllayOutfit.Look l) {
        return (state(l) & OPENED) != 0;
    }

    /** Earned but not opened. */
    public boolean readyToUnlock(com.renronix.allayfolks.entity.AllayOutfit.Look l) {
        // Masks both bits, so state 1 is ready, state 3 is already open, and state 5 (earned and
        // new) is also ready.
        return (state(l) & (EARNED | OPENED)) == EARNED;
    }

    private int state(com.renronix.allayfolks.entity.AllayOutfit.Look l) {
        // A look with no goal is always treated as earned and opened.
        if (l.goal() == null) return EARNED | OPENED;
        // Looks without an entry default to 0, so they are locked and not new.
        return goalCounts.getOrDefault(l.goal().id() + "!", 0);
    }

    /** Flagged new for the owner. */
    public boolean isNewLook(com.renronix.allayfolks.entity.AllayOutfit.Look l) {
        return (state(l) & NEW) != 0;
    }

    /**
     * Scans the shown looks and stops at the first that is earned but not yet opened.
     */
    public boolean anyReadyLook() {
        for (var l : com.renronix.allayfolks.entity.AllayOutfit.shown())
            if (readyToUnlock(l)) return true;
        return false;
    }

    public boolean anyNewLook() {
        for (var l : com.renronix.allayfolks.entity.AllayOutfit.shown())
            if (isNewLook(l)) return true;
        return false;
    }

    /** Marks a look as opened on this side. */
    public void openedHere(com.renronix.allayfolks.entity.AllayOutfit.Look l) {
        // Adds OPENED to this menu's copy so the screen updates right away. Goal-less looks
        // already count as opened, so they are skipped.
        if (l.goal() != null) goalCounts.put(l.goal().id() + "!", state(l) | OPENED);
    }

    /** Which slot group is live. */
    public int shownGroup = 0;
    /** Whether the player's own inventory slots are live. */
    public boolean playerInventoryShown = true;

    /**
     * Player pack and hotbar slots check this through PageSlot.
     */
    public boolean playerSlotsShown() {
        return playerInventoryShown;
    }

    /**
     * Null on the client when the entity id from the buffer doesn't resolve to an
     * AbstractModAllay. The menu then keeps working, but buttons and packets do nothing.
     */
    private final @Nullable AbstractModAllay allay;

    /** Client side: read from the buffer filled by {@link #write}. */
    public AllayMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, so the buffer is read in the same order
        // write filled it: entity id, home flag and position, then home item. Gear and backpack
        // start as empty local containers that slot sync fills.
        this(id, inv,
                inv.player.level().getEntity(buf.readVarInt()) instanceof AbstractModAllay found ? found : null,
                new SimpleContainer(4), new SimpleContainer(BACKPACK_SLOTS),
                new SimpleContainerData(DATA_COUNT), buf.readBoolean() ? buf.readBlockPos() : null,
                ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
        // The count is twice the number of goals, because each goal sends its count and its look
        // state as separate entries.
        int pairs = buf.readVarInt();      // id and count pairs
        for (int i = 0; i < pairs; i++) goalCounts.put(buf.readUtf(), buf.readVarInt());
    }

    public int goalCount(com.renronix.allayfolks.colony.AllayUnlocks.Goal g) {
        // Returns 0 when the server had no unlocks data or no owner, since write sends 0 then.
        return goalCounts.getOrDefault(g.id(), 0);
    }

    /** Sends her id and home, then per goal its count and, under id + "!", the look state bits. */
    public static void write(RegistryFriendlyByteBuf buf, AbstractModAllay allay, net.minecraft.world.entity.player.Player viewer) {
        // The order of these writes must match the client constructor's reads exactly.
        buf.writeVarInt(allay.getId());
        net.minecraft.core.BlockPos home = allay.getHomePos();
        buf.writeBoolean(home != null);
        if (home != null) buf.writeBlockPos(home);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, allay.getHomeItem());
        // Counts come from the owner's unlocks; earned and new bits only show
        // to the owner.
        boolean mine = allay.isOwnedBy(viewer);
        java.util.List<com.renronix.allayfolks.colony.AllayUnlocks.Goal> goals =
                com.renronix.allayfolks.colony.AllayUnlocks.GOALS;
        var unlocks = allay.level().getServer() == null ? null : com.renronix.allayfolks.colony.AllayUnlocks.get(allay.level().getServer());
        java.util.UUID owner = allay.getOwnerId();
        buf.writeVarInt(goals.size() * 2);
        for (var g : goals) {
            buf.writeUtf(g.id());
            // The count is 0 without a server or an owner, so every goal looks untouched.
            buf.writeVarInt(unlocks != null && owner != null ? unlocks.count(owner, g.counter()) : 0);
            buf.writeUtf(g.id() + "!");
            int s = 0;
            if (unlocks != null && owner != null) {
                boolean used = unlocks.isUnlocked(owner, g);
                // An opened look is sent to anyone, and an earned-but-unopened one only to the
                // owner. For example, an owner sees an earned, unseen look as EARNED|NEW (5),
                // while another player sees 0.
                if (used || (mine && unlocks.isEarned(owner, g)))
                    s = EARNED | (used ? OPENED : 0) | (mine && unlocks.isNew(owner, g) ? NEW : 0);
            }
            buf.writeVarInt(s);
        }
    }

    /** Server side: gear and data are read live from her. */
    public AllayMenu(int id, Inventory inv, AbstractModAllay allay) {
        // Slot clicks on the server write through Gear into her equipment. The ContainerData below
        // is polled, so each value is computed from her state on every read.
        this(id, inv, allay, new Gear(allay, inv.player), allay.getBackpack(), new ContainerData() {
            @Override
            public int get(int i) {
                // Tip bits are per viewing player, not per allay.
                if (i == DATA_SCREEN_TIPS) return AllayMilestones.screenTipsSeen(inv.player);
                // Indices 3 and 4 carry the two summary words. Both are 0 when the chosen job has
                // no settings.
                if (i >= DATA_SETTINGS) {
                    var s = JobSettings.ofChosen(allay);
                    return s == null ? 0 : (i == DATA_SETTINGS ? s.summaryA() : s.summaryB());
                }
                // Returns the position of the chosen job's id in jobs(). It is -1 when no id
                // matches, and chosen() then returns null.
                if (i == DATA_JOB) {
                    String chosen = allay.getChosenJob();
                    for (int k = 0; k < allay.jobs().size(); k++) {
                        if (allay.jobs().get(k).id().equals(chosen)) return k;
                    }
                    return -1;
                }
                // Only index 1 reaches here, and it packs her state into the FLAG_ bits. For
                // example, staying with a home and a light in hand gives 0x1 | 0x2 | 0x10 = 0x13.
                return (allay.isOrderedToStay() ? FLAG_STAYING : 0)
                        | (allay.getHomePos() != null ? FLAG_HAS_HOME : 0)
                        | (allay.isInventoryFull() ? FLAG_FULL : 0)
                        | (allay.isOnDayOff() ? FLAG_DAY_OFF : 0)
                        | (allay.isWorkChestFull() ? FLAG_CHEST_FULL : 0)
                        | (allay.isGuiding() ? FLAG_GUIDING : 0)
                        | (allay.isWaitingForTool() ? FLAG_NEEDS_TOOL : 0)
                        | (allay.isJobPaused() ? FLAG_JOB_PAUSED : 0)
                        | (allay.isArmorHidden() ? FLAG_ARMOR_HIDDEN : 0)
                        | (allay.isWorkChestRefused() ? FLAG_CHEST_REFUSED : 0)
                        | (com.renronix.allayfolks.entity.job.CarriedLights.isLight(allay.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND))
                            ? FLAG_LIGHT : 0);
            }

            // Values are computed from her on each read, so writes are dropped.
            @Override
            public void set(int i, int v) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        }, allay.getHomePos(), allay.getHomeItem());
    }

    /**
     * Slots are added in a fixed order that the index constants rely on: hand, helmet, 9 backpack
     * slots, 27 pack slots, 9 hotbar slots, carry, work tool, chestplate.
     */
    private AllayMenu(int id, Inventory inv, @Nullable AbstractModAllay allay, Container gear,
            Container backpack, ContainerData extra, @Nullable BlockPos home, ItemStack homeItem) {
        super(ModMenus.ALLAY.get(), id);
        this.allay = allay;
        this.data = extra;
        this.home = home;
        this.homeItem = homeItem;
        // Always inactive, so it never takes clicks.
        addSlot(new PageSlot(GROUP_BACKPACK, gear, HAND_SLOT, HELMET_X, GEAR_Y) {
            @Override
            public boolean isActive() {
                return false;     // the hand is reached through the carry slot
            }
        });
        addSlot(new PageSlot(GROUP_BACKPACK, gear, HELMET_SLOT, HELMET_X, GEAR_Y) {
            @Override
            public boolean mayPlace(ItemStack s) {
                // Accepts helmets or a carved pumpkin; Gear turns a pumpkin into her costume.
                return AbstractModAllay.isHelmet(s) || s.is(Items.CARVED_PUMPKIN);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        }.setBackground(InventoryMenu.EMPTY_ARMOR_SLOT_HELMET));
        for (int i = 0; i < BACKPACK_SLOTS; i++) {
            // With nine slots, i / 9 is always 0, so the backpack is a single row 18 pixels per
            // slot.
            addSlot(new PageSlot(GROUP_BACKPACK, backpack, i, BACKPACK_X + i % 9 * 18, BACKPACK_Y + i / 9 * 18));
        }
        // The player's own pack, then the hotbar.
        for (int i = 0; i < 27; i++) {
            // Inventory indices 9 to 35 are the player's main pack and 0 to 8 the hotbar, laid out
            // nine per row.
            addSlot(new PageSlot(GROUP_ALWAYS, inv, 9 + i, INV_X + i % INV_COLUMNS * 18, INVENTORY_Y + i / INV_COLUMNS * 18));
        }
        for (int i = 0; i < 9; i++) {
            addSlot(new PageSlot(GROUP_ALWAYS, inv, i, INV_X + i % INV_COLUMNS * 18, HOTBAR_Y + i / INV_COLUMNS * 18));
        }
        // Job page: the carried item (carriers only) and the work tool share
        // one spot.
        addSlot(new PageSlot(GROUP_JOB, gear, 0, JOB_SLOT_X, JOB_SLOT_Y) {
            @Override
            public boolean isActive() {
                // Needs both the job page shown and a carrier job chosen.
                return super.isActive() && isCarrier();
            }

            @Override
            public boolean mayPlace(ItemStack s) {
                return isCarrier() && com.renronix.allayfolks.entity.job.CarrierJob.carries(s);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        // Sits on the same spot as the carry slot and is live only on the job page when the chosen
        // job needs a tool.
        addSlot(new PageSlot(GROUP_JOB, gear, 2, JOB_SLOT_X, JOB_SLOT_Y) {
            @Override
            public boolean isActive() {
                AllayJob j = chosen();
                return super.isActive() && j != null && j.needsTool();
            }

            @Override
            public boolean mayPlace(ItemStack s) {
                AllayJob j = chosen();
                return j != null && j.needsTool() && j.isTool(s);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        // Added last so it becomes menu slot 49, CHEST_SLOT, and shows on the backpack page.
        addSlot(new PageSlot(GROUP_BACKPACK, gear, 3, CHESTPLATE_X, GEAR_Y) {
            @Override
            public boolean mayPlace(ItemStack s) {
                return AbstractModAllay.isChestplate(s);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        }.setBackground(InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE));
        // Registers the five values for syncing to the client, where the getters below read them.
        addDataSlots(extra);
    }

    public boolean isCarrier() {
        return chosen() instanceof com.renronix.allayfolks.entity.job.CarrierJob;
    }

    public @Nullable AllayJob chosen() {
        int i = chosenJob();
        // Null for -1, for an index past her jobs, and whenever the allay is unknown.
        return allay == null || i < 0 || i >= allay.jobs().size() ? null : allay.jobs().get(i);
    }

    public @Nullable AbstractModAllay allay() {
        return allay;
    }

    /** Her home, if any. */
    public @Nullable BlockPos home() {
        return home;
    }

    public ItemStack homeItem() {
        return homeItem;
    }

    /** Index into allay.jobs(), or -1. */
    public int chosenJob() {
        return data.get(DATA_JOB);
    }

    /** Whether the tips on this tab were read. */
    public boolean screenTipsSeen(int page) {
        // Tab N is bit N. For example, a value of 5 means tabs 0 and 2 were read.
        return (data.get(DATA_SCREEN_TIPS) & (1 << page)) != 0;
    }

    public int settingsA() {
        return data.get(DATA_SETTINGS);
    }

    public int settingsB() {
        return data.get(DATA_SETTINGS + 1);
    }

    /**
     * Flags are the FLAG_ bits of index 1, so pass one of those constants.
     */
    public boolean hasFlag(int flag) {
        return (data.get(DATA_FLAGS) & flag) != 0;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        AbstractModAllay allay = this.allay;
        // Every button needs a live allay the player may manage. Ids are then checked in order,
        // and the first match wins.
        if (allay == null || !allay.isAlive() || !allay.mayManage(player)) return false;
        // Ids 40 to 42 mark tabs 0 to 2.
        if (id >= SCREEN_TIPS_SEEN && id < SCREEN_TIPS_SEEN + 3) {
            AllayMilestones.markScreenTipsSeen(player, id - SCREEN_TIPS_SEEN);
            return true;
        }
        if (id >= PAGE && id <= PAGE + 3) {
            // Id 32 gives group 0 (backpack) and 33 gives group 1 (job). Ids 31 and 30 give -1 and
            // -2, which match no PageSlot group, so none of her slots are live then.
            shownGroup = id - PAGE - 2;
            return true;
        }
        // Both settings ids send data only to a server player; on any other player they just
        // report true.
        if (id == SETTINGS_LIST) {
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                JobSettings.sendList(sp, allay);
            }
            return true;
        }
        if (id == SETTINGS_SOURCES) {
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                JobSettings.sendSources(sp, allay);
            }
            return true;
        }
        // Read, then clear, so the arming lasts only one button.
        boolean armed = unlockArmed;
        unlockArmed = false;
        if (id == LOOKS_SEEN || id == UNLOCK_LOOK
                || armed && id >= LOOK && id < LOOK + com.renronix.allayfolks.entity.AllayOutfit.shown().size()) {
            // Unlocking and marking looks seen need the owner and a server.
            if (!allay.isOwnedBy(player) || allay.level().getServer() == null) return false;
            var unlocks = com.renronix.allayfolks.colony.AllayUnlocks.get(allay.level().getServer());
            if (id == LOOKS_SEEN) { unlocks.markSeen(player.getUUID()); return true; }
            if (id == UNLOCK_LOOK) { unlockArmed = true; return true; }
            // The look index is id - LOOK, so id 62 is the third shown look. A look without a goal
            // returns false.
            var goal = com.renronix.allayfolks.entity.AllayOutfit.shown().get(id - LOOK).goal();
            return goal != null && unlocks.unlock(player.getUUID(), goal);
        }
        // Without arming, a LOOK id makes her wear that look, and the owner check above does not
        // apply.
        if (id >= LOOK && id < LOOK + com.renronix.allayfolks.entity.AllayOutfit.shown().size()) {
            return allay.menuSetLook(com.renronix.allayfolks.entity.AllayOutfit.shown().get(id - LOOK).value());
        }
        // Follow, perch and home are the owner's; the rest is open to anyone
        // who may manage her.
        if ((id == FOLLOW || id == PERCH || id == SET_HOME) && !allay.isOwnedBy(player)) return false;
        if (id == FOLLOW) {
            allay.menuToggleFollow(player);
        } else if (id == NO_JOB) {
            allay.chooseJob(null, player);
        } else if (id == SET_HOME) {
            // Home picking needs a server player. The screen closes first, then picking starts.
            if (!(player instanceof net.minecraft.server.level.ServerPlayer sp)) return false;
            sp.closeContainer();
            com.renronix.allayfolks.event.HomePicking.start(sp, allay);
        } else if (id == PAT) {
            allay.menuPat(player);
        } else if (id == FEED) {
            return allay.menuFeed(player);
        } else if (id == PERCH) {
            player.closeContainer();
            allay.menuTogglePerch(player);
        } else if (id == STATION) {
            allay.menuOpenStation(player);
        } else if (id == COSTUME) {
            return allay.menuToggleCostume(player);
        } else if (id == USE_CARRIED) {
            // With an empty cursor nothing happens. Otherwise the cursor gets whatever
            // useFromScreen returns.
            if (getCarried().isEmpty()) return false;
            setCarried(allay.useFromScreen(player, getCarried()));
        } else if (id == WORK_CHEST) {
            player.closeContainer();
            allay.menuPickWorkChest(player);
        } else if (id == GUIDE) {
            player.closeContainer();
            allay.menuGuide(player);
        } else if (id == VARIANT_ITEM) {
            return allay.menuGiveVariantItem(player);
        } else if (id == EXPLORE_STOP) {
            allay.stopExpedition(player);
        } else if (id == JOB_ON) {
            allay.menuSetJobPaused(false);
        } else if (id == JOB_OFF) {
            allay.menuSetJobPaused(true);
        } else if (id == ARMOR_SHOW) {
            allay.menuSetArmorHidden(false);
        } else if (id == ARMOR_HIDE) {
            allay.menuSetArmorHidden(true);
        } else {
            // Any id not matched above lands here. Id 102 picks job 2, while leftover ids such as
            // 17 give a negative index and return false.
            int i = id - JOB;
            if (i < 0 || i >= allay.jobs().size()) return false;
            // Her own check can refuse the job; the button then returns false and no job is
            // chosen.
            if (allay.refuseJobWithoutHome(player)) return false;
            allay.chooseJob(allay.jobs().get(i).id(), player);
        }
        // Buttons that don't return their own result report true.
        return true;
    }

    /**
     * A slot that is live only while its group is shown; group -1 follows
     * {@link #playerInventoryShown}.
     */
    private class PageSlot extends Slot {
        private final int group;

        PageSlot(int group, Container c, int i, int x, int y) {
            super(c, i, x, y);
            this.group = group;
        }

        @Override
        public boolean isActive() {
            // Group -1 ignores shownGroup. Every other group is live only while it equals
            // shownGroup.
            return group == GROUP_ALWAYS ? playerSlotsShown() : group == shownGroup;
        }
    }

    /**
     * Used both by the packet codec and again by rename.
     */
    public static final int MAX_NAME = 50;

    /** Renames the allay of the open menu. */
    public record RenamePayload(String name) implements CustomPacketPayload {
        public static final Type<RenamePayload> TYPE = new Type<>(AllayFolks.id("rename_allay"));
        /**
         * Decoding limits the name to MAX_NAME characters.
         */
        public static final StreamCodec<ByteBuf, RenamePayload> CODEC = ByteBufCodecs.stringUtf8(MAX_NAME)
                .map(RenamePayload::new, RenamePayload::name);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Sets the tag colour of the allay of the open menu. */
    public record TagColourPayload(String colour) implements CustomPacketPayload {
        public static final Type<TagColourPayload> TYPE = new Type<>(AllayFolks.id("allay_tag_colour"));
        /**
         * The colour string is limited to 32 characters when decoded.
         */
        public static final StreamCodec<ByteBuf, TagColourPayload> CODEC = ByteBufCodecs.stringUtf8(32)
                .map(TagColourPayload::new, TagColourPayload::colour);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads go only from client to server.
        PayloadRegistrar r = event.registrar("1");
        // enqueueWork runs the handler on the main thread, so entity changes happen outside the
        // network thread.
        r.playToServer(RenamePayload.TYPE, RenamePayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> rename(ctx.player(), p.name())));
        r.playToServer(TagColourPayload.TYPE, TagColourPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    // These are the same checks as rename, run against the menu open when the work
                    // runs. A packet that arrives after the screen closes does nothing.
                    if (ctx.player().containerMenu instanceof AllayMenu m && m.allay != null
                            && m.allay.isAlive() && m.allay.mayManage(ctx.player()))
                        m.allay.menuSetTagColour(p.colour());
                }));
    }

    /** Renames the allay of the player's open menu, cut to MAX_NAME. */
    public static void rename(net.minecraft.world.entity.player.Player player, String name) {
        // A 60-character name keeps its first 50. The guard ignores the call unless the player's
        // open menu is an AllayMenu for a live allay they may manage.
        if (player.containerMenu instanceof AllayMenu m && m.allay != null
                && m.allay.isAlive() && m.allay.mayManage(player))
            m.allay.menuRename(name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name);
    }

    /**
     * Shift-click routing: from the player's pack into the shown group's
     * slots, from anywhere else back into the player's pack.
     */
    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // An empty slot returns EMPTY at once, so nothing moves.
        if (!slot.hasItem()) return net.minecraft.world.item.ItemStack.EMPTY;
        net.minecraft.world.item.ItemStack stack = slot.getItem();
        // This copy is the return value; stack itself is shrunk in place by moveItemStackTo.
        net.minecraft.world.item.ItemStack before = stack.copy();
        // Menu slots 11 to 46 are the player's; shift-clicking there moves into her slots on the
        // shown page.
        if (index >= PLAYER_START && index < PLAYER_END) {
            if (shownGroup == GROUP_JOB) {
                // Only into a free, shown job slot that takes it.
                boolean moved = false;
                // Carry is tried before work, and moved stops the second try. Both slots have a
                // maximum of 1, so a single item moves.
                for (int i : new int[] {CARRY_SLOT, WORK_SLOT}) {
                    Slot s = slots.get(i);
                    if (!moved && s.isActive() && s.mayPlace(stack) && !s.hasItem())
                        moved = moveItemStackTo(stack, i, i + 1, false);
                }
                if (!moved) return net.minecraft.world.item.ItemStack.EMPTY;
            } else if (shownGroup != GROUP_BACKPACK) {
                return net.minecraft.world.item.ItemStack.EMPTY;
            } else {
                // Helmet or chestplate first, else the backpack.
                boolean moved = false;
                // These two slots skip the isActive check; they are in the backpack group, which
                // is the shown one here.
                for (int i : new int[] {HELMET_SLOT, CHEST_SLOT}) {
                    Slot s = slots.get(i);
                    if (!moved && s.mayPlace(stack) && !s.hasItem())
                        moved = moveItemStackTo(stack, i, i + 1, false);
                }
                // The range 2 up to 11 exclusive covers the nine backpack slots.
                if (!moved && !moveItemStackTo(stack, BACKPACK_START, PLAYER_START, false))
                    return net.minecraft.world.item.ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, PLAYER_START, PLAYER_END, true)) {
            // Anything from her side goes back into slots 11 to 46, filled from the end so the
            // hotbar is tried first. If nothing fits, nothing changes.
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
        // An emptied slot is cleared through setByPlayer, which for gear slots goes through
        // Gear.setItem.
        if (stack.isEmpty()) slot.setByPlayer(net.minecraft.world.item.ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        // A client menu without a known allay stays valid. Otherwise she must be alive, manageable
        // and within REACH, compared squared (24 * 24 = 576).
        return allay == null || (allay.isAlive() && allay.mayManage(player)
                && allay.distanceToSqr(player) < REACH * REACH);
    }

    /**
     * Pixel positions for the slots; helmet and chestplate share one row, 72 pixels apart.
     */
    public static final int GEAR_Y = 62, HELMET_X = 25, CHESTPLATE_X = 97,
            JOB_SLOT_X = 14, JOB_SLOT_Y = 48;
    public static final int BACKPACK_X = 25, BACKPACK_Y = 36;
    /** The player's own pack: nine to a row, the hotbar below. */
    public static final int INV_X = 25, INVENTORY_Y = 112, INV_COLUMNS = 9, HOTBAR_Y = 170;

    /** Slot groups; GROUP_ALWAYS slots follow {@link #playerInventoryShown}. */
    public static final int GROUP_ALWAYS = -1;
    /** Her gear and backpack. */
    public static final int GROUP_BACKPACK = 0;
    /** Her job slots. */
    public static final int GROUP_JOB = 1;

    // Bits of DATA_FLAGS.
    public static final int FLAG_STAYING = 0x1, FLAG_HAS_HOME = 0x2, FLAG_FULL = 0x4, FLAG_DAY_OFF = 0x8,
            FLAG_LIGHT = 0x10, FLAG_CHEST_FULL = 0x20, FLAG_GUIDING = 0x40,
            FLAG_NEEDS_TOOL = 0x80, FLAG_JOB_PAUSED = 0x100,
            FLAG_ARMOR_HIDDEN = 0x200, FLAG_CHEST_REFUSED = 0x400;
    /**
     * Distance in blocks, used squared in stillValid.
     */
    public static final double REACH = 24;

    /**
     * Her hand, helmet, work tool and chestplate as one container, read from
     * and written to her directly.
     */
    private static final class Gear implements Container {
        /**
         * The server-side allay whose equipment these four indices read and write.
         */
        private final AbstractModAllay allay;
        /**
         * Passed to the hand calls, menuTakeHand and menuStartCarrying.
         */
        private final Player player;

        Gear(AbstractModAllay allay, Player player) {
            this.allay = allay;
            this.player = player;
        }

        @Override
        public int getContainerSize() {
            // Index 0 is her hand, 1 her head, 2 her work tool and 3 her chestplate.
            return 4;
        }

        @Override
        public boolean isEmpty() {
            // Goes through getItem, so a bare head with the costume pumpkin shown counts as not
            // empty.
            return getItem(0).isEmpty() && getItem(1).isEmpty() && getItem(2).isEmpty() && getItem(3).isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            // Index 0 backs both the hidden hand slot and the carry slot.
            if (slot == 0) return allay.getItemInHand(InteractionHand.MAIN_HAND);
            if (slot == 2) return allay.getWorkTool();
            if (slot == 3) return allay.getItemBySlot(EquipmentSlot.CHEST);
            // An empty head shows her costume pumpkin, if any.
            ItemStack helmet = allay.getItemBySlot(EquipmentSlot.HEAD);
            return helmet.isEmpty() ? allay.menuCostumePumpkin() : helmet;
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            // A request for fewer items than the stack holds is split off. A request for the whole
            // stack or more, such as 3 or 5 from 3, goes through removeItemNoUpdate. An amount of
            // 0 or less returns EMPTY.
            ItemStack stack = getItem(slot);
            if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
            if (amount < stack.getCount()) return stack.split(amount);
            return removeItemNoUpdate(slot);
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            if (getItem(slot).isEmpty()) return ItemStack.EMPTY;
            // Reports the removal before clearing. The first argument is true for the armor
            // indices 1 and 3.
            allay.menuGearChanged(slot == 1 || slot == 3, false);
            if (slot == 0) return allay.menuTakeHand(player);
            if (slot == 2) {
                // The tool is read before clearing so it can be returned.
                ItemStack tool = getItem(2);
                allay.setWorkTool(ItemStack.EMPTY);
                return tool;
            }
            if (slot == 3) {
                ItemStack chestplate = getItem(3);
                allay.menuSetChestplate(ItemStack.EMPTY);
                return chestplate;
            }
            // A bare head means the shown item was the costume pumpkin, so the costume is turned
            // off instead of a helmet being cleared.
            ItemStack helmet = getItem(1);
            if (allay.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
                allay.menuSetCostume(false);   // it was the costume pumpkin
            } else {
                allay.menuSetHelmet(ItemStack.EMPTY);
            }
            return helmet;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // Reports only a non-empty stack that differs in item or components from what she has,
            // so putting back the same item or clearing reports nothing.
            if (!stack.isEmpty() && !ItemStack.isSameItemSameComponents(stack, getItem(slot))) {
                allay.menuGearChanged(slot == 1 || slot == 3, true);
            }
            if (slot == 2) {
                allay.setWorkTool(stack);
            } else if (slot == 3) {
                allay.menuSetChestplate(stack);
            } else if (slot == 0) {
                // An empty stack takes the hand away, and menuTakeHand's result is dropped.
                if (stack.isEmpty()) {
                    allay.menuTakeHand(player);
                } else {
                    allay.setItemInHand(InteractionHand.MAIN_HAND, stack);
                    allay.menuStartCarrying(player);
                }
            } else {
                // A carved pumpkin goes on as her costume, anything else as a helmet.
                boolean helmetOn = !allay.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
                // True only when the head is bare and the costume pumpkin shows; a worn helmet
                // makes it false.
                boolean pumpkinShown = !helmetOn && !allay.menuCostumePumpkin().isEmpty();
                boolean pumpkin = stack.is(Items.CARVED_PUMPKIN);
                // Any non-pumpkin, including an empty stack, turns the costume off first. Clearing
                // the slot while only the pumpkin shows ends there.
                if (pumpkinShown && !pumpkin) {
                    allay.menuSetCostume(false);
                }
                // A pumpkin clears a worn helmet and turns the costume on. If the pumpkin already
                // shows, nothing changes.
                if (pumpkin) {
                    if (helmetOn) {
                        allay.menuSetHelmet(ItemStack.EMPTY);
                    }
                    if (!pumpkinShown) {
                        allay.menuSetCostume(true);
                    }
                } else if (!stack.isEmpty() || helmetOn) {
                    allay.menuSetHelmet(stack);
                }
            }
        }

        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player player) {
            // Valid only while the allay is alive.
            return allay.isAlive();
        }

        @Override
        public void clearContent() {
        }
    }
}
