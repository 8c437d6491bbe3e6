package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/**
 * Beekeeper work: picks a hive in the zone, fetches a bottle or shears, flies to a work spot at
 * its face and plays a timed harvest. It can also collect produce stored in a hive's item slots,
 * with no tool needed.
 */
public class BeekeeperJob extends AllayJob {
    private static final int SEARCH_TICKS = 40;
    private static final double FACE_GAP = 0.28;  // minimum clearance past the hive face
    private static final double HIVE_HOVER = 0.38; // hover height beside the entrance
    private static final double FACE_HONEY_Y = 0.71875;
    private static final double SETTLED = 0.20;   // close enough to the work spot to start
    private static final int SETTLE_TICKS = 20;

    /**
     * Flow is IDLE -> FETCH -> TO_HIVE -> AT_HIVE. Collect jobs skip FETCH because they need no
     * tool.
     */
    private enum Stage { IDLE, FETCH, TO_HIVE, AT_HIVE }

    // Beats, paced through JobPace.
    private static final int START_TICKS = JobPace.t(60);      // the opening before the smoker starts
    private static final int[] KNOCK_TICKS = JobPace.t(9, 14);
    private static final int[] PUFF_TICKS = JobPace.t(8, 14, 20);
    private static final int SMOKE_TICKS = JobPace.t(28);       // the puffs settle the bees
    private static final int FILLED_TICK = JobPace.t(26);      // bottle comes up full of honey
    private static final int FILL_TICKS = JobPace.t(29);        // honey finishes
    private static final int[] SNIP_TICKS = JobPace.t(11, 17);
    private static final int CUT_TICKS = JobPace.t(27);        // comb comes free of the hive
    // Each harvest ends with one of these finish animations and its length.
    public static final String[] HONEY_FINISHES = {"bee_honey_taste", "bee_honey_sticky", "bee_honey_sip", "bee_honey_hug"};
    private static final int[] HONEY_FINISH_TICKS = JobPace.t(23, 43, 65, 44);
    public static final String[] COMB_FINISHES = {"bee_comb_proud", "bee_comb_stretch", "bee_comb_tug", "bee_comb_drip"};
    private static final int[] COMB_FINISH_TICKS = JobPace.t(29, 51, 81, 51);
    // Beats within the finish animations (offsets from their own start).
    private static final int STICKY_FLICK = JobPace.t(18);        // the bottle tips - chunk glides out
    private static final int[] SIP_GULPS = JobPace.t(24, 28, 32);  // triple swallow
    private static final int STRETCH_SNAP = JobPace.t(17);        // the bridge parts
    private static final int TUG_SNAP = JobPace.t(42);            // the comb breaks free
    private static final int DRIP_LAND = JobPace.t(22);           // the drop lands
    /** Ticks at the hive until the honey is taken in a honey harvest. */
    public static final int HONEY_HARVEST_TICKS = START_TICKS + SMOKE_TICKS + FILLED_TICK;
    /** Ticks at the hive until the comb is taken in a comb harvest. */
    public static final int COMB_HARVEST_TICKS = START_TICKS + SMOKE_TICKS + CUT_TICKS;
    /** Ticks at the hive for a whole harvest, finish included. */
    public static final int HONEY_TICKS = START_TICKS + SMOKE_TICKS + FILL_TICKS + JobPace.t(23);
    public static final int COMB_TICKS = START_TICKS + SMOKE_TICKS + CUT_TICKS + JobPace.t(29);
    /** Glass bottles are the beekeeper's tool. */
    public static boolean isBeekeeperTool(ItemStack stack) {
        return stack.is(Items.GLASS_BOTTLE);
    }

    @Override
    public boolean isTool(ItemStack stack) {
        return isBeekeeperTool(stack);
    }

    private final BeekeeperSettings settings = new BeekeeperSettings();

