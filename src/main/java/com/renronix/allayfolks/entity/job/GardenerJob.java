package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.NetherFungusBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TallFlowerBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The gardener: carries a bucket, fills it at a pond near home and waters the plants around the
 * owner's work sites. Now and then a watering also bone-meals the plant.
 */
public class GardenerJob extends AllayJob {
    // The pour: the can tilts at POUR_START_TICKS and the water falls until POUR_END_TICKS, when
    // the finish (`garden_water_*` / `garden_bloom*`) plays.
    public static final int POUR_START_TICKS = JobPace.t(57);
    public static final int POUR_END_TICKS = POUR_START_TICKS + JobPace.t(80);
    // Finish by kind — bloom follows a growth, plain water otherwise — each with its own length
    // so work never cuts the scene's last beat.
    public static final String[] WATER_FINISHES = { "garden_water_end", "garden_water_sneeze" };
    public static final String[] BLOOM_FINISHES = { "garden_bloom", "garden_bloom_bonk" };
    /**
     * These lengths are parallel to WATER_FINISHES and BLOOM_FINISHES. The same pick indexes both
     * the name and its length, so their orders must match.
     */
    private static final int[] WATER_FINISH = JobPace.t(24, 52);
    private static final int[] BLOOM_FINISH = JobPace.t(32, 64);
    // The can dunk at the pond, then the fill.
    public static final int DUNK_TICKS = JobPace.t(46);
    public static final int FILL_START_TICKS = JobPace.t(50);
    public static final int FILL_END_TICKS = FILL_START_TICKS + JobPace.t(64);
    public static final int FILL_OUT_TICKS = JobPace.t(4);
    // The fill's finishes: the end anim, or a slosh — the splash arrives a beat late.
    public static final String[] FILL_FINISHES = { "garden_fill_end", "garden_fill_slosh" };
    /**
     * This is parallel to FILL_FINISHES, indexed by the same pick.
     */
    private static final int[] FILL_FINISH = JobPace.t(32, 56);
    private static final int SNEEZE_CHOO = JobPace.t(33);
    private static final int BONK = JobPace.t(5);
    private static final int SLOSH_HIT = JobPace.t(20);
    // The longest a pour or a fill can run, finish included.
    private static final int LONGEST = Math.max(POUR_END_TICKS + BLOOM_FINISH[1], FILL_END_TICKS + FILL_FINISH[1]);

    private static final int CAN_USES = 5;          // waterings per can
    private static final int BONE_MEAL_ONE_IN = 5;  // bone meal chance, each watering
    /**
     * The counter forces a bone meal. After one, waterings 1 to 7 each roll BONE_MEAL_ONE_IN, and
     * the 8th always bone-meals, because ++sinceBoneMeal reaches 8.
     */
    private static final int BONE_MEAL_AT_LEAST_EVERY = 8;
    private static final int WATER_HEIGHT = 8;      // how far up or down from home to look for a pond
    /**
     * These are idle ticks between searches. The cooldown is set before each search, so a failed
     * search waits this long unless the search zeroes it.
     */
    private static final int NOTHING_TO_DO = 100;

    private enum Stage { IDLE, TO_WATER, FILLING, TO_PLANT, WATERING }

    private Stage stage = Stage.IDLE;
    private int waterLeft;              // waterings left in the can
    private @Nullable BlockPos target;
    private @Nullable Vec3 targetSpot;
    private int stageTicks, searchCooldown;
    private @Nullable BlockPos lastWatered;
    private int wateredTotal;
    private int filledTotal;
    private int sinceBoneMeal;
    // How long the current stage runs — set from the finish that plays, so a finish plays out
    // before the job moves on (bloom finishes run longer than plain water ones).
    private int stageLength;
    private @Nullable String finish;
    /**
     * A value of 0 or 1 picks a finish, since every finish array has two entries. A negative value
     * means roll.
     */
    private int finishFor = -1;        // test hook: force a finish index instead of rolling
    private boolean boneMealForTests;

    public GardenerJob(AbstractModAllay allay) {
        super(allay);
    }

