package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.block.AllayChestBlockEntity;
import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.block.BuilderToolboxBlockEntity;
import com.renronix.allayfolks.compat.QuicksortChests;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.registry.ModItems;
import com.renronix.allayfolks.registry.ModTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.Repairable;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Something an allay can do.
 *
 * <p>One instance per allay. Subclasses find and work their blocks; this base
 * class handles the haul, fetching supplies, deposits into the work chest,
 * hand-overs to the owner and moving about.
 */
public abstract class AllayJob {
    /** Horizontal radius of the work zone. */
    public static final int WORK_RADIUS = 32;

    /** How far above and below the work centre the zone reaches. */
    protected static final int WORK_HEIGHT = 4;

    /** How far crewmates are looked for. */
    protected static final double CREW_RADIUS = 32.0;

    /** How close the allay must be to a chest to reach into it. */
    private static final double CHEST_REACH = 1.75;

    /** How often a delivery that found no room is retried. */
    protected static final int SEARCH_INTERVAL_TICKS = 40;

    /** How long a trip may take before it is given up. */
    protected static final int GIVE_UP_TICKS = 300;

    /** How long a skipped block stays skipped. */
    private static final int SKIP_UNREACHABLE_TICKS = 1200;
    /** The most blocks skipped at once. */
    private static final int MAX_SKIPPED = 64;

    // Beats of the chest handover animation.
    private static final int[] HV_KNOCKS = JobPace.t(8, 13);
    private static final int HV_LID_OPENS = JobPace.t(21);
    private static final int HV_RELEASE = JobPace.t(60);
    private static final int HV_PATS_FROM = JobPace.t(68);
    public static final int HV_CHEST_TICKS = JobPace.t(79);

    /** How a deposit into the chest ends. */
    public static final String[] CHEST_FINISHES =
        {"hv_chest_close", "hv_chest_neat", "hv_chest_squeeze"};

    /**
     * Indexed the same way as CHEST_FINISHES.
     */
    private static final int[] CHEST_FINISH_LENGTHS = JobPace.t(38, 79, 99);
    /**
     * The beat, from the start of each chest finish, at which its lid shuts.
     */
    private static final int[] CHEST_FINISH_LIDS = JobPace.t(2, 59, 2);
    private static final int[] CLOSE_CLAPS = JobPace.t(14, 18);
    private static final int NEAT_POKE = JobPace.t(50);
    private static final int[] SQUEEZE_BOUNCES = JobPace.t(45, 53, 61);

    public static final int HV_GIVE_TICKS = JobPace.t(36);

    /** How a hand-over to the owner ends. */
    public static final String[] GIVE_FINISHES =
        {"hv_give_plain", "hv_give_present", "hv_give_five", "hv_give_cling"};

    /**
     * Indexed the same way as GIVE_FINISHES.
     */
    private static final int[] GIVE_FINISH_LENGTHS = JobPace.t(42, 68, 68, 121);
    /**
     * The beat, from the start of each give finish, at which the items change hands.
     */
    private static final int[] GIVE_FINISH_BEATS = JobPace.t(10, 38, 4, 81);
    private static final int[] PRESENT_CLAPS = JobPace.t(43, 48);
    private static final int FIVE_SLAP = JobPace.t(38);
    /** One give in this many plays the clinging finish. */
    private static final int CLING_CHANCE = 25;

    /** Test hooks: force the finish of the next chest deposit / give. -1 = rolled. */
    public static int chestFinishForTests = -1;
    /**
     * Static and shared by every allay. Values of 0 or more replace the random roll.
     */
    public static int giveFinishForTests = -1;

    // Beats of the deposit played when the chest has no room.
    private static final int OLD_LID_OPENS = JobPace.t(5);
    private static final int STOPS = JobPace.t(46);
    private static final int FULL_LID_CLOSES = JobPace.t(74);
    private static final int DEPOSIT_FULL_LENGTH = JobPace.t(90);
    /** Feet height beside a block with a horizontal facing. */
    private static final double CHEST_FEET = 0.5;
    /** Feet height beside any other storage block. */
    private static final double BARREL_TOP_FEET = 0.75;
    /** Feet height beside a barrel facing sideways. */
    private static final double BARREL_SIDE_FEET = 0.25;
    /** Gap between the block face and the spot beside it. */
    private static final double FACE_GAP = 0.18;
    /** Horizontal distance at which the allay counts as on her spot. */
    private static final double SETTLED = 0.15;
    /** How long to keep closing in on a spot once the chest is in reach. */
    private static final int SETTLE_TICKS = 60;

    /** How long to wait before retrying a full or refused chest, or the owner. */
    private static final int FULL_CHESTS_RETRY_TICKS = 200;

    /**
     * The speed used for every walk target and move control target here.
     */
    protected static final float WORK_SPEED = 1.25F;

    /** How close counts as standing on a spot. */
    protected static final double REACH_DISTANCE = 0.7;
    /** Within this distance the allay flies straight at a spot instead of pathing. */
    private static final double FINAL_APPROACH_DISTANCE = 2.5;
    /** How many ticks to go between checking whether an allay is stuck. */
    private static final int STUCK_CHECK_INTERVAL_TICKS = 20;
    /** After this many checks that got nowhere, unstick. */
    private static final int STUCK_CHECKS = 2;
    /** An allay that covered less than this since her last check has not really moved. */
    private static final double STUCK_MIN_PROGRESS = 0.3;

    /** How many random directions to sample when looking for a way around an obstruction. */
    private static final int DETOUR_TRIES = 16;
    /**
     * Detours are between DETOUR_MIN and DETOUR_MIN + DETOUR_EXTRA blocks long and are flown for
     * at most DETOUR_TICKS.
     */
    private static final double DETOUR_MIN = 1.5;
    private static final double DETOUR_EXTRA = 2.5;
    private static final int DETOUR_TICKS = 40;

    /** After unsticking, travel by pathfinding only for this long. */
    private static final int PATH_ONLY_TICKS = 100;

    /** Multiplier on the break time. */
    private static final float PLAYER_TIMES = 3.0F;
    /** Hardness used for blocks of zero or negative hardness. */
    private static final float ZERO_HARDNESS = 0.5F;

    /** The fewest ticks working a block takes. */
    private static final int MIN_WORK_TICKS = 4;
    /** The most ticks working a block takes. */
    private static final int MAX_WORK_TICKS = 300;
    /** A swing every so many ticks while working. */
    private static final int SWING_INTERVAL_TICKS = 12;

    /** How far away a repairer is looked for. */
    public static final double REPAIRER_NEAR = 48.0;
    /**
     * The repair check runs only on ticks where tickCount is a multiple of this, so a worn tool
     * can wait up to this many ticks before she sets off.
     */
    private static final int REPAIR_CHECK_TICKS = 100;
    /** The repairer last chosen for a worn tool. */
    @Nullable
    private UUID repairer;
    private int repairTicks;

    /** How near the owner must be to be handed the load. */
    private static final double OWNER_NEAR = 32.0;
    /** When handing the load to the owner may be tried again. */
    private long ownerRetryAt;
    /** How close the allay must be to a repairer to hand over a tool. */
    private static final double HAND_DISTANCE = 2.0;
    /** How far out in front of the player the allay holds the item. */
    private static final double GIVE_AWAY = 1.1;
    /** How far below eye level the item is held. */
    private static final double GIVE_BELOW_EYE = 0.8;
    private static final double GIVE_NEAR = 2.5;
    /** Beyond this distance from the owner a hand-over is cut. */
    private static final double GIVE_LOST = 6.0;
    /**
     * Within this distance of the chosen spot, a give may start.
     */
    private static final double GIVE_SETTLED = 0.3;

    private enum Stage {WORKING, DELIVERING, DEPOSITING, HANDING, REPAIRING}

    /** Beat at which a hand-over with no room reports it. */
    private static final int REFUSED = JobPace.t(43);
    private static final int GIVE_FULL_LENGTH = JobPace.t(68);
    /** The handover animation playing, or null. */
    @Nullable
    private String story;
    /** The chosen finish, an index into the finish arrays, or -1. */
    private int storyFinish = -1;
    /** The handover animation most recently triggered. */
    private String lastHandover = "";
    /** The tick inside the give-to-owner story, or -1. */
    private int giveTick = -1;
    /**
     * Ticks spent within 2.5 blocks of the owner before the give started.
     */
    private int giveSettle;
    /** The last tick the give-to-owner story was driven. */
    private int giveLastTick;

    /** Idle this long and the allay empties her gathered loot into the work chest. */
    private static final int IDLE_DEPOSIT_TICKS = 100;

    protected final AbstractModAllay allay;

    /** Gathered goods, waiting to be stored. */
    private final List<ItemStack> haul = new ArrayList<>();
    private Stage stage = Stage.WORKING;

    /** The container the allay currently has open. */
    @Nullable
    private BlockPos chest;
    /** Nothing could be stored on the last try. */
    private boolean full;

    /** The last tick the job was driven, and whether it left things to tidy up. */
    private int lastTick = Integer.MIN_VALUE;
    private boolean needsTidying;

    /** Blocks that are skipped for a while, with the ticks left. */
    private final Map<BlockPos, Integer> skipped = new HashMap<>();

    // Stuck tracking, shared by every job.
    @Nullable
    private Vec3 stuckSpot;
    @Nullable
    private Vec3 stuckCheckPos;
    private int stuckChecks;

    /** A spot to fly to first, to get around an obstruction. */
    @Nullable
    private Vec3 detour;
    private int detourTicks;
    private int pathOnlyTicks;

    // Work in progress on one block - shared by every job.
    @Nullable
    private BlockPos workPos;
    private int workProgress;
    private int workTotal;
    private int workCrackStage;
    private boolean workStruck;
    /** The allay opened this lid herself, so she may shut it. */
    private boolean openedChestLid;
    private boolean openedBarrel;

    /** Items the allay fetched for her current work, to be used up. */
    protected final List<ItemStack> supplies = new ArrayList<>();

    /** The chest the current supply run is heading for. */
    @Nullable
    private BlockPos fetchChest;
    private int fetchTicks;
    /** 0 = on the way, more = at the chest. */
    private int fetchTakeTicks;
    @Nullable
    private Vec3 fetchSpot;
    /**
     * Ticks at the chest before a plain take moves the items.
     */
    private static final int FETCH_TAKE_TICKS = 12;

    /** The spot a take played as a moment happens at, or null. */
    @Nullable
    private Vec3 fetchMomentSpot;
    @Nullable
    private TakeMoment fetchMoment;
    private boolean fetchTaken;
    /** The moment spot could not be reached in time; the take happens as usual. */
    private boolean fetchMomentGaveUp;
    private int fetchMomentSettle;
    /**
     * Ticks of the run, counted by fetchTicks, for reaching a moment's own spot.
     */
    private static final int FETCH_MOMENT_GIVE_UP_TICKS = 160;

    // Deposit progress.
    private int depositTicks;
    private int depositOpenTicks;
    private int depositSettle;
    @Nullable
    private Vec3 depositSpot;

    private int idleTicks;

    /** When a full or refused work chest may be tried again. */
    private long chestRetryAt;
    private boolean chestFull;
    private boolean chestRefused;


    protected AllayJob(AbstractModAllay allay) {
        this.allay = allay;
    }

    /** The horizontal radius this job works in. */
    public int workRadius() {
        return WORK_RADIUS;
    }

    /**
     * The spot to idle at between jobs: the work chest, when it is not the
     * home chest.
     */
    @Nullable
    public BlockPos hangout() {
        BlockPos workChest = usesWorkChest() ? allay.getWorkChest() : null;
        // No hangout when the work chest is the home chest, or when the job does not use one.
        if (workChest == null || workChest.equals(allay.getHomePos())) {
            return null;
        }
        return workChest;
    }

    /**
     * How far from the hangout she may idle.
     */
    public int hangoutRadius() {
        return 6;
    }

    /** Whether a stack is a tool for this job. */
    public abstract boolean isTool(ItemStack stack);

    /** Whether this job needs a tool to work. */
    public boolean needsTool() {
        return true;
    }

    /** Whether this job works on an entity. */
    public boolean worksOn(Entity entity) {
        return false;
    }

    /** Whether this job needs a work chest. */
    public boolean needsChest() {
        return true;
    }

    /** How far from home the allay may go: the work radius plus the distance from home to the work centre. */
    public double workLeash() {
        BlockPos home = allay.getHomePos();
        BlockPos mark = workCenter();
        if (home == null || mark == null) {
            return WORK_RADIUS;
        }
        // The leash grows with how far the work centre lies from home. With home 10 blocks from
        // the work chest, the leash is 32 + 10 = 42.
        return WORK_RADIUS + Math.sqrt(home.distSqr(mark));
    }

    /** Whether the allay pops to the work chest when she cannot get there in time. */
    protected boolean popsToChestWhenLost() {
        return false;
    }

    public boolean worksInRain() {
        return false;
    }

    /** Whether it is after hours for the job: at home time the allay leaves its work. */
    public boolean isOffShift(Level level) {
        return AbstractModAllay.isHomeTime(level);
    }

    /** Whether this job works from the work chest. */
    public boolean usesWorkChest() {
        return needsChest();
    }

    private static final Map<String, Boolean> WORKS_FROM_CHEST =
        new ConcurrentHashMap<>();