    @Override
    public BeekeeperSettings settings() {
        return settings;
    }
    private static final Predicate<ItemStack> BOTTLE = stack -> stack.is(Items.GLASS_BOTTLE);
    /**
     * Shears count only while not worn out, so a nearly broken pair is never fetched.
     */
    private static final Predicate<ItemStack> SHEARS = stack -> ShepherdJob.isShepherdTool(stack) && !isWornOut(stack);

    private BeekeeperJob.Stage stage = BeekeeperJob.Stage.IDLE;
    @Nullable private BlockPos hive;
    @Nullable private Vec3 spot;
    private boolean withShears;
    private boolean collect;
    private int stageTicks;
    /**
     * -1 means the timeline at the hive has not started yet. Tick 0 is the start animation.
     */
    private int workTick = -1;
    private boolean done;
    // The finished harvest waits here while the finish animation plays out.
    private List<ItemStack> pending = List.of();
    private int searchCooldown;
    private int harvests;
    /** Index of the finish to play, into HONEY_FINISHES or COMB_FINISHES.
     *  Can be forced via {@link #finishForTests}. */
    private int finish;
    private String lastFinish = "";
    /**
     * -1 means the finish is picked at random. Any other value is clamped to the last finish.
     */
    private int finishFor = -1;

    public BeekeeperJob(AbstractModAllay allay) {
        super(allay);
    }

    @Override
    public String id() {
        return "beekeeper";
    }

    @Override
    protected String saveTag() {
        return "Beekeeper";
    }

    public int harvests() {
        return harvests;
    }

    /** The animation the current/last harvest finished with. */
    public String lastFinish() {
        return lastFinish;
    }

    /** Forces which finish plays, for tests. */
    public void finishForTests(int finish) {
        this.finishFor = finish;
    }

    @Override
    protected void resetWork() {
        stage = BeekeeperJob.Stage.IDLE;
        hive = null;
        spot = null;
        stageTicks = 0;
        workTick = -1;
        done = false;
        collect = false;
        allay.setPouring(AbstractModAllay.POURING_NOT);
        // Aborted mid-animation: the finished harvest still belongs to the allay -
        // carry it to the chest.
        if (!pending.isEmpty()) {
            // The field is emptied before the handover so the load is carried only once.
            var load = pending;
            pending = List.of();
            takeLoad(load);
        }
    }

    @Override
    @Nullable
    protected String takeLoadAnimation() {
        return null; // no extra animation when taking the load
    }

    private void giveUp() {
        resetWork();
        returnSupplies();
    }

    @Override
    protected boolean tickWork(ServerLevel level) {
        // Checked every tick: losing the tool mid-job abandons the hive and returns supplies.
        if (!holdsTool()) {
            giveUp();
            return false;
        }
        // The cooldown runs down every tick, even while busy, so a search can follow a finished
        // job at once.
        if (searchCooldown > 0) {
            searchCooldown--;
        }

        if (stage == BeekeeperJob.Stage.IDLE) {
            if (searchCooldown > 0) {
                return false;
            }
            // Set before the chest and hive checks, so a failed search also waits SEARCH_TICKS
            // before the next try.
            searchCooldown = SEARCH_TICKS;
            if (!hasChestWithRoom(level)) {
                return false;
            }
            if (!pickHive(level)) {
                return false;
            }
        }

        // Re-check on site: another Allay may have gathered our hive meanwhile.
        if (hive == null || (!done && (collect ? !hasProduce(level, hive) : !isFull(level, hive)))) {
            giveUp();
            return false;
        }

        switch (stage) {
            case FETCH -> {
                var fetched = fetch(level, List.of(new AllayJob.Want(withShears ? SHEARS : BOTTLE, 1)));
                if (fetched == AllayJob.Fetch.FAILED) {
                    giveUp();
                    return false;
                }
                if (fetched == AllayJob.Fetch.DONE) {
                    stage = BeekeeperJob.Stage.TO_HIVE;
                    stageTicks = 0;
                }
                return true;
            }
            case TO_HIVE -> {
                // Over 300 ticks on the way: the hive is skipped so the next search does not pick
                // it straight away.
                if (++stageTicks > GIVE_UP_TICKS) {
                    skip(hive);
                    giveUp();
                    return false;
                }
                lookWhileMoving(spot, hive, Vec3.atCenterOf(hive));
                if (!isAt(spot)) {
                    moveOn(spot, hive);
                    return true;
                }
                stage = BeekeeperJob.Stage.AT_HIVE;
                stageTicks = 0;
                workTick = -1;
                return true;
            }
            case AT_HIVE -> {
                return tickAtHive(level);
            }
        }
        return false;
    }

