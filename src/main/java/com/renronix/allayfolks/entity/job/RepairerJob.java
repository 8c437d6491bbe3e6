package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.colony.AllayRepairs;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.AllayMilestones;
import com.renronix.allayfolks.registry.ModParticles;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Repairer: mends worn gear at an anvil in the work zone, over time. It gathers damaged
 * items and their repair materials from its backpack, the work chest and fellow allays,
 * starts a timed repair tracked by {@link AllayRepairs}, and when it is done hands the
 * piece back to the fellow it came from or stores it.
 */
public class RepairerJob extends AllayJob {

    /** The mark on a piece of gear: timing, damage range, who to hand it back to. */
    public static final String MARK = "AllayfolksRepair";
    /** A repair restores this share of max durability per material item. */
    public static final double STEP = 0.5;
    /** A Minecraft day in ticks, for the time text. */
    public static final long DAY = 24_000;

    /** The shortest repair, in ticks. */
    private static final long MIN_TICKS = 1_000;

    /** Ticks of repair time per anvil level, scaled by {@link #materialFactor}. */
    public static final long LEVEL_TICKS = 2_000;

    private static final int SEARCH_TICKS = 40;
    private static final int ANVIL_SEARCH_TICKS = 200;
    /** Ticks at the open chest before taking from it. */
    private static final int TAKE_TICKS = 12;

    /** Swings in one set of blows. */
    private static final int SET_BLOWS = 10;

    /**
     * IDLE picks work, then TO_CHEST or TO_ALLAY gathers it, TO_ANVIL flies there and AT_ANVIL
     * smiths. RETURN hands finished gear back.
     */
    private enum Stage { IDLE, TO_CHEST, TO_ALLAY, TO_ANVIL, AT_ANVIL, RETURN }

    private Stage stage = Stage.IDLE;
    /** A repair finished during the line-up; its finish moment starts once the line-up ends. */
    private ItemStack finishAfterLineUp = ItemStack.EMPTY;
    /** The state the last repair finished in ("none" until one does), for debugging. */
    private String lastSide = "none";
    private @Nullable BlockPos anvil;
    private int anvilSearchCooldown;
    private int searchCooldown;
    private int stageTicks;
    private int takeTicks;
    /** Where to hover: an open side of the anvil, or a spot by the chest. */
    private @Nullable Vec3 spot;
    /** Yaw that faces the body at the anvil. */
    private float anvilYaw;
    /** The worn item to take from the work chest, if any. */
    private ItemStack fromChest = ItemStack.EMPTY;
    /** What the wanted materials mend. */
    private ItemStack materialFor = ItemStack.EMPTY;
    private int materialsWanted;
    private @Nullable UUID fellow;

    /** What the body is visibly holding. */
    private ItemStack carried = ItemStack.EMPTY;

    /** The anvil the workpiece is shown on. */
    private @Nullable BlockPos shownAnvil;
    /** Current smithing style: a SMITH_* id. */
    private int smithStyle;
    /** Ticks left in the current phase; 0 ends it and picks the next. */
    private int phaseLeft;
    /** Ticks since the phase began; the swing's clock. */
    private int phaseTicks;
    /** Last blow style of a set; the next set never repeats it. */
    private int lastSet;
    /** Adjust turns made, shown by the allay. */
    private int turns;
    /** The lava pot at the current stand, if any. */
    private @Nullable BlockPos pot;
    /** Which way the current carry is headed: true = to the pot, false = back to the anvil. */
    private boolean toPot;
    /** Idle ticks after finished work. */
    private int restTicks;
    /** Active line-up or finish moment, see MOMENTS. */
    private int moment = -1;
    private int momentTicks;
    /** The last moment started, for tests. */
    private @Nullable String lastMoment;
    /** Announced once per stalled stretch. */
    private boolean toldNoAnvil;
    /** Items whose missing materials were already reported, until materials turn up. */
    private final Set<Item> toldNoMaterial = new HashSet<>();

    /** Height at the bottom of the body that the room check leaves out. */
    private static final double VISIBLE_FEET = 0.15;
    private static final int RESPOT_TICKS = 40;
    private static final double GLIDE_IN = 1.2;

    /**
     * Line-up timing: a tonk, the workpiece laid on the anvil and its repair started,
     * a test tap, then smithing begins.
     */
    private static final int LINEUP_TICKS = JobPace.t(86);
    private static final int LINEUP_TONK = JobPace.t(26);
    private static final int LINEUP_LAID = JobPace.t(42);
    private static final int LINEUP_TEST_TAP = JobPace.t(75);

    /**
     * Animation moments: the line-up (rp_lineup), then the finish moments rp_shine,
     * rp_swing, rp_listen and rp_thumb.
     */
    public static final String[] MOMENTS = {
            "rp_lineup", "rp_shine", "rp_swing", "rp_listen", "rp_thumb"};

    /** Length of each finish moment. */
    private static final int[] FINISH_TICKS = JobPace.t(91, 92, 80, 118);
    /** The tick each finish moment plays its effect. */
    private static final int[] FINISH_BEAT = JobPace.t(58, 64, 23, 15);
    /** Finish index of rp_thumb. */
    private static final int FINISH_THUMB = 3;
    /** One finish in this many is rp_thumb. */
    private static final int THUMB_CHANCE = 20;
    /**
     * For tests: pins the finish moment (0 shine, 1 swing, 2 listen, 3 thumb), -1 to roll.
     */
    public static int finishForTests = -1;

    // Smithing styles shown by the allay: rest, the blows (heavy, taps, leap, spin, toss),
    // the flourishes (stretch, twirl), the adjust turn, and the lava heat run (heat, carry,
    // dip, put).
    public static final int SMITH_REST = 0;
    public static final int SMITH_HEAVY = 1;
    public static final int SMITH_TAPS = 2;
    public static final int SMITH_LEAP = 3;
    public static final int SMITH_SPIN = 4;
    public static final int SMITH_STRETCH = 5;
    public static final int SMITH_TOSS = 6;
    public static final int SMITH_TWIRL = 7;
    public static final int SMITH_ADJUST = 8;
    public static final int SMITH_HEAT = 9;
    public static final int SMITH_CARRY = 10;
    public static final int SMITH_DIP = 11;
    public static final int SMITH_PUT = 12;
    /** The heat phase: the tongs grab the stock at GRAB_AT. */
    public static final int GRAB_TICKS = 28;
    public static final int GRAB_AT = 19;
    /** The dip run: 0-10 plunge in, hold till 32, rise to 44. */
    public static final int DIP_TICKS = 44;
    public static final int DIP_IN = 10;
    public static final int DIP_OUT = 32;
    /** The put: the stock leaves the tongs at PUT_AT. */
    public static final int PUT_TICKS = 28;
    public static final int PUT_AT = 12;
    /** Where the body hovers over the pot for the dip, relative to the lava surface and its yaw. */
    private static final double DIP_FORWARD = 0.219;
    private static final double DIP_UP = -0.044;
    private static final double DIP_LEFT = 0.066;

    public static final double CAULDRON_SIZE = 0.7;

    /** The carry moves at most CARRY_STEP a tick and ends after CARRY_GIVE_UP_TICKS. */
    private static final double CARRY_STEP = 0.08;
    private static final int CARRY_GIVE_UP_TICKS = 100;
    /** How long the stock stays hot after a dip. */
    private static final int HOT_TICKS = 600;
    /** Length of an adjust phase. */
    private static final int ADJUST_TICKS = 48;
    /** The tick the adjust turns the stock. */
    private static final int ADJUST_TURN_TICK = 19;

    /** Ticks per swing and the impact tick within it, per blow style. */
    private static final int[] SWING_TICKS = {0, 52, 28, 68, 60, 0, 72, 0};
    private static final int[] IMPACT_TICK = {0, 45, 23, 49, 48, 0, 49, 0};
    public static final double IMPACT_FORWARD = 0.51;
    public static final double IMPACT_UP = 0.177;
    // Height of the strike point above the anvil block.
    private static final double ANVIL_TOP = 1.04;
    /** Idle ticks after finished work. */
    private static final int REST_TICKS = 110;
    /** How close a hand-over flies to the fellow. */
    private static final double HAND_OVER_DISTANCE = 1.5;

    public static final int DIP_UNDER = 6;
    public static final int DIP_SURFACES = 38;
    private static final int STRETCH_TICKS = 60;
    private static final int TWIRL_TICKS = 64;

    public RepairerJob(AbstractModAllay allay) { super(allay); }

    /** The repairer's tool: an iron ingot. */
    public static boolean isRepairerTool(ItemStack stack) {
        return stack.is(Items.IRON_INGOT);
    }

    /** What goes in the Repairer's own backpack: its tool, or gear to mend. */
    public static boolean takesIn(net.minecraft.world.item.ItemStack given) {
        return isRepairerTool(given) || needsMending(given);
    }

    @Override public boolean isTool(ItemStack stack) { return false; }
    @Override public boolean needsTool() { return false; }