    /** Whether `stack` is the gardener's tool — a bucket. */
    public static boolean isGardenerTool(ItemStack stack) {
        return stack.is(Items.BUCKET);
    }

    @Override
    public boolean isTool(ItemStack stack) {
        return isGardenerTool(stack);
    }

    // INSTANCE state: each Allay's OWN config — see JobSettings.
    private final GardenerSettings settings = new GardenerSettings();

    @Override
    public GardenerSettings settings() {
        return settings;
    }

    @Override
    public String id() {
        return "gardener";
    }

    @Override
    protected String saveTag() {
        return "Gardener";
    }

    @Override
    public boolean needsChest() {
        return false;
    }

    /** The gardener works around home. */
    @Override
    public BlockPos workCenter() {
        return allay.getHomePos();
    }

    @Override
    protected void saveWork(CompoundTag tag) {
        tag.putInt("Water", waterLeft);
    }

    @Override
    protected void loadWork(CompoundTag tag) {
        // A missing tag gives 0, so a fresh or older save goes to a pond before it waters
        // anything.
        waterLeft = tag.getIntOr("Water", 0);
    }

    // Puts the can away; the water left in it is kept.
    @Override
    protected void resetWork() {
        // The last finish, the search cooldown and the bone-meal counter also survive a reset.
        allay.setPouring(AbstractModAllay.POURING_NOT);
        stage = Stage.IDLE;
        target = null;
        targetSpot = null;
        stageTicks = 0;
    }

    // ===== test hooks =====

    public int wateredTotal() {
        return wateredTotal;
    }

    public @Nullable BlockPos lastWatered() {
        return lastWatered;
    }

    /** Which finish played last. */
    public @Nullable String lastFinish() {
        return finish;
    }

    public void finishForTests(int index) {
        this.finishFor = index;
    }

    public void boneMealForTests(boolean always) {
        this.boneMealForTests = always;
    }

    public int filledTotal() {
        return filledTotal;
    }

    @Override
    protected boolean tickWork(ServerLevel level) {
        // Without a bucket the job resets every tick and does no work.
        if (!holdsTool()) {
            resetWork();
            return false;
        }
        // The cooldown counts down on every tick with a bucket, even mid-stage, so it may already
        // be spent when the stage ends.
        if (searchCooldown > 0) searchCooldown--;
        // The can is in use while filling or watering.
        if (stage == Stage.FILLING || stage == Stage.WATERING) {
            useTool();
        }
        if (stage == Stage.IDLE) {
            if (searchCooldown > 0) return false;
            // The cooldown is set before the search, so a search that finds nothing idles
            // NOTHING_TO_DO ticks.
            searchCooldown = NOTHING_TO_DO;
            if (!pickNext(level)) return false;
        }
        // A hard cap, in case a flight or a pour never resolves.
        if (++stageTicks > 300 + (stage == Stage.WATERING || stage == Stage.FILLING ? LONGEST : 0)) {
            if (target != null) skip(target);
            resetWork();
            return false;
        }
        switch (stage) {
            case TO_WATER, TO_PLANT -> {
                // The target is rechecked each tick, because the world can change while the allay
                // flies.
                if (stage == Stage.TO_PLANT && !isWaterable(level.getBlockState(target))) {
                    resetWork(); // the plant is gone
                    return false;
                }
                if (stage == Stage.TO_WATER && !isPond(level, target)) {
                    resetWork(); // no longer a pond
                    return false;
                }
                allay.getLookControl().setLookAt(Vec3.atCenterOf(target));
                // Each tick spent flying counts toward the hard cap.
                if (!isAt(targetSpot)) {
                    flyTo(targetSpot);
                    return true;
                }
                stage = stage == Stage.TO_WATER ? Stage.FILLING : Stage.WATERING;
                allay.setPouring(3);
                allay.triggerAnim("garden_once", stage == Stage.FILLING ? "garden_fill_start" : "garden_water_start");
                if (stage == Stage.WATERING) scene(level, "garden_water_start");
                stageTicks = 0;
                // This placeholder keeps the stage alive until the pour or fill end sets the
                // chosen finish's real length.
                stageLength = LONGEST;
            }
            case FILLING, WATERING -> {
                boolean filling = stage == Stage.FILLING;
                stopMoving();
                allay.getLookControl().setLookAt(Vec3.atCenterOf(target));
                // Past the pour's end a grown plant may no longer be waterable; the finish
                // still plays out.
                if (!filling && stageTicks < POUR_END_TICKS && !isWaterable(level.getBlockState(target))) {
                    resetWork(); // the block went away mid-pour
                    return false;
                }
                if (filling) tickFilling(level);
                else tickWatering(level);
                if (stageTicks >= stageLength) {
                    resetWork();
                    // Zeroing the cooldown lets the next tick search straight away instead of
                    // waiting NOTHING_TO_DO ticks.
                    searchCooldown = 0; // next block, next beat
                }
            }
            default -> { }
        }
        return true;
    }