    /** Records for each job id whether it works from the work chest. */
    public static void noteJobs(List<AllayJob> jobs) {
        // The map is static and shared by every allay. It is refilled only while it holds fewer
        // ids than the list given, so after the first full list it stays as it is.
        if (WORKS_FROM_CHEST.size() < jobs.size()) {
            jobs.forEach(job -> WORKS_FROM_CHEST.put(job.id(), job.usesWorkChest()));
        }
    }

    /** Whether the job with this id works from the work chest; unknown ids count as yes. */
    public static boolean worksFromChest(@Nullable String id) {
        // A null id is never treated as working from the chest, but an id never noted is.
        return id != null && WORKS_FROM_CHEST.getOrDefault(id, true);
    }

    /** Whether this job is enabled in the config. */
    public final boolean enabled() {
        return Config.jobEnabled(id());
    }

    public abstract String id();

    /** Which job the held tool stands for, or null if it is not work gear at all. */
    @Nullable
    public static String jobIdFor(ItemStack tool) {
        // Checked in this order and the first match wins, so a tool fitting two jobs maps to the
        // earlier one.
        if (FarmerJob.isFarmerTool(tool)) return "farmer";
        if (LumberjackJob.isLumberjackTool(tool)) return "lumberjack";
        if (ChefJob.isChefTool(tool)) return "chef";
        if (FisherJob.isFisherTool(tool)) return "fisher";
        if (GardenerJob.isGardenerTool(tool)) return "gardener";
        if (ShepherdJob.isShepherdTool(tool)) return "shepherd";
        if (SmelterJob.isSmelterTool(tool)) return "smelter";
        if (BeekeeperJob.isBeekeeperTool(tool)) return "beekeeper";
        if (RancherJob.isRancherTool(tool)) return "rancher";
        if (MinerJob.isMinerTool(tool)) return "miner";
        if (RepairerJob.isRepairerTool(tool)) return "repairer";
        if (CartographerJob.isCartographerTool(tool)) return "cartographer";
        if (PorterJob.isPorterTool(tool)) return "porter";
        if (BuilderJob.isBuilderIcon(tool)) return "builder";
        if (CollectorJob.isCollectorTool(tool)) return "collector";
        return null;
    }

    /** The item a job is shown with. */
    public static ItemStack iconFor(String id) {
        return switch (id) {
            case "farmer"       -> new ItemStack(Items.IRON_HOE);
            case "lumberjack"   -> new ItemStack(Items.IRON_AXE);
            case "fisher"       -> new ItemStack(Items.FISHING_ROD);
            case "gardener"     -> new ItemStack(Items.BUCKET);
            case "shepherd"     -> new ItemStack(Items.SHEARS);
            case "collector"    -> new ItemStack(Items.HOPPER);
            case "builder"      -> new ItemStack(ModItems.BUILDER_MALLET.get());
            case "miner"        -> new ItemStack(Items.IRON_PICKAXE);
            case "smelter"      -> new ItemStack(Items.FLINT_AND_STEEL);
            case "beekeeper"    -> new ItemStack(Items.GLASS_BOTTLE);
            case "rancher"      -> new ItemStack(Items.LEAD);
            case "repairer"     -> new ItemStack(Items.IRON_INGOT);
            case "carrier"      -> new ItemStack(Items.LANTERN);
            case "porter"       -> new ItemStack(Items.CHEST);
            case "cartographer" -> new ItemStack(Items.SPYGLASS);
            // The chef icon is the first item in the chef tools tag, or a bowl when the tag is
            // empty or absent.
            case "chef"         -> BuiltInRegistries.ITEM.get(ModTags.Items.CHEF_TOOLS)
                .flatMap(t -> t.stream().findFirst())
                .map(h -> new ItemStack(h.value()))
                .orElseGet(() -> new ItemStack(Items.BOWL));
            // An unknown id has no icon.
            default             -> ItemStack.EMPTY;
        };
    }

    /**
     * Advances the job's own work by one tick.
     *
     * @return true if the allay is busy
     */
    protected abstract boolean tickWork(ServerLevel level);

    /** Forgets the job's current work. */
    protected abstract void resetWork();

    /**
     * Runs every server tick, whether or not the job is driven. Cuts a story
     * and tidies up once the job has stopped being driven.
     */
    public void tickAlways() {
        // A give counts as driven only if giveToOwner ran this tick or the one before. Any longer
        // gap means the handing stage was left mid-story, so the animation is cut.
        if (isGiving() && allay.tickCount > giveLastTick + 1) {
            cutStory();
            depositOpenTicks = 0;
        }
        // A chest story still playing when the job was not driven last tick is cut here. The next
        // tick call then starts over rather than resuming halfway.
        if (depositOpenTicks > 0 && allay.tickCount > lastTick + 1) {
            cutStory();
            depositOpenTicks = 0;
        }
        if (needsTidying && allay.tickCount > lastTick + 1
            && allay.level() instanceof ServerLevel level) {
            needsTidying = false;
            closeContainer(level);
            stopWorking(level);
            resetWork();
            returnSupplies();
            resetFetch();
        }
    }

    /** The key this job's data is saved under. */
    protected abstract String saveTag();

    /** An old top-level key the load may still be saved under, or null. */
    @Nullable
    protected String legacyLoadTag() {
        return null;
    }

    /** The job's settings, or null for one with nothing to set. */
    @Nullable
    public JobSettings settings() {
        return null;
    }

    /** Saves the job's own data into the job's tag. */
    protected void saveWork(CompoundTag tag) {
    }

    protected void loadWork(CompoundTag tag) {
    }

    /** Whether the allay carries a haul or supplies. */
    public boolean hasLoad() {
        return !haul.isEmpty() || !supplies.isEmpty();
    }

    /** The stack shown as carried. */
    public ItemStack getLoadShown() {
        if (!haul.isEmpty()) return haul.get(0);
        return supplies.isEmpty() ? ItemStack.EMPTY : supplies.get(0);
    }

    /** Copies of everything carried - haul and supplies. */
    public List<ItemStack> carriedNow() {
        List<ItemStack> all = new ArrayList<>();
        haul.forEach(s -> all.add(s.copy()));
        supplies.forEach(s -> all.add(s.copy()));
        return all;
    }

    /**
     * Drives the job one tick. The first call after a break resets whatever
     * was in progress.
     *
     * @return true if the allay is doing something
     */
    public boolean tick() {
        if (!(allay.level() instanceof ServerLevel level)) return false;
        if (allay.getHomePos() == null) return false;

        // The first call after a break resets everything in progress. lastTick starts at
        // Integer.MIN_VALUE, so the very first call is always treated as a return. The haul
        // survives the reset, so a carried load goes straight back to DELIVERING.
        if (allay.tickCount != lastTick + 1) {
            // Returning after a break - start over.
            closeContainer(level);
            stopWorking(level);
            resetWork();
            returnSupplies();
            resetFetch();
            resetDeposit();
            stage = haul.isEmpty() ? Stage.WORKING : Stage.DELIVERING;
            chest = null;
        }
        lastTick = allay.tickCount;
        // Arms tickAlways to tidy up once ticks stop arriving. pause and tickAlways clear it
        // again, so the tidy-up runs only once per stretch.
        needsTidying = true;

        if (!skipped.isEmpty()) {
            // Entries count down only on ticks the job is driven. An entry is dropped on the tick
            // it reaches zero, so a skip lasts SKIP_UNREACHABLE_TICKS driven ticks.
            skipped.replaceAll((pos, ticks) -> ticks - 1);
            skipped.values().removeIf(ticks -> ticks <= 0);
        }

        // A subclass hook that returns true takes the whole tick, before any stage runs.
        if (tickAfterWork(level)) return true;

        return switch (stage) {
            case WORKING -> {
                // Any haul, even one picked up by a subclass mid-work, switches to delivering
                // before work or repairs are considered.
                if (!haul.isEmpty()) {
                    stage = Stage.DELIVERING;
                    yield tickDelivering(level);
                }
                // A worn-out tool is taken to a repairer.
                if (allay.tickCount % REPAIR_CHECK_TICKS == 0 && repairerFor(level) != null) {
                    // Work and supplies are dropped before the repair trip so nothing half-done is
                    // left pointing at an old block.
                    resetWork();
                    returnSupplies();
                    stage = Stage.REPAIRING;
                    repairTicks = 0;
                    yield true;
                }
                boolean busy = tickWork(level);
                // Only consecutive ticks where tickWork reports nothing to do count towards the
                // idle deposit.
                idleTicks = busy ? 0 : idleTicks + 1;
                // A long-idle allay empties her gathered loot into the work chest.
                if (idleTicks >= IDLE_DEPOSIT_TICKS && canDeposit(level) && allay.hasGathered()) {
                    // Reset so that coming back from the deposit needs another full
                    // IDLE_DEPOSIT_TICKS before the next one.
                    idleTicks = 0;
                    stage = Stage.DEPOSITING;
                }
                yield busy;
            }
            case DELIVERING -> tickDelivering(level);
            case DEPOSITING -> tickDepositing(level);
            case HANDING    -> tickHanding(level);
            case REPAIRING  -> tickRepairing(level);
        };
    }

    /** The backpack slot holding an unmarked worn-out tool, or -1. */
    private int wornToolSlot() {
        Container backpack = allay.getBackpack();
        for (int slot = 0; slot < backpack.getContainerSize(); slot++) {
            ItemStack stack = backpack.getItem(slot);
            if (isWornOut(stack) && !RepairerJob.isMarked(stack)) return slot;
        }
        return -1;
    }

    /**
     * A repairer of the same owner that can take the worn tool: the one chosen
     * before while it still can, else the nearest.
     */
    @Nullable
    private AbstractModAllay repairerFor(ServerLevel level) {
        int slot = wornToolSlot();
        UUID owner = allay.getOwnerId();
        // A repairer never looks for a repairer. With no worn unmarked tool or no owner there is
        // nothing to do.
        if (slot < 0 || owner == null || this instanceof RepairerJob) return null;
        ItemStack worn = allay.getBackpack().getItem(slot);
        // The cached repairer is kept only while she is alive, still a repairer, still accepts
        // this tool and is within REPAIRER_NEAR. Otherwise the nearest fitting one is searched for
        // afresh.
        if (repairer != null && level.getEntity(repairer) instanceof AbstractModAllay known
            && known.isAlive() && known.currentJob() instanceof RepairerJob kept
            && kept.canTake(level, worn)
            && known.distanceToSqr(allay) <= REPAIRER_NEAR * REPAIRER_NEAR) {
            return known;
        }
        AbstractModAllay nearest = null;
        for (AbstractModAllay other : level.getEntitiesOfClass(AbstractModAllay.class,
            allay.getBoundingBox().inflate(REPAIRER_NEAR),
            a -> a != allay && a.isAlive() && owner.equals(a.getOwnerId()))) {
            if (other.currentJob() instanceof RepairerJob rep
                && rep.canTake(level, worn)
                && (nearest == null || other.distanceToSqr(allay) < nearest.distanceToSqr(allay))) {
                nearest = other;
            }
        }
        // The cache is overwritten on every search, and cleared when no repairer fits.
        repairer = nearest == null ? null : nearest.getUUID();
        return nearest;
    }

    /** Flies to the repairer and hands her the worn tool. */
    private boolean tickRepairing(ServerLevel level) {
        AbstractModAllay mate = repairerFor(level);
        // repairerFor is re-run every tick, so losing the repairer or running past GIVE_UP_TICKS
        // drops back to work.
        if (mate == null || ++repairTicks > GIVE_UP_TICKS) {
            stage = Stage.WORKING;
            return false;
        }
        allay.getLookControl().setLookAt(mate);
        if (allay.distanceTo(mate) > HAND_DISTANCE) {
            flyTo(mate.position().add(0, 0.3, 0));
            return true;
        }
        stopMoving();
        // The slot is looked up again on arrival because the backpack may have changed on the way.
        int slot = wornToolSlot();
        if (slot >= 0 && mate.currentJob() instanceof RepairerJob rep) {
            rep.takeFrom(allay, slot);
        }
        stage = Stage.WORKING;
        return true;
    }

    /** Stops the work in progress at once, if the job was driven last tick. */
    public void pause() {
        // Only acts when the job was driven last tick. Otherwise tickAlways or the next tick's
        // reset takes care of tidying.
        if (allay.level() instanceof ServerLevel level && allay.tickCount == lastTick + 1) {
            closeContainer(level);
            stopWorking(level);
            resetWork();
            returnSupplies();
            resetFetch();
            // Cleared so tickAlways does not tidy a second time.
            needsTidying = false;
        }
    }

    /** Stores haul and supplies in the backpack, dropping what does not fit. */
    public void dropLoad() {
        if (!hasLoad() || !(allay.level() instanceof ServerLevel)) return;
        pause();
        // Supplies are folded into the haul so both go through store, and whatever the backpack
        // refuses is dropped at her feet.
        haul.addAll(supplies);
        supplies.clear();
        List<ItemStack> load = new ArrayList<>(haul);
        haul.clear();
        for (ItemStack stack : load) {
            ItemStack left = store(stack);
            if (!left.isEmpty()) allay.spawnAtLocation((ServerLevel) allay.level(), left);
        }
        stage = Stage.WORKING;
        full = false;
        chest = null;
        allay.onJobLoadChanged();
    }

    /** Whether the allay carries a haul she found no room for. */
    public boolean isInventoryFull() {
        return full && !haul.isEmpty();
    }

    public boolean isStuckFull() {
        return isInventoryFull() && stage != Stage.DEPOSITING && stage != Stage.HANDING;
    }