    private boolean tickAtHive(ServerLevel level) {
        Vec3 face = faceCentre(level);
        // Keep facing the hive and holding the work spot.
        lookWhileMoving(spot, hive, new Vec3(face.x, allay.getEyeY(), face.z));
        moveOn(spot, hive);
        stageTicks++;
        // Timeline: knock -> smoke -> fill or cut -> the harvest-end finish.
        if (workTick < 0) {
            // Start only once she has settled at the spot, or after waiting long enough.
            double off = allay.position().distanceToSqr(spot);
            // Work starts when she is within SETTLED (0.2, squared 0.04) of the spot. After 60
            // ticks, within 0.3 (squared 0.09) is enough. From 120 ticks on, it starts regardless.
            if (off > SETTLED * SETTLED && (stageTicks < 60 || !(off < 0.09)) && stageTicks < 120) {
                return true;
            }
            workTick = 0;
            allay.setPouring(6);
            allay.triggerAnim("bee_once", "bee_start");
            moveBlock(hive, "bee_start");
            int count = (withShears || collect) ? COMB_FINISHES.length : HONEY_FINISHES.length;
            // Collect jobs and shears play comb finishes, bottles play honey finishes. Both lists
            // have four entries.
            finish = finishFor >= 0 ? Math.min(finishFor, count - 1) : allay.getRandom().nextInt(count);
        }
        // t is read before the increment, so the first tick of work is t = 0.
        int t = workTick++;
        if (collect) {
            return tickCollect(level, t);
        }
        for (int knock : KNOCK_TICKS) {
            if (t == knock) {
                level.playSound(null, hive, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.4f, 1.4f);
            }
        }
        if (t == JobPace.t(24)) {
            level.playSound(null, hive, SoundEvents.BEE_LOOP, SoundSource.BLOCKS, 0.4f, 1.1f);
        }

        if (t == START_TICKS) {
            allay.triggerAnim("bee_once", "bee_smoke"); // the Allay sets off the smoker
            moveBlock(hive, "bee_smoke");
        }
        // s is negative until the smoker starts, so no puff matches before START_TICKS.
        int s = t - START_TICKS;
        for (int puff : PUFF_TICKS) {
            if (s == puff) {
                level.playSound(null, hive, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.15f, 1.8f);
                level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        face.x, face.y + 0.2, face.z, 1, 0.10, 0.05, 0.10, 0.005);
                level.sendParticles(ParticleTypes.SMOKE,
                        face.x, face.y + 0.2, face.z, 6, 0.15, 0.10, 0.15, 0.01);
            }
        }

        if (s == SMOKE_TICKS) {
            // Smoking done: cut the comb or fill the bottle.
            allay.triggerAnim("bee_once", withShears ? "bee_cut" : "bee_fill");
            level.playSound(null, hive, SoundEvents.BEEHIVE_WORK, SoundSource.BLOCKS, 0.6f, 1.2f);
        }