    /** One watering: the can tilts and pours; at the pour's end the plant is watered (maybe
     *  bone-mealed) and a finish plays — a bloom when it grew, plain water otherwise. */
    private void tickWatering(ServerLevel level) {
        int t = stageTicks;
        if (t == POUR_START_TICKS) {
            allay.setPouring(AbstractModAllay.POURING_WATER);
            level.playSound(null, target, SoundEvents.BUCKET_EMPTY, SoundSource.NEUTRAL, 0.6F, 1.2F);
            scene(level, "garden_water");
        }
        // The finish's sounds, on the beat they land in the scene.
        if (finish != null && t > POUR_END_TICKS) {
            int f = t - POUR_END_TICKS;
            if (finish.equals("garden_water_sneeze") && f == SNEEZE_CHOO) {
                level.playSound(null, allay.blockPosition(), SoundEvents.PANDA_SNEEZE, SoundSource.NEUTRAL, 0.5F, 1.8F);
            }
            if (finish.equals("garden_bloom_bonk") && f == BONK) {
                level.playSound(null, allay.blockPosition(), SoundEvents.SLIME_JUMP_SMALL, SoundSource.NEUTRAL, 0.6F, 1.4F);
            }
        }
        if (t >= POUR_START_TICKS && t < POUR_END_TICKS) {
            // The can's splash — a rain-sounding drizzle over the block.
            if ((t - POUR_START_TICKS) % JobPace.t(16) == 0) {
                level.playSound(null, target, SoundEvents.WEATHER_RAIN, SoundSource.NEUTRAL, 0.3F, 1.5F);
            }
            // Splashes just above the block.
            if (t % 4 == 0) {
                level.sendParticles(ParticleTypes.SPLASH, target.getX() + 0.5, target.getY() + 0.6, target.getZ() + 0.5,
                        1, 0.08, 0.02, 0.08, 0.02);
            }
        }
        if (t == POUR_END_TICKS) {
            allay.setPouring(3);
            // Watering has to happen first, because whether the plant grew chooses between the
            // bloom and water finish sets.
            boolean grew = finishWatering(level, target);
            int pick = finishFor >= 0 ? finishFor : allay.getRandom().nextInt(2);
            finish = (grew ? BLOOM_FINISHES : WATER_FINISHES)[pick];
            allay.triggerAnim("garden_once", finish);
            scene(level, finish);
            // The length counts from the stage's start, the same clock as stageTicks.
            stageLength = POUR_END_TICKS + (grew ? BLOOM_FINISH : WATER_FINISH)[pick];
        }
    }