    public boolean isWorkChestFull() {
        return chestFull && allay.getWorkChest() != null;
    }

    /** Whether the allay may not use her work chest. */
    public boolean isWorkChestRefused() {
        return chestRefused && allay.getWorkChest() != null;
    }

    /** Whether this is the chosen job and its tool, if needed, is at hand. */
    public boolean canWork() {
        return isPicked() && (!needsTool() || !tool().isEmpty());
    }

    /** Whether this job borrows the given held item. */
    public boolean borrows(ItemStack hand) {
        return false;
    }

    /** Whether this is the job chosen for the allay. */
    private boolean isPicked() {
        return id().equals(allay.getChosenJob());
    }

    protected boolean holdsTool() {
        return canWork();
    }

    /** The work tool if it fits this job and is not worn out, else EMPTY. */
    protected ItemStack tool() {
        ItemStack held = allay.getWorkTool();
        // A worn-out stack counts as no tool at all, so canWork turns false for jobs that need
        // one.
        return isTool(held) && !isWornOut(held) ? held : ItemStack.EMPTY;
    }

    /** Takes one usable tool of this job out of the work chest, or EMPTY. */
    public ItemStack takeToolFromChest() {
        if (!(allay.level() instanceof ServerLevel level)) return ItemStack.EMPTY;
        Container chest = workChestContainer(level);
        // The work chest is only drawn from when the allay may use it. One usable tool is taken,
        // and the chest is marked changed.
        if (chest == null || !ChestPermission.mayUse(level, allay.getWorkChest(), allay)) return ItemStack.EMPTY;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack stack = chest.getItem(i);
            if (isTool(stack) && !isWornOut(stack)) {
                ItemStack taken = chest.removeItem(i, 1);
                chest.setChanged();
                return taken;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Takes out the tool. No-op for a job without one. */
    protected void useTool() {
        if (needsTool()) allay.takeOutTool(tool());
    }

    /** Mends the tool with experience; returns the experience left. */
    protected int mendTool(ServerLevel level, int xp) {
        return mend(level, tool(), xp);
    }

    public static int mend(ServerLevel level, ItemStack stack, int xp) {
        if (xp <= 0 || !stack.isDamaged()
            || !EnchantmentHelper.has(stack, EnchantmentEffectComponents.REPAIR_WITH_XP)) {
            return xp;
        }
        int perPoint = EnchantmentHelper.modifyDurabilityToRepairFromXp(level, stack, 1);
        // When the enchantment yields no durability per point, nothing is spent.
        if (perPoint <= 0) return xp;
        // Repairs no more points than the damage needs. With damage 5, 2 durability per point and
        // 10 xp, ceil(5/2) = 3 points are spent, damage becomes max(0, 5 - 6) = 0, and 7 xp is
        // returned.
        int points = Math.min(xp, Mth.ceil((float) stack.getDamageValue() / perPoint));
        stack.setDamageValue(Math.max(0, stack.getDamageValue() - points * perPoint));
        return xp - points;
    }

    /** Wears the tool by one use. */
    protected void wearTool(ServerLevel level) {
        useTool();
        wear(level, allay, tool());
    }

    /** Whether a stack is down to its last durability point. */
    public static boolean isWornOut(ItemStack stack) {
        // Worn out means one durability point left. With max damage 250, a damage of 249 is worn
        // out, so a tool worn here never breaks.
        return stack.isDamageableItem() && stack.getDamageValue() >= stack.getMaxDamage() - 1;
    }

    /**
     * Wears a tool by one use, never past its last durability point. Once worn
     * out, the allay reports it and puts her work tool away.
     */
    public static void wear(ServerLevel level, AbstractModAllay allay, ItemStack stack) {
        // Already worn or undamageable stacks are left as they are, so the report below fires
        // once, on the use that wears it out.
        if (!stack.isDamageableItem() || isWornOut(stack)) return;
        int amount = EnchantmentHelper.processDurabilityChange(level, stack, 1);
        // The change from enchantments may be 0. The result is clamped to one below max, so the
        // stack is never destroyed.
        stack.setDamageValue(Math.min(stack.getDamageValue() + amount, stack.getMaxDamage() - 1));
        if (isWornOut(stack)) {
            level.playSound(null, allay, SoundEvents.ITEM_BREAK, SoundSource.NEUTRAL, 0.5F, 1.4F);
            allay.report(Component.translatable("message.allayfolks.tool_worn",
                allay.getDisplayName(), stack.getHoverName()));
            if (allay.getOwner() instanceof ServerPlayer player
                && player.level() == level
                && allay.distanceToSqr(player) <= REPAIRER_NEAR * REPAIRER_NEAR) {
                ActionBar.say(player, allay,
                    Component.translatable("speech.allayfolks.tool_worn", stack.getHoverName()), 120);
            }
            // Compared by identity, so only the very stack held as the work tool is put away, not
            // an equal copy.
            if (stack == allay.getWorkTool()) allay.putAwayWornTool();
        }
    }

    /** Where this job looks for work: the work chest, or the home chest. */
    public BlockPos workCenter() {
        BlockPos workChest = usesWorkChest() ? allay.getWorkChest() : null;
        return workChest != null ? workChest : allay.getHomePos();
    }

    /** The work zone, for the settings screen. */
    public JobSettings.Area settingsArea() {
        BlockPos mark = workCenter();
        return new JobSettings.Area(
            mark != null ? mark : allay.blockPosition(),
            workRadius(), WORK_HEIGHT, WORK_HEIGHT);
    }

    /** Nearby tame allays doing a job of the given kind. */
    protected <T extends AllayJob> List<T> crewmates(Class<T> kind) {
        List<T> out = new ArrayList<>();
        for (AbstractModAllay other : allay.level().getEntitiesOfClass(AbstractModAllay.class,
            allay.getBoundingBox().inflate(CREW_RADIUS),
            a -> a != allay && a.isAlive() && a.isTame() && kind.isInstance(a.currentJob()))) {
            out.add(other.getJob(kind));
        }
        return out;
    }

    protected boolean isInMyWorkZone(BlockPos pos, int height) {
        // With no work centre, nothing is in the zone.
        return workCenter() != null && inWorkZone(workCenter(), pos, height);
    }

    protected boolean hasChestWithRoom(ServerLevel level) {
        return hasRoomFor(allay.getBackpack(), ItemStack.EMPTY);
    }

    protected boolean canReach(ServerLevel level, BlockPos pos) {
        return canReachChest(level, pos);
    }

    protected void openChest(ServerLevel level, BlockPos pos) {
        chest = pos;
        openContainer(level, pos);
    }

    protected void closeChest(ServerLevel level) {
        closeContainer(level);
        chest = null;
    }

    protected void takeLoad(List<ItemStack> stacks) {
        for (ItemStack s : stacks) addToHaul(s);
        if (takeLoadAnimation() != null) allay.triggerAnim("movement", takeLoadAnimation());
        allay.onJobLoadChanged();
        if (!haul.isEmpty()) stage = Stage.DELIVERING;
    }

    @Nullable
    protected String takeLoadAnimation() { return "pickup"; }

    /** Hook run before the stages each tick; true ends the tick. */
    protected boolean tickAfterWork(ServerLevel level) { return false; }

    protected List<ItemStack> takeHaul() {
        List<ItemStack> out = new ArrayList<>(haul);
        haul.clear();
        stage = Stage.WORKING;
        allay.onJobLoadChanged();
        return out;
    }

    /** Whether a position sits inside this job's work zone. */
    protected boolean inWorkZone(BlockPos home, BlockPos pos, int height) {
        int dx = pos.getX() - home.getX();
        int dz = pos.getZ() - home.getZ();
        int r = workRadius();
        // The zone is a vertical cylinder: horizontal distance squared against radius squared, and
        // height per axis. With radius 32, dx 20 and dz 25 give 400 + 625 = 1025, which is over
        // 1024, so the block is outside.
        return dx * dx + dz * dz <= r * r && Math.abs(pos.getY() - home.getY()) <= height;
    }

    protected boolean inWorkZone(BlockPos home, BlockPos pos) {
        return inWorkZone(home, pos, WORK_HEIGHT);
    }

    protected boolean isSkipped(BlockPos pos) {
        return skipped.containsKey(pos);
    }

    /** Skips a block for a while. */
    protected void skip(BlockPos pos) {
        // At the cap, drop the entry closest to expiring.
        if (skipped.size() >= MAX_SKIPPED && !skipped.containsKey(pos)) {
            // Evicts the entry with the fewest ticks left, so the map never holds more than
            // MAX_SKIPPED positions.
            skipped.entrySet().stream().min(Map.Entry.comparingByValue())
                .ifPresent(soonest -> skipped.remove(soonest.getKey()));
        }
        // Stored immutable since callers may pass a mutable position. Skipping an already skipped
        // block only restarts its timer and evicts nothing.
        skipped.put(pos.immutable(), SKIP_UNREACHABLE_TICKS);
    }

    /** Whether the allay can get to a spot. */
    protected boolean canFlyTo(Vec3 spot) {
        if (isAt(spot)) return true;
        // An accuracy of 1 accepts a path ending within a block of the spot.
        Path path = allay.getNavigation().createPath(BlockPos.containing(spot), 1);
        return path != null && path.canReach();
    }

    /** Whether the allay is standing on a spot, not merely nearby. */
    protected boolean isAt(Vec3 spot) {
        return allay.position().distanceToSqr(spot) <= REACH_DISTANCE * REACH_DISTANCE;
    }

    /** A spot to work a block from: above it, else the best free side. */
    @Nullable
    protected Vec3 spotBy(Level level, BlockPos pos) {
        Vec3 above = Vec3.atBottomCenterOf(pos).add(0, 1.0, 0);
        // The top of the block is used at once only when it is free and no other allay is on it.
        if (canOccupy(level, above) && !isTakenByAnotherAllay(level, above)) return above;

        // Prefer a side not taken by another allay, then the nearest.
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        boolean bestTaken = true;
        for (Direction face : Direction.Plane.HORIZONTAL) {
            Vec3 spot = Vec3.atBottomCenterOf(pos.relative(face)).add(0, 0.2, 0);
            if (!canOccupy(level, spot)) continue;
            boolean taken = isTakenByAnotherAllay(level, spot);
            double score = allay.position().distanceToSqr(spot);
            // && binds tighter than ||, so a free side beats a taken one, and between two equally
            // taken sides the nearer wins.
            if (bestTaken && !taken || taken == bestTaken && score < bestScore) {
                bestScore = score;
                best = spot;
                bestTaken = taken;
            }
        }
        // If no side is free, the top is used even when another allay is on it. Null when neither
        // can hold her.
        return best != null ? best : canOccupy(level, above) ? above : null;
    }

    /** Whether another allay is on this spot. */
    protected boolean isTakenByAnotherAllay(Level level, Vec3 spot) {
        return !level.getEntitiesOfClass(AbstractModAllay.class,
            allay.getDimensions(allay.getPose()).makeBoundingBox(spot).inflate(0.2),
            a -> a != allay).isEmpty();
    }

    /** Whether a chest is within reach and in clear line from the allay's middle. */
    private boolean canReachChest(Level level, BlockPos chest) {
        Vec3 eye = allay.position().add(0, allay.getBbHeight() / 2.0, 0);
        Vec3 center = Vec3.atCenterOf(chest);
        if (eye.distanceToSqr(center) > CHEST_REACH * CHEST_REACH) return false;
        var hit = level.clip(new ClipContext(eye, center, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, allay));
        // A ray that stops on the chest itself still counts as reaching it.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(chest);
    }

    /** Looks where she is going, and at the block once she is there. */
    protected void lookWhileMoving(Vec3 spot, BlockPos pos, Vec3 block) {
        Vec3 aim = approach(spot, pos);
        double dx = aim.x - allay.getX();
        double dz = aim.z - allay.getZ();
        // Faces her heading while more than 0.1 blocks off horizontally, and the block once over
        // the spot.
        if (dx * dx + dz * dz > 0.1 * 0.1) {
            allay.getLookControl().setLookAt(aim.x, allay.getEyeY(), aim.z);
        } else {
            allay.getLookControl().setLookAt(block);
        }
    }

    /** Moves towards a spot, steering straight in once close. */
    protected void moveOn(Vec3 spot, BlockPos pos) {
        Vec3 aim = approach(spot, pos);
        // 2.25 is 1.5 squared. Beyond 1.5 blocks she paths there; closer, she steers straight at
        // it with the move control.
        if (allay.position().distanceToSqr(aim) > 2.25) {
            flyTo(aim);
        } else {
            allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            allay.getNavigation().stop();
            allay.getMoveControl().setWantedPosition(aim.x, aim.y, aim.z, WORK_SPEED);
            Vec3 step = aim.subtract(allay.position());
            // Within 0.6 blocks her speed is set to a quarter of the remaining gap, so she settles
            // without overshooting.
            if (step.lengthSqr() < 0.36) allay.setDeltaMovement(step.scale(0.25));
        }
    }

    /** While the allay is above the block and near the spot, aims her off its top first. */
    private Vec3 approach(Vec3 spot, BlockPos pos) {
        double dx = allay.getX() - spot.x;
        double dz = allay.getZ() - spot.z;
        double d = dx * dx + dz * dz;
        // Only applies while she is within 1.6 blocks of the spot horizontally and above the top
        // of the block, with 0.97 leaving a little slack for standing on it.
        if (d < 1.6 * 1.6 && allay.getY() > pos.getY() + 0.97) {
            // Further than 0.3 out, she is held just above the block top so she clears its edge
            // before dropping.
            if (d > 0.3 * 0.3) return new Vec3(spot.x, pos.getY() + 1.1, spot.z);
            // Near the spot, she is aimed 0.3 further out from the block centre so she slides off
            // the top instead of hovering on it.
            Vec3 out = new Vec3(spot.x - (pos.getX() + 0.5), 0, spot.z - (pos.getZ() + 0.5)).normalize();
            return spot.add(out.scale(0.3));
        }
        return spot;
    }

    protected boolean canOccupy(Level level, Vec3 spot) {
        return level.noCollision(allay,
            allay.getDimensions(allay.getPose()).makeBoundingBox(spot));
    }

    /**
     * Flies to a spot: a detour first if one is set, straight in when close and
     * in clear line, else by pathfinding.
     */
    protected void flyTo(Vec3 spot) {
        // Stuck checking runs on every call, so flyTo must be called every tick for the checks to
        // count.
        checkStuck(spot);
        if (detour != null) {
            // The post-decrement gives a detour at most DETOUR_TICKS calls. It also ends once she
            // is within 0.5 of it.
            if (detourTicks-- > 0 && allay.position().distanceToSqr(detour) > 0.5 * 0.5) {
                allay.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                    new WalkTarget(detour, WORK_SPEED, 0));
                return;
            }
            detour = null;
        }
        // The path-only window counts down only on calls to flyTo.
        if (pathOnlyTicks > 0) pathOnlyTicks--;
        boolean close = allay.position().distanceToSqr(spot) <= FINAL_APPROACH_DISTANCE * FINAL_APPROACH_DISTANCE;
        // Flies straight only when within FINAL_APPROACH_DISTANCE, outside a path-only window and
        // in clear line. Anything else goes through the brain's walk target.
        if (!close || pathOnlyTicks != 0 || !hasClearLine(spot)) {
            allay.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                new WalkTarget(spot, WORK_SPEED, 0));
            return;
        }
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        allay.getNavigation().stop();
        allay.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z, WORK_SPEED);
    }

    /** Whether nothing blocks the straight line from the allay to a spot. */
    private boolean hasClearLine(Vec3 spot) {
        double half = allay.getBbHeight() / 2.0;
        Vec3 from = allay.position().add(0, half, 0);
        Vec3 to = spot.add(0, half, 0);
        return allay.level().clip(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, allay)).getType()
            == HitResult.Type.MISS;
    }

    /** Counts checks on the way to the same spot that made no progress, and unsticks after enough. */
    private void checkStuck(Vec3 spot) {
        // A new target more than 0.5 from the last one restarts the tracking and drops any detour
        // and path-only window.
        if (stuckSpot == null || stuckSpot.distanceToSqr(spot) > 0.5 * 0.5) {
            stuckSpot = spot;
            stuckCheckPos = allay.position();
            stuckChecks = 0;
            detour = null;
            pathOnlyTicks = 0;
            return;
        }
        // The check is tied to the global tick count, so the first check after a new target can
        // come anywhere from 1 to 20 ticks later.
        if (allay.tickCount % STUCK_CHECK_INTERVAL_TICKS != 0) return;
        boolean moved = stuckCheckPos == null
            || allay.position().distanceToSqr(stuckCheckPos) > STUCK_MIN_PROGRESS * STUCK_MIN_PROGRESS;
        stuckCheckPos = allay.position();
        stuckChecks = moved ? 0 : stuckChecks + 1;
        // Two checks in a row with less than STUCK_MIN_PROGRESS movement, about 20 to 40 ticks
        // without progress, trigger the unstick.
        if (stuckChecks >= STUCK_CHECKS) {
            stuckChecks = 0;
            unstick(spot);
        }
    }

    /** Frees the allay from inside a block, or picks a detour towards the spot. */
    private void unstick(Vec3 spot) {
        Level level = allay.level();
        allay.getNavigation().stop();
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);

        // Set before either branch, so after a snap or a detour she paths for PATH_ONLY_TICKS
        // rather than flying straight back into the same obstruction.
        pathOnlyTicks = PATH_ONLY_TICKS;
        // Inside a block: snap to the nearest free spot.
        if (!canOccupy(level, allay.position())) {
            // Searches the 5 by 5 by 5 block cube around her. If nothing there is free, a detour
            // is tried instead.
            Vec3 free = nearestFreeSpot(level, 2);
            if (free != null) {
                allay.snapTo(free.x, free.y, free.z, allay.getYRot(), allay.getXRot());
                allay.setDeltaMovement(Vec3.ZERO);
                return;
            }
        }

        Vec3 from = allay.position();
        Vec3 wanted = spot.subtract(from).normalize();
        Vec3 best = null;
        double bestScore = -Double.MAX_VALUE;

        for (int i = 0; i < DETOUR_TRIES; i++) {
            // The y part is drawn from -0.6 to 1.4 before normalizing, so upward directions are
            // more likely. Lengths run from 1.5 to 4.0 blocks.
            Vec3 dir = new Vec3(
                allay.getRandom().nextDouble() * 2 - 1,
                allay.getRandom().nextDouble() * 2 - 0.6, // biased upward
                allay.getRandom().nextDouble() * 2 - 1).normalize()
                .scale(DETOUR_MIN + allay.getRandom().nextDouble() * DETOUR_EXTRA);
            Vec3 goal = from.add(dir);
            if (!canOccupy(level, goal) || !hasClearLineFrom(from, goal)) continue;
            // Scores how well the detour points at the target, plus a bonus for height. dir is not
            // normalized, so a longer upward detour earns more.
            double score = dir.normalize().dot(wanted) + dir.y * 0.3;
            if (score > bestScore) {
                bestScore = score;
                best = goal;
            }
        }
        // With no free, clear candidate, no detour is set and only the path-only window applies.
        if (best != null) {
            detour = best;
            detourTicks = DETOUR_TICKS;
        }
    }

    /** Tries for a detour at once when the spot is not in clear line; returns its ticks, or 0. */
    protected int detourNow(Vec3 spot) {
        // Returns 0 without touching the stuck state when the line is already clear.
        if (hasClearLine(spot)) return 0;
        stuckSpot = spot;
        stuckCheckPos = allay.position();
        stuckChecks = 0;
        unstick(spot);
        return detour != null ? DETOUR_TICKS : 0;
    }

    private boolean hasClearLineFrom(Vec3 from, Vec3 to) {
        double half = allay.getBbHeight() / 2.0;
        return allay.level().clip(new ClipContext(
            from.add(0, half, 0), to.add(0, half, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, allay)).getType()
            == HitResult.Type.MISS;
    }

    /**
     * The free block-bottom-centre spot nearest her within range blocks on each axis, or null if
     * there is none.
     */
    @Nullable
    private Vec3 nearestFreeSpot(Level level, int range) {
        BlockPos home = allay.blockPosition();
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(
            home.offset(-range, -range, -range), home.offset(range, range, range))) {
            Vec3 spot = Vec3.atBottomCenterOf(pos);
            double dist = spot.distanceToSqr(allay.position());
            if (dist < bestDist && canOccupy(level, spot)) {
                bestDist = dist;
                best = spot;
            }
        }
        return best;
    }

    /** Something a job may need, and how much of it. */
    protected record Want(Predicate<ItemStack> what, int max) {
    }

    /** How a supply run stands. */
    protected enum Fetch {GOING, DONE, FAILED}

    /**
     * The containers she may draw supplies from: her backpack, her work chest
     * if she may use it, and the storage in her zone she may use.
     */
    protected List<Container> supplySources(ServerLevel level) {
        List<Container> out = new ArrayList<>();
        out.add(allay.getBackpack());
        Container workChest = workChestContainer(level);
        if (workChest != null && ChestPermission.mayUse(level, allay.getWorkChest(), allay)) {
            out.add(workChest);
        }
        for (BlockPos pos : storageInZone(level)) {
            // The work chest, both halves of a double one, is already in the list.
            if (workChest != null && (pos.equals(allay.getWorkChest())
                || workChest instanceof CompoundContainer both && both.contains(halfAt(level, pos)))) continue;
            Container c = halfAt(level, pos);
            if (c != null && ChestPermission.mayUse(level, pos, allay)) out.add(c);
        }
        return out;
    }

    /** The job's own stores first, then the other storage in the zone. */
    private List<BlockPos> storageInZone(ServerLevel level) {
        List<BlockPos> own = ownStores(level);
        // Jobs limited to their own stores never see the zone's other storage.
        if (onlyOwnStores()) return own;
        List<BlockPos> zone = blockEntitiesInZone(level, be -> isStorage(level, be.getBlockPos()));
        if (own.isEmpty()) return zone;
        List<BlockPos> all = new ArrayList<>(own);
        // Own stores keep their order first, then the zone's storage nearest first, each position
        // once.
        zone.stream().filter(p -> !own.contains(p)).forEach(all::add);
        return all;
    }

    /** Stores this job draws from ahead of the zone's storage. */
    protected List<BlockPos> ownStores(ServerLevel level) {
        return List.of();
    }

    /** Whether only {@link #ownStores} are drawn from. */
    protected boolean onlyOwnStores() {
        return false;
    }

    @Nullable
    private static Container halfAt(ServerLevel level, BlockPos pos) {
        // A block entity that is itself a container is used directly. Anything else goes through
        // Storages.
        return level.getBlockEntity(pos) instanceof Container c
            ? c
            : Storages.containerAt(level, pos);
    }

    /** How much of what is wanted the supply sources hold. */
    protected int countInChest(ServerLevel level, Predicate<ItemStack> wanted) {
        int total = 0;
        for (Container container : supplySources(level)) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (spare(container, stack) > 0 && wanted.test(stack)) {
                    // Only the spare part counts, so the tool in use in the backpack leaves one
                    // behind.
                    total += spare(container, stack);
                }
            }
        }
        return total;
    }

    /** How many of each of a set of items the supply sources hold, each container counted once. */
    protected Map<Item, Integer> countEach(ServerLevel level, Set<Item> types) {
        Map<Item, Integer> out = new HashMap<>();
        if (types.isEmpty()) return out;
        // Identity-based, so the same container instance reached through two sources is counted
        // once.
        Set<Container> seen = Collections.newSetFromMap(
            new IdentityHashMap<>());
        for (Container container : supplySources(level)) {
            if (!seen.add(container)) continue;
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (spare(container, stack) > 0 && types.contains(stack.getItem())) {
                    out.merge(stack.getItem(), spare(container, stack), Integer::sum);
                }
            }
        }
        return out;
    }

    /** The first stack in the supply sources matching, or EMPTY. */
    protected ItemStack firstInChest(ServerLevel level, Predicate<ItemStack> wanted) {
        for (Container container : supplySources(level)) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (spare(container, stack) > 0 && wanted.test(stack)) return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Fetches supplies: from the backpack at once if it holds the first want,
     * else by flying to a chest that holds it and taking from there.
     */
    protected Fetch fetch(ServerLevel level, List<Want> wants) {
        // Items already taken and a moment still playing: she is held until its length runs out,
        // then the fetch reports DONE.
        if (fetchTaken) {
            TakeMoment moment = fetchMoment;
            if (moment != null && fetchTakeTicks++ < moment.length() && fetchChest != null) {
                holdMoment(fetchChest);
                return Fetch.GOING;
            }
            resetFetch();
            return Fetch.DONE;
        }
        // fetchTicks rises on every call, so a run of any kind fails after GIVE_UP_TICKS. An empty
        // want list fails at once.
        if (wants.isEmpty() || ++fetchTicks > GIVE_UP_TICKS) {
            closeChest(level);
            resetFetch();
            return Fetch.FAILED;
        }

        if (fetchChest == null && fetchTakeTicks == 0) {
            // Only the first want decides where to fetch from. The backpack is checked first, and
            // from there every want is taken at once, with no flight.
            if (has(allay.getBackpack(), wants.get(0).what())) {
                take(allay.getBackpack(), wants);
                resetFetch();
                allay.triggerAnim("movement", "pickup");
                allay.onJobLoadChanged();
                return Fetch.DONE;
            }
            // The first store in storageInZone order holding the first want, with permission, is
            // chosen.
            for (BlockPos pos : storageInZone(level)) {
                Container candidate = storeAt(level, pos);
                if (candidate != null && has(candidate, wants.get(0).what())
                    && ChestPermission.mayUse(level, pos, allay)) {
                    fetchChest = pos;
                    break;
                }
            }
            if (fetchChest == null) {
                resetFetch();
                return Fetch.FAILED;
            }
        }

        BlockPos pos = fetchChest;
        Container container = pos == null ? null : storeAt(level, pos);
        // Checked on every tick of the run, so a chest that is removed, unloaded or emptied of the
        // first want ends the run as FAILED.
        if (container == null || !has(container, wants.get(0).what())) {
            closeChest(level);
            resetFetch();
            return Fetch.FAILED;
        }
        allay.getLookControl().setLookAt(Vec3.atCenterOf(pos));

        // A take played as a moment happens at its own spot, if that is reached in time.
        boolean momentHeld = false;
        if (fetchTakeTicks == 0 && !fetchMomentGaveUp && playsMomentAt(level, pos)) {
            if (fetchMomentSpot == null) {
                fetchMomentSpot = chestSpot(level, pos);
                if (fetchMomentSpot != null) fetchSpot = fetchMomentSpot;
            }
            // The moment spot is chased for at most FETCH_MOMENT_GIVE_UP_TICKS. After that the
            // take happens as a plain one from wherever she can reach.
            if (fetchMomentSpot != null && fetchTicks <= FETCH_MOMENT_GIVE_UP_TICKS) {
                // She counts as arrived within 0.35 blocks, or after 20 ticks with the chest in
                // reach. The count only advances while she is still further than 0.35, because of
                // the short-circuit.
                if (allay.position().distanceTo(fetchMomentSpot) > 0.35
                    && (fetchMomentSettle += canReachChest(level, pos) ? 1 : 0) < 20) {
                    moveOn(fetchMomentSpot, pos);
                    return Fetch.GOING;
                }
                momentHeld = true;
            } else {
                fetchMomentGaveUp = true;
                fetchSpot = null;
            }
        }

        // A plain take needs the chest in reach first. No spot beside it fails the run.
        if (fetchTakeTicks == 0 && !momentHeld && !canReachChest(level, pos)) {
            if (fetchSpot == null) {
                fetchSpot = spotBy(level, pos);
                if (fetchSpot == null) {
                    resetFetch();
                    return Fetch.FAILED;
                }
            }
            flyTo(fetchSpot);
            return Fetch.GOING;
        }
        stopMoving();
        // The tick she arrives only opens the chest. The items move on a later tick, once the
        // moment's beat or FETCH_TAKE_TICKS is reached.
        if (fetchTakeTicks++ == 0) {
            openChest(level, pos);
            if (momentHeld) {
                fetchMoment = takeMoment(level, pos, container, wants);
                if (fetchMoment != null) holdMoment(pos);
            }
            return Fetch.GOING;
        }
        TakeMoment moment = fetchMoment;
        if (moment != null) holdMoment(pos);
        if (fetchTakeTicks < (moment != null ? moment.beat() : FETCH_TAKE_TICKS)) {
            return Fetch.GOING;
        }
        take(container, wants);
        container.setChanged();
        // The store index is told of the change at this position.
        StorageIndex.changed(level, pos);
        closeChest(level);
        allay.onJobLoadChanged();
        // The items are already in her supplies, and the rest of the moment plays out through the
        // fetchTaken branch above.
        if (moment != null && fetchTakeTicks < moment.length()) {
            // Taken; the rest of the moment still plays.
            fetchTaken = true;
            return Fetch.GOING;
        }
        resetFetch();
        if (moment == null) allay.triggerAnim("movement", "pickup");
        return Fetch.DONE;
    }

    /** A take played as an animation: the beat the items are taken at, and its length. */
    protected record TakeMoment(String animation, int beat, int length) {
    }

    /** Whether taking from this container is played as a moment. */
    protected boolean playsMomentAt(ServerLevel level, BlockPos pos) {
        return false;
    }

    /** The moment to play for this take, or null for a plain take. */
    @Nullable
    protected TakeMoment takeMoment(ServerLevel level, BlockPos pos, Container container,
        List<Want> wants) {
        return null;
    }

    /** Holds the allay on the moment spot, facing the chest. */
    private void holdMoment(BlockPos pos) {
        Vec3 spot = fetchMomentSpot;
        if (spot == null) return;
        allay.getNavigation().stop();
        allay.holdForMove();
        Vec3 at = allay.position();
        // Moves 40% of the way to the spot each tick and snaps on once within 0.01, so the moment
        // is held without jitter.
        Vec3 next = at.distanceTo(spot) < 0.01 ? spot : at.lerp(spot, 0.4);
        allay.setPos(next.x, next.y, next.z);
        allay.setDeltaMovement(Vec3.ZERO);
        Vec3 face = Vec3.atBottomCenterOf(pos);
        // Yaw from atan2 in degrees, minus 90, so she faces the block's bottom centre.
        float yaw = (float) (Mth.atan2(face.z - spot.z, face.x - spot.x) * (180.0 / Math.PI)) - 90.0F;
        allay.setYRot(yaw);
        allay.setYBodyRot(yaw);
        allay.setYHeadRot(yaw);
    }

    private boolean has(Container container, Predicate<ItemStack> wanted) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (spare(container, stack) > 0 && wanted.test(stack)) return true;
        }
        return false;
    }

    /** How much of a stack may be taken - one less for the tool in use in the backpack. */
    private int spare(Container container, ItemStack stack) {
        if (stack.isEmpty()) return 0;
        // Compared by identity: only the very stack in use as the tool, sitting in the backpack,
        // keeps one item back.
        if (container == allay.getBackpack()
            && needsTool() && stack == tool()) return stack.getCount() - 1;
        return stack.getCount();
    }

    /**
     * Every want takes up to its max from this one container. Anything short stays short.
     */
    private void take(Container container, List<Want> wants) {
        for (Want want : wants) {
            int left = want.max();
            for (int i = 0; i < container.getContainerSize() && left > 0; i++) {
                ItemStack stack = container.getItem(i);
                if (spare(container, stack) <= 0 || !want.what().test(stack)) continue;
                // split takes the items out of the container's own stack.
                ItemStack part = stack.split(Math.min(left, spare(container, stack)));
                left -= part.getCount();
                supplies.add(part);
            }
        }
        container.setChanged();
    }

    /**
     * Takes the wants at once from all supply sources, without flying.
     *
     * @return whether every want was met in full
     */
    protected boolean takeNow(ServerLevel level, List<Want> wants) {
        // still[w] is how much of each want is left to take. Each container is scanned for every
        // want before moving on to the next container.
        int[] still = wants.stream().mapToInt(Want::max).toArray();
        for (Container container : supplySources(level)) {
            for (int w = 0; w < wants.size(); w++) {
                for (int i = 0; i < container.getContainerSize() && still[w] > 0; i++) {
                    ItemStack stack = container.getItem(i);
                    if (spare(container, stack) <= 0 || !wants.get(w).what().test(stack)) {
                        continue;
                    }
                    ItemStack part = stack.split(Math.min(still[w], spare(container, stack)));
                    still[w] -= part.getCount();
                    supplies.add(part);
                }
            }
            container.setChanged();
        }
        // Partial takes stay in supplies even when false is returned.
        return Arrays.stream(still).allMatch(l -> l <= 0);
    }

    /** Whether there is a fetch spot the allay cannot get to. */
    protected boolean noWayToFetchSpot() {
        // True when a spot is set but no path reaches it.
        return fetchSpot != null && !canFlyTo(fetchSpot);
    }

    /** How long the current fetch trip has taken, or 0 with no chest chosen. */
    protected int fetchTripTicks() {
        return fetchChest == null ? 0 : fetchTicks;
    }

    /** Pops the allay to the fetch spot with a puff. True when there was a spot. */
    protected boolean popToFetchSpot(ServerLevel level) {
        Vec3 spot = fetchSpot;
        // Without a fetch spot there is nowhere to pop to.
        if (spot == null) return false;
        level.sendParticles(ParticleTypes.POOF, allay.getX(), allay.getY() + 0.3, allay.getZ(),
            8, 0.2, 0.2, 0.2, 0.02);
        // Stopped before the snap so no leftover path pulls her back.
        stopMoving();
        allay.snapTo(spot.x, spot.y, spot.z, allay.getYRot(), allay.getXRot());
        allay.setDeltaMovement(Vec3.ZERO);
        level.sendParticles(ParticleTypes.POOF, spot.x, spot.y + 0.3, spot.z,
            8, 0.2, 0.2, 0.2, 0.02);
        return true;
    }

    private void resetFetch() {
        fetchMomentSpot = null;
        fetchMoment = null;
        fetchTaken = false;
        fetchMomentGaveUp = false;
        fetchMomentSettle = 0;
        fetchChest = null;
        fetchTicks = 0;
        fetchTakeTicks = 0;
        fetchSpot = null;
    }

    /** Takes up to {@code count} of one matching item out of the supplies. */
    protected ItemStack useSupply(Predicate<ItemStack> wanted, int count) {
        ItemStack taken = ItemStack.EMPTY;
        for (ItemStack stack : supplies) {
            if (stack.isEmpty() || !wanted.test(stack)) continue;
            // The first matching stack decides the kind, and later stacks are only added if they
            // are the same item with the same components.
            if (!taken.isEmpty() && !ItemStack.isSameItemSameComponents(taken, stack)) continue;
            ItemStack part = stack.split(Math.min(count - taken.getCount(), stack.getCount()));
            if (taken.isEmpty()) taken = part;
            else taken.grow(part.getCount());
            if (taken.getCount() >= count) break;
        }
        supplies.removeIf(ItemStack::isEmpty);
        allay.onJobLoadChanged();
        return taken;
    }

    /** Looks at a supply stack without taking it. */
    protected ItemStack peekSupply(Predicate<ItemStack> wanted) {
        return supplies.stream()
            .filter(s -> !s.isEmpty() && wanted.test(s))
            .findFirst().orElse(ItemStack.EMPTY);
    }

    /** Whether the supplies hold something matching. */
    protected boolean hasSupply(Predicate<ItemStack> wanted) {
        return supplies.stream().anyMatch(s -> !s.isEmpty() && wanted.test(s));
    }

    /** Moves unused supplies into the haul. */
    protected void returnSupplies() {
        supplies.removeIf(ItemStack::isEmpty);
        if (supplies.isEmpty()) return;
        List<ItemStack> left = new ArrayList<>(supplies);
        supplies.clear();
        // Leftover supplies become haul, which also switches the stage to DELIVERING.
        takeLoad(left);
    }

    /** The loaded, unskipped block entities in the work zone matching a condition, nearest first. */
    protected List<BlockPos> blockEntitiesInZone(ServerLevel level,
                                                 Predicate<BlockEntity> matches) {
        BlockPos home = workCenter();
        List<BlockPos> out = new ArrayList<>();
        if (home == null) return out;
        int r = workRadius();
        // >> 4 turns block coordinates into chunk coordinates, flooring for negatives too. With
        // home x -5 and radius 32, chunks -3 through 1 are covered.
        for (int cx = (home.getX() - r) >> 4; cx <= (home.getX() + r) >> 4; cx++) {
            for (int cz = (home.getZ() - r) >> 4; cz <= (home.getZ() + r) >> 4; cz++) {
                // getChunkNow gives null for chunks that are not loaded, so they are skipped
                // rather than loaded.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    BlockPos pos = be.getBlockPos();
                    if (be.isRemoved()) continue;
                    if (!inWorkZone(home, pos) || isSkipped(pos)) continue;
                    if (matches.test(be)) out.add(pos.immutable());
                }
            }
        }
        // Sorted by distance from the allay, not from the work centre.
        out.sort(Comparator.comparingDouble(pos -> allay.distanceToSqr(Vec3.atCenterOf(pos))));
        return out;
    }

    /**
     * Works on a block one tick.
     *
     * @return true once the work on it is done
     */
    protected boolean workOn(ServerLevel level, BlockPos pos) {
        // Moving to another block clears the old crack overlay and starts the count from zero.
        if (!pos.equals(workPos)) {
            stopWorking(level);
            workPos = pos.immutable();
            workProgress = 0;
            workTotal = workTicks(level, pos);
            workCrackStage = -1;
            workStruck = false;
        }

        BlockState state = level.getBlockState(pos);
        stopMoving();
        useTool();
        allay.getLookControl().setLookAt(Vec3.atCenterOf(pos));

        workProgress++;

        // Crack stage 0 to 9 from progress. With a total of 40, 20 ticks in gives stage 5.
        // workTicks never returns under 4, so the default total is never zero.
        int stage = Math.min(9, workProgress * 10 / workTotal);
        if (showsCracks() && stage != workCrackStage) {
            level.destroyBlockProgress(allay.getId(), pos, stage);
            workCrackStage = stage;
        }

        boolean blow = strikesNow(workProgress);
        // A job that breaks on a blow finishes on the first blow within half a
        // blow interval of the total, or half an interval past it at the latest.
        int half = Math.max(1, blowEvery() / 2);
        // With a total of 30 and blows every 12, half is 6: blows land on ticks 1, 13, 25, and 25
        // is at least 24, so it breaks then. With a total of 40 it breaks on the blow at 37, or at
        // 46 at the latest.
        boolean done = breaksOnBlow()
            ? blow && workProgress >= workTotal - half || workProgress >= workTotal + half
            : workProgress >= workTotal;
        // && binds tighter than ||: every blow strikes, and finishing strikes once more only if no
        // blow landed and the job asks for it.
        if (blow || done && !workStruck && hitsOnFinish()) {
            workStruck = true;
            strike();
            SoundType sound = state.getSoundType(level, pos, allay);
            level.playSound(null, pos, sound.getHitSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.5F, sound.getPitch() * 0.8F);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                4, 0.3, 0.3, 0.3, 0.05);
        }

        if (done) {
            stopWorking(level);
            return true;
        }
        return false;
    }

    /** Whether this tick of the work is a blow. */
    protected boolean strikesNow(int progress) {
        // Blows fall on ticks 1, 1 + interval, and so on, so the first tick of work already
        // strikes.
        return progress % swingInterval() == 1;
    }

    /** Whether finishing strikes once if no blow has landed yet. */
    protected boolean hitsOnFinish() {
        return false;
    }

    /** Whether the allay's swing animation is at one of the given blow ticks. */
    protected boolean onSwingBlow(int loopTicks, int... blows) {
        int at = allay.swingTicks();
        if (at < 0 || loopTicks <= 0) return false;
        // Wraps the swing tick into the animation loop, so blow ticks are given within one loop.
        at %= loopTicks;
        for (int b : blows) {
            if (at == b) return true;
        }
        return false;
    }

    /** Whether the block shows cracks while worked. */
    protected boolean showsCracks() {
        return true;
    }

    /** Ticks between two swings. */
    protected int swingInterval() {
        return SWING_INTERVAL_TICKS;
    }

    /** Plays the strike animation. */
    protected void strike() {
        allay.triggerAnim("movement", "pickup");
    }

    /** Forgets the current block and clears its crack overlay. */
    protected void stopWorking(ServerLevel level) {
        if (workPos != null) {
            level.destroyBlockProgress(allay.getId(), workPos, -1);
            workPos = null;
        }
    }

    /** The tool's speed: its best rule, gold tools at wood's speed, plus efficiency and buff. */
    protected float toolSpeed() {
        ItemStack tool = tool();
        float best = 1.0F;
        var rules = tool.get(DataComponents.TOOL);
        if (rules != null && !(tool.getItem() instanceof ShearsItem)) {
            for (var rule : rules.rules()) {
                // Shears are skipped: only other tools' best rule speed is used here.
                best = Math.max(best, rule.speed().orElse(0.0F));
            }
            // Gold tools work at wood's speed.
            Repairable repairs = tool.get(DataComponents.REPAIRABLE);
            if (repairs != null
                && repairs.isValidRepairItem(new ItemStack(Items.GOLD_INGOT))) {
                best = ToolMaterial.WOOD.speed();
            }
        }
        int efficiency = tool.getEnchantmentLevel(allay.registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.EFFICIENCY));
        // Efficiency adds level squared plus one. Level 3 adds 10.
        if (efficiency > 0) best += efficiency * efficiency + 1;
        // Each buff level adds half the speed again. A buff of 2 doubles it.
        best *= 1.0F + 0.5F * allay.getBuff();
        return Math.max(best, 1.0F);
    }

    /** Ticks it takes to work a block with the tool in hand. */
    protected int workTicks(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        float hardness = state.getDestroySpeed(level, pos);
        // Zero or negative hardness counts as ZERO_HARDNESS, so those blocks still take a few
        // ticks.
        hardness = hardness <= 0.0F ? ZERO_HARDNESS : hardness;
        ItemStack tool = tool();
        float speed = tool.isEmpty() ? 1.0F : tool.getDestroySpeed(state);
        var rules = tool.get(DataComponents.TOOL);
        if (rules != null && !(tool.getItem() instanceof ShearsItem)) {
            float carriedRules = 1.0F;
            for (var rule : rules.rules()) {
                carriedRules = Math.max(carriedRules, rule.speed().orElse(0.0F));
            }
            // The work tool works at its best rule's speed even on blocks it has no rule for.
            if (speed <= 1.0F && tool == allay.getWorkTool()) {
                // Compared by identity: only the held work tool is lifted to its best rule speed
                // on blocks it has no rule for.
                speed = carriedRules;
            }
            // Gold tools are scaled down so the fastest works at wood's speed.
            Repairable repairs = tool.get(DataComponents.REPAIRABLE);
            float wood = ToolMaterial.WOOD.speed();
            if (repairs != null && repairs.isValidRepairItem(new ItemStack(Items.GOLD_INGOT))
                && speed > wood) {
                // Scales gold tools by wood's speed over gold's. With the vanilla 2 and 12, a gold
                // pickaxe's 12 on stone becomes 2.
                speed *= wood / ToolMaterial.GOLD.speed();
            }
        }
        if (speed > 1.0F) {
            int efficiency = tool.getEnchantmentLevel(allay.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.EFFICIENCY));
            // Efficiency only adds when the tool is already faster than bare hands on this block.
            speed += efficiency > 0 ? efficiency * efficiency + 1 : 0.0F;
        }
        speed = Math.max(speed, 1.0F) * (1.0F + 0.5F * allay.getBuff());
        // The right tool (or the work tool) breaks at speed/30, the wrong one at speed/100.
        boolean correct = !state.requiresCorrectToolForDrops() || (!tool.isEmpty()
            && tool.isCorrectToolForDrops(state)) || tool == allay.getWorkTool() && !tool.isEmpty();
        // With stone's hardness 1.5 and an iron pickaxe at 6, the right tool takes ceil(3 × 1.5 ×
        // 30 / 6) = 23 ticks. With no tool and the wrong tool, 3 × 1.5 × 100 = 450 is clamped to
        // 300.
        return Mth.clamp(Mth.ceil(
            PLAYER_TIMES * hardness * (correct ? 30.0F : 100.0F) / speed), MIN_WORK_TICKS, MAX_WORK_TICKS);
    }

    /** The supplies list, for tests. */
    public List<ItemStack> suppliesForTests() {
        return supplies;
    }

    /** {@link #workTicks}, for tests. */
    public int workTicksForTests(ServerLevel level, BlockPos pos) {
        return workTicks(level, pos);
    }

    /** Whether the work finishes on a blow. */
    protected boolean breaksOnBlow() {
        return true;
    }

    /** Ticks between two blows. */
    protected int blowEvery() {
        return swingInterval();
    }

    protected void stopMoving() {
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        allay.getNavigation().stop();
        // Halves her speed rather than zeroing it, so she drifts to a stop.
        allay.setDeltaMovement(allay.getDeltaMovement().scale(0.5));
    }

    /** Adds a stack to the haul, topping up matching stacks first. */
    private void addToHaul(ItemStack stack) {
        if (stack.isEmpty()) return;
        // Tops up matching stacks below their max first. The passed stack is shrunk by what was
        // merged, and only a copy of the rest is kept.
        for (ItemStack carried : haul) {
            if (ItemStack.isSameItemSameComponents(carried, stack)
                && carried.getCount() < carried.getMaxStackSize()) {
                int move = Math.min(stack.getCount(),
                    carried.getMaxStackSize() - carried.getCount());
                carried.grow(move);
                stack.shrink(move);
                if (stack.isEmpty()) return;
            }
        }
        haul.add(stack.copy());
    }

    private boolean tickDelivering(ServerLevel level) {
        // While full, a delivery is retried only on ticks that are multiples of
        // SEARCH_INTERVAL_TICKS.
        if (haul.isEmpty()) {
            stage = Stage.WORKING;
            full = false;
            return false;
        }

        // Nothing could be stored last time - retry only now and then.
        if (full && allay.tickCount % SEARCH_INTERVAL_TICKS != 0) return false;

        // store hands back what did not fit. Empty results are dropped below.
        for (int i = 0; i < haul.size(); i++) haul.set(i, store(haul.get(i)));
        haul.removeIf(ItemStack::isEmpty);
        allay.onJobLoadChanged();

        if (haul.isEmpty()) {
            stage = Stage.WORKING;
            full = false;
            return true;
        }
        // Order of fallbacks: backpack, then the work chest, then the owner. With none of them,
        // the allay keeps the load.
        if (canDeposit(level) && allay.hasGathered()) {
            full = false;
            stage = Stage.DEPOSITING;
            return true;
        }
        if (ownerToHandTo(level) != null) {
            full = false;
            stage = Stage.HANDING;
            return true;
        }
        full = true; // Nowhere to put it - the allay keeps the load.
        return false;
    }

    /** The owner to hand the gathered loot to, when the allay has no work chest and the owner is near. */
    @Nullable
    private Player ownerToHandTo(ServerLevel level) {
        // Handing to the owner is only for allays with no work chest, and waits out ownerRetryAt
        // after a failed try.
        if (allay.getWorkChest() != null || !allay.hasGathered()) return null;
        if (level.getGameTime() < ownerRetryAt) return null;
        if (!(allay.getOwner() instanceof Player owner)) return null;
        if (owner.level() != level || owner.isSpectator()
            || allay.distanceToSqr(owner) > OWNER_NEAR * OWNER_NEAR) return null;
        return owner;
    }

    /** Flies to the owner and hands over the gathered loot. */
    private boolean tickHanding(ServerLevel level) {
        // Once a give has started, the same owner is kept even past OWNER_NEAR. GIVE_LOST decides
        // when it is cut.
        Player owner = isGiving() && allay.getOwner() instanceof Player p
            && p.level() == level ? p : ownerToHandTo(level);
        // && binds tighter than ||: the GIVE_UP_TICKS limit runs only until the give starts.
        // depositTicks is the counter the chest deposit also uses.
        if (owner == null || !isGiving() && ++depositTicks > GIVE_UP_TICKS) {
            ownerRetryAt = level.getGameTime() + FULL_CHESTS_RETRY_TICKS;
            endDeposit(level);
            return false;
        }
        boolean giving = giveToOwner(level, owner, allay.getMostGathered(),
            allay.gatheredFits(owner), () -> {
                // gave is how many items went over. Zero means nothing fit.
                int gave = allay.handGathered(owner);
                // Nothing fit: say so and wait before trying again.
                if (gave == 0) {
                    Component report = Component.translatable("message.allayfolks.owner_full",
                        allay.getDisplayName());
                    ActionBar.say(owner, allay,
                        Component.translatable("speech.allayfolks.owner_full"));
                    allay.report(report);
                    ownerRetryAt = level.getGameTime() + FULL_CHESTS_RETRY_TICKS;
                }
                return gave;
            });
        if (!giving) {
            endDeposit(level);
        }
        return true;
    }

    /** Switches to handing the gathered loot to the owner. */
    public void bringGatheredToOwner() {
        stage = Stage.HANDING;
    }

    /** The handover animation playing, or null. */
    @Nullable
    public String handoverStory() {
        return story;
    }

    protected boolean isGiving() {
        return giveTick >= 0;
    }

    /** Ends the handover animation at once. */
    protected void cutStory() {
        if (story != null) {
            allay.setPouring(AbstractModAllay.POURING_NOT);
            allay.setSmeltItem(ItemStack.EMPTY);
            allay.stopTriggeredAnim("hv_once", null);
        }
        story = null;
        storyFinish = -1;
        giveTick = -1;
        giveSettle = 0;
    }

    /** Starts a handover animation showing the given stack. */
    private void startStory(String anim, ItemStack shown) {
        story = anim;
        storyFinish = -1;
        allay.setSmeltItem(shown);
        allay.setPouring(13);
        playHandover(anim);
    }

    /** Triggers a handover animation; chest ones also play on the work chest. */
    private void playHandover(String anim) {
        lastHandover = anim;
        allay.triggerAnim("hv_once", anim);
        if (anim.startsWith("hv_chest")) {
            moveBlock(allay.getWorkChest(), anim);
        }
    }

    /** Sends a block scene for the block, with the yaw facing it from the allay. */
    protected void moveBlock(@Nullable BlockPos pos, String scene) {
        if (pos == null || !(allay.level() instanceof ServerLevel level)) return;
        Vec3 me = allay.position();
        float yaw = (float) Math.toDegrees(Math.atan2(
            -(pos.getX() + 0.5 - me.x), pos.getZ() + 0.5 - me.z));
        FarmScenes.send(level, allay, pos, scene, me, yaw);
    }

    /** The handover animation most recently triggered. */
    public String lastHandover() {
        return lastHandover;
    }

    /**
     * One tick of giving the load to a player: flies in front of them, then
     * plays the hand-over and gives at its beat.
     *
     * @return true while still giving
     */
    protected boolean giveToOwner(ServerLevel level, Player owner, ItemStack shown, boolean fit,
                                  IntSupplier gave) {
        giveLastTick = allay.tickCount;
        // Horizontal offset from the owner. When she is almost on top of them, under 0.1 blocks,
        // their look direction is used instead.
        Vec3 off = allay.position().subtract(owner.position()).multiply(1, 0, 1);
        if (off.lengthSqr() < 0.01) off = owner.getLookAngle().multiply(1, 0, 1);
        Vec3 spot = giveSpot(owner, off);

        if (!isGiving()) {
            // In front of the owner if there is room, else on her side of them.
            Vec3 look = owner.getLookAngle().multiply(1, 0, 1);
            Vec3 front = giveSpot(owner, look);
            // In front of the owner first, then the spot on her side, else right where she is.
            Vec3 dest = canOccupy(level, front) ? front
                : canOccupy(level, spot) ? spot : allay.position();
            double to = allay.position().distanceTo(dest);
            // Counts ticks spent within 2.5 blocks of the owner. After SETTLE_TICKS of that, the
            // give starts wherever she is.
            if (allay.distanceToSqr(owner) <= GIVE_NEAR * GIVE_NEAR) giveSettle++;
            if (to > GIVE_SETTLED && giveSettle < SETTLE_TICKS) {
                if (to > 0.6) {
                    allay.getLookControl().setLookAt(dest.x, allay.getEyeY(), dest.z);
                } else {
                    allay.getLookControl().setLookAt(owner, 30, 30);
                }
                easeOnto(dest);
                return true;
            }
            stopMoving();
            giveTick = 0;
            // A load that will not fit plays the refused story instead of the give.
            startStory(fit ? "hv_give" : "hand_full", shown);
            return true;
        }

        allay.getLookControl().setLookAt(owner, 30, 30);
        if (allay.distanceToSqr(owner) > GIVE_LOST * GIVE_LOST) {
            cutStory();
            return false;
        }
        if (canOccupy(level, spot)) easeOnto(spot);
        else stopMoving();

        boolean present = "hv_give".equals(story);
        // f is this tick's beat. The counter moves on afterwards, so the first driven beat is 0.
        int f = giveTick++;
        if (!present) {
            // No room: the give is tried at its beat to report it.
            if (f == REFUSED) gave.getAsInt();
            // The refused story only reports, at the REFUSED beat, and ends at GIVE_FULL_LENGTH
            // without moving anything.
            if (f >= GIVE_FULL_LENGTH) {
                cutStory();
                return false;
            }
            return true;
        }

        if (f == HV_GIVE_TICKS) {
            // One roll in 25 picks the clinging finish, index 3. Otherwise 0 to 2 are equally
            // likely, unless the test hook forces one.
            storyFinish = giveFinishForTests >= 0 ? giveFinishForTests
                : allay.getRandom().nextInt(CLING_CHANCE) == 0 ? 3 : allay.getRandom().nextInt(3);
            playHandover(GIVE_FINISHES[storyFinish]);
        }
        if (storyFinish < 0) return true;

        // g counts beats from the start of the chosen finish, and the beat and length arrays are
        // measured from there.
        int g = f - HV_GIVE_TICKS;
        Vec3 me = allay.position();
        // If nothing could be given at the finish's beat, the story is cut there.
        if (g == GIVE_FINISH_BEATS[storyFinish]) {
            // The items change hands on the finish's beat.
            if (gave.getAsInt() <= 0) {
                cutStory();
                return false;
            }
            level.playSound(null, allay, SoundEvents.ALLAY_THROW, SoundSource.NEUTRAL,
                1.0F, 1.0F);
            level.sendParticles(ParticleTypes.HEART, me.x, me.y + 0.8, me.z,
                4, 0.2, 0.1, 0.2, 0.02);
        }
        if (storyFinish == 1 && (g == PRESENT_CLAPS[0] || g == PRESENT_CLAPS[1])) {
            level.sendParticles(ParticleTypes.WHITE_ASH, me.x, me.y + 0.45, me.z,
                6, 0.12, 0.08, 0.12, 0.02);
        }
        if (storyFinish == 2 && g == FIVE_SLAP) {
            level.playSound(null, allay, SoundEvents.SLIME_SQUISH_SMALL, SoundSource.NEUTRAL,
                0.6F, 1.8F);
            level.sendParticles(ParticleTypes.CRIT, me.x, me.y + 0.9, me.z,
                5, 0.1, 0.1, 0.1, 0.1);
        }
        // The clinging finish plays its sound 20 paced beats after its hand-over beat.
        if (storyFinish == 3 && g == GIVE_FINISH_BEATS[3] + JobPace.t(20)) {
            level.playSound(null, allay, SoundEvents.ALLAY_HURT, SoundSource.NEUTRAL, 0.3F, 1.6F);
        }
        if (g >= GIVE_FINISH_LENGTHS[storyFinish]) {
            cutStory();
            return false;
        }
        return true;
    }

    /** How long a give with this finish runs. */
    public static int giveTicks(int finish) {
        // The full length and hand-over beat of a give, counted from the start of hv_give.
        return HV_GIVE_TICKS + GIVE_FINISH_LENGTHS[finish];
    }

    /** The tick a give with this finish hands over at. */
    public static int givenAt(int finish) {
        return HV_GIVE_TICKS + GIVE_FINISH_BEATS[finish];
    }

    /** How long a chest deposit with this finish runs. */
    public static int depositTicks(int finish) {
        // The length of a deposit that plays hv_chest and then the given finish.
        return HV_CHEST_TICKS + CHEST_FINISH_LENGTHS[finish];
    }

    /** The tick a chest deposit moves the items at. */
    public static int depositedAt() {
        return HV_RELEASE;
    }

    /** The hand-over spot: out from the player in the given direction, below eye level. */
    private Vec3 giveSpot(Player owner, Vec3 off) {
        Vec3 dir = off.normalize().scale(GIVE_AWAY);
        // A spot GIVE_AWAY out from the player along off, flattened, at GIVE_BELOW_EYE under their
        // eyes.
        return new Vec3(owner.getX() + dir.x, owner.getEyeY() - GIVE_BELOW_EYE, owner.getZ() + dir.z);
    }

    /** Moves the allay onto a spot, flying when far and easing in when close. */
    private void easeOnto(Vec3 spot) {
        double to = allay.position().distanceTo(spot);
        if (to > 1.5) {
            flyTo(spot);
            return;
        }
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        allay.getNavigation().stop();
        allay.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z, WORK_SPEED);
        // Within 0.6 blocks, her speed is set to a quarter of the gap, like moveOn.
        if (to < 0.6) allay.setDeltaMovement(spot.subtract(allay.position()).scale(0.25));
    }

    /** Whether an item belongs to this job's haul. */
    public boolean bringsIn(ItemStack stack) {
        return switch (id()) {
            case "farmer" -> stack.is(Tags.Items.CROPS)
                || stack.is(Tags.Items.SEEDS)
                || stack.is(Items.MELON_SLICE)
                || stack.is(Items.PUMPKIN)
                || stack.is(Items.SWEET_BERRIES)
                || stack.is(Items.GLOW_BERRIES)
                || stack.is(Items.COCOA_BEANS);
            case "lumberjack" -> stack.is(ItemTags.LOGS)
                || stack.is(ItemTags.SAPLINGS)
                || stack.is(Items.STICK)
                || stack.is(Items.APPLE);
            case "miner" -> stack.is(ItemTags.create(
                    Identifier.fromNamespaceAndPath("c", "ores")))
                || stack.is(Tags.Items.RAW_MATERIALS)
                || stack.is(Tags.Items.GEMS)
                || stack.is(Items.COAL)
                || stack.is(Items.REDSTONE);
            case "shepherd" -> stack.is(ItemTags.WOOL);
            // The haul of each job id. Ids not listed bring nothing in.
            case "fisher" -> stack.is(ItemTags.FISHES);
            case "beekeeper" -> stack.is(Items.HONEYCOMB) || stack.is(Items.HONEY_BOTTLE);
            case "rancher" -> stack.is(Tags.Items.FOODS_RAW_MEAT)
                || stack.is(Tags.Items.LEATHERS)
                || stack.is(Tags.Items.FEATHERS)
                || stack.is(Tags.Items.EGGS);
            default -> false;
        };
    }

    /** Stores a stack in the backpack, notes what went in as gathered, and returns the rest. */
    protected ItemStack store(ItemStack stack) {
        int before = stack.getCount();
        // The template and count are taken before the stack goes in, so before minus what is left
        // is exactly what the backpack took.
        ItemStack template = stack.copyWithCount(1);
        ItemStack rest = allay.getBackpack().addItem(stack);
        allay.noteGathered(template, before - rest.getCount());
        return rest;
    }

    /** The work chest's container, if this job uses it and it is loaded. */
    @Nullable
    protected Container workChestContainer(ServerLevel level) {
        BlockPos pos = allay.getWorkChest();
        // Null when the job does not use a work chest, or when the chunk holding it is not loaded.
        if (pos == null || !usesWorkChest() || !level.isLoaded(pos)) return null;
        return storeAt(level, pos);
    }

    /** The container at a position: a builder crate or toolbox itself, else the storage there. */
    @Nullable
    protected static Container storeAt(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        // Builder crates and toolboxes are used directly. Everything else goes through Storages.
        if (be instanceof BuilderCrateBlockEntity
            || be instanceof BuilderToolboxBlockEntity) return (Container) be;
        return Storages.containerAt(level, pos);
    }

    /**
     * Starts depositing the gathered loot into the work chest now.
     *
     * @return whether the deposit was started
     */
    protected boolean depositGatheredNow(ServerLevel level) {
        // Only starts from the WORKING stage, with loot to move and a chest that canDeposit
        // accepts.
        if (stage != Stage.WORKING || !allay.hasGathered() || !canDeposit(level)) return false;
        idleTicks = 0;
        stage = Stage.DEPOSITING;
        return true;
    }

    /** Whether there is a work chest to deposit into, retrying a full one only after a while and if the loot fits. */
    private boolean canDeposit(ServerLevel level) {
        Container container = workChestContainer(level);
        if (container == null) return false;
        // && binds tighter than ||: a chest not marked full is always accepted. A full one is
        // accepted only after chestRetryAt and only if the loot fits.
        return !chestFull || level.getGameTime() >= chestRetryAt
            && allay.gatheredFits(container);
    }

    /** Flies to the work chest and plays the deposit, moving the gathered loot into it. */
    private boolean tickDepositing(ServerLevel level) {
        Container container = workChestContainer(level);
        BlockPos pos = allay.getWorkChest();
        boolean playing = depositOpenTicks > 0;
        // A job that pops when lost is moved to the chest once the approach has taken
        // GIVE_UP_TICKS. popToChest resets depositTicks, so the approach starts over from beside
        // it.
        if (container != null && pos != null && depositTicks >= GIVE_UP_TICKS && !playing
            && popsToChestWhenLost() && popToChest(level, pos)) {
            return true;
        }
        // Without a pop, the approach gives up after GIVE_UP_TICKS. A story already playing is
        // never timed out.
        if (container == null || pos == null || !playing && ++depositTicks > GIVE_UP_TICKS) {
            if (container != null) chestUnusable(level);
            endDeposit(level);
            return false;
        }

        Vec3 center = Vec3.atCenterOf(pos);
        Vec3 lookAt = new Vec3(center.x, allay.getEyeY(), center.z);
        // Permission is checked only before the story starts, never in the middle of one.
        if (!playing && !ChestPermission.mayUse(level, pos, allay)) {
            chestRefused(level);
            endDeposit(level);
            return false;
        }
        if (!playing) {
            if (depositSpot == null) {
                depositSpot = chestSpot(level, pos);
                if (depositSpot == null) {
                    chestUnusable(level);
                    endDeposit(level);
                    return false;
                }
            }
            Vec3 drift = depositSpot.subtract(allay.position());
            // Settled means within SETTLED horizontally and 0.2 vertically of the spot.
            boolean settled = drift.horizontalDistanceSqr() < SETTLED * SETTLED && Math.abs(drift.y) < 0.2;
            boolean reachable = canReachChest(level, pos);
            depositSettle += reachable ? 1 : 0;
            // She keeps closing in until settled, or until the chest has been in reach for
            // SETTLE_TICKS ticks.
            if (!settled && (!reachable || depositSettle < SETTLE_TICKS)) {
                lookWhileMoving(depositSpot, pos, lookAt);
                moveOn(depositSpot, pos);
                return true;
            }
            // Loot may have been dropped on the way. The deposit ends quietly then.
            if (!allay.hasGathered()) {
                endDeposit(level);
                return true;
            }
            // Not quite there but in reach: play where she is.
            if (!settled) depositSpot = allay.position();
            // The spot becomes her current position when not settled, so easeOnto holds her there.
            // A load that will not fit plays deposit_full, which only opens, reports and closes.
            startStory(allay.gatheredFits(container) ? "hv_chest" : "deposit_full",
                allay.getMostGathered());
            depositOpenTicks = 1;
            return true;
        }

        allay.getLookControl().setLookAt(lookAt);
        easeOnto(depositSpot);
        boolean packed = "deposit_full".equals(story);
        // f starts at 1, because depositOpenTicks was set to 1 when the story began.
        int f = depositOpenTicks++;
        if (packed) {
            if (f == OLD_LID_OPENS) {
                openChest(level, pos);
            }
            if (f == STOPS) {
                chestUnusable(level);
            } else if (f == FULL_LID_CLOSES) {
                closeChest(level);
            }
            if (f >= DEPOSIT_FULL_LENGTH) endDeposit(level);
            return true;
        }

        Vec3 me = allay.position();
        if (f == HV_KNOCKS[0] || f == HV_KNOCKS[1]) {
            level.playSound(null, center.x, center.y, center.z, SoundEvents.WOOD_HIT,
                SoundSource.BLOCKS, 0.5F, 1.4F);
        }
        if (f == HV_LID_OPENS) openChest(level, pos);
        // Move the loot; how full the chest ends up picks the finish.
        if (f == HV_RELEASE) {
            // Moving nothing while loot remains marks the chest full and ends the deposit before
            // any finish is picked.
            int moved = allay.depositGathered(container);
            // The store index is told of the change whether or not anything moved.
            StorageIndex.changed(level, pos);
            if (moved == 0 && allay.hasGathered()) {
                chestUnusable(level);
                endDeposit(level);
                return true;
            }
            chestFull = false;
            chestRefused = false;
            level.playSound(null, center.x, center.y, center.z, SoundEvents.ITEM_PICKUP,
                SoundSource.BLOCKS, 0.4F, 0.7F);
            // Every slot being filled picks the squeeze finish, index 2. Otherwise the close and
            // neat finishes are equally likely.
            boolean wontClose = true;
            for (int i = 0; i < container.getContainerSize(); i++) {
                wontClose &= !container.getItem(i).isEmpty();
            }
            storyFinish = chestFinishForTests >= 0 ? chestFinishForTests
                : wontClose ? 2 : allay.getRandom().nextInt(2);
        }
        // Pats land every JobPace.t(10) beats strictly between HV_PATS_FROM and HV_CHEST_TICKS.
        if (f > HV_PATS_FROM && f < HV_CHEST_TICKS && (f - HV_PATS_FROM) % JobPace.t(10) == 0) {
            level.playSound(null, center.x, center.y, center.z, SoundEvents.WOOL_HIT,
                SoundSource.BLOCKS, 0.4F, 1.3F);
        }
        // The finish animation starts exactly at HV_CHEST_TICKS, on the chest too.
        if (f == HV_CHEST_TICKS && storyFinish >= 0) {
            playHandover(CHEST_FINISHES[storyFinish]);
        }
        int g = f - HV_CHEST_TICKS;
        if (storyFinish >= 0 && g >= 0) {
            // Each finish shuts the lid at its own beat, measured from the finish's start.
            if (g == CHEST_FINISH_LIDS[storyFinish]) closeChest(level);

            if (storyFinish == 0 && (g == CLOSE_CLAPS[0] || g == CLOSE_CLAPS[1])) {
                level.sendParticles(ParticleTypes.WHITE_ASH, me.x, me.y + 0.45, me.z,
                    8, 0.12, 0.08, 0.12, 0.02);
            }
            if (storyFinish == 1 && g == NEAT_POKE) {
                level.playSound(null, center.x, center.y, center.z,
                    SoundEvents.ITEM_FRAME_ROTATE_ITEM, SoundSource.BLOCKS, 0.5F, 1.4F);
            }
            if (storyFinish == 2) {
                for (int i = 0; i < SQUEEZE_BOUNCES.length; i++) {
                    if (g == SQUEEZE_BOUNCES[i]) {
                        level.playSound(null, center.x, center.y, center.z,
                            i == SQUEEZE_BOUNCES.length - 1 ? SoundEvents.CHEST_CLOSE : SoundEvents.WOOD_HIT,
                            SoundSource.BLOCKS, 0.6F, 1.0F + 0.15F * i);
                    }
                }
            }
            // The deposit ends once the finish's own length has run out.
            if (g >= CHEST_FINISH_LENGTHS[storyFinish]) endDeposit(level);
        } else if (g >= 0) {
            // No finish was picked - end here.
            endDeposit(level);
        }
        return true;
    }

    /**
     * A spot beside a storage block, preferring its front side, else the
     * nearest free side, else {@link #spotBy}.
     */
    @Nullable
    private Vec3 chestSpot(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Direction face = null;
        double height = BARREL_TOP_FEET;
        // A block with a horizontal facing is stood beside at CHEST_FEET. A barrel facing sideways
        // uses BARREL_SIDE_FEET, and anything else BARREL_TOP_FEET with no preferred face.
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            face = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            height = CHEST_FEET;
        } else if (state.getBlock() instanceof BarrelBlock
            && state.getValue(BarrelBlock.FACING).getAxis().isHorizontal()) {
            face = state.getValue(BarrelBlock.FACING);
            height = BARREL_SIDE_FEET;
        }

        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            Vec3 spot = Vec3.atBottomCenterOf(pos)
                .add(d.getStepX() * (0.5 + FACE_GAP), height, d.getStepZ() * (0.5 + FACE_GAP));
            if (!canOccupy(level, spot) || isTakenByAnotherAllay(level, spot)) continue;
            // The facing side is taken at once when it is free. Otherwise the nearest free side
            // wins.
            if (d == face) return spot;
            double dist = allay.position().distanceToSqr(spot);
            if (dist < bestDist) {
                bestDist = dist;
                best = spot;
            }
        }
        // With no free side at all, spotBy's top-or-side search is used.
        return best != null ? best : spotBy(level, pos);
    }

    /** Pops the allay to the spot by the chest with a puff. */
    private boolean popToChest(ServerLevel level, BlockPos pos) {
        // False when no spot beside the chest is free.
        Vec3 spot = chestSpot(level, pos);
        if (spot == null) return false;
        level.sendParticles(ParticleTypes.POOF, allay.getX(), allay.getY() + 0.3, allay.getZ(),
            12, 0.2, 0.3, 0.2, 0.02);
        allay.snapTo(spot.x, spot.y, spot.z, allay.getYRot(), allay.getXRot());
        allay.setDeltaMovement(Vec3.ZERO);
        stopMoving();
        depositSpot = spot;
        depositTicks = 0;
        return true;
    }

    private void chestRefused(ServerLevel level) {
        // Reported only on the first refusal, until a deposit succeeds.
        if (!chestRefused) {
            allay.report(Component.translatable("message.allayfolks.work_chest_refused",
                allay.getDisplayName())
            );
        }
        chestRefused = true;
        // A refusal also marks the chest full, so canDeposit waits out the same retry delay.
        chestFull = true;
        chestRetryAt = level.getGameTime() + FULL_CHESTS_RETRY_TICKS;
    }

    /** Marks the work chest full, reporting it once, and waits before retrying. */
    private void chestUnusable(ServerLevel level) {
        // Reported only the first time, until a deposit succeeds.
        if (!chestFull) {
            allay.report(Component.translatable("message.allayfolks.work_chest_full",
                allay.getDisplayName())
            );
        }
        chestFull = true;
        chestRetryAt = level.getGameTime() + FULL_CHESTS_RETRY_TICKS;
    }

    private void endDeposit(ServerLevel level) {
        closeChest(level);
        resetDeposit();
        // Any haul still carried resumes delivery rather than work.
        stage = haul.isEmpty() ? Stage.WORKING : Stage.DELIVERING;
        full = false;
    }

    private void resetDeposit() {
        cutStory();
        depositTicks = 0;
        depositOpenTicks = 0;
        depositSettle = 0;
        depositSpot = null;
        idleTicks = 0;
    }

    /** Whether a block state is plain storage. */
    public static boolean isStorage(BlockState state) {
        // Plain storage by block state alone. The level-aware overload also sees storage that
        // needs the position.
        return Storages.isPlainStorage(state);
    }

    public static boolean isStorage(Level level, BlockPos pos) {
        return Storages.isStorage(level, pos);
    }

    /** Whether a container has an empty slot, or room on a stack of the given kind. */
    protected static boolean hasRoomFor(Container container, ItemStack kind) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack slot = container.getItem(i);
            if (slot.isEmpty()) return true;
            if (!kind.isEmpty() && ItemStack.isSameItemSameComponents(slot, kind)
                && slot.getCount() < Math.min(slot.getMaxStackSize(), container.getMaxStackSize())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a container's lid with its sound, and notes whether the allay
     * opened it herself.
     */
    private void openContainer(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Vec3 center = Vec3.atCenterOf(pos);
        // Builder crates and toolboxes set no lid flags, so closeContainer leaves them alone.
        if (level.getBlockEntity(pos) instanceof BuilderCrateBlockEntity crate) {
            crate.allayTakes();
            return;
        }
        if (level.getBlockEntity(pos) instanceof BuilderToolboxBlockEntity kit) {
            kit.allayTakes();
            return;
        }
        if (level.getBlockEntity(pos) instanceof AllayChestBlockEntity allayChest) {
            allayChest.setOpenedByAllay(true);
            openedChestLid = true;
            level.playSound(null, center.x, center.y, center.z, SoundEvents.CHEST_OPEN,
                SoundSource.BLOCKS, 0.5F, level.getRandom().nextFloat() * 0.1F + 1.1F);
        } else if (state.getBlock() instanceof ChestBlock) {
            // Only a chest nobody has open is opened, and so later closed, by her.
            if (ChestBlockEntity.getOpenCount(level, pos) == 0) {
                // Block event 1 carries the viewer count the lid animates with. Sending 1 shows it
                // open without a player having it open.
                level.blockEvent(pos, state.getBlock(), 1, 1);
                openedChestLid = true;
                if (level.getBlockEntity(pos) instanceof ChestBlockEntity chestBe) {
                    QuicksortChests.opened(chestBe);
                }
            }
            level.playSound(null, center.x, center.y, center.z, SoundEvents.CHEST_OPEN,
                SoundSource.BLOCKS, 0.5F, level.getRandom().nextFloat() * 0.1F + 0.9F);
        } else if (Storages.openProperty(state) != null) {
            BooleanProperty open = Storages.openProperty(state);
            // The open property is only set when it was off, and only then does she count as the
            // one who opened it.
            if (!state.getValue(open)) {
                level.setBlock(pos, state.setValue(open, true), Block.UPDATE_ALL);
                openedBarrel = true;
            }
            level.playSound(null, center.x, center.y, center.z, SoundEvents.BARREL_OPEN,
                SoundSource.BLOCKS, 0.5F, level.getRandom().nextFloat() * 0.1F + 0.9F);
        }
    }

    /** Whether a nearby player has the block entity at a position open in a menu. */
    private static boolean openByPlayer(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return false;
        for (ServerPlayer p : level.players()) {
            // A player counts as viewing when their open menu, within 10 blocks (100 is 10
            // squared), has a slot backed by this block entity.
            if (p.containerMenu != p.inventoryMenu
                && p.distanceToSqr(Vec3.atCenterOf(pos)) < 100.0
                && p.containerMenu.slots.stream().anyMatch(s -> s.container == be)) {
                return true;
            }
        }
        return false;
    }

    /** Closes the lid of the open container - only if the allay opened it. */
    private void closeContainer(ServerLevel level) {
        // If she did not open it, there is nothing to shut. The flags are still cleared.
        if ((!openedChestLid && !openedBarrel) || chest == null) {
            openedChestLid = false; openedBarrel = false;
            return;
        }
        BlockPos pos = chest;
        BlockState state = level.getBlockState(pos);
        Vec3 center = Vec3.atCenterOf(pos);
        if (openedChestLid && level.getBlockEntity(pos) instanceof AllayChestBlockEntity allayChest) {
            allayChest.setOpenedByAllay(false);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.CHEST_CLOSE,
                SoundSource.BLOCKS, 0.5F, level.getRandom().nextFloat() * 0.1F + 1.1F);
        } else if (openedChestLid && state.getBlock() instanceof ChestBlock) {
            int viewers = ChestBlockEntity.getOpenCount(level, pos);
            // Sends the real viewer count, so a chest a player still has open keeps its lid up.
            level.blockEvent(pos, state.getBlock(), 1, viewers);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.CHEST_CLOSE,
                SoundSource.BLOCKS, 0.5F, level.getRandom().nextFloat() * 0.1F + 0.9F);
            // The Quicksort close hook fires only when nobody is left viewing.
            if (viewers == 0 && level.getBlockEntity(pos) instanceof ChestBlockEntity chestBe) {
                QuicksortChests.closed(chestBe);
            }
        } else if (openedBarrel && Storages.openProperty(state) != null
            && state.getValue(Storages.openProperty(state))) {
            // Never shut one a player has open.
            if (!openByPlayer(level, pos)) {
                // Shuts only the barrel-style lid she opened herself, and only if no player has it
                // open.
                level.setBlock(pos, state.setValue(Storages.openProperty(state), false), Block.UPDATE_ALL);
                level.playSound(null, center.x, center.y, center.z, SoundEvents.BARREL_CLOSE,
                    SoundSource.BLOCKS, 0.5F, level.getRandom().nextFloat() * 0.1F + 0.9F);
            }
        }
        openedChestLid = false;
        openedBarrel = false;
    }

    /** Saves stacks split into parts of at most their max stack size, and at most 99. */
    private void saveStacks(ListTag list, List<ItemStack> stacks) {
        for (ItemStack one : stacks) {
            int remaining = one.getCount();
            // Splits into parts of at most min(max stack size, 99), never below 1. With 150 of a
            // 64-stacking item, the parts are 64, 64 and 22.
            int per = Math.max(1, Math.min(one.getMaxStackSize(), 99));
            while (remaining > 0) {
                int take = Math.min(remaining, per);
                list.add(ItemNbt.save(one.copyWithCount(take), allay.registryAccess()));
                remaining -= take;
            }
        }
    }

    public void save(CompoundTag tag) {
        CompoundTag mine = new CompoundTag();
        if (!haul.isEmpty()) {
            ListTag list = new ListTag();
            saveStacks(list, haul);
            mine.put("Load", list);
        }
        if (!supplies.isEmpty()) {
            ListTag list = new ListTag();
            saveStacks(list, supplies);
            mine.put("Supplies", list);
        }
        saveWork(mine);
        if (settings() != null) settings().save(mine);
        // Nothing is written when the job has nothing to save.
        if (!mine.isEmpty()) tag.put(saveTag(), mine);
    }

    public void load(CompoundTag tag) {
        haul.clear();
        CompoundTag mine = tag.getCompoundOrEmpty(saveTag());
        ListTag list = mine.getListOrEmpty("Load");
        // A load under the old top-level key takes precedence.
        String legacy = legacyLoadTag();
        // The old key wins over the job's own "Load" list when it is present.
        if (legacy != null && tag.contains(legacy)) list = tag.getListOrEmpty(legacy);
        for (int i = 0; i < list.size(); i++) {
            ItemNbt.parse(allay.registryAccess(), list.getCompoundOrEmpty(i)).ifPresent(haul::add);
        }
        supplies.clear();
        // Saved supplies come back as haul.
        ListTag supplyList = mine.getListOrEmpty("Supplies");
        // Saved supplies are merged into the haul by addToHaul, since supplies start empty after a
        // load.
        for (int i = 0; i < supplyList.size(); i++) {
            ItemNbt.parse(allay.registryAccess(), supplyList.getCompoundOrEmpty(i)).ifPresent(this::addToHaul);
        }
        loadWork(mine);
        if (settings() != null) settings().load(mine);
        // Any loaded haul restarts in DELIVERING.
        stage = haul.isEmpty() ? Stage.WORKING : Stage.DELIVERING;
    }
}