    @Override public String id() { return "repairer"; }
    @Override protected String saveTag() { return "Repairer"; }
    /**
     * A piece carried in view counts as load too.
     */
    @Override public boolean hasLoad() { return super.hasLoad() || !carried.isEmpty(); }
    /** What the hands show: the carried piece, else the usual load. */
    @Override public ItemStack getLoadShown() {
        return !carried.isEmpty() ? carried : super.getLoadShown();
    }

    @Override
    protected void resetWork() {
        stage = Stage.IDLE;
        spot = null;
        stageTicks = 0;
        takeTicks = 0;
        fromChest = ItemStack.EMPTY;
        materialFor = ItemStack.EMPTY;
        materialsWanted = 0;
        fellow = null;
        shownAnvil = null;
        smithStyle = SMITH_REST;
        phaseLeft = 0;
        phaseTicks = 0;
        finishAfterLineUp = ItemStack.EMPTY;
        // The lava pot is put away, with its effects, only on the server.
        if (pot != null && allay.level() instanceof ServerLevel level) setPot(level, null);
        carry(ItemStack.EMPTY);
        endMoment();
    }

    /** The last moment started, for tests. */
    public @Nullable String lastMoment() { return lastMoment; }

    private void startMoment(int which, ItemStack tool) {
        moment = which;
        momentTicks = 0;
        lastMoment = MOMENTS[which];
        allay.setSmeltItem(tool);
        allay.setPouring(14);
        allay.triggerAnim("rp_once", MOMENTS[which]);
    }

    /**
     * Does nothing unless a moment is running.
     */
    private void endMoment() {
        if (moment >= 0) {
            moment = -1;
            momentTicks = 0;
            allay.setSmeltItem(ItemStack.EMPTY);
            if (allay.isRepairMoment()) allay.setPouring(AbstractModAllay.POURING_NOT);
            allay.stopTriggeredAnim("rp_once", null);
        }
    }