        // u counts from the end of smoking. The cut or fill beats below are offsets on it.
        int u = s - SMOKE_TICKS;
        if (withShears) { // Shears: snip sounds while cutting
            for (int snip : SNIP_TICKS) {
                if (u == snip) {
                    level.playSound(null, hive, SoundEvents.SHEEP_SHEAR, SoundSource.BLOCKS, 0.5f, 1.4f);
                }
            }
        }
        int harvestAt = withShears ? CUT_TICKS : FILLED_TICK;
        // The harvest is taken at this beat only. Failure means the hive emptied or the tool left
        // the supplies.
        if (u == harvestAt && !harvest(level)) {
            giveUp(); // the hive was emptied or the supply is gone
            return false;
        }
        // Honey drips every third tick for JobPace.t(12) ticks after the harvest.
        if (u > harvestAt && u < harvestAt + JobPace.t(12) && u % 3 == 0) {
            level.sendParticles(ParticleTypes.FALLING_HONEY,
                    face.x, face.y - 0.10, face.z, 1, 0.15, 0.05, 0.15, 0.0);
        }
        // The finish animation starts once the cut or fill is done.
        int finishAt = withShears ? CUT_TICKS : FILL_TICKS;
        String[] finishes = withShears ? COMB_FINISHES : HONEY_FINISHES;
        if (u == finishAt) {
            lastFinish = finishes[finish];
            allay.triggerAnim("bee_once", lastFinish);
        }
        // ...its beats run off the finish's own clock...
        int f = u - finishAt;
        // Beats run only from f = 1, and every beat offset is positive.
        if (f > 0) {
            finishBeats(level, f);
        }
        // ...and once it has played, the load goes to the chest.
        if (f >= (withShears ? COMB_FINISH_TICKS : HONEY_FINISH_TICKS)[finish]) {
            // pending is taken first so that resetWork, inside giveUp, does not hand it over.
            // Supplies go back first, then the load is carried.
            var load = pending;
            pending = List.of();
            giveUp(); // clears the stage, then carries the load home
            takeLoad(load);
        }
        return true;
    }

    /** Collect mode: takes whatever the hive holds in its slots, then plays a comb
     *  finish before carrying it to the chest. */
    private boolean tickCollect(ServerLevel level, int t) {
        for (int knock : KNOCK_TICKS) {
            if (t == knock) {
                level.playSound(null, hive, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.4f, 1.4f);
            }
        }
        if (t == START_TICKS) {
            // Nothing taken means another worker emptied it first: the job ends.
            var got = takeProduce(level, hive);
            if (got.isEmpty()) {
                giveUp(); // nothing left to take
                return false;
            }
            level.playSound(null, hive, SoundEvents.BEEHIVE_WORK, SoundSource.BLOCKS, 0.6f, 1.2f);
            harvests++;
            AllayUnlocks.count(allay, "hives_harvested", 1);
            pending = got;
            done = true; // taken; the hive need not be re-checked
            lastFinish = COMB_FINISHES[finish];
            allay.triggerAnim("bee_once", lastFinish);
        }
        int f = t - START_TICKS;
        if (f > 0) {
            finishBeats(level, f);
        }
        if (f >= COMB_FINISH_TICKS[finish]) {
            var load = pending;
            pending = List.of();
            giveUp();
            takeLoad(load);
        }
        return true;
    }

    /** Hives that keep their produce in item slots: anything tagged or recognised
     *  as a beehive, or a registered block whose path names a hive or apiary,
     *  unless it is on the not-hives list. */
    public static boolean keepsProduce(BlockState state, @Nullable BlockEntity blockEntity) {
        if (state.is(NOT_HIVES)) return false;
        if (state.is(BlockTags.BEEHIVES) || state.is(HIVES) || blockEntity instanceof BeehiveBlockEntity) return true;
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.contains("hive") || path.contains("apiary");
    }

    @Nullable
    private static ItemSlots slotsOf(ServerLevel level, BlockPos pos) {
        // Any failure reading the slots counts as a block without slots.
        try {
            return ItemSlots.at(level, pos, null);
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean hasProduce(ServerLevel level, BlockPos pos) {
        var slots = slotsOf(level, pos);
        if (slots == null) return false;
        try {
            for (int s = 0; s < slots.getSlots(); s++) {
                // Probes with the true flag, while takeProduce makes the same call with false, so
                // finding produce takes nothing.
                if (!slots.extractItem(s, 64, true).isEmpty()) return true;
            }
        } catch (Throwable t) {
            return false;
        }
        return false;
    }

    private static List<ItemStack> takeProduce(ServerLevel level, BlockPos pos) {
        var slots = slotsOf(level, pos);
        List<ItemStack> got = new ArrayList<>();
        if (slots == null) return got;
        // At most 64 items in total across all slots. For example, slots of 40 and 40 yield 40,
        // then 24.
        int left = 64;
        try {
            for (int s = 0; s < slots.getSlots() && left > 0; s++) {
                var out = slots.extractItem(s, left, false);
                if (out.isEmpty()) continue;
                left -= out.getCount();
                boolean merged = false;
                for (var have : got) {
                    // Equal stacks merge only while the sum fits one stack. Otherwise the piece is
                    // kept as a new stack.
                    if (ItemStack.isSameItemSameComponents(have, out)
                            && have.getCount() + out.getCount() <= have.getMaxStackSize()) {
                        have.grow(out.getCount());
                        merged = true;
                        break;
                    }
                }
                if (!merged) got.add(out);
            }
        } catch (Throwable t) {
            // Keep whatever was taken so far.
        }
        return got;
    }

    /**
     * Fires the sounds and particles of the current finish animation at offset
     * {@code f} from its start; they play at the Allay.
     */
    private void finishBeats(ServerLevel level, int f) {
        Vec3 at = allay.position().add(0, 0.6, 0);
        String name = lastFinish;
        // Sticky: at the tip the chunk glides out with a wet slide.
        if (name.equals("bee_honey_sticky") && f == STICKY_FLICK) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.NEUTRAL, 0.5f, 1.4f);
            level.sendParticles(ParticleTypes.FALLING_HONEY, at.x, at.y + 0.2, at.z, 2, 0.2, 0.05, 0.2, 0.0);
        }
        // Sip: triple swallow.
        if (name.equals("bee_honey_sip")) {
            for (int gulp : SIP_GULPS) {
                if (f == gulp) {
                    level.playSound(null, at.x, at.y, at.z, SoundEvents.HONEY_DRINK, SoundSource.NEUTRAL, 0.5f, 1.2f);
                }
            }
        }
        // Hug: happy particles during the embrace.
        if (name.equals("bee_honey_hug") && f % JobPace.t(5) == 0 && f < JobPace.t(30)) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y + 0.3, at.z, 1, 0.25, 0.2, 0.25, 0.0);
        }
        // Stretch: the bridge parts with a wax snap.
        if (name.equals("bee_comb_stretch") && f == STRETCH_SNAP) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.HONEY_BLOCK_BREAK, SoundSource.NEUTRAL, 0.6f, 1.6f);
        }
        // Tug: an angry buzz while tugging, then the snap.
        if (name.equals("bee_comb_tug")) {
            if (f == JobPace.t(14)) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.BEE_LOOP_AGGRESSIVE, SoundSource.NEUTRAL, 0.4f, 1.3f);
            }
            if (f == TUG_SNAP) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.HONEY_BLOCK_BREAK, SoundSource.NEUTRAL, 0.6f, 1.3f);
            }
            if (f == JobPace.t(52)) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.BEE_POLLINATE, SoundSource.NEUTRAL, 0.6f, 1.2f);
            }
        }
        if (name.equals("bee_comb_drip") && f == DRIP_LAND) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.HONEY_BLOCK_FALL, SoundSource.NEUTRAL, 0.6f, 1.5f);
        }
    }

    /** The point on the hive's front face where she works; the block centre for
     *  hives without a facing. */
    private Vec3 faceCentre(ServerLevel level) {
        BlockState state = level.getBlockState(hive);
        Vec3 centre = Vec3.atCenterOf(hive);
        if (!state.hasProperty(BeehiveBlock.FACING)) return centre;
        Direction facing = state.getValue(BeehiveBlock.FACING);
        // Half a block out to the face and 0.21875 up. Facing north, the centre (x+0.5, y+0.5,
        // z+0.5) becomes (x+0.5, y+0.71875, z).
        return centre.add(facing.getStepX() * 0.5, 0.21875, facing.getStepZ() * 0.5);
    }

    /** Take the full load: one bottle → one honey bottle; shears → 3 honeycomb and
     *  the shears back unless they broke. Resets the level to the hive's minimum. */
    private boolean harvest(ServerLevel level) {
        BlockPos pos = hive;
        BlockState state = level.getBlockState(pos);
        var honey = honeyLevel(state);
        // Re-read at the beat itself, because the hive can change during the smoke.
        if (honey == null || !isFull(level, pos)) {
            return false; // not full any more
        }
        List<ItemStack> load;
        if (withShears) {
            var shears = useSupply(SHEARS, 1); // the hand's copy: wear it, carry it home
            if (shears.isEmpty()) return false;
            wear(level, allay, shears);
            level.playSound(null, pos, SoundEvents.BEEHIVE_SHEAR, SoundSource.BLOCKS, 1.0f, 1.0f);
            // The shears go home with the comb only if wear left the stack non-empty.
            load = shears.isEmpty()
                    ? List.of(new ItemStack(Items.HONEYCOMB, 3))
                    : List.of(new ItemStack(Items.HONEYCOMB, 3), shears);
        } else {
            if (useSupply(BOTTLE, 1).isEmpty()) return false;
            level.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 1.0f, 1.0f);
            load = List.of(new ItemStack(Items.HONEY_BOTTLE));
        }
        // The honey level drops to the property's lowest value, for the vanilla HONEY_LEVEL 5 ->
        // 0.
        level.setBlockAndUpdate(pos, state.setValue(honey, bottom(honey)));
        level.gameEvent(allay, GameEvent.BLOCK_CHANGE, pos);
        harvests++;
        AllayUnlocks.count(allay, "hives_harvested", 1);
        // The load waits until the finish animation has played.
        pending = load;
        done = true;
        return true;
    }

    /** Where a beekeeper stands to work a hive: in front of the hive's FACING
     *  face if that spot is free, otherwise any spot beside it. */
    @Nullable
    private Vec3 workSpot(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.hasProperty(BeehiveBlock.FACING)) {
            Direction facing = state.getValue(BeehiveBlock.FACING);
            // Keep at least FACE_GAP, or half her width, clear of the face.
            double gap = 0.5 + Math.max(FACE_GAP, allay.getBbWidth() / 2.0 + 0.01);
            Vec3 front = Vec3.atBottomCenterOf(pos).add(
                    facing.getStepX() * gap, HIVE_HOVER, facing.getStepZ() * gap);
            // The spot must be free and not claimed by another Allay. Otherwise any spot beside
            // the hive is tried.
            if (canOccupy(level, front) && !isTakenByAnotherAllay(level, front)) {
                return front;
            }
        }
        return spotBy(level, pos);
    }

    private boolean pickHive(ServerLevel level) {
        // Full hives are only worth a walk if the chest holds bottles (honey) or
        // shears (comb); collecting stored produce needs no tool.
        boolean bottles = !settings.skips("honey") && countInChest(level, BOTTLE) > 0;
        boolean combs = !settings.skips("comb");
        boolean shears = combs && countInChest(level, SHEARS) > 0;
        Set<BlockPos> taken = new HashSet<>();
        // Hives already claimed by fellow beekeepers are left out.
        for (BeekeeperJob mate : crewmates(BeekeeperJob.class)) {
            if (mate.hive != null) {
                taken.add(mate.hive);
            }
        }
        for (BlockPos pos : blockEntitiesInZone(level, be -> {
            BlockState st = be.getBlockState();
            // Full hives qualify only with a tool on hand. Stored produce qualifies only while
            // combs are not skipped.
            return ((bottles || shears) && isHive(st, be) && isFullOf(st))
                    || (combs && keepsProduce(st, be) && hasProduce(level, be.getBlockPos()));
        })) {
            if (taken.contains(pos)) {
                continue;
            }
            boolean full = (bottles || shears) && isFull(level, pos);
            // Harvesting a full hive needs no permission. Taking from a hive's slots needs chest
            // permission.
            if (!full && !ChestPermission.mayUse(level, pos, allay)) {
                continue; // no permission to take from it
            }
            Vec3 spot = workSpot(level, pos);
            if (spot == null) {
                skip(pos); // nowhere to stand
                continue;
            }
            hive = pos;
            this.spot = spot;
            collect = !full; // not full: collect what it holds instead
            // Bottles are preferred. Shears are used only when no bottle is available for honey.
            withShears = !bottles; // no bottles: use shears
            // Collect jobs go straight to the hive, since no tool is fetched.
            stage = collect ? BeekeeperJob.Stage.TO_HIVE : BeekeeperJob.Stage.FETCH;
            stageTicks = 0;
            return true;
        }
        return false;
    }

    // ---- Hive recognition ----
    // A hive is anything not on the not-hives list that has a honey level and is
    // tagged as a beehive or has a beehive block entity.
    private static final TagKey<Block> HIVES = BlockTags.create(
            Identifier.fromNamespaceAndPath("allayfolks", "beekeeper_hives"));
    private static final TagKey<Block> NOT_HIVES = BlockTags.create(
            Identifier.fromNamespaceAndPath("allayfolks", "not_beekeeper_hives"));

    /** Whether this block is a hive the beekeeper may harvest. */
    public static boolean isHive(BlockState state, @Nullable BlockEntity blockEntity) {
        if (state.is(NOT_HIVES)) return false; // the not-hives list beats everything
        if (honeyLevel(state) == null) return false; // no honey level, no harvest
        if (state.is(BlockTags.BEEHIVES) || state.is(HIVES)) return true;
        return blockEntity instanceof BeehiveBlockEntity;
    }

    /** The block's honey-level property, if it has one: the vanilla HONEY_LEVEL
     *  first, then the first integer property with honey in its name. */
    @Nullable
    public static IntegerProperty honeyLevel(BlockState state) {
        if (state.hasProperty(BeehiveBlock.HONEY_LEVEL)) {
            return BeehiveBlock.HONEY_LEVEL;
        }
        // Falls back to the first integer property whose name contains "honey", in any case.
        for (var property : state.getProperties()) {
            if (property instanceof IntegerProperty number
                    && property.getName().toLowerCase(Locale.ROOT).contains("honey")) {
                return number;
            }
        }
        return null;
    }

    /** The topmost allowed honey level, read from the property itself. */
    private static int top(IntegerProperty property) {
        // A property with no values can never be judged full.
        return property.getPossibleValues().stream().mapToInt(Integer::intValue).max()
                .orElse(Integer.MAX_VALUE);
    }

    /** The lowest allowed honey level, read from the property itself. */
    private static int bottom(IntegerProperty property) {
        return property.getPossibleValues().stream().mapToInt(Integer::intValue).min()
                .orElse(0);
    }

    public static boolean isFull(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return isHive(state, level.getBlockEntity(pos)) && isFullOf(state);
    }

    /** Full judged on the block state alone. */
    private static boolean isFullOf(BlockState state) {
        var honey = honeyLevel(state);
        // Full means at or above the property's highest value, whatever its range.
        return honey != null && state.getValue(honey) >= top(honey);
    }
}
