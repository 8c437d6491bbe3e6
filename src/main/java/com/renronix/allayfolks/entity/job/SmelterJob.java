/*
 * Runs an allay worker that tends furnace-like blocks in its zone by collecting their output,
 * loading empty ones with input and fuel, or refuelling ones that hold input. tickWork drives a
 * stage machine: IDLE searches through pickWork, FETCH gathers the wanted chest items, TO_FURNACE
 * flies to a work spot, and AT_FURNACE runs a timed sequence of animations, sounds and particles
 * before items move. pickWork and begin choose the furnace, spot, task and wants, and giveUp
 * resets that state and returns supplies. The loads map records when non-vanilla ovens were filled
 * so that watchMods can empty ones whose input stays unchanged. A static cache of recipe outputs
 * is shared by all instances until forgetOutputs clears it.
 */
package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public class SmelterJob extends AllayJob {

    /**
     * Ticks between idle searches; tickWork reloads searchCooldown with this after each search, so
     * a search that finds nothing is retried 40 ticks later.
     */
    private static final int SEARCH_TICKS = 40;

    /**
     * FACE_GAP is the least distance kept between the furnace face and the work spot; SETTLED is
     * the radius, in blocks, within which the allay counts as standing on its spot.
     */
    private static final double FACE_GAP = 0.22, SETTLED = 0.2;
    private static final int SETTLE_TICKS = 20;

    /**
     * IDLE searches for work, FETCH gathers wants from chests, TO_FURNACE flies to the spot, and
     * AT_FURNACE runs the timed work.
     */
    private enum Stage { IDLE, FETCH, TO_FURNACE, AT_FURNACE }
    /**
     * COLLECT empties the output, LOAD fills an empty oven with input and usually fuel, and FUEL
     * brings only fuel to an oven that has input but neither fuel nor fire.
     */
    private enum Task { COLLECT, LOAD, FUEL }

    /**
     * Peek, feed and strike timings are offsets from the start of their own phase; the peek phase
     * runs only when the oven is unlit at the start of work.
     */
    public static final int PEEK_TICKS = JobPace.t(47);
    private static final int[] PEEK_TAPS = JobPace.t(27, 30);
    /**
     * Third toss is when items enter an already lit oven; when lighting, insertion waits for
     * LIT_TICK.
     */
    private static final int[] TOSS_TICKS = JobPace.t(10, 19, 28);
    private static final int SECOND_ITEM_TICK = JobPace.t(20);
    public static final int FEED_TICKS = JobPace.t(40);
    private static final int STRIKE_A_TICK = JobPace.t(9), STRIKE_B_TICK = JobPace.t(24);
    public static final int LIT_TICK = JobPace.t(27);

    /**
     * Indexed by light, which is rolled out of 30: a roll of 0 gives 2 (1 in 30), rolls 1 to 5
     * give 1 (5 in 30), and the rest give 0.
     */
    public static final String[] LIGHTS = {"smelt_light_nap", "smelt_light_oops", "smelt_light_heart"};
    private static final int[] LIGHT_LENGTHS = JobPace.t(108, 151, 273);

    public static int lightTicks(int light) { return LIGHT_LENGTHS[light]; }

    public static final int LIGHT_TICKS = JobPace.t(108);
    /**
     * Variant cue ticks, counted from the start of the lighting phase like u in tickLighting.
     */
    private static final int NAP_POP = JobPace.t(82);
    private static final int OOPS_FIRE_FROM = JobPace.t(29), OOPS_FIRE_OUT = JobPace.t(138);
    private static final int HEART_HOP = JobPace.t(58), HEART_BONK = JobPace.t(202),
            HEART_IN = JobPace.t(214), HEART_FIST = JobPace.t(240);

    /**
     * Collecting plays the take animation first; the chosen finish starts at TAKE_TICKS.
     */
    private static final int GRAB_TICK = JobPace.t(12), TAKE_TICKS = JobPace.t(16);
    public static final String[] FINISHES = {"smelt_potato", "smelt_fan", "smelt_mirror", "smelt_sneeze"};
    private static final int[] FINISH_LENGTHS = JobPace.t(57, 60, 75, 74);
    private static final int MIRROR_GLINT = JobPace.t(32), SNEEZE_CHOO = JobPace.t(32);
    /**
     * Length of a collect using finish 0, the first entry of FINISH_LENGTHS.
     */
    public static final int COLLECT_TICKS = TAKE_TICKS + JobPace.t(57);

    public static int collectTicks(int finish) { return TAKE_TICKS + FINISH_LENGTHS[finish]; }

    /**
     * When zero or more, these replace the random light and finish rolls.
     */
    public static int lightForTests = -1, finishForTests = -1;
    /**
     * In TO_FURNACE, past this many ticks the allay may start work off its spot if the furnace is
     * reachable; past three times this the furnace is skipped.
     */
    private static final int REACH_ANYWAY_TICKS = 100;

    /**
     * A furnace still holding input is collected once its output reaches min(16, max stack size),
     * so an output that stacks to 1 qualifies at 1.
     */
    private static final int COLLECT_AT = 16;

    /**
     * Game ticks a non-vanilla oven's input may keep the same count with empty output before
     * watchMods distrusts it.
     */
    private static final int MOD_STUCK_TICKS = 1200;

    private SmelterJob.Stage stage = SmelterJob.Stage.IDLE;

    private SmelterJob.Task task = SmelterJob.Task.COLLECT;
    /**
     * Target block of the current job; null while idle.
     */
    @Nullable private BlockPos furnace;

    /**
     * Point where the allay stands while working at the furnace.
     */
    @Nullable private Vec3 spot;
    /**
     * Items the FETCH stage gathers from chests.
     */
    private List<AllayJob.Want> wants = List.of();
    /**
     * Ticks spent in the current stage; reset whenever the stage changes.
     */
    private int stageTicks;

    /**
     * Stays -1 until the allay has settled at the furnace; after that it counts ticks of the work
     * sequence.
     */
    private int workTick = -1;
    /**
     * True when the oven was unlit as work began, which adds the peek and lighting phases.
     */
    private boolean lighting;
    private int peekTicks;
    /**
     * Indices into LIGHTS and FINISHES, rolled again each time work starts.
     */
    private int light, finish;
    private String lastAnim = "";

    private int searchCooldown;

    /**
     * Per non-vanilla oven, held by this allay only: the game time at loading and the input count
     * then. Cleared on collection or by watchMods.
     */
    private final Map<BlockPos, long[]> loads = new HashMap<>();
    /**
     * Set when collecting from a distrusted oven, so its input is taken along with its output.
     */
    private boolean takingBack;

    public SmelterJob(AbstractModAllay allay) { super(allay); }

    public String lastAnim() { return lastAnim; }
    /**
     * Records the name for lastAnim, triggers it on the smelt_once controller, then passes the
     * furnace and name to moveBlock.
     */
    private void play(String anim) {
        lastAnim = anim;
        allay.triggerAnim("smelt_once", anim);

        moveBlock(furnace, anim);
    }

    /**
     * Flint and steel is the job tool; tickWork gives up as soon as the allay no longer holds it.
     */
    public static boolean isSmelterTool(ItemStack stack) {
        return stack.is(Items.FLINT_AND_STEEL);
    }

    @Override
    public boolean isTool(ItemStack stack) { return isSmelterTool(stack); }

    private final SmelterSettings settings = new SmelterSettings();

    @Override
    public SmelterSettings settings() { return settings; }

    @Override
    public String id() { return "smelter"; }

    @Override
    protected String saveTag() { return "Smelter"; }

    @Override
    protected void resetWork() {
        stage = SmelterJob.Stage.IDLE; furnace = null; spot = null; wants = List.of();
        stageTicks = 0; workTick = -1; lighting = false; takingBack = false;
        allay.setPouring(AbstractModAllay.POURING_NOT);

        allay.setSmeltItem(ItemStack.EMPTY);
    }

    @Override
    @Nullable
    protected String takeLoadAnimation() { return null; }

    /**
     * Resets before returning supplies, so the allay is idle when the items go back.
     */
    private void giveUp() { resetWork(); returnSupplies(); }

    @Override
    protected boolean tickWork(ServerLevel level) {
        if (!holdsTool()) { giveUp(); return false; }

        // The cooldown counts down on every tick, including during a job, so a search right after
        // a long job is not delayed.
        if (searchCooldown > 0) searchCooldown--;
        if (stage == SmelterJob.Stage.IDLE) {
            if (searchCooldown > 0) return false;
            searchCooldown = SEARCH_TICKS;
            // pickWork runs only when hasChestWithRoom succeeds.
            if (!hasChestWithRoom(level) || !pickWork(level)) return false;
        }

        // The oven is looked up again each tick, and the job is dropped once the lookup yields
        // null.
        Ovens.Oven oven = furnaceAt(level, furnace);
        if (oven == null) { giveUp(); return false; }

        switch (stage) {
            case FETCH -> {
                // fetch reports FAILED, DONE or still working; DONE sends the allay to the
                // furnace.
                Fetch fetched = fetch(level, wants);
                if (fetched == Fetch.FAILED) { giveUp(); return false; }
                if (fetched == Fetch.DONE) { stage = SmelterJob.Stage.TO_FURNACE; stageTicks = 0; }
                return true;
            }
            case TO_FURNACE -> {

                // After 300 ticks without starting, the furnace is skipped.
                if (++stageTicks > REACH_ANYWAY_TICKS * 3) { skip(furnace); giveUp(); return false; }
                lookWhileMoving(spot, furnace, Vec3.atCenterOf(furnace));
                // Keeps flying while off the spot; after 100 ticks it stops waiting if canReach
                // holds. At tick 101, off the spot but in reach, work starts.
                if (!isAt(spot) && (stageTicks <= REACH_ANYWAY_TICKS || !canReach(level, furnace))) {
                    moveOn(spot, furnace);
                    return true;
                }
                stage = SmelterJob.Stage.AT_FURNACE; stageTicks = 0; workTick = -1;
                return true;
            }
            case AT_FURNACE -> { return tickAtFurnace(level, oven); }
            default -> { return false; }
        }
    }

    /**
     * Keeps nudging the allay onto its spot every tick. On the first settled tick it rolls
     * variants and starts an animation, then dispatches on elapsed time t. For load or fuel, t
     * below peekTicks peeks, the next FEED_TICKS feed, and the rest light an unlit oven or else
     * end. For a lit oven peekTicks is 0, so feeding runs for t from 0 to FEED_TICKS-1 and the job
     * ends at FEED_TICKS.
     */
    private boolean tickAtFurnace(ServerLevel level, Ovens.Oven oven) {
        Vec3 centre = Vec3.atCenterOf(furnace);
        lookWhileMoving(spot, furnace, new Vec3(centre.x, allay.getEyeY(), centre.z));
        moveOn(spot, furnace);
        stageTicks++;

        if (workTick < 0) {

            // Wait until settled on the spot, loosening the tolerance after a while and giving up waiting later.
            double off = allay.position().distanceToSqr(spot);
            // SETTLED squared is 0.04, meaning 0.2 blocks; after 60 ticks 0.09 accepts 0.3 blocks,
            // and from 120 ticks work starts wherever the allay is.
            if (off > SETTLED * SETTLED && !(stageTicks >= 60 && off < 0.09)
                    && stageTicks < 120) return true;
            // A collect finds nothing left to take unless takingBack and input remains, so it
            // ends.
            if (task == Task.COLLECT && oven.output().isEmpty() && !(takingBack && !oven.input().isEmpty())) {
                giveUp(); return false;
            }
            workTick = 0;
            allay.setPouring(7);

            int roll = allay.getRandom().nextInt(30);
            light = lightForTests >= 0 ? lightForTests : roll == 0 ? 2 : roll < 6 ? 1 : 0;
            finish = finishForTests >= 0 ? finishForTests : allay.getRandom().nextInt(FINISHES.length);
            if (task == Task.COLLECT) {

                // Shows the output, or the input when taking back from an oven with no output.
                allay.setSmeltItem(oven.output().isEmpty() ? oven.input() : oven.output());
                play("smelt_take");
            } else {
                lighting = !oven.lit();
                peekTicks = lighting ? PEEK_TICKS : 0;

                // Shows the first non-fuel supply during the feed.
                allay.setSmeltItem(broughtItem(false));
                play(lighting ? "smelt_peek" : "smelt_feed");
            }
        }
        // t is read before the increment, so the first work tick is t = 0.
        int t = workTick++;
        if (task == Task.COLLECT) {
            tickCollecting(level, oven, t);
            return true;
        }
        if (t < peekTicks) {
            tickPeeking(level, t);
        } else if (t - peekTicks < FEED_TICKS) {
            tickFeeding(level, oven, t - peekTicks);
        } else if (lighting) {
            tickLighting(level, oven, t - peekTicks - FEED_TICKS);
        } else {
            giveUp();
        }
        return true;
    }

    private void tickPeeking(ServerLevel level, int t) {
        for (int tap : PEEK_TAPS)
            if (t == tap)
                level.playSound(null, furnace, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 0.5F, 1.5F);
    }

    private void tickFeeding(ServerLevel level, Ovens.Oven oven, int t) {
        // With a peek, the feed animation starts here; without one it was already started in
        // tickAtFurnace.
        if (t == 0 && peekTicks > 0) play("smelt_feed");
        for (int toss : TOSS_TICKS)
            if (t == toss)
                level.playSound(null, allay, SoundEvents.ALLAY_ITEM_GIVEN, SoundSource.NEUTRAL, 0.5F,
                        1.0F + 0.1F * level.getRandom().nextFloat());
        // Halfway through feeding, the shown item switches to the fuel.
        if (t == SECOND_ITEM_TICK) allay.setSmeltItem(broughtItem(true));
        // Only for an already lit oven; an unlit one gets its items at LIT_TICK.
        if (t == TOSS_TICKS[2] && !lighting) tend(level, oven);
    }

    /**
     * u counts ticks since the lighting phase began.
     */
    private void tickLighting(ServerLevel level, Ovens.Oven oven, int u) {
        if (u == 0) play(LIGHTS[light]);

        Vec3 mouth = mouth();
        // Two strikes: the first shows 2 small flames and the second 4.
        if (u == STRIKE_A_TICK || u == STRIKE_B_TICK) {
            level.playSound(null, furnace, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 1.0F,
                    0.8F + 0.4F * level.getRandom().nextFloat());
            level.sendParticles(ParticleTypes.SMALL_FLAME, mouth.x, mouth.y, mouth.z,
                    u == STRIKE_A_TICK ? 2 : 4, 0.08, 0.08, 0.08, 0.01);
        }
        // Items go in and the tool wears at the moment the fire catches.
        if (u == LIT_TICK) {
            tend(level, oven);
            wearTool(level);
            level.playSound(null, furnace, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.6F, 1.3F);
            level.sendParticles(ParticleTypes.FLAME, mouth.x, mouth.y, mouth.z, 14, 0.2, 0.2, 0.2, 0.04);
            level.sendParticles(ParticleTypes.SMOKE, mouth.x, mouth.y + 0.2, mouth.z, 8, 0.2, 0.2, 0.2, 0.02);
        }

        Vec3 me = allay.position();
        if (light == 0 && u == NAP_POP) {
            level.playSound(null, furnace, SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS, 0.8F, 1.6F);
            level.sendParticles(ParticleTypes.LAVA, mouth.x, mouth.y, mouth.z, 1, 0.05, 0.05, 0.05, 0.0);
        }
        // Flames at the allay every third tick between the two OOPS marks.
        if (light == 1 && u > OOPS_FIRE_FROM && u < OOPS_FIRE_OUT && u % 3 == 0)
            level.sendParticles(ParticleTypes.SMALL_FLAME, me.x, me.y + 0.45, me.z, 1, 0.12, 0.08, 0.12, 0.005);
        if (light == 1 && u == OOPS_FIRE_OUT) {
            level.playSound(null, allay, SoundEvents.FIRE_EXTINGUISH, SoundSource.NEUTRAL, 0.3F, 1.6F);
            level.sendParticles(ParticleTypes.SMOKE, me.x, me.y + 0.5, me.z, 4, 0.1, 0.1, 0.1, 0.01);
        }
        if (light == 2) {
            if (u == HEART_HOP) {
                level.playSound(null, furnace, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5F, 1.8F);
                level.sendParticles(ParticleTypes.SMOKE, mouth.x, mouth.y, mouth.z, 6, 0.1, 0.1, 0.1, 0.01);
            }
            // Every fourth tick between hop and re-entry, flames spread around the allay.
            if (u > HEART_HOP && u < HEART_IN && u % 4 == 0)
                level.sendParticles(ParticleTypes.SMALL_FLAME, me.x, me.y + 0.1, me.z, 1, 0.8, 0.05, 0.8, 0.0);
            if (u == HEART_BONK)
                level.playSound(null, allay, SoundEvents.SHOVEL_FLATTEN, SoundSource.NEUTRAL, 0.8F, 1.6F);
            if (u == HEART_IN)
                level.playSound(null, furnace, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.6F, 1.1F);

            if (u == HEART_IN) level.sendParticles(ParticleTypes.FLAME, mouth.x, mouth.y, mouth.z, 14, 0.2, 0.2, 0.2, 0.04);
            if (u == HEART_FIST)
                level.playSound(null, furnace, SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS, 0.8F, 2.0F);
        }

        // The job ends once u reaches the length of the chosen lighting variant.
        if (u >= LIGHT_LENGTHS[light]) { giveUp(); }
    }

    /**
     * t counts from the start of work and f from the start of the finish; white smoke appears
     * every JobPace.t(5) ticks during the first JobPace.t(30) ticks of the finish.
     */
    private void tickCollecting(ServerLevel level, Ovens.Oven oven, int t) {
        if (t == GRAB_TICK) level.playSound(null, allay, SoundEvents.ALLAY_ITEM_TAKEN, SoundSource.NEUTRAL, 0.8F, 1.1F);
        if (t == TAKE_TICKS) play(FINISHES[finish]);
        int f = t - TAKE_TICKS;
        Vec3 me = allay.position();
        if (f > 0 && f < JobPace.t(30) && f % JobPace.t(5) == 0)
            level.sendParticles(ParticleTypes.WHITE_SMOKE, me.x, me.y + 0.5, me.z, 1, 0.1, 0.05, 0.1, 0.01);
        if (finish == 2 && f == MIRROR_GLINT)
            level.playSound(null, allay, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.8F, 1.6F);
        if (finish == 3 && f == SNEEZE_CHOO) {
            level.playSound(null, allay, SoundEvents.PANDA_SNEEZE, SoundSource.NEUTRAL, 0.7F, 1.6F);
            level.sendParticles(ParticleTypes.ASH, me.x, me.y + 0.5, me.z, 12, 0.2, 0.1, 0.2, 0.02);
        }
        // At the end the output and, when taking back, the input are taken before giveUp clears
        // takingBack; the load record is dropped, and only the output count is credited to
        // items_smelted.
        if (t >= TAKE_TICKS + FINISH_LENGTHS[finish]) {

            ItemStack out = oven.takeOut(Ovens.OUTPUT);
            ItemStack back = takingBack ? oven.takeOut(Ovens.INPUT) : ItemStack.EMPTY;
            oven.changed();
            loads.remove(furnace);
            giveUp();
            if (!out.isEmpty()) AllayUnlocks.count(allay, "items_smelted", out.getCount());
            List<ItemStack> load = new ArrayList<>();
            if (!out.isEmpty()) load.add(out);
            if (!back.isEmpty()) load.add(back);
            // takeLoad runs after giveUp, once the returned supplies are gone.
            if (!load.isEmpty()) takeLoad(load);
        }
    }

    /**
     * Returns the first supply whose fuel test equals the argument, else the last supply, else
     * EMPTY. With supplies [ore, coal], true gives coal; with [ore] alone, true gives ore.
     */
    private ItemStack broughtItem(boolean fuel) {
        ItemStack any = ItemStack.EMPTY;
        for (ItemStack stack : supplies) {
            if (isFuel(stack) == fuel) return stack;
            any = stack;
        }
        return any;
    }

    /**
     * Takes the horizontal direction from the furnace centre toward the spot, since y is zeroed,
     * and goes 0.55 blocks out from the centre at 0.31 above the block's bottom.
     */
    private Vec3 mouth() {
        Vec3 centre = Vec3.atCenterOf(furnace);
        Vec3 out = spot.subtract(centre.x, spot.y, centre.z).normalize();
        return new Vec3(centre.x + out.x * 0.55, furnace.getY() + 0.31, centre.z + out.z * 0.55);
    }

    /**
     * Fuel stacks go to the fuel slot and smeltable ones to the input; others stay in supplies.
     * Stacks left empty after insertion are then removed.
     */
    private void tend(ServerLevel level, Ovens.Oven oven) {
        RecipeType<? extends AbstractCookingRecipe> type = oven.type();
        for (ItemStack stack : supplies) {
            if (isFuel(stack))
                oven.putIn(Ovens.FUEL, stack);
            else if (recipe(level, type, stack).isPresent())
                oven.putIn(Ovens.INPUT, stack);
        }
        supplies.removeIf(ItemStack::isEmpty);
        allay.onJobLoadChanged();
        oven.changed();

        // Non-vanilla ovens with input are recorded with the current time and count for watchMods.
        if (!oven.vanillaKind() && !oven.input().isEmpty())
            loads.put(furnace.immutable(), new long[]{level.getGameTime(), oven.input().getCount()});
    }

    // Modded ovens whose loaded input hasn't moved for too long are distrusted and emptied back.
    private boolean watchMods(ServerLevel level, Set<BlockPos> taken) {
        long now = level.getGameTime();
        Iterator<Map.Entry<BlockPos, long[]>> it = loads.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, long[]> load = it.next();
            Ovens.Oven oven = furnaceAt(level, load.getKey());
            // An entry is dropped when the oven is gone, its input is empty, or the count changed;
            // it is kept, unchecked, when only the output has filled.
            if (oven == null || oven.input().isEmpty() || oven.input().getCount() != load.getValue()[1]
                    || !oven.output().isEmpty()) {

                if (oven != null && !oven.input().isEmpty() && oven.input().getCount() == load.getValue()[1])
                    continue;
                it.remove();
                continue;
            }
            // After 1200 unchanged ticks, and only if no crewmate holds that furnace, the oven is
            // distrusted and a take-back collect begins; if begin fails, the loop goes on.
            if (now - load.getValue()[0] >= MOD_STUCK_TICKS && !taken.contains(load.getKey())) {
                Ovens.distrust(oven);
                it.remove();
                if (begin(level, load.getKey(), Task.COLLECT, SmelterJob.Stage.TO_FURNACE, List.of())) {
                    takingBack = true;
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    private Vec3 workSpot(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            double gap = 0.5 + Math.max(FACE_GAP, allay.getBbWidth() / 2.0 + 0.01);
            Vec3 front = Vec3.atBottomCenterOf(pos).add(
                    facing.getStepX() * gap, 0.0, facing.getStepZ() * gap);
            if (canOccupy(level, front) && !isTakenByAnotherAllay(level, front)) return front;
        }
        return spotBy(level, pos);
    }

    /**
     * Order of priority: stuck modded ovens, then collection, then loading empty ovens, then
     * refuelling. Furnaces held by crewmates or barred by ChestPermission are excluded first.
     */
    private boolean pickWork(ServerLevel level) {

        Set<BlockPos> taken = new HashSet<>();
        for (SmelterJob mate : crewmates(SmelterJob.class))
            if (mate.furnace != null) taken.add(mate.furnace);

        List<BlockPos> furnaces = blockEntitiesInZone(level, blockEntity -> Ovens.isOven(level, blockEntity));
        furnaces.removeIf(pos -> taken.contains(pos) || !ChestPermission.mayUse(level, pos, allay));

        if (watchMods(level, taken)) return true;

        for (BlockPos pos : furnaces) {
            Ovens.Oven oven = furnaceAt(level, pos);
            ItemStack out = oven.output();
            // Collect when output exists and either the input is empty or the output reached its
            // threshold.
            if (!out.isEmpty() && (oven.input().isEmpty()
                    || out.getCount() >= Math.min(COLLECT_AT, out.getMaxStackSize()))) {
                return begin(level, pos, SmelterJob.Task.COLLECT, SmelterJob.Stage.TO_FURNACE, List.of());
            }
        }

        // Recipe outputs are built only once an empty oven is found.
        Set<Item> outputs = null;

        Map<RecipeType<?>, Map<Item, Boolean>> smeltable = new HashMap<>();
        for (BlockPos pos : furnaces) {
            Ovens.Oven oven = furnaceAt(level, pos);

            if (!oven.input().isEmpty() || !oven.output().isEmpty()) continue;
            RecipeType<? extends AbstractCookingRecipe> type = oven.type();
            if (outputs == null) outputs = furnaceOutputs(level);
            Set<Item> made = outputs;
            Map<Item, Boolean> known = smeltable.computeIfAbsent(type, key -> new HashMap<>());
            // The per-type cache is keyed by item only, so it is used only for stacks without
            // component changes; others are checked each time.
            Predicate<ItemStack> smelts = stack -> (stack.isComponentsPatchEmpty()
                    ? known.computeIfAbsent(stack.getItem(), item -> canSmelt(level, type, stack, made))
                    : canSmelt(level, type, stack, made)) && oven.accepts(stack);
            // The first pass leaves logs out; the CHARCOAL setting allows a second pass that
            // includes them.
            ItemStack found = firstInChest(level,
                    stack -> !stack.is(ItemTags.LOGS) && !settings.skips(stack) && smelts.test(stack));

            if (found.isEmpty() && settings.isOn(SmelterSettings.CHARCOAL))
                found = firstInChest(level, stack -> !settings.skips(stack) && smelts.test(stack));
            if (found.isEmpty()) continue;

            ItemStack sample = found.copyWithCount(1);
            Predicate<ItemStack> same = stack -> ItemStack.isSameItemSameComponents(stack, sample);
            // One stack at most: min(chest count, max stack size).
            int count = Math.min(countInChest(level, same), sample.getMaxStackSize());
            // Missing recipes assume 200 ticks for the fuel estimate.
            int cookTicks = recipe(level, type, sample)
                    .map(holder -> holder.value().cookingTime()).orElse(200);

            List<AllayJob.Want> wants = new ArrayList<>();
            wants.add(new AllayJob.Want(same, count));
            // Without fuel found, an oven with neither fuel nor fire is skipped; one that has
            // either is loaded with input only.
            AllayJob.Want fuel = fuelFor(level, oven, count * cookTicks);
            if (fuel != null) wants.add(fuel);
            else if (oven.fuel().isEmpty() && !oven.lit()) continue;
            return begin(level, pos, SmelterJob.Task.LOAD, SmelterJob.Stage.FETCH, wants);
        }

        for (BlockPos pos : furnaces) {
            Ovens.Oven oven = furnaceAt(level, pos);
            ItemStack input = oven.input();
            // Refuel only ovens with input, an empty fuel slot and no fire; cookTicks -1 marks no
            // recipe.
            if (input.isEmpty() || !oven.fuel().isEmpty() || oven.lit()) continue;
            int cookTicks = recipe(level, oven.type(), input)
                    .map(holder -> holder.value().cookingTime()).orElse(-1);
            if (cookTicks < 0) continue;
            AllayJob.Want fuel = fuelFor(level, oven, input.getCount() * cookTicks);
            if (fuel != null) return begin(level, pos, SmelterJob.Task.FUEL, SmelterJob.Stage.FETCH, List.of(fuel));
        }
        return false;
    }

    private boolean begin(ServerLevel level, BlockPos pos, SmelterJob.Task task, SmelterJob.Stage stage,
                          List<AllayJob.Want> wants) {
        Vec3 spot = workSpot(level, pos);
        if (spot == null) { skip(pos); return false; }
        furnace = pos;
        this.spot = spot;
        this.task = task;
        this.stage = stage;
        this.wants = wants;
        stageTicks = 0;
        return true;
    }

    @Nullable
    private AllayJob.Want fuelFor(ServerLevel level, Ovens.Oven oven, int cookTicks) {
        ItemStack inSlot = oven.fuel();
        ItemStack found = firstInChest(level,
                stack -> isFuel(stack) && (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(stack, inSlot)));
        if (found.isEmpty()) return null;
        ItemStack sample = found.copyWithCount(1);
        int burn = Math.max(1, ChefRecipes.burnTicks(sample));
        int needed = Mth.ceil((float) cookTicks / burn) - inSlot.getCount();
        int room = sample.getMaxStackSize() - inSlot.getCount();
        int count = Math.min(needed, room);
        if (count <= 0) return null;
        return new AllayJob.Want(stack -> ItemStack.isSameItemSameComponents(stack, sample), count);
    }

    /**
     * Requires both the fuel tag and a positive burn time.
     */
    static boolean isFuel(ItemStack stack) {
        return stack.is(ModTags.Items.SMELTER_FUELS) && ChefRecipes.burnTicks(stack) > 0;
    }

    /**
     * Rejects skipped items, fuels, and any item that is itself a cooking result, and requires a
     * recipe for this oven's type.
     */
    private static boolean canSmelt(ServerLevel level, RecipeType<? extends AbstractCookingRecipe> type,
                                    ItemStack stack, Set<Item> outputs) {
        return !stack.is(ModTags.Items.SMELTER_SKIPS) && !isFuel(stack) && !outputs.contains(stack.getItem())
                && recipe(level, type, stack).isPresent();
    }

    /**
     * Clears the shared cache so the next furnaceOutputs call rebuilds it.
     */
    public static void forgetOutputs() { outputsKnown = null; }

    @Nullable private static Set<Item> outputsKnown;

    /**
     * Gathers the result items of every smelting, blasting and smoking recipe and caches an
     * unmodifiable copy.
     */
    private static Set<Item> furnaceOutputs(ServerLevel level) {
        if (outputsKnown != null) return outputsKnown;
        Set<Item> outputs = new HashSet<>();
        for (RecipeType<? extends AbstractCookingRecipe> type : List.of(RecipeType.SMELTING, RecipeType.BLASTING, RecipeType.SMOKING))
            for (RecipeHolder<? extends AbstractCookingRecipe> holder : level.recipeAccess().recipeMap().byType(cast(type)))
                outputs.add(ChefRecipes.resultOf(holder.value(), level).getItem());
        outputsKnown = Set.copyOf(outputs);
        return outputsKnown;
    }

    private static Optional<RecipeHolder<AbstractCookingRecipe>> recipe(ServerLevel level,
                                                                        RecipeType<? extends AbstractCookingRecipe> type, ItemStack stack) {

        return level.recipeAccess().getRecipeFor(cast(type), new SingleRecipeInput(stack), level);
    }

    @SuppressWarnings("unchecked")
    private static RecipeType<AbstractCookingRecipe> cast(RecipeType<? extends AbstractCookingRecipe> type) {
        return (RecipeType<AbstractCookingRecipe>) type;
    }

    @Nullable
    private static Ovens.Oven furnaceAt(ServerLevel level, @Nullable BlockPos pos) {
        return Ovens.of(level, pos);
    }
}