    /** One pond-fill: the can dunks, bubbles while it fills, then comes up full and a finish
     *  plays — maybe with a slosh. */
    private void tickFilling(ServerLevel level) {
        int t = stageTicks;
        double x = target.getX() + 0.5, y = target.getY() + 0.95, z = target.getZ() + 0.5;
        if (t == DUNK_TICKS) {
            level.playSound(null, target, SoundEvents.BUCKET_FILL, SoundSource.NEUTRAL, 0.6F, 1.2F);
            level.sendParticles(ParticleTypes.SPLASH, x, y, z, 8, 0.25, 0.02, 0.25, 0.1);
        }
        if (t == FILL_START_TICKS) allay.setPouring(AbstractModAllay.POURING_FILL);
        if (t > FILL_START_TICKS && t < FILL_END_TICKS && t % JobPace.t(4) == 0) {
            level.sendParticles(t % JobPace.t(8) == 0 ? ParticleTypes.BUBBLE : ParticleTypes.SPLASH,
                    x, y, z, 2, 0.2, 0.02, 0.2, 0.05);
        }
        if (t == FILL_END_TICKS) {
            allay.setPouring(3);
            int pick = finishFor >= 0 ? finishFor : allay.getRandom().nextInt(2);
            finish = FILL_FINISHES[pick];
            allay.triggerAnim("garden_once", finish);
            stageLength = FILL_END_TICKS + FILL_FINISH[pick];
            // The can is refilled only at FILL_END_TICKS. A fill cut off earlier leaves waterLeft
            // as it was, so the next search heads for a pond again.
            waterLeft = CAN_USES;
            filledTotal++;
        }
        if (finish != null && finish.equals("garden_fill_slosh") && t == FILL_END_TICKS + SLOSH_HIT) {
            level.playSound(null, allay.blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.NEUTRAL, 0.4F, 1.6F);
            level.sendParticles(ParticleTypes.SPLASH, allay.getX(), allay.getY() + 0.7, allay.getZ(), 12, 0.2, 0.1, 0.2, 0.1);
        }
        // The drip comes FILL_OUT_TICKS after the fill ends and before the finish is over.
        if (t == FILL_END_TICKS + FILL_OUT_TICKS) {
            level.playSound(null, target, SoundEvents.BUCKET_EMPTY, SoundSource.NEUTRAL, 0.5F, 1.4F);
            level.sendParticles(ParticleTypes.DRIPPING_WATER, x, y + 0.3, z, 6, 0.15, 0.1, 0.15, 0.0);
        }
    }

    private void scene(ServerLevel level, String kind) {
        FarmScenes.send(level, allay, target, kind,
                targetSpot == null ? allay.position() : targetSpot, allay.getYRot());
    }

    /** Finds the next thing to do (or nothing), and heads there. True when a stage began. */
    private boolean pickNext(ServerLevel level) {
        // An empty can always goes to a pond first, so a plant is never approached with no water
        // left.
        if (waterLeft <= 0) {
            BlockPos pond = findPond(level);
            if (pond == null) return false;
            Vec3 spot = Vec3.atBottomCenterOf(pond).add(0, 0.83, 0);
            if (canOccupy(level, spot) && canFlyTo(spot)) {
                begin(Stage.TO_WATER, pond, spot);
                return true;
            }
            // The cooldown set before this search stays in place, so an unreachable pond costs
            // NOTHING_TO_DO ticks.
            skip(pond); // a pond it can't reach — try another
            return false;
        }
        BlockPos plant = findPlant(level);
        if (plant == null) return false;
        Vec3 spot = Vec3.atBottomCenterOf(plant.above()).add(0, 0.1, 0);
        // No room above the plant: find a spot beside it.
        if (!canOccupy(level, spot)) spot = spotBy(level, plant);
        if (spot == null || !canFlyTo(spot)) {
            skip(plant);
            // A skipped plant is retried on the next tick, since others may be reachable.
            searchCooldown = 0; // look again now
            return false;
        }
        begin(Stage.TO_PLANT, plant, spot);
        return true;
    }

    private void begin(Stage next, BlockPos pos, Vec3 spot) {
        stage = next;
        // The scan can hand out reused mutable positions, so a kept target must be immutable.
        target = pos.immutable();
        targetSpot = spot;
        stageTicks = 0;
    }