    /**
     * One tick of a moment; false once it's over. The line-up lays the next workpiece on
     * the anvil and starts its repair; a finish moment plays its effect and then ends the work.
     */
    private boolean tickMoment(ServerLevel level, BlockPos anvil, net.minecraft.world.phys.Vec3 top) {
        // momentTicks counts from 0, set by startMoment.
        int t = momentTicks++;
        net.minecraft.world.phys.Vec3 on = top.add(0, ANVIL_TOP - 1, 0); // the stock, as on a strike
        if (moment == 0) {
            if (t == LINEUP_TONK) {
                level.playSound(null, allay, SoundEvents.COPPER_HIT, SoundSource.NEUTRAL, 0.6f, 0.6f);
            } else if (t == LINEUP_LAID) {
                // The workpiece is looked up now, so stock brought in during the line-up counts.
                int next = nextWorkpiece();
                // If the piece is gone or no material is left, the line-up ends and the job
                // resets.
                if (next < 0 || !startRepair(level, next)) { // nothing left to take up
                    resetWork();
                    return false;
                }
                level.playSound(null, anvil, SoundEvents.ITEM_FRAME_ADD_ITEM,
                        SoundSource.BLOCKS, 0.7f, 0.8f);
                shownAnvil = anvil; // show the piece on the anvil
                allay.setSmeltItem(ItemStack.EMPTY); // no longer held
            } else if (t == LINEUP_TEST_TAP) strike(level, anvil, SMITH_TAPS);
            // The line-up runs to its end before any waiting finish moment starts.
            if (t >= LINEUP_TICKS) {
                endMoment();
                stageTicks = 0;
                if (!finishAfterLineUp.isEmpty()) {
                    ItemStack mended = finishAfterLineUp;
                    finishAfterLineUp = ItemStack.EMPTY;
                    startFinish(level, mended); // the finish that waited for the line-up
                }
            }
            return true;
        }
        // Finish moments are MOMENTS 1-4, so f indexes FINISH_TICKS and FINISH_BEAT from 0 to 3.
        int f = moment - 1;
        if (t == FINISH_BEAT[f]) {
            net.minecraft.world.phys.Vec3 at = allay.position().add(0, 0.7, 0);
            switch (f) {
                case 0 -> { // rp_shine: a sparkle and a chime
                    level.sendParticles(ParticleTypes.WAX_OFF, at.x, at.y + 0.2, at.z,
                            8, 0.2, 0.2, 0.2, 0.05);
                    level.playSound(null, allay, SoundEvents.AMETHYST_BLOCK_CHIME,
                            SoundSource.NEUTRAL, 0.8f, 1.6f);
                }
                case 1 -> level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z,
                        6, 0.3, 0.2, 0.3, 0.1);
                case 2 -> { // rp_listen: a bell and hearts
                    level.playSound(null, allay, SoundEvents.NOTE_BLOCK_BELL.value(),
                            SoundSource.NEUTRAL, 0.6f, 1.8f);
                    level.sendParticles(ParticleTypes.HEART, at.x, at.y + 0.3, at.z,
                            4, 0.2, 0.2, 0.2, 0);
                }
                default -> { // rp_thumb: a spare stroke on the anvil
                    level.playSound(null, on.x, on.y, on.z, SoundEvents.ANVIL_LAND,
                            SoundSource.BLOCKS, 0.3f, 0.9f);
                    level.sendParticles(ParticleTypes.CRIT, on.x, on.y, on.z,
                            8, 0.1, 0.05, 0.1, 0.2);
                }
            }
        }
        if (t >= FINISH_TICKS[f]) {
            resetWork();
            return false;
        }
        return true;
    }

    /** Routes a just-mended piece through a finish moment, shared by the landing and the line-up. */
    private void startFinish(ServerLevel level, ItemStack mended) {
        if (pot != null) setPot(level, null); // put the lava pot away
        smithStyle = SMITH_REST;
        shownAnvil = null; // the anvil no longer shows the piece
        // One in THUMB_CHANCE is the thumb; otherwise shine, swing or listen evenly.
        int f = finishForTests >= 0 ? finishForTests
                : level.getRandom().nextInt(THUMB_CHANCE) == 0 ? FINISH_THUMB
                : level.getRandom().nextInt(3);
        // This makes the thumb 1 in 20, and shine, swing and listen 19 in 60 each.
        startMoment(1 + f, mended); // moments index +1 here: the zero is the line-up
    }

    /** Sets what the body visibly holds. */
    private void carry(ItemStack stack) {
        // Only a change notifies the allay, and the shown copy is always a single item.
        if (!ItemStack.matches(stack, carried)) {
            carried = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
            allay.onJobLoadChanged();
        }
    }

    /**
     * A mark is in one of three states. Return alone means taken from a fellow, not started.
     * Start, DoneAt, From, To and Last, with an optional Return, mean under repair. Return with
     * Done means finished and waiting to be handed back.
     */
    private static @Nullable CompoundTag markOf(net.minecraft.world.item.ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag hands back a copy, so an edited mark reaches the item only through setMark. That
        // is why every edit below ends with setMark.
        return data != null && data.contains(MARK) ? data.copyTag().getCompoundOrEmpty(MARK) : null;
    }

    private static void setMark(net.minecraft.world.item.ItemStack stack, CompoundTag mark) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(MARK, mark));
    }

    private static void clearMark(net.minecraft.world.item.ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove(MARK));
    }

    /** A repair is in progress on this item. */
    public static boolean isUnderRepair(net.minecraft.world.item.ItemStack stack) {
        CompoundTag mark = markOf(stack);
        // Only a started repair has DoneAt.
        return mark != null && mark.contains("DoneAt");
    }

    /** Finished gear to hand back to the fellow it was taken from. */
    private static boolean isDoneForAnother(net.minecraft.world.item.ItemStack stack) {
        CompoundTag mark = markOf(stack);
        return mark != null && mark.getBooleanOr("Done", false)
                && mark.read("Return", UUIDUtil.CODEC).isPresent();
    }

    /** Taken from a fellow but not yet started. */
    private static boolean isTakenNotStarted(net.minecraft.world.item.ItemStack stack) {
        CompoundTag mark = markOf(stack);
        return mark != null && mark.read("Return", UUIDUtil.CODEC).isPresent()
                && !mark.contains("DoneAt") && !mark.getBooleanOr("Done", false);
    }

    /** Damaged gear, other than the repairer's own tool. */
    private static boolean needsMending(net.minecraft.world.item.ItemStack stack) {
        return !stack.isEmpty() && stack.isDamageableItem() && stack.isDamaged()
                && !isRepairerTool(stack);
    }

    /** Will `candidate` go into an anvil to mend `item`? Never itself. */
    private static boolean mends(net.minecraft.world.item.ItemStack item,
            net.minecraft.world.item.ItemStack candidate) {
        // candidate != item rules out the piece itself by identity. The damageable check keeps
        // other gear from counting as material.
        return !candidate.isEmpty() && candidate != item && !candidate.isDamageableItem()
                && item.isValidRepairItem(candidate);
    }

    /** Durability one material item restores on this piece. */
    public static int stepOf(net.minecraft.world.item.ItemStack item) {
        // Half the max durability per material, rounded up, and at least 1. Example: max 1561
        // gives ceil(780.5) = 781; max 1 gives 1.
        return Math.max(1, Mth.ceil(item.getMaxDamage() * STEP));
    }

    /** How many material items the whole mend takes. */
    public static int materialsNeeded(net.minecraft.world.item.ItemStack item) {
        // Rounded up, so the last item may restore more than is missing. Undamaged gear needs 0.
        // Example: damage 1000 with a step of 781 needs 2.
        return Mth.ceil((double) item.getDamageValue() / stepOf(item));
    }

    /**
     * The anvil levels of a repair: the materials used plus the item's repair cost and
     * the anvil cost of its enchantments. {@link #LEVEL_TICKS} turns this into time.
     */
    public static int anvilLevels(net.minecraft.world.item.ItemStack item, int materials) {
        // Each enchantment adds its level times its anvil cost. Example: 2 materials, a repair
        // cost of 3 and one level-3 enchantment of anvil cost 2 give 2 + 3 + 6 = 11.
        int levels = materials + item.getOrDefault(DataComponents.REPAIR_COST, 0);
        for (var entry : item.getOrDefault(DataComponents.ENCHANTMENTS,
                ItemEnchantments.EMPTY).entrySet()) {
            levels += entry.getIntValue() * entry.getKey().value().getAnvilCost();
        }
        return levels;
    }

    /** A multiplier on repair time by the material used. */
    public static double materialFactor(net.minecraft.world.item.ItemStack material) {
        if (material.is(Items.NETHERITE_INGOT)) return 1.5;
        if (material.is(Items.DIAMOND) || material.is(Items.BREEZE_ROD)) return 1.25;
        if (material.is(Items.LEATHER) || material.is(Items.GOLD_INGOT)
                || material.is(ItemTags.PLANKS)) return 0.75;
        if (material.is(ItemTags.STONE_TOOL_MATERIALS)) return 0.85;
        return 1.0;
    }

    /**
     * How long the repair takes: anvil levels times {@link #LEVEL_TICKS}, scaled by the
     * material, and never less than {@link #MIN_TICKS}.
     */
    public static long repairTicks(net.minecraft.world.item.ItemStack item,
            net.minecraft.world.item.ItemStack material, int materials) {
        // Example: 5 levels with a diamond give 5 * 2000 * 1.25 = 12500 ticks. Even 0 levels take
        // 1000.
        return Math.max(MIN_TICKS, Math.round(anvilLevels(item, materials) * (double) LEVEL_TICKS
                * materialFactor(material)));
    }

    /** Repair time as text: in-game hours below a day, else days in halves. */
    public static net.minecraft.network.chat.Component timeText(long ticks) {
        if (ticks < DAY) {
            // An hour is 1000 ticks, rounded up and at least 1. Example: 2500 ticks read 3 hours,
            // and 0 reads 1 hour.
            long hours = Math.max(1, (ticks + 999) / 1000);
            return hours == 1
                    ? net.minecraft.network.chat.Component.translatable("repair.allayfolks.hour")
                    : net.minecraft.network.chat.Component.translatable(
                            "repair.allayfolks.hours", hours);
        }
        // Whole days read with no decimal, halves get one ("2" / "0.5" / "2.5").
        double days = Math.round(ticks * 2.0 / DAY) / 2.0;
        String shown = days == Math.floor(days) ? String.valueOf((long) days) : String.valueOf(days);
        // Example: 30000 ticks give round(2.5) / 2 = 1.5 days. Anything from 24000 to 29999 ticks
        // rounds to exactly 1 and reads as one day.
        return days == 1
                ? net.minecraft.network.chat.Component.translatable("repair.allayfolks.day")
                : net.minecraft.network.chat.Component.translatable(
                        "repair.allayfolks.days", shown);
    }

    /**
     * Runs whether or not the allay is working: advances repairs once a second and shows
     * the current one with its time left.
     */
    @Override
    public void tickAlways() {
        super.tickAlways();
        // Repairs advance only on the server and only for a tamed allay.
        if (!(allay.level() instanceof ServerLevel level) || !allay.isTame()) return;
        if (restTicks > 0) restTicks--;
        // Every 20 ticks, once a second.
        if (allay.tickCount % 20 == 0) tickRepair(level);
        // Show the first item under repair, with the anvil it is on.
        int slot = slotWhere(RepairerJob::isUnderRepair);
        net.minecraft.world.item.ItemStack shown = slot < 0 ? net.minecraft.world.item.ItemStack.EMPTY
                : allay.getBackpack().getItem(slot);
        int secondsLeft = 0;
        if (!shown.isEmpty()) {
            CompoundTag mark = markOf(shown);
            // The mark holds DoneAt, as the slot was picked by isUnderRepair. Example: 400 ticks
            // left show as 20 seconds.
            secondsLeft = (int) Math.max(0,
                    (mark.getLongOr("DoneAt", 0L) - AllayRepairs.now(level.getServer())) / 20);
        }
        allay.showRepair(shown, secondsLeft, shown.isEmpty() ? null : shownAnvil,
                shown.isEmpty() ? SMITH_REST : smithStyle);
    }

    private void tickRepair(ServerLevel level) {
        AllayRepairs repairs = AllayRepairs.get(level.getServer());
        int slot = slotWhere(RepairerJob::isUnderRepair);
        if (slot < 0) {
            // With no piece under repair left, this allay's ledger entry is cleared.
            repairs.cancel(allay.getUUID()); // no repair left in the backpack
            return;
        }
        SimpleContainer stash = allay.getBackpack();
        net.minecraft.world.item.ItemStack item = stash.getItem(slot);
        // The slot was found by isUnderRepair, so the mark exists and holds DoneAt.
        CompoundTag mark = markOf(item);

        // The damage changed outside the repair: drop the repair.
        if (item.getDamageValue() != mark.getIntOr("Last", 0)) {
            // The damage differs from Last, the value this repair itself last wrote, so something
            // else changed the piece. The repair is dropped rather than overwriting that change.
            stripRepair(item, mark);
            repairs.cancel(allay.getUUID());
            stash.setChanged();
            return;
        }

        long now = AllayRepairs.now(level.getServer());
        long start = mark.getLongOr("Start", 0L);
        // If now is before Start, the repair is moved to start now and keeps its length. Example:
        // Start 5000, DoneAt 9000 and now 3000 become Start 3000, DoneAt 7000.
        long doneAt = mark.getLongOr("DoneAt", 0L);
        if (now < start) {
            // The clock went backwards: re-anchor the repair.
            doneAt = now + (doneAt - start);
            start = now;
            mark.putLong("Start", start);
            mark.putLong("DoneAt", doneAt);
            setMark(item, mark);
            stash.setChanged();
            if (allay.getOwnerId() != null) {
                repairs.start(allay.getUUID(), allay.getOwnerId(), allay.getDisplayName(),
                        item.getHoverName(), doneAt, level.registryAccess());
            }
        }

        // DoneAt at or before Start counts as done at once. This also keeps the division below off
        // zero.
        double progress = doneAt <= start ? 1
                : Mth.clamp((double) (now - start) / (doneAt - start), 0, 1);
        int from = mark.getIntOr("From", 0);
        int to = mark.getIntOr("To", 0);
        // The damage eases linearly from From to To as the clock runs. Example: From 1000, To 0
        // and progress 0.4 give 1000 - round(400) = 600.
        int damage = from - (int) Math.round((from - to) * progress);
        if (damage != item.getDamageValue()) {
            item.setDamageValue(damage);
            mark.putInt("Last", damage);
            setMark(item, mark);
            stash.setChanged();
        }

        if (progress >= 1) {
            AllayUnlocks.count(allay, "tools_repaired", 1);
            finish(level, slot);
        } else if (!repairs.isRepairing(allay.getUUID()) && allay.getOwnerId() != null) {
            // The ledger lost this repair: register it again.
            repairs.start(allay.getUUID(), allay.getOwnerId(), allay.getDisplayName(),
                    item.getHoverName(), doneAt, level.registryAccess());
        }
    }

    /** Drops the repair, keeping only who to return the item to. */
    private static void stripRepair(net.minecraft.world.item.ItemStack item, CompoundTag mark) {
        // The Return id is kept, so the piece reads as taken-not-started and gets planned again.
        if (mark.read("Return", UUIDUtil.CODEC).isPresent()) {
            CompoundTag left = new CompoundTag();
            left.store("Return", UUIDUtil.CODEC, mark.read("Return", UUIDUtil.CODEC).orElse(null));
            setMark(item, left);
        } else {
            clearMark(item);
        }
    }

    private void finish(ServerLevel level, int slot) {
        SimpleContainer stash = allay.getBackpack();
        net.minecraft.world.item.ItemStack item = stash.getItem(slot);
        CompoundTag mark = markOf(item);
        // Lands exactly on To, whatever rounding did before.
        item.setDamageValue(mark.getIntOr("To", 0));
        // A piece from a fellow keeps only Return and Done, and stays in the backpack for the
        // RETURN stage.
        if (mark.read("Return", UUIDUtil.CODEC).isPresent()) {
            CompoundTag done = new CompoundTag();
            done.store("Return", UUIDUtil.CODEC, mark.read("Return", UUIDUtil.CODEC).orElse(null));
            done.putBoolean("Done", true);
            setMark(item, done);
        } else {
            clearMark(item);
            // The slot is emptied before store. Whatever store hands back goes back into that
            // slot.
            stash.setItem(slot, net.minecraft.world.item.ItemStack.EMPTY); // free the slot for next
            net.minecraft.world.item.ItemStack left = store(item);
            if (!left.isEmpty()) stash.setItem(slot, left);
        }
        stash.setChanged();
        allay.report(net.minecraft.network.chat.Component.translatable(
                "message.allayfolks.repair_done", allay.getDisplayName(), item.getHoverName()));
        ServerPlayer owner = AllayMilestones.ownerOf(allay);
        if (owner != null) AllayMilestones.award(owner, "repair");
        level.playSound(null, allay, SoundEvents.SMITHING_TABLE_USE, SoundSource.NEUTRAL,
                0.6f, 1.2f);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, allay.getX(), allay.getY() + 0.5,
                allay.getZ(), 6, 0.3, 0.3, 0.3, 0);
        restTicks = REST_TICKS;
        lastSide = stage + " moment=" + moment + " spot=" + (spot != null);
        // The finish follows where the job stands. Smithing at the anvil plays a finish moment
        // now. During the line-up it waits for the line-up to end. In another moment the work
        // ends. Away from the anvil there is only a nod.
        if (stage == Stage.AT_ANVIL && moment < 0 && spot != null) {
            // Finished while smithing at the anvil: play a finish moment there.
            startFinish(level, item.copyWithCount(1));
        } else if (stage == Stage.AT_ANVIL && moment == 0) {
            finishAfterLineUp = item.copyWithCount(1); // finish after the line-up, not over it
        } else if (stage == Stage.AT_ANVIL) {
            resetWork(); // already in a finish moment
        } else {
            allay.triggerAnim("movement", "pickup"); // an acknowledgement while away from the anvil
        }
    }

    @Override
    protected boolean tickWork(ServerLevel level) {
        if (!holdsTool()) { // no tool: drop the work
            resetWork();
            return false;
        }
        // Rest only holds back new work; a stage already under way runs on.
        if (restTicks > 0 && stage == Stage.IDLE) return false;
        BlockPos anvil = findAnvil(level);
        if (anvil == null) {
            int done = stage == Stage.IDLE ? slotWhere(RepairerJob::isDoneForAnother) : -1;
            if (done >= 0) {
                fellow = markOf(allay.getBackpack().getItem(done))
                        .read("Return", UUIDUtil.CODEC).orElse(null);
                go(Stage.RETURN);
            }
            if (stage != Stage.RETURN) { // finished gear can still be returned without an anvil
                resetWork();
                // Reported once per stalled stretch. toldNoAnvil clears as soon as an anvil is
                // found.
                if (!toldNoAnvil && slotWhere(s -> needsMending(s) || isUnderRepair(s)) >= 0) {
                    toldNoAnvil = true;
                    allay.report(net.minecraft.network.chat.Component.translatable(
                            "message.allayfolks.repair_no_anvil", allay.getDisplayName()));
                }
                return false;
            }
        } else {
            toldNoAnvil = false;
        }

        if (stage == Stage.IDLE) {
            // Look for work only every few ticks.
            if (searchCooldown > 0) { searchCooldown--; return false; }
            // 40 ticks, two seconds between searches.
            searchCooldown = SEARCH_TICKS;
            if (!pickWork(level)) return false;
        }
        return switch (stage) {
            case TO_CHEST -> tickChest(level);
            case TO_ALLAY -> tickTakeFromFellow(level);
            case TO_ANVIL -> tickToAnvil(level, anvil);
            case AT_ANVIL -> tickAtAnvil(level, anvil);
            case RETURN -> tickReturn(level);
            default -> false;
        };
    }

    /** Repairs under way first, then finished gear to hand back, then new work. */
    private boolean pickWork(ServerLevel level) {
        // A repair under way goes back to the anvil first.
        if (slotWhere(RepairerJob::isUnderRepair) >= 0) return go(Stage.TO_ANVIL);
        // Finished gear goes back to its fellow before new work comes in.
        int slot = slotWhere(RepairerJob::isDoneForAnother);
        if (slot >= 0) {
            fellow = markOf(allay.getBackpack().getItem(slot))
                    .read("Return", UUIDUtil.CODEC).orElse(null);
            return go(Stage.RETURN);
        }
        // Taken from a fellow but not started yet.
        slot = slotWhere(RepairerJob::isTakenNotStarted);
        if (slot >= 0) return planMaterials(level, allay.getBackpack().getItem(slot));
        Container chest = workChest(level);
        // Worn gear already in the backpack.
        for (int i = 0; i < allay.getBackpack().getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = allay.getBackpack().getItem(i);
            // Only unmarked pieces here; marked ones are handled by the branches above.
            if (needsMending(stack) && markOf(stack) == null && hasMaterial(level, stack, chest)) {
                return planMaterials(level, stack);
            }
        }
        // Worn gear in the work chest.
        if (chest != null && hasFreeSlot()) {
            for (int i = 0; i < chest.getContainerSize(); i++) {
                net.minecraft.world.item.ItemStack stack = chest.getItem(i);
                if (needsMending(stack) && !isUnderRepair(stack)
                        && hasMaterial(level, stack, chest)) {
                    // Copies are kept; tickChest takes only a chest stack that still matches
                    // exactly.
                    fromChest = stack.copy();
                    materialFor = stack.copy();
                    materialsWanted = materialsNeeded(stack);
                    return go(Stage.TO_CHEST);
                }
            }
        }
        // Worn-out gear in the backpacks of fellows nearby.
        if (hasFreeSlot()) {
            for (AbstractModAllay mate : fellows(level)) {
                for (int i = 0; i < mate.getBackpack().getContainerSize(); i++) {
                    net.minecraft.world.item.ItemStack stack = mate.getBackpack().getItem(i);
                    if (isWornOut(stack) && hasMaterial(level, stack, chest)) {
                        fellow = mate.getUUID();
                        return go(Stage.TO_ALLAY);
                    }
                }
            }
        }
        return false;
    }

    private boolean go(Stage newStage) {
        stage = newStage;
        stageTicks = 0;
        takeTicks = 0;
        spot = null;
        return true;
    }

    /** Fetches missing materials from the chest, or heads to the anvil if any are on hand. */
    private boolean planMaterials(ServerLevel level, net.minecraft.world.item.ItemStack item) {
        int have = materialsOnHand(item);
        int needed = materialsNeeded(item);
        Container chest = workChest(level);
        // Short with some material in the chest: fetch the rest, e.g. need 3, have 1, so
        // materialsWanted is 2. Otherwise a partial stock still goes to the anvil for a partial
        // repair, and none at all means no work.
        if (have < needed && chest != null && count(chest, item) > 0) {
            fromChest = net.minecraft.world.item.ItemStack.EMPTY;
            materialFor = item.copy();
            materialsWanted = needed - have;
            return go(Stage.TO_CHEST);
        }
        return have > 0 ? go(Stage.TO_ANVIL) : false;
    }

    /**
     * Whether materials to mend this piece are in the backpack or the chest. A shortage
     * is reported once per item until materials turn up.
     */
    private boolean hasMaterial(ServerLevel level, net.minecraft.world.item.ItemStack item,
                                @Nullable Container chest) {
        if (materialsOnHand(item) > 0
                || (chest != null && count(chest, item) > 0)) {
            // Finding materials clears the note, so a later shortage is reported again.
            toldNoMaterial.remove(item.getItem());
            return true;
        }
        // Set.add is true only the first time, so each item type is reported once.
        if (toldNoMaterial.add(item.getItem())) {
            allay.report(net.minecraft.network.chat.Component.translatable(
                    "message.allayfolks.repair_no_material", allay.getDisplayName(),
                    item.getHoverName()));
        }
        return false;
    }

    private int materialsOnHand(net.minecraft.world.item.ItemStack item) {
        return count(allay.getBackpack(), item);
    }

    private static int count(Container container, net.minecraft.world.item.ItemStack item) {
        int count = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = container.getItem(i);
            // Whole stack counts are summed across every slot that mends the piece.
            if (mends(item, stack)) count += stack.getCount();
        }
        return count;
    }

    private boolean hasFreeSlot() {
        SimpleContainer stash = allay.getBackpack();
        for (int i = 0; i < stash.getContainerSize(); i++) {
            if (stash.getItem(i).isEmpty()) return true;
        }
        return false;
    }

    private int slotWhere(java.util.function.Predicate<net.minecraft.world.item.ItemStack> what) {
        SimpleContainer stash = allay.getBackpack();
        for (int i = 0; i < stash.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = stash.getItem(i);
            if (!stack.isEmpty() && what.test(stack)) return i;
        }
        return -1;
    }

    private @Nullable Container workChest(ServerLevel level) {
        BlockPos pos = allay.getWorkChest();
        if (pos == null || !level.isLoaded(pos) || !isStorage(level, pos)
                || !ChestPermission.mayUse(level, pos, allay)) return null;
        return Storages.containerAt(level, pos);
    }

    /** Every other living, tamed allay of the same owner around the work zone. */
    private List<AbstractModAllay> fellows(ServerLevel level) {
        BlockPos centre = workCenter();
        UUID owner = allay.getOwnerId();
        if (centre == null || owner == null) return List.of();
        int radius = workRadius();
        // The box spreads workRadius across and 8 up and down around the work centre.
        return level.getEntitiesOfClass(AbstractModAllay.class,
                new net.minecraft.world.phys.AABB(centre).inflate(radius, 8, radius),
                other -> other != allay && other.isAlive() && other.isTame()
                        && owner.equals(other.getOwnerId()));
    }

    /** The fellow we take gear from or return it to, while they're still nearby. */
    private @Nullable AbstractModAllay fellow(ServerLevel level) {
        if (fellow == null || !(level.getEntity(fellow) instanceof AbstractModAllay mate)
                || !mate.isAlive()) return null;
        BlockPos centre = workCenter();
        // A fellow counts as nearby up to 16 blocks past the work radius. Example: radius 8 gives
        // 24 blocks, compared as 576 squared.
        int reach = workRadius() + 16;
        return centre == null || mate.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(centre))
                > reach * reach ? null : mate;
    }

    private @Nullable BlockPos findAnvil(ServerLevel level) {
        BlockPos centre = workCenter();
        if (centre == null) return null;
        // A cached anvil is rechecked every tick: still loaded, still an anvil, in the zone and
        // usable.
        if (anvil != null && level.isLoaded(anvil) && Anvils.isAnvil(level, anvil)
                && inWorkZone(centre, anvil) && ChestPermission.mayUse(level, anvil, allay)) {
            return anvil;
        }
        anvil = null;
        if (anvilSearchCooldown > 0) { anvilSearchCooldown--; return null; }
        // A full scan runs at most every 200 ticks.
        anvilSearchCooldown = ANVIL_SEARCH_TICKS;
        int radius = workRadius();
        double best = Double.MAX_VALUE;
        // Scans workRadius blocks across and 4 up and down. The anvil nearest the work centre
        // wins, not the one nearest the allay.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-radius, -4, -radius),
                centre.offset(radius, 4, radius))) {
            if (level.isLoaded(pos) && inWorkZone(centre, pos) && Anvils.isAnvil(level, pos)) {
                double distance = pos.distSqr(centre);
                if (distance < best && ChestPermission.mayUse(level, pos, allay)) {
                    best = distance;
                    anvil = pos.immutable();
                }
            }
        }
        return anvil;
    }

    /**
     * An open side of the anvil to hover at: the body has to fit, the long sides are
     * preferred over the ends, then the nearest wins. Falls back to a spot by the anvil.
     */
    private static final double DEPTH_WEIGHT = 8; // distance penalty for the anvil's ends

    private @Nullable net.minecraft.world.phys.Vec3 anvilSpot(ServerLevel level, BlockPos anvil) {
        Direction facing = level.getBlockState(anvil)
                .getOptionalValue(BlockStateProperties.HORIZONTAL_FACING).orElse(Direction.NORTH);
        net.minecraft.world.phys.Vec3 top = net.minecraft.world.phys.Vec3.atBottomCenterOf(anvil)
                .add(0, Anvils.height(level, anvil) - 1 + ANVIL_TOP, 0);
        net.minecraft.world.phys.Vec3 best = null;
        Direction bestSide = null;
        double bestDistance = Double.MAX_VALUE;
        for (Direction side : List.of(facing.getClockWise(), facing.getCounterClockWise(),
                facing, facing.getOpposite())) {
            net.minecraft.world.phys.Vec3 spot = top.add(
                    side.getStepX() * IMPACT_FORWARD, -IMPACT_UP, side.getStepZ() * IMPACT_FORWARD);
            if (!roomForBody(level, spot)) continue; // no room for the body
            double distance = allay.position().distanceToSqr(spot)
                    + (side.getAxis() == facing.getAxis() ? DEPTH_WEIGHT * DEPTH_WEIGHT : 0);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = spot;
                bestSide = side;
            }
        }
        if (best == null) { // walled in: stand nearby rather than strand the job
            anvilYaw = allay.getYRot();
            return spotBy(level, anvil);
        }
        // The body at a side faces the opposite way, toward the anvil.
        anvilYaw = bestSide.getOpposite().toYRot(); // facing the anvil square-on
        return best;
    }

    /** Whether the body fits at the spot, leaving out its lowest VISIBLE_FEET. */
    private boolean roomForBody(net.minecraft.world.level.Level level,
                                net.minecraft.world.phys.Vec3 spot) {
        net.minecraft.world.phys.AABB box = allay.getDimensions(allay.getPose()).makeBoundingBox(spot);
        // The box is raised by VISIBLE_FEET at the bottom, so low clutter under the feet doesn't
        // rule out a side.
        return level.noCollision(allay, new net.minecraft.world.phys.AABB(
                box.minX, box.minY + VISIBLE_FEET, box.minZ, box.maxX, box.maxY, box.maxZ));
    }

    /** Holds the body at the stand: a soft settle, then planted, facing the stock. */
    private void holdAtAnvil(net.minecraft.world.phys.Vec3 top) {
        // During the dip, and the carry toward the pot, hover over the pot instead.
        boolean atPot = pot != null && (smithStyle == SMITH_DIP
                || (smithStyle == SMITH_CARRY && toPot));
        net.minecraft.world.phys.Vec3 goal = atPot ? potHover() : spot;
        if (goal != null) {
            net.minecraft.world.phys.Vec3 off = goal.subtract(allay.position());
            net.minecraft.world.phys.Vec3 step = off.scale(0.35);
            if (smithStyle == SMITH_CARRY && step.length() > CARRY_STEP) {
                step = step.normalize().scale(CARRY_STEP); // the carry moves slowly
            }
            // Each tick closes 35% of the gap, or at most 0.08 blocks while carrying. Within 0.02
            // blocks the body snaps onto the goal, so the glide ends instead of creeping on.
            allay.setPos(off.lengthSqr() < 4.0E-4 ? goal : allay.position().add(step));
            allay.getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, 0.1);
        }
        allay.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        allay.setYRot(anvilYaw);
        allay.setYBodyRot(anvilYaw);
        allay.setYHeadRot(anvilYaw);
        allay.getLookControl().setLookAt(top);
    }

    private boolean tickChest(ServerLevel level) {
        BlockPos pos = allay.getWorkChest();
        Container chest = workChest(level);
        // Gives up after 300 ticks (15 seconds) and closes the chest.
        if (pos == null || chest == null || ++stageTicks > 300) {
            closeChest(level);
            resetWork();
            return false;
        }
        allay.getLookControl().setLookAt(net.minecraft.world.phys.Vec3.atCenterOf(pos));
        // Fly closer until the chest is in reach; once it is open, stay.
        if (takeTicks == 0 && !canReach(level, pos)) {
            if (spot == null) {
                spot = spotBy(level, pos);
                if (spot == null) { resetWork(); return false; }
            }
            flyTo(spot);
            return true;
        }
        stopMoving();
        // The first tick in reach opens the chest; the taking waits until TAKE_TICKS.
        if (takeTicks++ == 0) {
            openChest(level, pos);
            return true;
        }
        if (takeTicks < TAKE_TICKS) return true;
        SimpleContainer stash = allay.getBackpack();
        if (!fromChest.isEmpty()) {
            // Take the worn item first.
            for (int i = 0; i < chest.getContainerSize(); i++) {
                if (net.minecraft.world.item.ItemStack.matches(chest.getItem(i), fromChest)) {
                    // Whatever the backpack can't hold goes back into the same chest slot.
                    net.minecraft.world.item.ItemStack left = stash.addItem(chest.removeItemNoUpdate(i));
                    chest.setItem(i, left);
                    break;
                }
            }
        }
        int wanted = materialsWanted;
        for (int i = 0; i < chest.getContainerSize() && wanted > 0; i++) {
            net.minecraft.world.item.ItemStack stack = chest.getItem(i);
            if (mends(materialFor, stack)) {
                // split removes from the chest stack itself. If the backpack turns part of it
                // away, grow puts that back and the loop stops.
                net.minecraft.world.item.ItemStack taken = stack.split(Math.min(wanted, stack.getCount()));
                wanted -= taken.getCount();
                net.minecraft.world.item.ItemStack left = stash.addItem(taken);
                if (!left.isEmpty()) {
                    stack.grow(left.getCount());
                    break;
                }
            }
        }
        chest.setChanged();
        stash.setChanged();
        closeChest(level);
        allay.triggerAnim("movement", "pickup");
        return go(Stage.TO_ANVIL);
    }

    /** Whether the item carries a repair mark. */
    public static boolean isMarked(net.minecraft.world.item.ItemStack stack) {
        return markOf(stack) != null;
    }

    /** Whether this Repairer has room for `tool` and can find materials for it. */
    public boolean canTake(ServerLevel level, net.minecraft.world.item.ItemStack tool) {
        return hasFreeSlot() && hasMaterial(level, tool, workChest(level));
    }

    /** Takes the tool in the fellow's slot, marked to be returned to that fellow. */
    public void takeFrom(AbstractModAllay mate, int slot) {
        // Nothing moves unless canTake finds a free slot and materials.
        if (!(allay.level() instanceof ServerLevel level) || !canTake(level, mate.getBackpack().getItem(slot))) {
            return;
        }
        net.minecraft.world.item.ItemStack tool = mate.getBackpack().removeItemNoUpdate(slot);
        mate.getBackpack().setChanged();
        CompoundTag mark = new CompoundTag();
        mark.store("Return", UUIDUtil.CODEC, mate.getUUID());
        setMark(tool, mark);
        allay.getBackpack().addItem(tool); // canTake proved the room
        mate.triggerAnim("movement", "interact3");
        allay.triggerAnim("movement", "pickup");
        allay.report(net.minecraft.network.chat.Component.translatable(
                "message.allayfolks.repair_took", allay.getDisplayName(), tool.getHoverName(),
                mate.getDisplayName()));
    }

    /** Flies to a fellow, takes a worn-out piece from its backpack, then plans its materials. */
    private boolean tickTakeFromFellow(ServerLevel level) {
        AbstractModAllay mate = fellow(level);
        if (mate == null || ++stageTicks > GIVE_UP_TICKS) {
            resetWork();
            return false;
        }
        allay.getLookControl().setLookAt(mate);
        if (allay.distanceTo(mate) > HAND_OVER_DISTANCE) {
            flyTo(besideOf(mate));
            return true;
        }
        stopMoving();
        for (int i = 0; i < mate.getBackpack().getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = mate.getBackpack().getItem(i);
            if (isWornOut(stack) && hasFreeSlot() && hasMaterial(level, stack, workChest(level))) {
                net.minecraft.world.item.ItemStack tool = mate.getBackpack().removeItemNoUpdate(i);
                mate.getBackpack().setChanged();
                CompoundTag mark = new CompoundTag();
                mark.store("Return", UUIDUtil.CODEC, mate.getUUID());
                setMark(tool, mark);
                allay.getBackpack().addItem(tool); // room proven just above
                mate.triggerAnim("movement", "interact1");
                allay.triggerAnim("movement", "pickup");
                allay.report(net.minecraft.network.chat.Component.translatable(
                        "message.allayfolks.repair_took", allay.getDisplayName(),
                        tool.getHoverName(), mate.getDisplayName()));
                fellow = null;
                // Fetch materials or head for the anvil, else go idle.
                return planMaterials(level, tool) || go(Stage.IDLE);
            }
        }
        resetWork(); // nothing worn out left to take
        return false;
    }

    /**
     * Brings finished gear back to the fellow it came from. If the fellow can't be reached
     * in time, the piece is stored unmarked instead.
     */
    private boolean tickReturn(ServerLevel level) {
        int slot = slotWhere(RepairerJob::isDoneForAnother);
        if (slot < 0) { resetWork(); return false; }
        SimpleContainer stash = allay.getBackpack();
        AbstractModAllay mate = fellow(level);
        // Up to 300 ticks (15 seconds) to hand over. After that, or with no fellow, the piece is
        // stored unmarked.
        if (mate == null || ++stageTicks > 300) {
            // Nobody to give it to: store it.
            net.minecraft.world.item.ItemStack item = stash.removeItemNoUpdate(slot);
            clearMark(item);
            stash.setItem(slot, store(item));
            stash.setChanged();
            resetWork();
            return false;
        }
        net.minecraft.world.item.ItemStack held = stash.getItem(slot);
        carry(held); // it is carried over visibly
        allay.getLookControl().setLookAt(mate);
        if (allay.distanceTo(mate) > HAND_OVER_DISTANCE) {
            flyTo(besideOf(mate));
            return true;
        }
        stopMoving();
        // A copy is offered, so the backpack's piece is removed only once the fellow takes all of
        // it.
        net.minecraft.world.item.ItemStack item = stash.getItem(slot).copy();
        clearMark(item);
        net.minecraft.world.item.ItemStack left = mate.getBackpack().addItem(item);
        if (left.isEmpty()) {
            stash.setItem(slot, net.minecraft.world.item.ItemStack.EMPTY);
            stash.setChanged();
            mate.getBackpack().setChanged();
            mate.triggerAnim("movement", "interact3");
            allay.triggerAnim("movement", "interact1");
            allay.report(net.minecraft.network.chat.Component.translatable(
                    "message.allayfolks.repair_gave", allay.getDisplayName(),
                    item.getHoverName(), mate.getDisplayName()));
        } else {
            // No room in the fellow's backpack: store it instead.
            net.minecraft.world.item.ItemStack kept = stash.removeItemNoUpdate(slot);
            clearMark(kept);
            stash.setItem(slot, store(kept));
        }
        resetWork();
        // A rest follows each hand-over.
        restTicks = REST_TICKS;
        return true;
    }

    /** A spot next to a fellow worker, on our side of it. */
    private net.minecraft.world.phys.Vec3 besideOf(AbstractModAllay mate) {
        net.minecraft.world.phys.Vec3 at = mate.position();
        net.minecraft.world.phys.Vec3 away = allay.position().subtract(at);
        // The spot is 0.9 blocks from the fellow, toward us. When the two overlap within 0.01, it
        // is the fellow's own position.
        return away.lengthSqr() < 1.0E-4 ? at : at.add(away.normalize().scale(0.9));
    }

    /**
     * The next piece to work: one under repair, then one taken from a fellow, then own
     * worn gear, the latter two only with materials on hand.
     */
    private int nextWorkpiece() {
        int slot = slotWhere(RepairerJob::isUnderRepair);
        if (slot >= 0) return slot;
        // A taken or own piece is only worked with materials on hand; a started repair needs none.
        slot = slotWhere(s -> isTakenNotStarted(s) && materialsOnHand(s) > 0);
        if (slot >= 0) return slot;
        return slotWhere(s -> needsMending(s) && markOf(s) == null && materialsOnHand(s) > 0);
    }

    private boolean tickToAnvil(ServerLevel level, BlockPos anvil) {
        int slot = nextWorkpiece();
        if (slot >= 0 && ++stageTicks <= GIVE_UP_TICKS) {
            carry(allay.getBackpack().getItem(slot)); // carry the piece to the anvil
            if (spot == null) {
                spot = anvilSpot(level, anvil);
                if (spot == null) { resetWork(); return false; } // no side the body fits: try later
            }
            allay.getLookControl().setLookAt(net.minecraft.world.phys.Vec3.atCenterOf(anvil));
            // Within 1.2 blocks counts as arrived; holdAtAnvil glides the rest of the way.
            if (allay.position().distanceToSqr(spot) > GLIDE_IN * GLIDE_IN) {
                flyTo(spot);
                return true;
            }
            // Arrived: keep the chosen spot through the stage change.
            net.minecraft.world.phys.Vec3 spot = this.spot;
            go(Stage.AT_ANVIL);
            this.spot = spot;
            return true;
        }
        if (slot >= 0) skip(anvil); // took too long to reach it
        resetWork();
        return false;
    }

    private boolean tickAtAnvil(ServerLevel level, BlockPos anvil) {
        stopMoving();
        // Every 40 ticks. If no side fits now, the current spot is kept.
        if (allay.tickCount % RESPOT_TICKS == 0) { // re-pick the side now and then
            net.minecraft.world.phys.Vec3 better = anvilSpot(level, anvil);
            if (better != null) spot = better;
        }
        net.minecraft.world.phys.Vec3 top = net.minecraft.world.phys.Vec3.atBottomCenterOf(anvil)
                .add(0, Anvils.height(level, anvil), 0);
        holdAtAnvil(top);
        // A running moment owns the tick, and no smithing happens meanwhile.
        if (moment >= 0) return tickMoment(level, anvil, top);
        int slot = slotWhere(RepairerJob::isUnderRepair);
        if (slot < 0) {
            // With nothing left to work, the job resets.
            int next = nextWorkpiece();
            if (next < 0) { resetWork(); return false; }
            // Start the line-up; the repair starts when the piece is laid on the anvil.
            net.minecraft.world.item.ItemStack tool = allay.getBackpack().getItem(next).copyWithCount(1);
            // The piece leaves the grip for the line-up, which holds it through setSmeltItem.
            carry(net.minecraft.world.item.ItemStack.EMPTY); // out of the grip, onto the stand
            startMoment(0, tool);
            return true;
        }
        carry(net.minecraft.world.item.ItemStack.EMPTY); // now it's work at the stand, not carried
        shownAnvil = anvil;
        // Keep the shown swing in step with phaseTicks.
        int seen = (int) (level.getGameTime() - (long) allay.smithTicks(0.0F));
        if (phaseLeft > 0 && (int) level.getGameTime() - seen != phaseTicks) {
            allay.setSmithSince((int) level.getGameTime() - phaseTicks);
        }
        // phaseLeft is 0 after resetWork, so the first smithing tick picks a phase. Coming from
        // SMITH_REST, that is a new set of blows.
        if (phaseLeft-- <= 0) nextPhase(level);
        // swing counts from 0 in each phase, because nextPhase zeroes phaseTicks.
        int swing = phaseTicks++ - 0;
        tickHeat(level, swing);
        // The adjust turns the stock once, with a chain sound.
        if (smithStyle == SMITH_ADJUST && swing == ADJUST_TURN_TICK) {
            allay.setRepairTurns(++turns);
            level.playSound(null, top.x, top.y + ANVIL_TOP - 1, top.z,
                    SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.5f, 1.3f);
        }
        // Impacts fall at IMPACT_TICK and every SWING_TICKS after it. isBlow keeps the zero
        // entries of SWING_TICKS out of the modulo. Heavy strikes at 45, 97, 149 and so on, ten
        // times in a 520-tick set.
        if (isBlow(smithStyle) && swing >= 0
                && swing % SWING_TICKS[smithStyle] == IMPACT_TICK[smithStyle]) {
            strike(level, anvil, smithStyle);
        }
        return true;
    }

    /** Whether the stock is under the lava at this tick of a dip. */
    public static boolean underLava(int style, float ticks) {
        // Under the lava from tick 6 up to, but not including, tick 38.
        return style == SMITH_DIP && ticks >= DIP_UNDER
                && ticks < DIP_SURFACES;
    }

    /** Whether the stock is held in the tongs at this tick of a style. */
    public static boolean inTongs(int style, float ticks) {
        // && binds before ||. Heat holds the stock only from GRAB_AT on, and the put only before
        // PUT_AT. Carry and dip hold it throughout.
        return style == SMITH_HEAT && ticks >= GRAB_AT
                || style == SMITH_CARRY || style == SMITH_DIP
                || (style == SMITH_PUT && ticks < PUT_AT);
    }

    /**
     * The nearest free spot around the anvil, on a sturdy floor, for a lava pot; a change
     * of level costs extra.
     */
    private @Nullable BlockPos findPot(ServerLevel level, BlockPos anvil) {
        net.minecraft.world.phys.Vec3 from = spot != null ? spot : allay.position();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Searches 2 blocks around across, from 2 below to 1 above the anvil.
        for (BlockPos pos : BlockPos.betweenClosed(anvil.offset(-2, -2, -2), anvil.offset(2, 1, 2))) {
            if (pos.equals(anvil) || !level.getBlockState(pos).canBeReplaced()
                    || !level.getFluidState(pos).isEmpty()
                    || !level.getBlockState(pos.below()).isFaceSturdy(
                            level, pos.below(), Direction.UP)) continue;
            // The distance is horizontal only, both points at the pot's height, plus 0.5 per level
            // apart. One block up costs 0.5 extra.
            double distance = net.minecraft.world.phys.Vec3.atBottomCenterOf(pos)
                    .distanceToSqr(from.x, pos.getY(), from.z)
                    + Math.abs(pos.getY() - anvil.getY()) * 0.5;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos.immutable();
            }
        }
        return best;
    }

    /** Places or removes the lava pot, with a puff and a bucket sound. */
    private void setPot(ServerLevel level, @Nullable BlockPos pos) {
        // With null, the current pot gets the effects. The emptying sound plays on placing and the
        // filling sound on taking away. Nothing plays if there is no pot.
        BlockPos at = pos != null ? pos : pot;
        if (at != null) {
            net.minecraft.world.phys.Vec3 c = net.minecraft.world.phys.Vec3.atBottomCenterOf(at);
            level.sendParticles(ParticleTypes.POOF, c.x, c.y + 0.3, c.z, 22, 0.3, 0.2, 0.3, 0.04);
            level.sendParticles(ParticleTypes.CLOUD, c.x, c.y + 0.2, c.z, 6, 0.25, 0.1, 0.25, 0.02);
            level.playSound(null, c.x, c.y, c.z,
                    pos != null ? SoundEvents.BUCKET_EMPTY_LAVA : SoundEvents.BUCKET_FILL_LAVA,
                    SoundSource.BLOCKS, 0.5f, 1.3f);
        }
        pot = pos;
        allay.setRepairPot(pos);
    }

    /** Where the body hovers over the pot for the dip, turned with its yaw. */
    private net.minecraft.world.phys.Vec3 potHover() {
        // The lava surface is taken as 0.595 above the bottom of the pot block, the same point
        // tickHeat uses.
        net.minecraft.world.phys.Vec3 lava = net.minecraft.world.phys.Vec3.atBottomCenterOf(pot)
                .add(0, 0.595, 0);
        double rad = Math.toRadians(anvilYaw);
        // The offset turns with anvilYaw. At yaw 0 the body sits at the lava point plus (-0.066,
        // 0.044, -0.219).
        return lava.add(Math.sin(rad) * DIP_FORWARD - Math.cos(rad) * DIP_LEFT, -DIP_UP,
                -Math.cos(rad) * DIP_FORWARD - Math.sin(rad) * DIP_LEFT);
    }

    /** Ends the carry once its goal is reached, and plays the dip's lava effects. */
    private void tickHeat(ServerLevel level, int t) {
        if (smithStyle == SMITH_CARRY) {
            net.minecraft.world.phys.Vec3 goal = toPot && pot != null ? potHover() : spot;
            // Within 0.03 blocks (0.03 squared is 9.0E-4) the carry ends early. Otherwise it ends
            // when CARRY_GIVE_UP_TICKS run out.
            if (goal != null && allay.position().distanceToSqr(goal) < 9.0E-4) {
                phaseLeft = 0;
            }
            return;
        }
        if (smithStyle == SMITH_DIP && pot != null) {
            net.minecraft.world.phys.Vec3 lava = net.minecraft.world.phys.Vec3.atBottomCenterOf(pot)
                    .add(0, 0.595, 0);
            if (t == DIP_UNDER) {
                level.playSound(null, lava.x, lava.y, lava.z, SoundEvents.LAVA_EXTINGUISH,
                        SoundSource.BLOCKS, 0.4f, 1.6f);
                level.sendParticles(ParticleTypes.LAVA, lava.x, lava.y, lava.z,
                        4, 0.08, 0.02, 0.08, 0);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, lava.x, lava.y + 0.1, lava.z,
                        4, 0.08, 0.05, 0.08, 0.01);
            } else if (t > DIP_IN && t < DIP_OUT && (t - DIP_IN) % 5 == 0) {
                // Lava drips at ticks 15, 20, 25 and 30, and pops at 20 and 30.
                level.sendParticles(ParticleTypes.LAVA, lava.x, lava.y, lava.z, 1, 0.1, 0, 0.1, 0);
                if ((t - DIP_IN) % 10 == 0) {
                    level.playSound(null, lava.x, lava.y, lava.z, SoundEvents.LAVA_POP,
                            SoundSource.BLOCKS, 0.5f, 1.2f);
                }
            } else if (t == DIP_OUT) {
                level.sendParticles(ParticleTypes.DRIPPING_LAVA, lava.x, lava.y + 0.2, lava.z,
                        4, 0.05, 0.05, 0.05, 0);
                // The stock stays hot for HOT_TICKS from the moment it leaves the lava.
                allay.setRepairHotTill((int) level.getGameTime() + HOT_TICKS); // out of the lava, it stays hot a while
            }
            return;
        }
    }

    /** Styles whose swing strikes the anvil. */
    public static boolean isBlow(int style) {
        // && binds before ||: styles 1-4, or toss. The stretch (5) sits between them but is no
        // blow.
        return style >= SMITH_HEAVY && style <= SMITH_SPIN || style == SMITH_TOSS;
    }

    /** Blow styles for a set, with their weights. */
    private static final int[] SET_STYLES = {SMITH_HEAVY, SMITH_TAPS, SMITH_LEAP,
            SMITH_SPIN, SMITH_TOSS};
    private static final int[] SET_WEIGHTS = {35, 25, 14, 13, 13};

    /**
     * Picks the phase after the one just ended. A set of blows leads to a heat run (one in four,
     * when a pot spot is found) or an adjust. An adjust leads to a flourish half the time. Heat is
     * followed by a carry, then a dip, then a carry back, then the put. Anything else, including
     * rest, a flourish, a plain adjust and the put, starts a new set of blows.
     */
    private void nextPhase(ServerLevel level) {
        RandomSource random = level.getRandom();
        if (isBlow(smithStyle)) {
            lastSet = smithStyle;
            // After a set, one in four times the stock goes to a lava pot to reheat,
            // if a spot for one is found near the anvil.
            BlockPos found = random.nextFloat() < 0.25f && shownAnvil != null
                    ? findPot(level, shownAnvil) : null;
            // A pot is only looked for while an anvil is shown, and only one in four times.
            if (found != null) {
                setPot(level, found);
                smithStyle = SMITH_HEAT;
                phaseLeft = GRAB_TICKS;
            } else { // otherwise adjust the stock on the anvil
                smithStyle = SMITH_ADJUST;
                phaseLeft = ADJUST_TICKS;
            }
        } else if (smithStyle == SMITH_ADJUST && random.nextFloat() < 0.5f) {
            // Half the time an adjust is followed by a flourish.
            smithStyle = random.nextBoolean() ? SMITH_STRETCH : SMITH_TWIRL;
            phaseLeft = (smithStyle == SMITH_STRETCH ? STRETCH_TICKS : TWIRL_TICKS);
        } else if (smithStyle == SMITH_HEAT || smithStyle == SMITH_DIP) {
            // After the grab, carry to the pot; after the dip, carry back.
            toPot = smithStyle == SMITH_HEAT;
            smithStyle = SMITH_CARRY;
            phaseLeft = CARRY_GIVE_UP_TICKS;
        } else if (smithStyle == SMITH_CARRY) {
            // A carry toward the pot dips only while the pot is still there. Every other carry
            // ends in the put, which takes the pot away.
            smithStyle = toPot && pot != null ? SMITH_DIP : SMITH_PUT;
            phaseLeft = smithStyle == SMITH_DIP ? DIP_TICKS : PUT_TICKS;
            if (smithStyle == SMITH_PUT) setPot(level, null); // the pot is put away
        } else {
            // A new set of blows, weighted, never the last set's style.
            int total = 0;
            for (int i = 0; i < SET_STYLES.length; i++) {
                total += SET_STYLES[i] == lastSet ? 0 : SET_WEIGHTS[i];
            }
            // total is 100 less the last set's weight, so it is never zero. Example: after heavy,
            // total is 65. Picks 0-24 give taps, 25-38 leap, 39-51 spin and 52-64 toss.
            int pick = random.nextInt(total);
            for (int i = 0; i < SET_STYLES.length; i++) {
                if (SET_STYLES[i] == lastSet) continue;
                if ((pick -= SET_WEIGHTS[i]) < 0) { smithStyle = SET_STYLES[i]; break; }
            }
            // A set runs ten whole swings, e.g. 10 * 28 = 280 ticks of taps.
            phaseLeft = SET_BLOWS * SWING_TICKS[smithStyle];
        }
        phaseTicks = 0;
        allay.setSmithSince((int) level.getGameTime());
    }

    private void strike(ServerLevel level, BlockPos anvil, int style) {
        net.minecraft.world.phys.Vec3 top = net.minecraft.world.phys.Vec3.atBottomCenterOf(anvil)
                .add(0, Anvils.height(level, anvil) - 1 + ANVIL_TOP, 0);
        // Taps 0.5, heavy 1.0, leap, spin and toss 1.8, plus 0.6 on hot stock. Volume is 0.2 +
        // 0.12 * power, e.g. 0.32 for a cold heavy blow.
        float power = style == SMITH_TAPS ? 0.5f : style == SMITH_HEAVY ? 1.0f : 1.8f;
        if (allay.isRepairHot()) power += 0.6f; // hot stock rings harder
        float pitch = (style == SMITH_TAPS ? 1.7f : style == SMITH_HEAVY ? 1.35f : 1.15f)
                + level.getRandom().nextFloat() * 0.1f;
        level.playSound(null, top.x, top.y, top.z, SoundEvents.ANVIL_LAND,
                SoundSource.BLOCKS, 0.2f + 0.12f * power, pitch);
        // The flash shows only at power 1 and over: a cold tap never shows it, a hot tap (1.1)
        // does. Crit counts run 11 for a tap, 16 for a heavy blow and 24 at 1.8.
        if (power >= 1.0f) level.sendParticles(ModParticles.SMITH_FLASH.get(),
                top.x, top.y + 0.05, top.z, 1, 0, 0, 0, 0);
        // Density scales with power: a heavy blow throws many, a tap throws a few.
        level.sendParticles(ParticleTypes.CRIT, top.x, top.y, top.z,
                Math.round(6 + 10 * power), 0.1, 0.02, 0.1, 0.25 + 0.15 * power);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, top.x, top.y, top.z,
                Math.round(3 * power), 0.08, 0.02, 0.08, 0.3 * power);
        level.sendParticles(ParticleTypes.TRIAL_SPAWNER_DETECTED_PLAYER, top.x, top.y, top.z,
                Math.round(4 * power), 0.12, 0.03, 0.12, 0.03);
    }

    /**
     * Uses materials from the backpack to start a timed repair of the item in the slot,
     * and tells the owner; false if no materials were found.
     */
    private boolean startRepair(ServerLevel level, int slot) {
        SimpleContainer stash = allay.getBackpack();
        net.minecraft.world.item.ItemStack item = stash.getItem(slot);
        int needed = materialsNeeded(item);
        int took = 0;
        net.minecraft.world.item.ItemStack used = net.minecraft.world.item.ItemStack.EMPTY;
        // The piece's own slot is skipped, and material is taken stack by stack until needed is
        // reached.
        for (int i = 0; i < stash.getContainerSize() && took < needed; i++) {
            net.minecraft.world.item.ItemStack stack = stash.getItem(i);
            if (i == slot || !mends(item, stack)) continue;
            int n = Math.min(needed - took, stack.getCount());
            // The last material stack used sets the time factor.
            used = stack.copyWithCount(1);
            stack.shrink(n);
            took += n;
        }
        // No material taken means no repair; the line-up then resets the work.
        if (took == 0) return false;
        int from = item.getDamageValue();
        // To never drops below 0. Example: damage 1000 with 2 items at 781 each gives 0.
        int to = Math.max(0, from - took * stepOf(item));
        long now = AllayRepairs.now(level.getServer());
        long ticks = repairTicks(item, used, took);
        CompoundTag old = markOf(item);
        CompoundTag mark = new CompoundTag();
        // A piece from a fellow keeps its Return id through the repair.
        if (old != null && old.read("Return", UUIDUtil.CODEC).isPresent()) {
            mark.store("Return", UUIDUtil.CODEC, old.read("Return", UUIDUtil.CODEC).orElse(null));
        }
        mark.putLong("Start", now);
        mark.putLong("DoneAt", now + ticks);
        mark.putInt("From", from);
        mark.putInt("To", to);
        mark.putInt("Last", from); // the damage last set by the repair
        setMark(item, mark);
        stash.setChanged();
        java.util.UUID owner = allay.getOwnerId();
        if (owner != null) {
            AllayRepairs.get(level.getServer()).start(allay.getUUID(), owner, allay.getDisplayName(),
                    item.getHoverName(), now + ticks, level.registryAccess());
            net.minecraft.network.chat.Component told = net.minecraft.network.chat.Component.translatable(
                    "message.allayfolks.repair_started", allay.getDisplayName(), item.getHoverName(),
                    timeText(ticks));
            allay.report(told);
            // Also on the owner's action bar, if online.
            net.minecraft.server.level.ServerPlayer player =
                    level.getServer().getPlayerList().getPlayer(owner);
            // The start message also goes to the owner's action bar when the owner is online.
            if (player != null) ActionBar.tell(player, told);
        }
        return true;
    }

    public @Nullable BlockPos anvil() { return anvil; }

    /** Whether each side of the anvil has room for the body, for debugging. */
    public String debugSides(ServerLevel level, BlockPos anvil) {
        StringBuilder out = new StringBuilder();
        net.minecraft.world.phys.Vec3 top = net.minecraft.world.phys.Vec3.atBottomCenterOf(anvil)
                .add(0, Anvils.height(level, anvil) - 1 + ANVIL_TOP, 0);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            var spot = top.add(side.getStepX() * IMPACT_FORWARD, -IMPACT_UP, side.getStepZ() * IMPACT_FORWARD);
            out.append(side).append(roomForBody(level, spot) ? " room " : " NO ");
        }
        return out.toString();
    }
    public String debugState() {
        return stage + " anvil=" + anvil + " carried=" + carried
                + " rest=" + restTicks + " spot=" + spot + " ticks=" + stageTicks
                + " style=" + smithStyle + " moment=" + moment + "/" + momentTicks
                + " finished=" + lastSide;
    }
}