    /** Waters the block, maybe bone-meals it. Returns whether the bone meal grew anything. */
    private boolean finishWatering(ServerLevel level, BlockPos pos) {
        // One use of the can is spent per watering, whether or not bone meal follows.
        waterLeft--;
        wateredTotal++;
        AllayUnlocks.count(allay, "plants_watered", 1);
        lastWatered = pos.immutable();
        level.sendParticles(ParticleTypes.RAIN, pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5,
                8, 0.3, 0.2, 0.3, 0.0);
        // With the test flag set, the counter neither rises nor rolls, and every watering
        // bone-meals.
        if (!boneMealForTests && ++sinceBoneMeal < BONE_MEAL_AT_LEAST_EVERY
                && allay.getRandom().nextInt(BONE_MEAL_ONE_IN) != 0) {
            return false;
        }
        sinceBoneMeal = 0;
        BlockState state = level.getBlockState(pos);
        // Bone meal through the item path; a flower that won't take it has the ground under it
        // bone-mealed instead.
        ItemStack boneMeal = new ItemStack(Items.BONE_MEAL);
        boolean grew = BoneMealItem.applyBonemeal(boneMeal, level, pos, null);
        BlockState ground = level.getBlockState(pos.below());
        // The ground fallback applies only to flowers the bone meal failed on, and only when the
        // ground below both accepts bone meal and succeeds.
        if (!grew && state.is(BlockTags.FLOWERS)
                && ground.getBlock() instanceof BonemealableBlock grass
                && grass.isBonemealSuccess(level, level.getRandom(), pos.below(), ground, BonemealSource.MOB)) {
            grass.performBonemeal(level, level.getRandom(), pos.below(), ground, BonemealSource.MOB);
            grew = true;
        }
        if (grew) {
            level.levelEvent(1505, pos, 15);
        }
        return grew;
    }

    /** Extra blocks a gardener tends, from data. */
    static final TagKey<Block> PLANTS = BlockTags.create(Identifier.fromNamespaceAndPath("allayfolks", "gardener_plants"));
    /** Blocks a gardener never waters, from data. */
    static final TagKey<Block> NOT_PLANTS = BlockTags.create(Identifier.fromNamespaceAndPath("allayfolks", "not_gardener_plants"));

    /** The things to water — crop, seedling, flower, toadstool. Memoized per state; air is never
     *  looked up. Cleared by {@link #forget}. */
    private static final Map<BlockState, Boolean> WATERABLE = new ConcurrentHashMap<>();

    public static boolean isWaterable(BlockState state) {
        if (state.isAir()) return false;
        // A verdict depends on block tags, so it holds only until forget() clears the cache.
        return WATERABLE.computeIfAbsent(state, GardenerJob::findWaterable);
    }

    /** Drops the cached verdicts. */
    public static void forget() { WATERABLE.clear(); }

    private static boolean findWaterable(BlockState state) {
        Block block = state.getBlock();
        // These exclusions come first, so they win over the PLANTS tag and every rule below.
        if (state.is(NOT_PLANTS) || block instanceof LeavesBlock) return false;
        if (block instanceof BambooSaplingBlock) return true;
        try {
            // Any throwable from the probe is swallowed, so an odd block can't stop the scan.
            if (CropDetection.stagesOf(block) != null) return true;
        } catch (Throwable e) {
            // a block that can't be probed just isn't a staged crop
        }
        if (state.is(PLANTS) || block instanceof CropBlock
                || block instanceof StemBlock || block instanceof SweetBerryBushBlock
                || state.is(BlockTags.CROPS) || state.is(BlockTags.SAPLINGS) || state.is(BlockTags.FLOWERS)
                || block instanceof MushroomBlock
                || block instanceof SaplingBlock
                || block instanceof FlowerBlock
                || block instanceof TallFlowerBlock
                || block instanceof NetherFungusBlock) {
            return true;
        }
        try {
            if (FarmCrops.listedPlant(block) != null) return true;
        } catch (Throwable e) {
            // an unlisted or unreadable block falls through to the name check
        }
        // Vegetation whose name gives a kind.
        return block instanceof VegetationBlock && GardenerSettings.namedKind(block) != null;
    }

    /** The work centers of the owner's nearby chested jobs (not fishers or collectors), or home
     *  when there are none. */
    public List<BlockPos> sites(ServerLevel level) {
        BlockPos home = workCenter();
        List<BlockPos> sites = new ArrayList<>();
        UUID owner = allay.getOwnerId();
        // Mates count only if they are someone else, tamed, homed and of the same owner. A null
        // owner matches no one.
        for (AbstractModAllay mate : level.getEntitiesOfClass(AbstractModAllay.class,
                new AABB(home).inflate(workRadius(), 16.0, workRadius()),
                m -> m != allay && m.isTame() && m.getHomePos() != null
                        && owner != null && owner.equals(m.getOwnerId()))) {
            AllayJob job = mate.currentJob();
            BlockPos site = job != null ? job.workCenter() : null;
            // Only chest-using jobs count as sites, and fishers and collectors are left out.
            if (job == null || !job.needsChest() || job instanceof FisherJob || job instanceof CollectorJob) continue;
            // Sites farther than 16 from home, and duplicates, are dropped.
            if (site == null || !inWorkZone(home, site, 16) || sites.contains(site)) continue;
            sites.add(site);
        }
        // The list is never empty, so findPlant's nextInt(sites.size()) always has a bound of at
        // least 1.
        if (sites.isEmpty()) sites.add(home);
        return sites;
    }

    private @Nullable BlockPos findPlant(ServerLevel level) {
        // One site per search, picked at random; within it, a random plant, the last one
        // watered only when nothing else is left.
        List<BlockPos> sites = sites(level);
        BlockPos site = sites.get(allay.getRandom().nextInt(sites.size()));
        BlockPos best = null;
        int matching = 0;
        boolean onlyLast = false;
        for (BlockPos pos : BlockPos.betweenClosed(
                site.offset(-workRadius(), -WORK_HEIGHT, -workRadius()), site.offset(workRadius(), WORK_HEIGHT, workRadius()))) {
            // An unloaded position is passed over without reading its block.
            if (!inWorkZone(site, pos) || !level.isLoaded(pos) || isSkipped(pos)) continue;
            if (!isWaterable(level.getBlockState(pos)) || settings.skips(level.getBlockState(pos))) continue;
            // The last plant watered is held back, so a lone plant is still found but never wins
            // over another plant.
            if (pos.equals(lastWatered)) { onlyLast = true; continue; }
            // This keeps a uniformly random match in one pass. The k-th match replaces best with
            // chance 1/k, so with three matches each ends up chosen with chance 1/3.
            if (allay.getRandom().nextInt(++matching) == 0) best = pos.immutable();
        }
        return best != null ? best : (onlyLast ? lastWatered : null);
    }

    /** Nearest pond near home — where the can is filled every {@link #CAN_USES} waterings. */
    private @Nullable BlockPos findPond(ServerLevel level) {
        BlockPos home = workCenter();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(
                home.offset(-workRadius(), -WATER_HEIGHT, -workRadius()), home.offset(workRadius(), WATER_HEIGHT, workRadius()))) {
            if (!inWorkZone(home, pos, WATER_HEIGHT) || isSkipped(pos) || !level.isLoaded(pos)) continue;
            if (!isPond(level, pos)) continue;
            // Distance is measured from the allay, not from home, so the pond picked depends on
            // where it is now.
            double d = allay.distanceToSqr(Vec3.atCenterOf(pos));
            if (d < bestDist) {
                bestDist = d;
                best = pos.immutable();
            }
        }
        return best;
    }

    /** A water source with no fluid above it that is part of a 2×2 of sources — a pond, not a glint. */
    private static boolean isPond(Level level, BlockPos pos) {
        // Fluid above the source rules it out, so the can only dunks at a surface.
        if (!isSource(level, pos) || !level.getBlockState(pos.above()).getFluidState().isEmpty()) return false;
        // This tries the four 2×2 squares that contain pos, with pos as each corner in turn. One
        // full square of sources is enough.
        for (int dx = -1; dx <= 0; dx++) for (int dz = -1; dz <= 0; dz++) {
            if (isSource(level, pos.offset(dx, 0, dz)) && isSource(level, pos.offset(dx + 1, 0, dz))
                    && isSource(level, pos.offset(dx, 0, dz + 1)) && isSource(level, pos.offset(dx + 1, 0, dz + 1))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSource(Level level, BlockPos pos) {
        FluidState fluid = level.getFluidState(pos);
        return fluid.is(FluidTags.WATER) && fluid.isSource();
    }
}
