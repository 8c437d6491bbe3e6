package com.renronix.allayfolks.entity;

import com.mojang.authlib.GameProfile;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.block.AllayChestBlockEntity;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.ai.FollowWhileHoldingLightGoal;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.BeekeeperJob;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.entity.job.BuilderMoves;
import com.renronix.allayfolks.entity.job.CarrierJob;
import com.renronix.allayfolks.entity.job.CartographerJob;
import com.renronix.allayfolks.entity.job.CartographerPayloads;
import com.renronix.allayfolks.entity.job.ChefJob;
import com.renronix.allayfolks.entity.job.CollectorJob;
import com.renronix.allayfolks.entity.job.FarmCrops;
import com.renronix.allayfolks.entity.job.FarmerJob;
import com.renronix.allayfolks.entity.job.FisherJob;
import com.renronix.allayfolks.entity.job.GardenerJob;
import com.renronix.allayfolks.entity.job.LumberjackJob;
import com.renronix.allayfolks.entity.job.MinerJob;
import com.renronix.allayfolks.entity.job.PorterJob;
import com.renronix.allayfolks.entity.job.RancherJob;
import com.renronix.allayfolks.entity.job.RepairerJob;
import com.renronix.allayfolks.entity.job.ShepherdJob;
import com.renronix.allayfolks.entity.job.SmelterJob;
import com.renronix.allayfolks.entity.job.WorkChests;
import com.renronix.allayfolks.entity.station.AllayFurnace;
import com.renronix.allayfolks.entity.station.AllayStations;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.AllayInteractKey;
import com.renronix.allayfolks.event.AllayMilestones;
import com.renronix.allayfolks.event.AllaySpawnReplacer;
import com.renronix.allayfolks.event.CompanionTeleports;
import com.renronix.allayfolks.entity.job.JobPace;
import com.renronix.allayfolks.event.SkillToggle;
import net.minecraft.nbt.ListTag;
import com.renronix.allayfolks.item.AllayJarItem;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.menu.ChefMenu;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModItems;
import com.renronix.allayfolks.registry.ModTags;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForgeMod;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

/**
 * Base for the mod's allays, animated through GeckoLib and ownable by a player. An allay is tame
 * exactly when DATA_OWNER holds a UUID. The server runs its behaviour in customServerAiStep, and
 * the client reads the synced flags below for rendering and animation.
 */
public abstract class AbstractModAllay extends Allay implements GeoEntity, OwnableEntity {

    /**
     * Transition ticks for the movement controller. The wings and holding overlays use one tick
     * less.
     */
    private static final int MOVEMENT_BLEND_TICKS = 8;
    /**
     * For example, if motion is last seen on tick 100, the walk loop keeps playing until tick 106.
     */
    private static final int WALK_LINGER_TICKS = 6;
    private int walkUntilTick; // walk keeps looping this long past the last client tick with motion, so quick stutters don't pop into idle

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation DANCE_ANIM = RawAnimation.begin().thenLoop("dance");
    private static final RawAnimation SIT_ANIM = RawAnimation.begin().thenLoop("sit");
    private static final RawAnimation DEATH_ANIM = RawAnimation.begin().thenPlay("death");
    private static final RawAnimation SPAWN_ANIM = RawAnimation.begin().thenPlay("spawn");
    private static final RawAnimation HURT_ANIM = RawAnimation.begin().thenPlay("hurt");
    private static final RawAnimation PICKUP_ANIM = RawAnimation.begin().thenPlay("pickup");

    private static final RawAnimation BLINK_ANIM = RawAnimation.begin().thenLoop("blink");
    private static final RawAnimation WINGS_ANIM = RawAnimation.begin().thenLoop("wings");
    private static final RawAnimation HOLDING_ANIM = RawAnimation.begin().thenLoop("holding");
    private static final RawAnimation HOLDING_TOOL_ANIM = RawAnimation.begin().thenLoop("holding_tool"); // for items held one-handed

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Empty while not perched. isPerched and every perch check read this value.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_PERCHED_PLAYER =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.OPTIONAL_UUID);

    // Whether the spawn animation has played, synced so a client that starts tracking later doesn't play it again
    private static final EntityDataAccessor<Boolean> DATA_SPAWN_ANIM_PLAYED =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);

    // Ticks after which the server marks the spawn animation as played
    private static final int SPAWN_ANIM_WINDOW_TICKS = 20;

    // Which chest animation the client is playing right now (an index into AllayChestMoves.ANIMATIONS), 0 for none
    private static final EntityDataAccessor<Integer> DATA_CHEST_MOVE =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);

    // Entity id of the player the companion power works on, -1 when none
    private static final EntityDataAccessor<Integer> DATA_POWER_PLAYER =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);

    private final AllayPerch perch = new AllayPerch(this);

    private static final int PERCHED_MAX_HEAD_YAW = 20;
    private static final int PERCHED_MAX_HEAD_PITCH = 10;

    private final AllayHomeLife homeLife = new AllayHomeLife(this);
    private final AllayChestMoves chestMoves = new AllayChestMoves(this);
    final AllayShyness shyness = new AllayShyness(this);
    private final AllayFeeding feeding = new AllayFeeding(this);
    private final AllayGear gear = new AllayGear(this);
    final AllayCuriosity curiosity = new AllayCuriosity(this);
    final AllayJukeboxParty jukeboxParty = new AllayJukeboxParty(this);
    final AllayGifting gifting = new AllayGifting(this);
    private final AllayJoyride joyride = new AllayJoyride(this);
    private final AllayBedtime bedtime = new AllayBedtime(this);
    private final AllayBoatPush boatPush = new AllayBoatPush(this);

    // Whether they are pushing a boat, synced for the animation
    private static final EntityDataAccessor<Boolean> DATA_PUSHING_BOAT =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set on the server from MinerJob each AI step. isSwingingPick also requires isMinerAtWork, so
     * a stale true does nothing once the pick is gone.
     */
    private static final EntityDataAccessor<Boolean> DATA_SWINGING_PICK =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);

    /** Whether this kind pushes boats. Off by default. */
    public boolean pushesBoats() {
        return false;
    }

    public boolean isPushingBoat() {
        return entityData.get(DATA_PUSHING_BOAT);
    }

    void setPushingBoat(boolean pushing) {
        if (isPushingBoat() != pushing) {
            entityData.set(DATA_PUSHING_BOAT, pushing);
        }
    }

    private final AllayBlink blink = new AllayBlink(this);

    /**
     * Holds last step's isCarryingForOwner, so tickLightTakenBack can see the moment the light or
     * station goes away.
     */
    private boolean hadLight;
    @Nullable
    private Vec3 lastSafePos;

    /**
     * Set while the owner can't be found in this level. The first step the owner is back clears
     * it, and if they are more than 6 blocks apart the allay teleports near the owner once.
     */
    private boolean waitingForOwner;
    /**
     * Once set, they keep waiting at home even after drifting beyond 24 blocks from it.
     */
    private boolean waitingAtHome;

    /**
     * Set to 5 by resendSoon and counted down once per server AI step.
     */
    private int resendIn; // ticks until the entity is sent to tracking clients again, 0 when none pending

    /** Whether this kind blinks around. Off by default. */
    protected boolean blinksAround() {
        return false;
    }

    /** Blinks on the spot, returns whether it did. */
    public boolean blinkNow() {
        return blink.blink();
    }

    public boolean isJoyriding() {
        return joyride.isActive();
    }

    public void startJoyride(Animal mount) {
        joyride.begin(mount);
    }

    /** Holds the flower out to another allay, true when it took it. */
    public boolean giveFlowerTo(AbstractModAllay ally) {
        return gifting.giveTo(ally);
    }

    public boolean isCurious() {
        return curiosity.isCurious();
    }

    private static final EntityDataAccessor<Boolean> DATA_SLEEPWEAR =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);

    public static final double THREAT_RADIUS = 5;
    private static final double THREAT_HEIGHT = 2;

    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * Saved as "OrderedToStay". Carrying a light or station for the owner outranks it in
     * isFollowing and tickCompanionSlot.
     */
    boolean orderedToStay;
    /**
     * Set when the owner takes the light back far from home. They then follow until within
     * NEAR_HOME_DISTANCE and go home from there.
     */
    private boolean returningHome;
    /** Within this distance of home counts as near home. */
    private static final double NEAR_HOME_DISTANCE = 14;

    private final AllayStationUse stationUse = new AllayStationUse(this);

    private static final EntityDataAccessor<Boolean> DATA_STATION_ACTIVE =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);

    // A chest model for rendering held chests with the lid animation, client only
    @Nullable
    private BlockEntity heldLidBlockEntity;

    private static final EntityDataAccessor<ItemStack> DATA_EATING_ITEM =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.ITEM_STACK);

    // How many bites the held item takes, synced for the client
    private static final EntityDataAccessor<Integer> DATA_HELD_BITES =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);

    /**
     * Order matters. jobFor and activeJob return the first match, onJobLoadChanged shows the first
     * job's load, and getJob looks up by class. A job class missing from this list makes getJob
     * throw.
     */
    private final List<AllayJob> jobs = List.of(
            new FarmerJob(this),
            new LumberjackJob(this),
            new FisherJob(this),
            new GardenerJob(this),
            new ShepherdJob(this),
            new ChefJob(this),
            new CollectorJob(this),
            new MinerJob(this),
            new SmelterJob(this),
            new BeekeeperJob(this),
            new RancherJob(this),
            new PorterJob(this),
            new CarrierJob(this),
            new CartographerJob(this),
            new RepairerJob(this),
            new BuilderJob(this)
    );

    private static final EntityDataAccessor<Optional<BlockPos>> DATA_WORK_CHEST =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    // Which kind of chest it is, synced for the client
    private static final EntityDataAccessor<ItemStack> DATA_WORK_CHEST_ITEM =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Boolean> DATA_DEATH_MEMORY =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_POURING =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COOKING =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<ItemStack> DATA_COOK_ITEM =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.ITEM_STACK);

    public float kitchenPop;
    public int kitchenMethod;
    public float kitchenSince;
    public float kitchenStamp = -1f;

    private static final EntityDataAccessor<Boolean> DATA_REACHING =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);

    public float reachAmount;
    public float pushAmount;
    public float swimAmount;
    public float canTilt;

    public int canStreamTick = -1;

    /**
     * Never rides boats.
     */
    @Override
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        // The boat check comes before super, so no riding of a boat is ever started, forced or
        // not.
        return !(vehicle instanceof Boat) && super.startRiding(vehicle, force, sendEvent);
    }

    /**
     * Despite the name, this is the interval of the full-inventory reminder: once every 600 ticks,
     * and only for tame ones.
     */
    private static final int WORK_CHEST_REMINDER_TICKS = 600;

    private static final EntityDataAccessor<ItemStack> DATA_JOB_LOAD =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.ITEM_STACK);
    // The chosen job, "" for none, synced for the client
    private static final EntityDataAccessor<String> DATA_CHOSEN_JOB =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.STRING);

    /**
     * These values are synced through DATA_OUTFIT and saved as "Outfit". Renumbering them changes
     * what existing saves wear.
     */
    public static final int OUTFIT_NONE = 0;
    public static final int OUTFIT_FARMER = 1;
    public static final int OUTFIT_LUMBERJACK = 2;
    public static final int OUTFIT_FISHER = 3;
    public static final int OUTFIT_DEATH_ROBE = 4;
    public static final int OUTFIT_GARDENER = 5;
    public static final int OUTFIT_SHEPHERD = 6;
    public static final int OUTFIT_CHEF = 7;
    public static final int OUTFIT_MINER = 8;
    /** Light level of the miner's candle. */
    public static final int MINER_CANDLE_LIGHT = 15;

    // Which outfit they are wearing, synced so everyone sees the same one
    private static final EntityDataAccessor<Integer> DATA_OUTFIT =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_COSTUME =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_NIGHTMARE =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);

    private final AllayOutfit outfit = new AllayOutfit(this);

    private static final EntityDataAccessor<Boolean> DATA_TRADER =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);
    private final AllayTrader trader = new AllayTrader(this);
    private static final EntityDataAccessor<Boolean> DATA_DRINKING =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SITTING =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);

    // The water surface their line is cast into, synced so everyone sees the bobber
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_BOBBER =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    private static final EntityDataAccessor<Boolean> DATA_BOBBER_BITING =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_FISHING_BOAT =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);

    /** How high a bobber floats above the water block. */
    public static final double BOBBER_FLOAT_HEIGHT = 0.8;
    /** When the cast started, client only. Starts far in the past so no cast plays before a
     *  bobber is synced. */
    private int bobberCastTick = Integer.MIN_VALUE / 2;
    /**
     * The cast flies for 8 ticks. For example, 4 ticks after the bobber is synced, castProgress
     * gives 0.5.
     */
    private static final float CAST_FLIGHT_TICKS = 8;

    /** Slows them while carrying a heavy crop load. */
    private static final Identifier HEAVY_LOAD_ID =
            Identifier.fromNamespaceAndPath("allayfolks", "heavy_load");
    /** The slower pace when nobody is with them. */
    private static final Identifier PACE_ID =
            Identifier.fromNamespaceAndPath("allayfolks", "gentle_pace");
    /**
     * ADD_MULTIPLIED_TOTAL scales the final speed by 0.75. tickPace only applies it when there is
     * no heavy load, so it never stacks with HEAVY_LOAD_SLOWDOWN.
     */
    private static final double PACE_SLOWDOWN = -0.25;

    // applied together with HEAVY_LOAD_ID while a crop load is carried
    private static final double HEAVY_LOAD_SLOWDOWN = -0.3;
    /** Upward speed kept while in soft plants. */
    private static final double GRASS_LIFT = 0.06;
    /** Ticks pinned against a ceiling before they drop. */
    private static final int CEILING_PIN_TICKS = 40;
    /** Downward speed once pinned too long. */
    private static final double CEILING_DROP = -0.15;
    /** How much head room must be clear above the way ahead for them to hop over a block. */
    private static final double HOP_OVER_CLEARANCE = 1.6;

    /**
     * A minimum upward speed, not an addition. Faster climbing is kept as it is.
     */
    private static final double HOP_OVER_LIFT = 0.12;
    // a crop load has to put weight into the wings to win the climb
    private static final double HOP_OVER_LIFT_HEAVY = 0.2;
    /** When the goal lies more than this below them they don't hop. */
    private static final double HOP_OVER_DOWN_MARGIN = 0.4;
    // The bob amplitude and speed of the wings while carrying.
    private static final double HEAVY_LOAD_BOB = 0.012;
    /**
     * Sine argument per tick. One full bob takes about 2π/0.35, or 18 ticks, adding up to ±0.012
     * to vertical speed each tick.
     */
    private static final float HEAVY_LOAD_BOB_SPEED = 0.35f;
    private static final Identifier HELMET_FULL_SET_ID =
            Identifier.fromNamespaceAndPath("allayfolks", "helmet_full_set");
    /**
     * A helmet alone grants the defense, toughness and knockback resistance of these three pieces
     * of its material, on top of its own.
     */
    private static final List<ArmorType> REST_OF_THE_SET =
            List.of(ArmorType.CHESTPLATE, ArmorType.LEGGINGS, ArmorType.BOOTS);

    /**
     * They start walking back once more than 6 blocks away and stop within FOLLOW_STOP_DISTANCE.
     * Beyond FOLLOW_TELEPORT_DISTANCE they teleport instead.
     */
    private static final double FOLLOW_START_DISTANCE = 6;

    /**
     * Kept an int because WalkTarget takes an integer close-enough distance.
     */
    private static final int FOLLOW_STOP_DISTANCE = 3;
    private static final double FOLLOW_TELEPORT_DISTANCE = 16;
    /** How far from the owner they may get while fighting. */
    public static final double FIGHT_LEASH = 40;
    /** Within this range of home an allay waiting for its owner waits at home. */
    private static final double WAIT_AT_HOME_RANGE = 24;
    private static final float FOLLOW_SPEED = 1.5f;
    /** How close a player can get before they drift apart. */
    private static final double PERSONAL_SPACE = 0.2;
    /**
     * Velocity added per tick for each player inside the personal space. The push is normalized,
     * so its strength doesn't depend on how close the player is.
     */
    private static final double PERSONAL_SPACE_PUSH = 0.04;

    @Nullable
    private Vec3 stuckCheckPos;

    private int stuckChecks;
    private int ceilingPinTicks;

    private static final int STUCK_CHECK_INTERVAL_TICKS = 20;
    /** Checks without progress before an allay gives up walking to its owner and teleports instead. */
    private static final int STUCK_CHECKS_BEFORE_TELEPORT = 2;
    /**
     * Stuck checks only count while the allay is more than 7 blocks from the player. Closer than
     * that, standing still is normal following.
     */
    private static final double STUCK_MIN_DISTANCE = 7;

    /**
     * They must have moved more than 1 block between two checks for it to count as progress.
     */
    private static final double STUCK_MIN_PROGRESS = 1.0;

    /**
     * Degrees turned from straight behind the player, tried in order and alternating sides.
     * Together with the 3 distances and 3 heights this gives up to 90 candidate spots.
     */
    private static final float[] TELEPORT_ANGLES = {
            0, 35, -35, 70, -70, 105, -105, 145, -145, 180
    };

    /**
     * A spot is skipped when its direction from the player's eyes has a dot product above 0.17
     * with the look vector, roughly within 80° of where the player looks. This way they appear out
     * of view.
     */
    private static final double OUT_OF_VIEW_DOT = 0.17;

    /**
     * Paired loops in teleportNear: each distance is tried with every height, starting at 2 blocks
     * away and 1 block up.
     */
    private static final double[] TELEPORT_DISTANCES = {2, 1.5, 3};
    private static final double[] TELEPORT_HEIGHTS = {1, 0.4, 1.6};


    protected AbstractModAllay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
        // Replaced so the head pitch survives while perched. See PerchAwareLookControl.
        this.lookControl = new PerchAwareLookControl(this);
        // Also set again on every server AI step, so a value read from a save can't leave them
        // vulnerable.
        this.setInvulnerable(true);
    }

    /** Keeps the head pitch while perched. */
    private static final class PerchAwareLookControl extends LookControl {
        private final AbstractModAllay allay;

        PerchAwareLookControl(AbstractModAllay allay) {
            super(allay);
            this.allay = allay;
        }

        /**
         * Vanilla resets pitch each tick when not looking at anything. Skipping that while perched
         * keeps the pose set by the perch.
         */
        @Override
        protected boolean resetXRotOnTick() {
            return !allay.isPerched();
        }
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Priority 1, ahead of the lower-priority goals registered by super.
        this.goalSelector.addGoal(1, new FollowWhileHoldingLightGoal(this, 1.25));
    }

    /** The boons this kind grants, none by default. */
    public List<AllayBoons.Boon> getBoons() {
        return List.of();
    }

    /** Which kind of allay this one is. */
    public abstract String getVariantId();

    /** Which texture they wear, the variant by default. */
    public String getSkinId() {
        return getVariantId();
    }

    /** The item they present, empty by default. */
    public net.minecraft.world.item.ItemStack getPresentedItem() {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /** Whether they are transforming, false by default. */
    public boolean isTransforming() {
        return false;
    }

    /** The variant's turn to handle a use on it, null passes to the common interactions. */
    @Nullable
    protected InteractionResult interactVariant(net.minecraft.world.entity.player.Player player,
            ItemStack held) {
        return null;
    }

    /** Whether the variant pauses the usual behaviour this tick. */
    protected boolean tickVariantPause() {
        return false;
    }

    /** Registers the variant's own animation triggers on the movement controller. */
    protected void addVariantAnimations(AnimationController<AbstractModAllay> movement) {
    }

    /**
     * Marks the spawn animation as already played.
     */
    public void skipSpawnAnimation() {
        this.entityData.set(DATA_SPAWN_ANIM_PLAYED, true);
    }

    /**
     * Plays the spawn animation once on the client, a couple of ticks in; the server marks it as played
     * once the window has passed.
     */
    private void tickSpawnAnimation() {
        // The client plays the animation at its own tick 2. The server marks it played after 20
        // ticks, so a client that starts tracking later sees true and skips it.
        if (this.level().isClientSide()) {
            if (this.tickCount == 2 && !this.entityData.get(DATA_SPAWN_ANIM_PLAYED)) {
                this.triggerAnim("movement", "spawn");
            }
        } else if (!this.entityData.get(DATA_SPAWN_ANIM_PLAYED) && this.tickCount > SPAWN_ANIM_WINDOW_TICKS) {
            this.entityData.set(DATA_SPAWN_ANIM_PLAYED, true);
        }
    }


    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The animation only plays when the damage actually went through.
        boolean result = super.hurt(source, amount);
        if (result) {
            this.triggerAnim("movement", "hurt");
        }
        // It can't be hurt, but a hit from someone still shows on its face.
        if (result || source.getEntity() != null) this.face.hurt();
        return result;
    }

    @Override
    public void makeStuckInBlock(BlockState state, Vec3 motionMultiplier) {
        // Sweet berry bushes never slow them. Every other block keeps vanilla behaviour.
        if (!(state.getBlock() instanceof SweetBerryBushBlock)) {
            super.makeStuckInBlock(state, motionMultiplier);
        }
    }

    @Override
    protected void pickUpItem(ServerLevel level, ItemEntity itemEntity) {
        super.pickUpItem(level, itemEntity);
        this.triggerAnim("movement", "pickup");
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Dividing the squared distance by 6.25 widens the render range 2.5 times. A range of 64
        // blocks becomes 160.
        return super.shouldRenderAtSqrDistance(distance / 6.25);
    }

    @Override
    public boolean isPushable() {
        return !this.isCarryingLightSource() && super.isPushable();
    }

    @Override
    public void push(Entity entity) {
        // Players never push them, and nothing pushes them while they carry a light.
        if (!this.isCarryingLightSource() && !(entity instanceof Player)) {
            super.push(entity);
        }
    }

    @Override
    protected void doPush(Entity entity) {
        // They never push players in return.
        if (!(entity instanceof Player)) {
            super.doPush(entity);
        }
    }

    @Override
    protected void pushEntities() {
        // Pushes nothing while carrying a light
        if (!this.isCarryingLightSource()) {
            super.pushEntities();
        }
    }

    /** Drifts away from players that come too close. */
    private void tickPersonalSpace() {
        // Skipped while perched, in the fishing boat or riding, since drifting would pull them off
        // their spot.
        if (this.isPerched() || this.isInFishingBoat() || this.isPassenger()) return;
        AABB box = this.getBoundingBox().inflate(PERSONAL_SPACE);
        for (Player nearby : this.level().getEntitiesOfClass(Player.class, box,
                p -> !p.isSpectator())) {
            Vec3 apart = this.getBoundingBox().getCenter().subtract(
                    nearby.getBoundingBox().getCenter());
            // Away from the player, upward at half strength and never down; a random way when dead on.
            Vec3 push = new Vec3(apart.x, Math.max(apart.y, 0) * 0.5, apart.z);
            // Below 0.01 blocks apart the direction is meaningless and normalize would blow it up,
            // so a random horizontal direction is used instead.
            if (push.lengthSqr() < 1e-4) push = new Vec3(
                    this.random.nextDouble() - 0.5, 0, this.random.nextDouble() - 0.5);
            this.setDeltaMovement(this.getDeltaMovement()
                    .add(push.normalize().scale(PERSONAL_SPACE_PUSH)));
        }
    }

    /** Holding a station for its owner. */
    private boolean isCarryingStation() {
        return this.isTame()
                && AllayStations.isStation(this.getItemInHand(InteractionHand.MAIN_HAND));
    }

    /** Carrying a light or a station for the owner. */
    boolean isCarryingForOwner() {
        return this.isCarryingLightSource() || this.isCarryingStation();
    }

    // The jukebox party
    public boolean isPartying() {
        return this.jukeboxParty.isPartying();
    }

    public boolean isDancingWithPartner() {
        return this.jukeboxParty.isDancingWithPartner();
    }

    /**
     * Carrying a light alongside this player: a tame one for its owner, a wild one unless it is
     * going home for the night.
     */
    public boolean isEscortingWithLight(Player player) {
        return this.isCarryingLightSource() && !this.isPerched()
                && (this.isTame() ? this.isOwnedBy(player) : !this.isGoingHomeForNight());
    }

    /**
     * Whether they are carrying a light source in hand.
     */
    boolean isCarryingLightSource() {
        return this.getItemInHand(InteractionHand.MAIN_HAND).is(ModTags.Items.ALLAY_LIGHT_SOURCES);
    }

    /** How much light they give off from what they hold or wear, 0 when invisible. */
    public int heldLightLevel() {
        if (this.isInvisible()) return 0;
        // The miner's candle shines while no helmet is worn, but not underwater.
        boolean underwater = this.isEyeInFluidType(NeoForgeMod.WATER_TYPE.value());
        // The candle gives 15 only with the miner outfit, a bare head and eyes out of water.
        int candle = this.wearsMinerOutfit()
                && this.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).isEmpty()
                && !underwater ? MINER_CANDLE_LIGHT : 0;
        // The brightest of the candle, the held item and the worn head item wins. The values are
        // not added.
        return Math.max(candle, Math.max(
                ItemLight.of(this.getItemInHand(InteractionHand.MAIN_HAND), underwater),
                ItemLight.of(this.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD),
                        underwater)));
    }

    public int getHeldBites() {
        return this.entityData.get(DATA_HELD_BITES);
    }

    /** The food being eaten, empty when nothing is. */
    public ItemStack getEatingItem() {
        return this.entityData.get(DATA_EATING_ITEM);
    }

    /** How many bites a food takes, 0 for anything they will not eat in hand. */
    public static int bitesOf(ItemStack stack) {
        return AllayFeeding.bitesOf(stack);
    }

    void setEatingItem(ItemStack stack) {
        this.entityData.set(DATA_EATING_ITEM, stack);
    }

    @Override
    public void tick() {
        // super.tick runs first, so the synced data read below is already this tick's.
        super.tick();
        // Replaced by a respawn while it was lost, or marked gone, it leaves once it turns up; when
        // the one in its place came with empty hands, what it carried is left behind.
        if (this.level() instanceof ServerLevel level && AllayRoster.get(level.getServer()).isReplaced(this.getUUID())) {
            if (AllayRoster.get(level.getServer()).endReplaced(this.getUUID())) {
                this.dropHeld();
                this.gear.backpack.removeAllItems().forEach(stack -> this.spawnAtLocation(level, stack));
            }
            this.discard();
            return;
        }
        this.tickSpawnAnimation();
        this.feeding.tickEating();
        // The face runs every tick, patted, pausing or with no AI alike.
        int shownFace = this.level().isClientSide() ? this.getFace() : this.face.tick();
        if (shownFace != this.entityData.get(DATA_FACE)) this.entityData.set(DATA_FACE, shownFace);
        if (this.level().isClientSide()) {
            this.tickPerchedLookClient();
            this.tickHeldBlockVisuals();
            this.tickCoffeeSteam();
        }
    }

    /** Wisps of steam curling from the coffee they're holding, client only. */
    private void tickCoffeeSteam() {
        if (!this.isDrinking()) return;
        // About one tick in six gives a wisp.
        if (this.random.nextInt(6) != 0) return;
        Vec3 hands = this.position().add(0, this.getBbHeight() * 0.5, 0)
                .add(this.getLookAngle().multiply(0.3, 0, 0.3));
        this.level().addParticle(net.minecraft.core.particles.ParticleTypes.WHITE_SMOKE,
                hands.x + (this.random.nextDouble() - 0.5) * 0.08, hands.y + 0.1,
                hands.z + (this.random.nextDouble() - 0.5) * 0.08, 0, 0.015, 0);
    }

    /** Whether the held station is in use. */
    public boolean isStationActive() {
        return this.entityData.get(DATA_STATION_ACTIVE);
    }

    void setStationActive(boolean active) {
        this.entityData.set(DATA_STATION_ACTIVE, active);
    }

    /** The chest the held lid renders from, client only. */
    @Nullable
    public BlockEntity getHeldLidBlockEntity() {
        return this.heldLidBlockEntity;
    }

    /**
     * Keeps a client-only chest block entity at BlockPos.ZERO so the vanilla lid animation can
     * drive the held chest. A new one is made only when the chest kind changes, and the field is
     * cleared when no chest is held.
     */
    private void tickHeldBlockVisuals() {
        ItemStack held = this.getItemInHand(InteractionHand.MAIN_HAND);
        Block lidBlock = held.is(Items.CHEST) ? Blocks.CHEST
                : held.is(Items.TRAPPED_CHEST) ? Blocks.TRAPPED_CHEST
                : held.is(Items.ENDER_CHEST) ? Blocks.ENDER_CHEST : null;
        if (lidBlock == null) {
            this.heldLidBlockEntity = null;
        } else {
            if (this.heldLidBlockEntity == null || !this.heldLidBlockEntity.getBlockState().is(lidBlock)) {
                BlockState state = lidBlock.defaultBlockState();
                this.heldLidBlockEntity = lidBlock == Blocks.ENDER_CHEST
                        ? new EnderChestBlockEntity(BlockPos.ZERO, state)
                        : lidBlock == Blocks.TRAPPED_CHEST
                                ? new TrappedChestBlockEntity(BlockPos.ZERO, state)
                                : new ChestBlockEntity(BlockPos.ZERO, state);
            }
            BlockEntity lid = this.heldLidBlockEntity;
            // Block event 1 sets how many have the chest open, which drives the lid
            lid.triggerEvent(1, this.isStationActive() ? 1 : 0);
            // TrappedChestBlockEntity is a ChestBlockEntity, so this branch covers both chest
            // kinds.
            if (lid instanceof ChestBlockEntity chest) {
                ChestBlockEntity.lidAnimateTick(this.level(), BlockPos.ZERO, chest.getBlockState(), chest);
            } else if (lid instanceof EnderChestBlockEntity enderChest) {
                EnderChestBlockEntity.lidAnimateTick(this.level(), BlockPos.ZERO, enderChest.getBlockState(), enderChest);
            }
        }
        // Only stations that AllayFurnace gives a recipe type for smoke, about one tick in sixteen
        // while active.
        if (this.isStationActive() && AllayFurnace.recipeTypeFor(held) != null) {
            // A wisp of smoke now and then
            if (this.random.nextInt(16) == 0) {
                Vec3 hands = this.position().add(0, this.getBbHeight() * 0.45, 0)
                        .add(this.getLookAngle().multiply(0.3, 0, 0.3));
                this.level().addParticle(net.minecraft.core.particles.ParticleTypes.SMOKE,
                        hands.x + (this.random.nextDouble() - 0.5) * 0.15, hands.y + 0.1,
                        hands.z + (this.random.nextDouble() - 0.5) * 0.15, 0, 0.02, 0);
            }
        }
    }

    @Nullable
    private void tickPerchedLookClient() {
        this.perch.tickClientLook();
    }

    private boolean isPerchIdle() {
        return this.perch.isIdle();
    }

    @Nullable
    UUID getPerchedPlayerId() {
        return this.entityData.get(DATA_PERCHED_PLAYER).orElse(null);
    }

    void setPerchedPlayerId(@Nullable UUID playerId) {
        this.entityData.set(DATA_PERCHED_PLAYER, Optional.ofNullable(playerId));
    }

    public boolean isPerched() {
        return this.getPerchedPlayerId() != null;
    }

    public boolean isPerchedOn(Player player) {
        // Safe on an unset perch, since the player's UUID is compared against a possibly null id.
        return player.getUUID().equals(this.getPerchedPlayerId());
    }

    /** Perches on the player's shoulder, or steps off if already perched. */
    void togglePerch(Player player) {
        // Perched on anyone means stepping off, whichever player asked.
        UUID perchedId = this.getPerchedPlayerId();
        if (perchedId != null) {
            this.unperch();
            return;
        }
        this.setPerchedPlayerId(player.getUUID());
        // The companion slot is kept server side only.
        if (!this.level().isClientSide()) AllayCompanions.claim(player, this);
        this.perch.reset(player);
        this.getNavigation().stop();
    }

    /** Steps off the shoulder, doing nothing when not perched. */
    public void unperch() {
        if (this.getPerchedPlayerId() == null) return;
        // Looked up before the id is cleared, since the lookup needs it.
        Player perchedPlayer = this.level().getPlayerByUUID(this.getPerchedPlayerId());
        this.setPerchedPlayerId(null);
        // Still following, they stay the player's companion.
        if (perchedPlayer != null && !this.level().isClientSide()
                && !this.isFollowing(perchedPlayer)) {
            AllayCompanions.release(perchedPlayer, this);
        }
    }

    /** Owned and following, or carrying for the owner though told to stay. */
    private boolean isFollowing(Player player) {
        return this.isOwnedBy(player) && (!this.orderedToStay || this.isCarryingForOwner());
    }

    /** Perched on or following this player. */
    public boolean isWithPlayer(Player player) {
        return this.isPerchedOn(player) || this.isFollowing(player);
    }

    /** Follows the player into their dimension and lands near them. Returns the allay found there,
     *  null when they could not follow. */
    @Nullable
    public AbstractModAllay followThroughTeleport(ServerPlayer player) {
        // changeDimension hands back the entity in the new level, which may be a different
        // instance. Callers must go on with the returned allay, not this one.
        AbstractModAllay landed = this;
        if (this.level() != player.level()) {
            Entity arrived = this.teleport(new TeleportTransition(
                    player.level(), player.position(), Vec3.ZERO,
                    player.getYRot(), 0, TeleportTransition.DO_NOTHING));
            if (!(arrived instanceof AbstractModAllay moved)) return null;
            landed = moved;
        }
        // The fallback drops them 1 block above the player when no spot in teleportNear fits.
        if (!landed.teleportNear(player)) {
            // No clear spot around them, land right above them all the same.
            landed.snapTo(player.getX(), player.getY() + 1, player.getZ(), player.getYRot(), 0);
            landed.setDeltaMovement(Vec3.ZERO);
            landed.getNavigation().stop();
            landed.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET);
            CompanionTeleports.landedBy(landed, player);
        }
        return landed;
    }

    private final AllayDeathGuide deathGuide = new AllayDeathGuide(this);

    /** Remembers where the player died. */
    public void rememberDeath(Player player) {
        this.deathGuide.remember(player);
    }

    public boolean remembersDeathOf(Player player) {
        return this.deathGuide.remembersDeathOf(player);
    }

    public boolean hasDeathMemory() {
        return this.entityData.get(DATA_DEATH_MEMORY);
    }

    void setDeathMemoryFlag(boolean remembers) {
        this.entityData.set(DATA_DEATH_MEMORY, remembers);
    }

    public boolean isGuiding() {
        return this.deathGuide.isGuiding();
    }

    /**
     * Whether the death guide keeps them busy.
     */
    public boolean isBusyWithDeathGuide() {
        return this.deathGuide.isBusy();
    }

    /** Wearing the death robe outfit. */
    public boolean wearsDeathRobe() {
        return this.getOutfit() == OUTFIT_DEATH_ROBE;
    }

    /**
     * Brings them back to the player after the player's death.
     */
    public void comeBackAfterDeath(ServerPlayer player, boolean wasPerched) {
        // Everything below works on landed, since this allay may have been replaced by the
        // dimension change.
        AbstractModAllay landed = this.followThroughTeleport(player);
        if (landed == null) return;
        AllayCompanions.claim(player, landed);
        // Back onto the shoulder if they were perched there carrying a light.
        if (wasPerched && !landed.isPerched() && landed.isCarryingLightSource()) {
            landed.togglePerch(player);
        }
        if (landed.remembersDeathOf(player)) {
            landed.deathGuide.renewOffer();
            // %02d pads the seconds to two digits, so 7 shows as "07".
            ActionBar.countdown(player, secs -> Component.translatable(
                    "message.allayfolks.death_remembered",
                    String.format("%02d", secs)), 600, landed);
        }
    }

    /** Starts guiding the player back, true when it did. */
    public boolean guideBack(Player player) {
        return this.deathGuide.guideBack(player);
    }

    /** Drops the held furnace. */
    void dropHeldFurnace() {
        this.stationUse.dropFurnace();
    }

    /** Notes whether they carry for the owner right now, so it is not taken for a light taken back. */
    void resetHadLight() {
        this.hadLight = this.isCarryingForOwner();
    }

    /** Sent away from the player, whether perched on them or following. */
    public void dismissAsCompanion(Player player) {
        // Read before the perch is cleared and before sendHome, which would change the answer.
        boolean wasWithPlayer = this.isPerchedOn(player) || this.isFollowing(player);
        if (this.isPerchedOn(player)) this.setPerchedPlayerId(null);
        if (this.isOwnedBy(player)) {
            this.handBackCarried(player);
            this.sendHome();
        }
        if (wasWithPlayer && this.isTame()) {
            ActionBar.show(player, this.dismissMessage());
        }
    }

    /** Whether the player's companion slot is free or already theirs. */
    private boolean isCompanionSlotFree(Player player) {
        UUID chosen = AllayCompanions.get(player);
        return chosen == null || chosen.equals(this.getUUID());
    }

    /**
     * Claims the player's companion slot when it is free, and steps down when another allay holds it.
     */
    private void tickCompanionSlot() {
        // Checked once a second (every 20 ticks).
        if (this.tickCount % 20 != 0) return;
        Player player = this.getPerchedPlayerId() != null
                ? this.level().getPlayerByUUID(this.getPerchedPlayerId()) : null;
        // The owner only counts when they follow or carry for the owner. An allay told to stay
        // never claims the slot.
        if (player == null && this.isTame() && (!this.orderedToStay || this.isCarryingForOwner())) {
            player = this.getOwner();
        }
        if (player == null) return;
        UUID chosen = AllayCompanions.get(player);
        if (chosen == null) {
            AllayCompanions.claim(player, this);
        } else if (!chosen.equals(this.getUUID())) {
            if (this.isPerchedOn(player)) this.setPerchedPlayerId(null);
            if (this.isOwnedBy(player)) {
                this.handBackCarried(player);
                this.sendHome();
            }
        }
    }

    /** Gives the carried station or light back to the player. */
    private void handBackCarried(Player player) {
        if (this.isCarryingStation()) {
            this.stationUse.takeBack(player);
        } else if (this.isCarryingLightSource()) {
            this.takeBackHeld(player);
        }
        this.resetHadLight();
    }

    @Override
    public int getMaxHeadYRot() {
        // The narrow head range only applies while perched and not idle. An idle perch keeps the
        // vanilla limits.
        return this.isPerched() && !this.isPerchIdle() ? PERCHED_MAX_HEAD_YAW : super.getMaxHeadYRot();
    }

    @Override
    public int getMaxHeadXRot() {
        return this.isPerched() && !this.isPerchIdle() ? PERCHED_MAX_HEAD_PITCH : super.getMaxHeadXRot();
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // While moving through a chest, the whole AI step is skipped, super included.
        if (this.chestMoves.tick()) return;
        super.customServerAiStep(level);
        if (this.isLeashed()) this.dropLeash(); // never stays leashed
        Player owner = this.getOwner();
        // How far from the owner they may be and still count as out with them.
        double leash = this.isFighting() ? FIGHT_LEASH
                : !this.isMining() && !this.getJob(MinerJob.class).isDelivering()
                ? FOLLOW_TELEPORT_DISTANCE : MinerJob.leash();
        boolean out = owner != null && owner.isAlive() && !owner.isSpectator()
                && this.isWithPlayer(owner) && (this.keepsPowerFar() || this.distanceToSqr(owner) < leash * leash)
                && this.isCompanionSlotFree(owner);
        if (out) AllayBoons.markCompanion(owner);
        // Runs every step. When not out, the power player is cleared, which ends the power.
        this.tickPowerPlayer(out ? owner : null);
        CompanionTeleports.keepLoaded(this);
        // Re-adds the entity so tracking clients get it sent again.
        if (this.resendIn > 0 && --this.resendIn == 0
                && this.level() instanceof ServerLevel serverLevel) {
            serverLevel.getChunkSource().removeEntity(this);
            serverLevel.getChunkSource().addEntity(this);
        }
        int heldBites = AllayFeeding.bitesOf(this.getItemInHand(InteractionHand.MAIN_HAND));
        if (heldBites != this.entityData.get(DATA_HELD_BITES)) {
            this.entityData.set(DATA_HELD_BITES, heldBites);
        }
        // Entity loading reads an invulnerable flag from the save, so it is forced back on here
        // every step.
        this.setInvulnerable(true);
        // Synced for the pick swing animation.
        boolean swinging = this.getJob(MinerJob.class).isSwinging();
        if (swinging != this.entityData.get(DATA_SWINGING_PICK)) {
            this.entityData.set(DATA_SWINGING_PICK, swinging);
        }
        // Synced for the axe swing animation, the same way.
        boolean chopping = this.getJob(LumberjackJob.class).isSwinging();
        if (chopping != this.entityData.get(DATA_SWINGING_TOOL)) this.showSwingingTool(chopping);
        // The last spot above solid ground, where they come back after falling out of the world.
        if (this.tickCount % 20 == 0 && this.hasGroundBelow(this.position())) {
            this.lastSafePos = this.position();
        }
        // Traders run only their trader logic and skip everything below.
        if (this.isTrader()) {
            this.trader.tick();
            return;
        }
        this.perch.tick();
        this.tickLightTakenBack();
        this.tickCompanionSlot();
        this.stationUse.tickFurnace();
        this.tickHeavyLoad();
        this.tickHopOver();
        this.tickAboveGrass();
        this.tickCeilingPin();
        this.tickPersonalSpace();
        this.outfit.tick();
        this.tickHelmetArmor();
        this.gear.tick();
        this.tickRoster();
        // Refreshed once a second, so a chest replaced in place shows its new kind.
        if (this.tickCount % 20 == 0) this.noteWorkChestKind();
        for (AllayJob job : this.jobs) job.tickAlways();
        this.deathGuide.tickOffer();
        // While the death guide is busy or offering, none of the behaviours below run.
        if (!this.deathGuide.tick() && !this.deathGuide.tickOffering()) {
            // Both are ticked before testing, so serving and patting each advance every step. A
            // short-circuit would starve the second.
            boolean serving = this.stationUse.tickServing();
            boolean patted = this.feeding.tickPatted();
            if (serving || patted || this.tickVariantPause()) return;
            if (this.tickHelpers(out ? owner : null)) return;
            if (this.jukeboxParty.tick()) return;
            // Covers boats entered some other way, since startRiding already refuses them.
            if (this.getVehicle() instanceof Boat) this.stopRiding(); // they don't sit in boats
            if (this.boatPush.tick(out ? owner : null)) return;
            if (this.isTame()) {
                this.tickTamed();
            } else {
                this.homeLife.tick(this.getHomeBlock(), false);
            }
            // In its little bed, nothing below gets it up.
            if (this.bedtime.inBed()) return;
            this.joyride.tick();
            if (this.blinksAround()) this.blink.tick();
            this.gifting.tick();
            this.curiosity.tick();
            this.tickPace();
            this.tickWorkChestRelease();
            this.tickInventoryFullReminder();
        }
    }

    /**
     * Every accessor used in this class needs its default here, or reading it fails.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_PERCHED_PLAYER, Optional.empty());
        builder.define(DATA_SPAWN_ANIM_PLAYED, false);
        builder.define(DATA_CHEST_MOVE, 0);
        builder.define(DATA_EATING_ITEM, ItemStack.EMPTY);
        builder.define(DATA_HELD_BITES, 0);
        builder.define(DATA_SLEEPWEAR, false);
        builder.define(DATA_STATION_ACTIVE, false);
        builder.define(DATA_JOB_LOAD, ItemStack.EMPTY);
        builder.define(DATA_CHOSEN_JOB, "");
        builder.define(DATA_OUTFIT, OUTFIT_NONE);
        builder.define(DATA_COSTUME, false);
        builder.define(DATA_NIGHTMARE, false);
        builder.define(DATA_TRADER, false);
        builder.define(DATA_DRINKING, false);
        builder.define(DATA_SITTING, false);
        builder.define(DATA_BOBBER, Optional.empty());
        builder.define(DATA_BOBBER_BITING, false);
        builder.define(DATA_FISHING_BOAT, false);
        builder.define(DATA_WORK_CHEST, Optional.empty());
        builder.define(DATA_WORK_CHEST_ITEM, ItemStack.EMPTY);
        builder.define(DATA_DEATH_MEMORY, false);
        builder.define(DATA_POURING, POURING_NOT);
        builder.define(DATA_COOKING, 0);
        builder.define(DATA_COOK_ITEM, ItemStack.EMPTY);
        builder.define(DATA_REACHING, false);
        builder.define(DATA_POWER_PLAYER, -1);
        builder.define(DATA_PUSHING_BOAT, false);
        builder.define(DATA_SWINGING_PICK, false);
        this.defineShownData(builder);
    }

    /** The player their companion power works on, null when none. */
    @Nullable
    public Player getPowerPlayer() {
        int id = this.entityData.get(DATA_POWER_PLAYER);
        // -1, an entity that isn't loaded, or a non-player all give null.
        return id >= 0 && this.level().getEntity(id) instanceof Player player ? player : null;
    }

    /** Runs every tick the power is on, for kinds that have one. */
    protected void tickPower(Player player) {
    }

    /** Whether they are fighting, false by default. */
    public boolean isFighting() {
        return false;
    }

    /** Whether the miner job is mining. */
    public boolean isMining() {
        return getJob(MinerJob.class).isMining();
    }

    /** Called when the power ends for a player. */
    protected void onPowerEnded(Player player) {
    }

    /**
     * On a change the new id is stored first, then onPowerEnded runs for the previous player if it
     * can still be found. tickPower runs every step while a player is set.
     */
    private void tickPowerPlayer(@Nullable Player player) {
        int id = player != null ? player.getId() : -1;
        int last = this.entityData.get(DATA_POWER_PLAYER);
        if (id != last) {
            this.entityData.set(DATA_POWER_PLAYER, id);
            if (this.level().getEntity(last) instanceof Player dropped) this.onPowerEnded(dropped);
        }
        if (player != null) this.tickPower(player);
    }

    @Nullable
    public BlockPos getWorkChest() {
        return this.entityData.get(DATA_WORK_CHEST).orElse(null);
    }

    /** Sets the chest they work from, null for none. */
    public void setWorkChest(@Nullable BlockPos pos) {
        // Stored immutable so a mutable position passed in can't change the synced value later.
        // The kind is cleared and re-read, and it stays empty when the chest isn't loaded or this
        // is the client.
        this.entityData.set(DATA_WORK_CHEST, Optional.ofNullable(pos == null ? null : pos.immutable()));
        this.entityData.set(DATA_WORK_CHEST_ITEM, ItemStack.EMPTY);
        this.noteWorkChestKind();
    }

    /** The kind of chest they work from, empty when unknown. */
    public ItemStack getWorkChestItem() {
        return this.entityData.get(DATA_WORK_CHEST_ITEM);
    }

    /**
     * Server only, and only for a loaded chest. A block without an item form leaves the last known
     * kind in place.
     */
    private void noteWorkChestKind() {
        BlockPos pos = this.getWorkChest();
        if (pos == null || this.level().isClientSide() || !this.level().isLoaded(pos)) return;
        BlockState state = this.level().getBlockState(pos);
        ItemStack item = new ItemStack(state.getBlock().asItem());
        if (item.isEmpty()) return;
        // Allay home chests carry their theme.
        if (this.level().getBlockEntity(pos) instanceof AllayHomeBlockEntity home) {
            item.set(ModDataComponents.CHEST_THEME.get(), home.getTheme());
        }
        // Compared with components, so a changed home theme alone also resyncs.
        if (!ItemStack.isSameItemSameComponents(item, this.getWorkChestItem())) {
            this.entityData.set(DATA_WORK_CHEST_ITEM, item);
        }
    }

    // Which of the allay's jobs the tool belongs to, or null when it is not a tool.
    @Nullable
    public AllayJob jobFor(ItemStack stack) {
        // First enabled job in list order. A stack that fits several jobs goes to the earliest.
        for (AllayJob job : this.jobs) {
            if (job.enabled() && job.isTool(stack)) return job;
        }
        return null;
    }

    /** The name of the job the tool in the hand is for, or null when it is not one. */
    @Nullable
    public Component jobName() {
        AllayJob job = this.jobFor(this.jobToolNow());
        return job == null ? null : Component.translatable("job.allayfolks." + job.id());
    }

    /** The tool its job goes by: the one in its hand, else the one waiting in its work slot. */
    private ItemStack jobToolNow() {
        ItemStack held = this.getItemInHand(InteractionHand.MAIN_HAND);
        return this.jobFor(held) != null ? held : this.gear.workTool();
    }

    /** Whether it is a tool for any of their jobs. */
    public boolean isJobTool(ItemStack stack) {
        return this.jobFor(stack) != null;
    }

    private void tickWorkChestRelease() {
        // Syncs the chosen job for the client.
        String chosen = this.getChosenJob() == null ? "" : this.getChosenJob();
        if (!chosen.equals(this.entityData.get(DATA_CHOSEN_JOB))) {
            this.entityData.set(DATA_CHOSEN_JOB, chosen);
        }
        BlockPos file = this.getWorkChest();
        // The work chest is gone, forget it.
        if (file != null && this.tickCount % 20 == 0 && this.homeLife.isHomeHere()
                && this.level().isLoaded(file)
                && !AllayJob.isStorage(this.level(), file)) {
            this.setWorkChest(null);
        }
        // Without a job tool and not guiding, loads are dropped and an unchosen work chest is forgotten.
        if (!this.isGuiding() && !this.isJobTool(this.jobToolNow()) && this.chosenToolFreeJob() == null) {
            if (!this.getJobLoad().isEmpty()) {
                for (AllayJob job : this.jobs) {
                    job.dropLoad();
                }
            }
            // A work chest tied to a chosen job is kept even without the tool in hand.
            if (this.getWorkChest() != null && this.getChosenJob() == null) {
                this.setWorkChest(null);
            }
        }
    }

    private void tickInventoryFullReminder() {
        // Tame ones only, once every 600 ticks.
        if (!this.isTame() || this.tickCount % WORK_CHEST_REMINDER_TICKS != 0) return;
        if (!this.isInventoryFull()) return;
        Component message = Component.translatable("message.allayfolks.inventory_full", this.getDisplayName());
        this.report(message);
        Player owner = this.getOwner();
        // The action bar only reaches an owner within 16 blocks. The roster log gets the message
        // either way.
        if (owner != null && this.distanceToSqr(owner) < 16 * 16) {
            ActionBar.show(owner, message);
        }
    }

    /**
     * Whether the active job's inventory is full.
     */
    public boolean isInventoryFull() {
        AllayJob job = this.activeJob();
        return job != null && job.isInventoryFull();
    }

    /** Whether they are tame and hold a job tool or carry a job load. */
    public boolean hasJob() {
        ItemStack held = this.jobToolNow();
        // Counts any job's tool whether or not that job is enabled, unlike jobFor. Carrying a job
        // load counts too.
        return this.isTame()
                && (FarmerJob.isFarmerTool(held) || LumberjackJob.isLumberjackTool(held)
                || FisherJob.isFisherTool(held)
                        || GardenerJob.isGardenerTool(held) || ShepherdJob.isShepherdTool(held)
                        || ChefJob.isChefTool(held)
                        || CollectorJob.isCollectorTool(held) || SmelterJob.isSmelterTool(held)
                        || BeekeeperJob.isBeekeeperTool(held)
                        || RancherJob.isRancherTool(held)
                        || MinerJob.isMinerTool(held)
                || !this.getJobLoad().isEmpty());
    }

    /** The job of this class. */
    @SuppressWarnings("unchecked")
    public <T extends AllayJob> T getJob(Class<T> type) {
        // Throws IllegalArgumentException for a class not in the jobs list.
        for (AllayJob job : this.jobs) {
            if (type.isInstance(job)) return (T) job;
        }
        throw new IllegalArgumentException("No job " + type);
    }

    @Nullable
    private AllayJob activeJob() {
        for (AllayJob job : this.jobs) {
            if (job.hasLoad()) return job;
        }
        ItemStack held = this.jobToolNow();
        for (AllayJob job : this.jobs) {
            if (job.enabled() && job.isTool(held)) return job;
        }
        return this.chosenToolFreeJob();
    }

    /**
     * The chosen job if it needs no tool (the collector, the repairer): it works once chosen. The
     * carrier goes by the light in its hand.
     */
    @Nullable
    private AllayJob chosenToolFreeJob() {
        for (AllayJob job : this.jobs) {
            if (job.enabled() && !job.needsTool() && !(job instanceof CarrierJob)
                    && job.id().equals(this.getChosenJob())) return job;
        }
        return null;
    }

    /**
     * False when there is no job or when the job is paused. A job with a load keeps working on a
     * day off.
     */
    boolean tickJobs() {
        AllayJob job = this.activeJob();
        if (job == null || this.isJobPaused()) return false;
        // Paused while the death guide keeps them busy.
        if (this.isBusyWithDeathGuide()) {
            job.pause();
            return false;
        }
        if (!job.hasLoad() && this.isOnDayOff()) {
            // Paused, not forgotten: they pick it back up at the next shift.
            job.pause();
            return false;
        }
        return job.tick();
    }

    /** Off when the job doesn't work in rain and it rains at work, or when off shift. */
    public boolean isOnDayOff() {
        AllayJob job = this.jobFor(this.jobToolNow());
        // Parsed as (no rain work and rain at work) or off shift.
        return job != null && (!job.worksInRain() && this.isRainyDayAtWork()
                || job.isOffShift(this.level()));
    }

    private boolean isRainyDayAtWork() {
        if (!this.level().isRaining()) return false;
        // Rain at home counts, or where they are without a home.
        BlockPos at = this.getHomePos() != null ? this.getHomePos() : this.blockPosition();
        return this.level().getBiome(at).value().getPrecipitationAt(at)
                == Biome.Precipitation.RAIN;
    }

    public int getOutfit() {
        return this.entityData.get(DATA_OUTFIT);
    }

    void setOutfit(int outfit) {
        this.entityData.set(DATA_OUTFIT, outfit);
    }

    public boolean isNightmare() {
        return this.entityData.get(DATA_NIGHTMARE);
    }

    public void setNightmare(boolean nightmare) {
        this.entityData.set(DATA_NIGHTMARE, nightmare);
    }

    public boolean isTrader() {
        return this.entityData.get(DATA_TRADER);
    }

    /** Turns them into a trader heading for the target, gone after the delay. */
    public void makeTrader(BlockPos near, int despawnDelay) {
        this.entityData.set(DATA_TRADER, true);
        this.trader.start(near, despawnDelay);
    }

    public MerchantOffers getTraderOffers() {
        return this.trader.getOffers();
    }

    public boolean isTrading() {
        return this.trader.isTrading();
    }

    public int getTraderDespawnDelay() {
        return this.trader.getDespawnDelay();
    }

    public boolean hasCostumePumpkin() {
        return this.entityData.get(DATA_COSTUME);
    }

    public void setCostumePumpkin(boolean costumed) {
        this.entityData.set(DATA_COSTUME, costumed);
    }

    public boolean wearsCostume() {
        return this.outfit.wearsCostume();
    }

    /** Between the 20th of October and the 3rd of November. */
    public static boolean isHalloween(LocalDate date) {
        int day = date.getDayOfMonth();
        int month = date.getMonthValue();
        // Both ends inclusive: the 20th of October through the 3rd of November.
        return month == 10 && day >= 20 || month == 11 && day <= 3;
    }

    /**
     * A static cache shared by every allay. LocalDate.now is read at most once a minute. The
     * MIN_VALUE sentinel is tested on its own because now minus Long.MIN_VALUE overflows.
     */
    private static long halloweenCheckedAt = Long.MIN_VALUE;
    private static boolean halloweenToday;

    /**
     * Synced through DATA_POURING. isPouring treats any value other than POURING_NOT as pouring.
     */
    public static final int POURING_NOT = 0;
    public static final int POURING_WATER = 1;
    public static final int POURING_FILL = 2;

    public static boolean isHalloween() {
        long now = System.currentTimeMillis();
        if (halloweenCheckedAt == Long.MIN_VALUE || now - halloweenCheckedAt > 60_000) {
            halloweenToday = isHalloween(LocalDate.now());
            halloweenCheckedAt = now;
        }
        return halloweenToday;
    }

    /** Whether they are having their morning coffee. */
    boolean isHavingMorningCoffee() {
        return this.homeLife.isHavingCoffee();
    }

    public void putToBed() {
        this.outfit.putToBed();
        this.homeLife.sleptIn();
    }

    public void wakeUp() {
        this.homeLife.wakeUp();
    }

    /** Drinking coffee, synced so the client shows it. */
    public boolean isDrinking() {
        return this.entityData.get(DATA_DRINKING);
    }

    /** Sitting down, synced for the animation. */
    public boolean isSitting() {
        return this.entityData.get(DATA_SITTING);
    }

    public void setSitting(boolean sitting) {
        this.entityData.set(DATA_SITTING, sitting);
    }

    void setDrinking(boolean drinking) {
        this.entityData.set(DATA_DRINKING, drinking);
    }

    void setSleepwear(boolean sleepwear) {
        this.entityData.set(DATA_SLEEPWEAR, sleepwear);
    }

    public boolean wearsFarmerHat() {
        return this.outfit.wearsFarmerHat();
    }

    /** Swinging the pick while at work as a miner. */
    public boolean isSwingingPick() {
        // Synced, so it reads on the client too.
        return this.entityData.get(DATA_SWINGING_PICK) && this.isMinerAtWork();
    }

    public boolean wearsMinerOutfit() {
        return this.outfit.wearsMinerOutfit();
    }

    /** Tame, holding a miner tool and not guiding. */
    public boolean isMinerAtWork() {
        return this.isTame()
                && MinerJob.isMinerTool(this.getItemInHand(InteractionHand.MAIN_HAND))
                && !this.isGuiding();
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    // Speed factor for a miner at work moving through water.
    private static final float MINER_WATER_SPEED = 0.7f;

    @Override
    public void travel(Vec3 travelVector) {
        // Replaces the water movement for a miner at work on the side that controls it: speed
        // scaled by 0.7 and velocity kept at 0.91 per tick. super.travel is skipped.
        if (this.isControlledByLocalInstance() && this.isInWater() && this.isMinerAtWork()) {
            this.moveRelative(this.getSpeed() * MINER_WATER_SPEED, travelVector);
            this.move(MoverType.SELF, this.getDeltaMovement());
            this.setDeltaMovement(this.getDeltaMovement().scale(0.91F));
            this.calculateEntityAnimation(false);
            return;
        }
        super.travel(travelVector);
    }

    public boolean wearsTrapperHat() {
        return this.outfit.wearsTrapperHat();
    }

    public boolean wearsFisherHat() {
        return this.outfit.wearsFisherHat();
    }

    public java.util.Optional<BlockPos> getBobber() {
        return this.entityData.get(DATA_BOBBER);
    }

    public void setBobber(@Nullable BlockPos water) {
        this.entityData.set(DATA_BOBBER, java.util.Optional.ofNullable(water));
    }

    /** Sitting in the fishing boat. */
    public boolean isInFishingBoat() {
        return this.entityData.get(DATA_FISHING_BOAT);
    }

    public void setInFishingBoat(boolean inBoat) {
        this.entityData.set(DATA_FISHING_BOAT, inBoat);
    }

    public boolean wearsFishingVest() {
        return this.outfit.wearsFishingVest();
    }

    public boolean isBobberBiting() {
        return this.entityData.get(DATA_BOBBER_BITING);
    }

    public void setBobberBiting(boolean biting) {
        this.entityData.set(DATA_BOBBER_BITING, biting);
    }

    /** How far the cast has flown, 0 to 1. */
    public float castProgress(float partialTick) {
        // Clamped to 0..1. Before any cast, bobberCastTick sits so far back that this gives 1.
        return Mth.clamp((this.tickCount + partialTick - this.bobberCastTick) / CAST_FLIGHT_TICKS,
                0, 1);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The cast restarts whenever a bobber position arrives. Clearing the bobber leaves the
        // cast tick alone.
        if (DATA_BOBBER.equals(key) && this.level().isClientSide() && this.getBobber().isPresent()) {
            this.bobberCastTick = this.tickCount;
        }
        // Index into AllayChestMoves.ANIMATIONS, where 0 means stop. Index 0 is never registered
        // as a triggerable animation (see registerControllers).
        if (DATA_CHEST_MOVE.equals(key) && this.level().isClientSide()) {
            int move = this.entityData.get(DATA_CHEST_MOVE);
            if (move != 0) {
                this.triggerAnim("chest", AllayChestMoves.ANIMATIONS[move]);
            } else {
                this.stopTriggeredAnim("chest", null);
            }
        }
    }

    void setChestMove(int move) {
        this.entityData.set(DATA_CHEST_MOVE, move);
    }

    /**
     * Starts moving into the chest, false when it could not.
     */
    public boolean startEnteringChest(AllayChestBlockEntity chest) {
        return this.chestMoves.startEntering(chest);
    }

    public void startLeavingChest(BlockState chest, boolean afterPeek) {
        this.chestMoves.startLeaving(chest, afterPeek);
    }

    public boolean isMovingThroughChest() {
        return this.chestMoves.isMoving();
    }

    public boolean wearsShepherdHat() {
        return this.outfit.wearsShepherdHat();
    }

    public boolean wearsChefHat() {
        return this.outfit.wearsChefHat();
    }

    public boolean wearsChefApron() {
        return this.outfit.wearsChefApron();
    }

    public boolean wearsShepherdDress() {
        return this.outfit.wearsShepherdDress();
    }

    public boolean wearsFlannel() {
        return this.outfit.wearsFlannel();
    }

    public boolean wearsFarmerOutfit() {
        return this.outfit.wearsFarmerOutfit();
    }

    public boolean wearsRancherOutfit() {
        return this.outfit.wearsRancherOutfit();
    }

    public boolean wearsBeekeeperOutfit() {
        return this.outfit.wearsBeekeeperOutfit();
    }

    public boolean wearsCarrierOutfit() {
        return this.outfit.wearsCarrierOutfit();
    }

    public boolean wearsCollectorOutfit() {
        return this.outfit.wearsCollectorOutfit();
    }

    public boolean wearsPorterOutfit() {
        return this.outfit.wearsPorterOutfit();
    }

    public boolean wearsSmelterOutfit() {
        return this.outfit.wearsSmelterOutfit();
    }

    public boolean wearsBuilderOutfit() {
        return this.outfit.wearsBuilderOutfit();
    }

    public boolean wearsGardenerOutfit() {
        return this.outfit.wearsGardenerOutfit();
    }

    public boolean wearsCartographerOutfit() {
        return this.outfit.wearsCartographerOutfit();
    }

    /** The slower pace when nobody is with them and they carry nothing heavy. */
    private void tickPace() {
        // Company is a perch, following, tempting, carrying for the owner, a liked player or a
        // leash. Any of these keeps the normal pace.
        boolean withPlayer = this.isPerched()
                || this.isTame() && !this.orderedToStay
                || this.feeding.getTemptingPlayer() != null
                || this.isCarryingForOwner()
                || this.getBrain().hasMemoryValue(
                        net.minecraft.world.entity.ai.memory.MemoryModuleType.LIKED_PLAYER)
                || this.isLeashed();
        boolean heavy = FarmCrops.isHeavy(this.getJobLoad());
        for (net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr : List.of(
                Attributes.FLYING_SPEED, Attributes.MOVEMENT_SPEED)) {
            AttributeInstance instance = this.getAttribute(attr);
            if (instance == null) continue;
            boolean gentle = !withPlayer && !heavy;
            // Added once under PACE_ID and kept transient, so it never reaches the save.
            if (gentle && !instance.hasModifier(PACE_ID)) {
                instance.addTransientModifier(new AttributeModifier(
                        PACE_ID, PACE_SLOWDOWN, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else if (!gentle) {
                instance.removeModifier(PACE_ID);
            }
        }
    }

    /** A crop load slows the flight, and makes them bob while flying with it. */
    private void tickHeavyLoad() {
        boolean heavy = FarmCrops.isHeavy(this.getJobLoad());
        for (net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr : List.of(
                Attributes.FLYING_SPEED, Attributes.MOVEMENT_SPEED)) {
            AttributeInstance instance = this.getAttribute(attr);
            if (instance == null) continue;
            if (heavy && !instance.hasModifier(HEAVY_LOAD_ID)) {
                instance.addTransientModifier(new AttributeModifier(
                        HEAVY_LOAD_ID, HEAVY_LOAD_SLOWDOWN, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else if (!heavy) {
                instance.removeModifier(HEAVY_LOAD_ID);
            }
        }
        Vec3 motion = this.getDeltaMovement();

        // Only airborne and moving more than 0.01 blocks per tick horizontally, so a still or
        // landed allay doesn't bob.
        if (heavy && !this.onGround() && motion.horizontalDistanceSqr() > 1.0E-4) {
            this.setDeltaMovement(motion.add(0, Mth.sin(this.tickCount * HEAVY_LOAD_BOB_SPEED) * HEAVY_LOAD_BOB, 0));
        }
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Uses the mod's node evaluator for paths. Doors count as passable but are never opened.
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level) {
            @Override
            protected PathFinder createPathFinder(int maxVisitedNodes) {
                this.nodeEvaluator = new AllayFlyNodeEvaluator();
                this.nodeEvaluator.setCanPassDoors(true);
                return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
            }
        };
        navigation.setCanOpenDoors(false);
        navigation.setCanFloat(true);
        navigation.setCanPassDoors(true);
        return navigation;
    }

    /** Rises out of soft plants instead of sinking into them. */
    private void tickAboveGrass() {
        if (this.isPerched() || this.isPassenger() || this.isSleeping()) return;
        // Only with head room above them.
        if (!this.level().noCollision(this, this.getBoundingBox().expandTowards(0, 0.5, 0))) return;
        BlockPos feet = this.blockPosition();
        if (!AllayFlyNodeEvaluator.isSoftPlant(this.level().getBlockState(feet))
                && !AllayFlyNodeEvaluator.isSoftPlant(this.level().getBlockState(feet.above()))) {
            return;
        }
        Vec3 motion = this.getDeltaMovement();
        // Keeps any faster upward motion already present.
        this.setDeltaMovement(motion.x, Math.max(motion.y, GRASS_LIFT), motion.z);
    }

    /** Pinned against a ceiling too long, they give up and drop down. */
    private void tickCeilingPin() {
        // A vertical collision that isn't below them means they hit something above.
        boolean pinned = this.verticalCollision && !this.verticalCollisionBelow
                && !this.onGround() && !this.isPerched() && !this.isPassenger()
                && !this.isSleeping();
        if (!pinned) {
            this.ceilingPinTicks = 0;
            return;
        }
        // After 40 pinned ticks they drop at -0.15. Navigation and walk target are cleared so the
        // path doesn't carry them straight back up.
        if (++this.ceilingPinTicks >= CEILING_PIN_TICKS) {
            this.ceilingPinTicks = 0;
            this.getNavigation().stop();
            this.getBrain().eraseMemory(
                    net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET);
            Vec3 motion = this.getDeltaMovement();
            this.setDeltaMovement(motion.x, CEILING_DROP, motion.z);
        }
    }

    /** Hops over short walls in their way. */
    private void tickHopOver() {
        Vec3 motion = this.getDeltaMovement();
        // Skipped while nearly still, since there is no direction to probe.
        if (this.isPerched() || this.isPassenger() || motion.horizontalDistanceSqr() < 1.0E-4) return;
        // Heading down to their goal, what's ahead is probably an edge, not a wall.
        if (this.getMoveControl().hasWanted()
                && this.getMoveControl().getWantedY() < this.getY() - HOP_OVER_DOWN_MARGIN) return;
        // Probes 0.5 blocks ahead along the horizontal motion.
        Vec3 ahead = new Vec3(motion.x, 0, motion.z).normalize().scale(0.5);
        AABB box = this.getBoundingBox();
        boolean blocked = this.horizontalCollision || !this.level().noCollision(this, box.move(ahead));
        // The spot 1.6 blocks above the probe must be free, or lifting would only hit the next
        // obstacle.
        boolean clear = this.level().noCollision(this, box.move(ahead).move(0, HOP_OVER_CLEARANCE, 0));
        if (blocked && clear) {
            double lift = FarmCrops.isHeavy(this.getJobLoad())
                    ? HOP_OVER_LIFT_HEAVY : HOP_OVER_LIFT;
            this.setDeltaMovement(motion.x, Math.max(motion.y, lift), motion.z);
        }
    }

    /** The watering can for farmers and gardeners with their tool, hidden while carrying,
     *  eating, drinking or under the umbrella. */
    public boolean showsWateringCan() {
        ItemStack held = this.getItemInHand(InteractionHand.MAIN_HAND);
        return (this.getOutfit() == OUTFIT_FARMER && FarmerJob.isFarmerTool(held)
                || this.getOutfit() == OUTFIT_GARDENER && GardenerJob.isGardenerTool(held))
                && this.getJobLoad().isEmpty() && this.getEatingItem().isEmpty()
                && !this.isDrinking() && !this.showsUmbrella();
    }

    /** The crook while herding, same carry rules as the watering can. */
    public boolean showsCrook() {
        return this.getOutfit() == OUTFIT_SHEPHERD
                && ShepherdJob.isShepherdTool(this.getItemInHand(InteractionHand.MAIN_HAND))
                && this.getJobLoad().isEmpty() && this.getEatingItem().isEmpty()
                && !this.isDrinking() && !this.showsUmbrella();
    }

    /** The boat while fishing, gone once they sit in it. */
    public boolean showsFisherBoat() {
        return this.getOutfit() == OUTFIT_FISHER
                && FisherJob.isFisherTool(this.getItemInHand(InteractionHand.MAIN_HAND))
                && !this.isInFishingBoat() && this.getJobLoad().isEmpty()
                && this.getEatingItem().isEmpty() && !this.isDrinking()
                && !this.showsUmbrella();
    }

    /** Pouring anything right now. */
    public boolean isPouring() {
        return this.entityData.get(DATA_POURING) != POURING_NOT;
    }

    public boolean isWatering() {
        return this.entityData.get(DATA_POURING) == POURING_WATER;
    }

    public int getCooking() {
        return this.entityData.get(DATA_COOKING);
    }

    public void setCooking(int target) {
        this.entityData.set(DATA_COOKING, target);
    }

    /** The item being cooked, synced for the client. */
    public ItemStack getCookItem() {
        return this.entityData.get(DATA_COOK_ITEM);
    }

    /** Stored as a single item. */
    public void setCookItem(ItemStack item) {
        // Only one item is synced, whatever the stack size passed in.
        this.entityData.set(DATA_COOK_ITEM, item.copyWithCount(1));
    }

    public void setPouring(int pourType) {
        this.entityData.set(DATA_POURING, pourType);
    }

    // The job load as shown
    public ItemStack getJobLoad() {
        return this.entityData.get(DATA_JOB_LOAD);
    }

    /** Refreshes the shown job load. */
    public void onJobLoadChanged() {
        // Server only. The shown stack is copied so the synced value never shares a stack with a
        // job.
        if (this.level().isClientSide()) return;
        // The first job with a load shows it.
        ItemStack shown = ItemStack.EMPTY;
        for (AllayJob job : this.jobs) {
            if (job.hasLoad()) {
                shown = job.getLoadShown();
                break;
            }
        }
        this.entityData.set(DATA_JOB_LOAD, shown.copy());
    }

    public boolean isFavoriteFood(ItemStack stack) {
        // Each variant has its own food tag. Empty stacks never count.
        return !stack.isEmpty() && stack.is(ModTags.Items.allayFood(this.getVariantId()));
    }

    public boolean isTame() {
        return this.entityData.get(DATA_OWNER).isPresent();
    }

    @Override
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) {
        // They never pick up items on their own. Items reach them through mobInteract instead.
        return false;
    }

    // Tame ones stay quiet.
    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return this.isTame() ? null : super.getAmbientSound();
    }

    public boolean isOwnedBy(Player player) {
        return player.getUUID().equals(this.getOwnerId());
    }

    /** Whether the owner has told them to stay. */
    public boolean isOrderedToStay() {
        return this.orderedToStay;
    }

    @Override
    @Nullable
    public Player getOwner() {
        UUID ownerId = this.getOwnerId();
        // Only finds the owner in this allay's level. An owner in another dimension or offline
        // gives null.
        return ownerId == null ? null : this.level().getPlayerByUUID(ownerId);
    }

    /** The owner's name, online or from the profile cache, or null. */
    @Nullable
    public String ownerName() {
        UUID ownerId = this.getOwnerId();
        // Null on the client, or when the name is neither online nor in the profile cache.
        if (ownerId == null || !(this.level() instanceof ServerLevel level)) return null;
        Player online = level.getServer().getPlayerList().getPlayer(ownerId);
        if (online != null) return online.getGameProfile().name();
        // Offline, ask the profile cache.
        return level.getServer().services().nameToIdCache().get(ownerId)
                .map(NameAndId::name).orElse(null);
    }

    @Nullable
    public UUID getOwnerId() {
        return this.entityData.get(DATA_OWNER).orElse(null);
    }

    /** Sends the entity to tracking clients again in a few ticks. */
    public void resendSoon() {
        this.resendIn = 5;
    }

    @Override
    @Nullable
    public EntityReference<LivingEntity> getOwnerReference() {
        return this.getOwnerId() == null ? null : EntityReference.of(this.getOwnerId());
    }

    private void setOwner(@Nullable UUID ownerId) {
        this.entityData.set(DATA_OWNER, Optional.ofNullable(ownerId));
    }

    protected void onFedFavoriteFood(ItemStack food) {

    }

    /**
     * The owner is set first, so the roster update and report below already see them as tame.
     */
    void tameBy(Player player) {
        this.setOwner(player.getUUID());
        if (this.level() instanceof ServerLevel level) {
            this.updateRoster(level, "world");
            this.report(Component.translatable("message.allayfolks.allay_tamed", this.getDisplayName()));
        }
        this.orderedToStay = false;
        this.homeLife.forgetThreatAndCalls();
        this.clearHome();
        this.getNavigation().stop();
        this.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        AllayCompanions.claim(player, this); // their new companion
    }

    // Toggles between following and staying, told on the action bar.
    private InteractionResult toggleFollow(Player player) {
        // Only the server toggles. The client just reports success.
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        if (this.orderedToStay) {
            this.orderedToStay = false;
            this.homeLife.cancelCall();
            this.getNavigation().stop();
            this.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            AllayCompanions.claim(player, this);
            ActionBar.show(player, Component.translatable("message.allayfolks.allay_following"));
        } else {
            // Sent off means off duty too: the companion slot frees for another.
            AllayCompanions.release(player, this);
            this.sendHome();
            ActionBar.show(player, this.dismissMessage());
        }
        return InteractionResult.CONSUME;
    }

    /** What the owner is told when sending them off: going home, or waiting without one. */
    private Component dismissMessage() {
        return this.homeLife.getHomePos() != null
                ? Component.translatable("message.allayfolks.allay_going_home", this.getDisplayName())
                : Component.translatable("message.allayfolks.allay_waits", this.getDisplayName());
    }

    /**
     * Order matters. A perch, a move to another dimension and carrying a light each end the step
     * before the stay, wait or follow logic.
     */
    private void tickTamed() {
        if (this.roamsFree()) return;
        this.clearHome();
        if (this.isPerched()) {
            this.setReaching(false);
            return;
        }
        if (this.followOwnerToOtherDimension()) return;
        // Carrying a light for the owner, the follow goal leads them.
        if (this.isCarryingLightSource() && this.getOwner() != null) {
            this.setReaching(false);
            return;
        }
        // A station is carried even while told to stay, so they keep following with it.
        if (this.orderedToStay && !this.isCarryingStation()) {
            // Staying, with a home they live their home life.
            if (this.getHomePos() != null) this.homeLife.tick(ModBlocks.ALLAY_DOOR.get(), true);
            return;
        }

        Player owner = this.getOwner();
        if (owner == null) {
            this.waitForOwner();
            return;
        }
        if (this.waitingForOwner) {
            this.waitingForOwner = false;
            this.waitingAtHome = false;
            // The owner is back, catch up if far.
            if (this.distanceToSqr(owner) > 6 * 6) this.teleportNear(owner);
        }
        // Nothing to follow while the owner spectates.
        if (owner.isSpectator()) return;
        if (this.bedtime.tick(owner)) return;
        if (this.isFighting()) {
            // Fighting, only past the fight leash do they teleport back.
            this.stuckChecks = 0;
            this.stuckCheckPos = null;
            if (this.distanceToSqr(owner) > FIGHT_LEASH * FIGHT_LEASH
                    && this.teleportNear(owner)) return;
        } else if (this.isMining()) {
            // Mining is not being stuck.
            this.stuckChecks = 0;
            this.stuckCheckPos = null;
        } else if (!this.getJob(MinerJob.class).isDelivering()
                && this.catchUpIfStuckOrFar(owner, FOLLOW_TELEPORT_DISTANCE)) {
            return;
        }
        if (!this.isFighting() && this.getJob(MinerJob.class).tickWithOwner(owner)) {
            return;
        }
        // Tempted by what the owner holds.
        if (this.holdsTemptingItem(owner)) {
            this.feeding.comeFor(owner);
            return;
        }
        this.setReaching(false);
        // Only sets a walk target beyond 6 blocks. Closer, they are left to idle near the owner.
        if (this.distanceToSqr(owner) > FOLLOW_START_DISTANCE * FOLLOW_START_DISTANCE) {
            this.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                    new WalkTarget(owner, FOLLOW_SPEED, FOLLOW_STOP_DISTANCE));
        }
    }

    @Override
    protected void onBelowWorld() {
        // Instead of being discarded below the world, they are moved back. On the client nothing
        // happens.
        if (this.level().isClientSide()) return;
        this.unperch();
        Player owner = this.getOwner();
        // Back to the owner when they stand above ground, else the last safe spot, home or spawn.
        if (owner != null && owner.isAlive() && this.hasGroundBelow(owner.position())
                && this.teleportNear(owner)) {
            return;
        }
        // First the last safe spot, then standing on their home block, then the world spawn.
        Vec3 to = this.lastSafePos != null ? this.lastSafePos
                : this.getHomePos() != null ? Vec3.atBottomCenterOf(this.getHomePos().above())
                : Vec3.atBottomCenterOf(this.level().getRespawnData().pos());
        this.snapTo(to.x, to.y, to.z, this.getYRot(), 0);
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0;
        this.getNavigation().stop();
        this.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    /**
     * The heightmap returns the floor for an empty column, so this is true only when the column
     * has a motion-blocking block and pos is not below the floor.
     */
    private boolean hasGroundBelow(Vec3 pos) {
        int floor = this.level().getMinY();
        return pos.y >= floor && this.level().getHeight(
                Heightmap.Types.MOTION_BLOCKING, Mth.floor(pos.x), Mth.floor(pos.z)) > floor;
    }

    /** Follows the owner into another dimension when they are the owner's companion. */
    private boolean followOwnerToOtherDimension() {
        UUID ownerId = this.getOwnerId();
        // Not while told to stay unless carrying for the owner, and only when the config allows
        // companion teleports.
        if (ownerId == null || this.level().isClientSide()
                || !Config.companionTeleports()
                || this.orderedToStay && !this.isCarryingForOwner()) return false;
        ServerPlayer owner = null;
        // Searches every other level for the owner. The last one found wins.
        for (ServerLevel level : this.level().getServer().getAllLevels()) {
            if (level != this.level() && level.getPlayerByUUID(ownerId) instanceof ServerPlayer found) {
                owner = found;
            }
        }
        // Only the owner's companion follows across dimensions.
        if (owner == null || owner.level() == this.level() || owner.isSpectator() || !owner.isAlive()
                || !AllayCompanions.isCompanion(owner, this)) return false;
        this.followThroughTeleport(owner);
        return true;
    }

    private void waitForOwner() {
        this.waitingForOwner = true;
        this.setReaching(false);
        // Near home, they wait there.
        BlockPos home = this.getHomePos();
        // 24 blocks, compared squared (576).
        if (home != null && (this.waitingAtHome || this.distanceToSqr(Vec3.atCenterOf(home)) <= WAIT_AT_HOME_RANGE * WAIT_AT_HOME_RANGE)) {
            this.waitingAtHome = true;
            this.homeLife.tick(ModBlocks.ALLAY_DOOR.get(), true);
        } else {
            this.waitingAtHome = false;
            this.getNavigation().stop();
            this.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            this.getBrain().eraseMemory(MemoryModuleType.LIKED_PLAYER);
        }
    }

    /**
     * Teleports at once beyond teleportDistance. Otherwise, a check every 20 ticks counts no
     * progress of more than 1 block while more than 7 blocks away. The first check only sets the
     * baseline, so a stuck allay teleports on the second stuck check, about 40 ticks later.
     * Returns whether a teleport happened.
     */
    public boolean catchUpIfStuckOrFar(Player player, double teleportDistance) {
        double distanceSqr = this.distanceToSqr(player);
        if (distanceSqr > teleportDistance * teleportDistance) {
            return this.teleportNear(player);
        }
        if (this.tickCount % STUCK_CHECK_INTERVAL_TICKS == 0) {
            boolean madeProgress = this.stuckCheckPos == null
                    || this.position().distanceToSqr(this.stuckCheckPos) > STUCK_MIN_PROGRESS * STUCK_MIN_PROGRESS;
            if (distanceSqr > STUCK_MIN_DISTANCE * STUCK_MIN_DISTANCE && !madeProgress) {
                this.stuckChecks++;
            } else {
                this.stuckChecks = 0;
            }
            this.stuckCheckPos = this.position();
            if (this.stuckChecks >= STUCK_CHECKS_BEFORE_TELEPORT) {
                return this.teleportNear(player);
            }
        }
        return false;
    }

    public boolean comeToBeManaged(Player player) {
        // Within 22 blocks they count as reachable. Beyond that, only one with the player can be
        // brought close.
        final double reach = 22;
        if (this.distanceToSqr(player) < reach * reach) return true;
        return this.isWithPlayer(player) && this.teleportNear(player);
    }

    /**
     * Tries spots behind the player that are out of view, free of block collisions and visible
     * from the eyes without a block in between. Returns false when none fits, and leaves the allay
     * where it was.
     */
    boolean teleportNear(Player player) {
        // Behind the player, turned by each angle in turn.
        double yawRad = Math.toRadians(player.getYRot());
        // The look direction for yaw r is (-sin r, cos r), so behind is (sin r, -cos r).
        double behindX = Math.sin(yawRad);
        double behindZ = -Math.cos(yawRad);
        Vec3 eyes = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        for (float angle : TELEPORT_ANGLES) {
            double angleRad = Math.toRadians(angle);
            // Rotates the behind vector by angle in the horizontal plane.
            double dirX = behindX * Math.cos(angleRad) - behindZ * Math.sin(angleRad);
            double dirZ = behindX * Math.sin(angleRad) + behindZ * Math.cos(angleRad);
            for (double distance : TELEPORT_DISTANCES) {
                for (double height : TELEPORT_HEIGHTS) {
                    double x = player.getX() + dirX * distance;
                    double y = player.getY() + height;
                    double z = player.getZ() + dirZ * distance;
                    // Tests the middle of the allay's box at the candidate spot.
                    Vec3 center = new Vec3(x, y + this.getBbHeight() / 2.0, z);
                    if (look.dot(center.subtract(eyes).normalize()) > OUT_OF_VIEW_DOT) continue;
                    if (!this.canOccupy(x, y, z)) continue;
                    ClipContext context = new ClipContext(eyes, center, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, player);
                    // The spot must not be walled off from the player.
                    if (this.level().clip(context).getType() != HitResult.Type.MISS) continue;
                    this.snapTo(x, y, z, player.getYRot(), 0.0F);
                    this.setDeltaMovement(Vec3.ZERO);
                    this.getNavigation().stop();
                    this.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                    this.stuckChecks = 0;
                    this.stuckCheckPos = null;
                    CompanionTeleports.landedBy(this, player);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == 7 || id == 6) {
            // hearts or smoke
            ParticleOptions particle = id == 7 ? ParticleTypes.HEART : ParticleTypes.SMOKE;
            for (int i = 0; i < 7; i++) {
                this.level().addParticle(particle, this.getRandomX(1.0), this.getRandomY() + 0.5, this.getRandomZ(1.0),
                        this.random.nextGaussian() * 0.02, this.random.nextGaussian() * 0.02, this.random.nextGaussian() * 0.02);
            }
        } else {
            // A blink lands with teleport particles; no glide follows it.
            if (id == 46) this.glide.blinked();
            super.handleEntityEvent(id);
        }
    }

    @Nullable
    public Block getHomeBlock() {
        return ModBlocks.ALLAY_DOOR.get();
    }

    public void setHomePos(@Nullable BlockPos homePos) {
        this.homeLife.setHomePos(homePos);
    }

    /** The world their home is in, null when they have none. */
    @Nullable
    public ResourceKey<Level> getHomeDimension() {
        return this.homeLife.homeDimension();
    }

    /**
     * The item standing for their home.
     */
    public net.minecraft.world.item.ItemStack getHomeItem() {
        return this.homeLife.homeItem();
    }

    /** Forgets their home and no longer stays. */
    public void loseHome() {
        this.homeLife.setHomePos(null);
        this.orderedToStay = false;
    }

    @Override
    public void die(DamageSource source) {
        // Also clears the home on the server. Tame ones are marked dead on the roster with the
        // death message logged.
        super.die(source);
        if (this.level() instanceof ServerLevel level) {
            this.homeLife.changeHome(null);
            if (this.isTame()) {
                this.updateRoster(level, "dead");
                // The death goes on the roster's log.
                AllayRoster.get(level.getServer()).log(this, source.getLocalizedDeathMessage(this));
            }
        }
    }

    @Nullable
    public BlockPos getHomePos() {
        return this.homeLife.getHomePos();
    }

    /** Answers a knock at their home. */
    public void answerKnock() {
        this.homeLife.answerKnock();
    }

    /** Greets at the door. */
    public void greetAtDoor() {
        this.homeLife.greetAtDoor();
    }

    public boolean isInSleepwear() {
        return this.entityData.get(DATA_SLEEPWEAR);
    }

    /** Allays come to bed in their sleeping clothes. */
    public boolean wearsPajamas() {
        return true;
    }

    boolean tickTempted() {
        return this.feeding.tickTempted();
    }

    @Nullable
    Player getTemptingPlayer() {
        return this.feeding.getTemptingPlayer();
    }

    void stopTempting() {
        this.feeding.stopTempting();
    }

    /** Reaching for something, synced for the client. */
    public boolean isReaching() {
        return this.entityData.get(DATA_REACHING);
    }

    void setReaching(boolean reaching) {
        if (this.isReaching() != reaching) {
            this.entityData.set(DATA_REACHING, reaching);
        }
    }

    boolean holdsFavoriteFood(Player player) {
        return this.feeding.holdsFavoriteFood(player);
    }

    /** What tempts them, their favorite food by default. */
    protected boolean isTemptedBy(ItemStack stack) {
        return this.isFavoriteFood(stack);
    }

    boolean holdsTemptingItem(Player player) {
        return this.feeding.holdsTemptingItem(player);
    }

    /** What they cannot resist, nothing by default. */
    protected boolean isIrresistible(ItemStack stack) {
        return false;
    }

    boolean holdsIrresistibleItem(Player player) {
        return this.feeding.holdsIrresistibleItem(player);
    }

    /** Trusts this player. */
    public void trustPlayer(Player player) {
        this.shyness.trust(player);
    }

    /** Scared of a player. */
    public boolean isHidingFromPlayer() {
        return this.homeLife.isScaredOfPlayer();
    }

    boolean isFrightened() {
        return this.homeLife.isScared();
    }

    /** Heading home. */
    public boolean isHeadingHome() {
        return this.homeLife.isHeadingHome();
    }

    /** A tame one told to stay goes home when let out of the jar. */
    public void onReleasedFromJar() {
        if (this.isTame() && this.orderedToStay && this.getHomePos() != null) this.sendHome();
    }

    private void tickLightTakenBack() {
        boolean light = this.isCarryingForOwner();
        if (this.hadLight && !light && this.isTame() && this.getHomePos() != null
                && !this.isGuiding()) {
            Player owner = this.getOwner();
            // Far from home, they come back with the owner first.
            if (owner != null && !this.nearHome()) {
                this.returningHome = true;
                this.orderedToStay = false;
                AllayCompanions.claim(owner, this);
            } else {
                if (owner != null) AllayCompanions.release(owner, this);
                this.sendHome();
            }
        }
        // Coming back: once near home, they go home.
        if (this.returningHome) {
            Player owner = this.getOwner();
            if (light || this.getHomePos() == null || owner == null || this.orderedToStay) {
                this.returningHome = false;
            } else if (this.nearHome()) {
                this.returningHome = false;
                AllayCompanions.release(owner, this);
                this.sendHome();
            }
        }
        this.hadLight = light;
    }

    /** Close enough to home to settle down. */
    private boolean nearHome() {
        BlockPos home = this.getHomePos();
        return home != null && this.distanceToSqr(Vec3.atCenterOf(home))
                <= NEAR_HOME_DISTANCE * NEAR_HOME_DISTANCE;
    }

    private void sendHome() {
        this.homeLife.sendHome();
    }

    /**
     * Stripped from stored tags so a stored allay carries no position, motion, brain, leash or
     * perch back into the world. UUID is removed too and put back only when identity is kept.
     */
    private static final List<String> TRANSIENT_STORAGE_TAGS = List.of(
            "Air", "Brain", "DeathTime", "FallDistance", "FallFlying", "Fire",
            "HurtByTimestamp", "HurtTime", "Motion", "NoGravity", "OnGround",
            "PortalCooldown", "Pos", "Rotation", "Passengers", "leash", "UUID", "PerchedPlayer");

    /** How often the roster is updated, in ticks. */
    private static final int ROSTER_TICKS = 40;
    public boolean portrait;
    public boolean inGui;
    public boolean asleepInChest;
    public boolean peekingFromChest;
    /** Animation speed factor of a nightmare. */
    private static final double NIGHTMARE_SPEED = 0.25;

    @Nullable
    public net.minecraft.nbt.CompoundTag saveForStorage() {
        return saveForStorage(false);
    }

    /**
     * Saves them for keeping outside the world, without position and other passing state,
     * keeping their UUID when asked.
     */
    @Nullable
    public net.minecraft.nbt.CompoundTag saveForStorage(boolean keepIdentity) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        // Null when the entity won't save. Callers treat null as nothing stored.
        if (!EntityNbt.save(this, tag)) return null;
        java.util.UUID uuid = this.getUUID();
        TRANSIENT_STORAGE_TAGS.forEach(tag::remove);
        if (keepIdentity) tag.store("UUID", UUIDUtil.CODEC, uuid);
        return tag;
    }

    private InteractionResult catchInJar(Player player, InteractionHand hand, ItemStack jar) {
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        if (!this.isTame()) {
            ActionBar.show(player, Component.translatable("message.allayfolks.jar_pets_only"));
            return InteractionResult.FAIL;
        }
        // Refused when someone else owns it or it sits on another player's shoulder.
        if (!this.isOwnedBy(player) || this.isPerched() && !this.isPerchedOn(player)) {
            ActionBar.show(player, Component.translatable("message.allayfolks.allay_not_yours"));
            return InteractionResult.FAIL;
        }
        // Stepping off first also releases the companion slot through unperch.
        this.unperch();
        net.minecraft.nbt.CompoundTag tag = this.saveForStorage(true);
        // Nothing was saved, so the jar is left as it was.
        if (tag == null) return InteractionResult.PASS;
        // The jar keeps their UUID.
        player.setItemInHand(hand, ItemUtils.createFilledResult(
                jar, player, AllayJarItem.filledWith(tag)));
        // Slot release, roster and sound all run before discard, while the entity is still in the
        // world.
        AllayCompanions.release(player, this);
        if (this.level() instanceof ServerLevel level) {
            this.updateRoster(level, "jar");
        }
        AllayMilestones.award(player, AllayMilestones.JAR);
        this.playSound(SoundEvents.BOTTLE_FILL, 1.0F, 1.0F);
        this.discard();
        return InteractionResult.CONSUME;
    }

    /** Moves into the home and stays there, false when it is taken or full. */
    public boolean moveIntoHome(Player owner, AllayHomeBlockEntity target) {
        if (!target.isAvailableFor(this.getUUID()) || !this.homeLife.changeHome(target.getBlockPos())) {
            return false;
        }
        // Read before the companion slot can change below.
        boolean wasCompanion = AllayCompanions.isCompanion(owner, this);
        this.orderedToStay = true;
        this.homeLife.clearStayOut();
        if (!target.tryAddOccupant(this)) return false;
        if (wasCompanion) {
            AllayCompanions.release(owner, this);
        }
        return true;
    }

    /** Gives them this home, false when they could not take it. */
    public boolean assignHome(AllayHomeBlockEntity target) {
        if (!this.homeLife.changeHome(target.getBlockPos())) return false;
        if (this.orderedToStay) {
            this.getNavigation().stop();
            this.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET);
        }
        return true;
    }

    public void onLeftHome(BlockPos at) {
        this.homeLife.onLeftHome(at);
    }

    /** Busy with a player, holding something, dancing or riding. */
    boolean isBusyWithPlayer() {
        return this.isPerched() || !this.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
                || this.getBrain().hasMemoryValue(MemoryModuleType.LIKED_PLAYER)
                || this.isDancing() || this.isLeashed() || this.isPassenger();
    }

    /** Wild ones with a home go home at night, unless leashed, riding or carrying a light. */
    public boolean isGoingHomeForNight() {
        return !this.isTame() && this.getHomePos() != null && isNightTime(this.level())
                && !this.isLeashed() && !this.isPassenger() && !this.isCarryingLightSource();
    }

    public static boolean isNightTime(Level level) {
        return level.isNight();
    }

    /** Same as isNightTime. */
    public static boolean isHomeTime(Level level) {
        return isNightTime(level);
    }

    /** In the rain, unless they are working. */
    public boolean wantsShelterFromRain() {
        if (this.level().isRaining()
                && this.level().getBiome(this.blockPosition()).value().getPrecipitationAt(this.blockPosition()) == Biome.Precipitation.RAIN) {
            // Working ones stay out in the rain unless on a day off.
            return this.activeJob() == null || this.isOnDayOff();
        }
        return false;
    }

    /** Shows the umbrella while it rains on them. */
    public boolean showsUmbrella() {
        return !this.isDeadOrDying()
                && this.level().isRainingAt(this.blockPosition().above());
    }

    /** Any monster counts, a neutral one only while angry. */
    public static boolean isScary(Mob mob) {
        // Only Enemy mobs. A neutral one counts only while angry.
        return mob instanceof Enemy && (!(mob instanceof NeutralMob neutral) || neutral.isAngry());
    }

    @Nullable
    public static Mob nearestHostile(Level level, Vec3 pos, double radius,
                                     @Nullable LivingEntity viewer) {
        Mob nearest = null;
        double best = radius * radius;
        // The box is 4 tall, 2 up and 2 down, while distance is measured horizontally only. A mob
        // exactly at radius still counts. With a viewer, only mobs it can see are considered.
        for (Mob mob : level.getEntitiesOfClass(Mob.class,
                AABB.ofSize(pos, radius * 2, 4, radius * 2),
                m -> isScary(m) && m.isAlive())) {
            double dx = mob.getX() - pos.x();
            double dz = mob.getZ() - pos.z();
            double distSq = dx * dx + dz * dz;
            if (distSq <= best && (viewer == null || viewer.hasLineOfSight(mob))) {
                best = distSq;
                nearest = mob;
            }
        }
        return nearest;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        // Runs before super writes the entity, so anything it updates on the entity is current in
        // this save.
        this.stationUse.saveFurnaceProgress();
        super.addAdditionalSaveData(output);
        this.homeLife.save(tag);
        if (this.getOwnerId() != null) {
            tag.store("Owner", UUIDUtil.CODEC, this.getOwnerId());
        }
        tag.putBoolean("OrderedToStay", this.orderedToStay);
        tag.putBoolean("Sitting", this.isSitting());
        tag.putBoolean("ReturningHome", this.returningHome);
        if (this.getPerchedPlayerId() != null) {
            tag.store("PerchedPlayer", UUIDUtil.CODEC, this.getPerchedPlayerId());
        }
        tag.putBoolean("SpawnAnimPlayed", this.entityData.get(DATA_SPAWN_ANIM_PLAYED));
        tag.putBoolean("Sleepwear", this.isInSleepwear());
        tag.putInt("Outfit", this.getOutfit());
        tag.putBoolean("CostumePumpkin", this.hasCostumePumpkin());
        if (this.isTrader()) {
            tag.putBoolean("Trader", true);
            this.trader.save(tag);
        }
        if (this.getWorkChest() != null) {
            tag.put("WorkChest", NbtUtils.writeBlockPos(this.getWorkChest()));
            ItemStack kind = this.entityData.get(DATA_WORK_CHEST_ITEM);
            if (!kind.isEmpty()) {
                tag.putString("WorkChestKind",
                        BuiltInRegistries.ITEM.getKey(kind.getItem()).toString());
                String theme = kind.get(ModDataComponents.CHEST_THEME.get());
                if (theme != null) tag.putString("WorkChestTheme", theme);
            }
        }
        this.jobs.forEach(job -> job.save(tag));
        this.gear.save(tag);
        this.deathGuide.save(tag);
        this.saveAllay(tag);
        output.store(tag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        CompoundTag tag = ItemNbt.all(input);
        this.homeLife.load(tag);
        // Read first so the trader state is loaded before the rest.
        this.entityData.set(DATA_TRADER, tag.getBooleanOr("Trader", false));
        if (this.isTrader()) this.trader.load(tag);
        this.setOwner(tag.read("Owner", UUIDUtil.CODEC).orElse(null));
        this.orderedToStay = tag.getBooleanOr("OrderedToStay", false);
        this.setSitting(tag.getBooleanOr("Sitting", false));
        this.returningHome = tag.getBooleanOr("ReturningHome", false);
        this.setPerchedPlayerId(tag.read("PerchedPlayer", UUIDUtil.CODEC).orElse(null));
        this.entityData.set(DATA_SPAWN_ANIM_PLAYED, tag.getBooleanOr("SpawnAnimPlayed", false));
        this.entityData.set(DATA_SLEEPWEAR, tag.getBooleanOr("Sleepwear", false));
        // setWorkChest tries to read the chest kind, which fails while the chest's chunk isn't
        // loaded yet.
        this.setWorkChest(NbtUtils.readBlockPos(tag, "WorkChest").orElse(null));
        // The chest isn't loaded yet, take its kind from the save.
        if (this.getWorkChest() != null && this.entityData.get(DATA_WORK_CHEST_ITEM).isEmpty()
                && tag.contains("WorkChestKind")) {
            Identifier kind = Identifier.tryParse(tag.getStringOr("WorkChestKind", ""));
            // An unparsable or unknown item id is ignored, and the kind stays empty.
            if (kind != null && BuiltInRegistries.ITEM.containsKey(kind)) {
                ItemStack item = new ItemStack(BuiltInRegistries.ITEM.getValue(kind));
                if (tag.contains("WorkChestTheme")) {
                    item.set(ModDataComponents.CHEST_THEME.get(), tag.getStringOr("WorkChestTheme", ""));
                }
                this.entityData.set(DATA_WORK_CHEST_ITEM, item);
            }
        }
        // Without a saved outfit, they wear the one for their job.
        this.entityData.set(DATA_OUTFIT, tag.contains("Outfit") ? tag.getIntOr("Outfit", 0) : this.outfit.forJob());
        this.entityData.set(DATA_COSTUME, tag.getBooleanOr("CostumePumpkin", false));
        this.jobs.forEach(job -> job.load(tag));
        // Settings sent to it while it was away replace its own once they have loaded.
        if (this.level() instanceof ServerLevel level) com.renronix.allayfolks.entity.job.JobSettings.takeSent(this, AllayRoster.get(level.getServer()));

        this.gear.load(tag);
        // After the jobs have loaded, so the synced load shows what was saved.
        this.onJobLoadChanged();
        this.deathGuide.load(tag);
        // The death robe is only worn while guiding.
        if (this.getOutfit() == OUTFIT_DEATH_ROBE && !this.isGuiding()) {
            this.entityData.set(DATA_OUTFIT, this.outfit.forJob());
        }
        this.loadAllay(tag);
    }

    boolean canOccupy(Vec3 pos) {
        return this.canOccupy(pos.x, pos.y, pos.z);
    }

    boolean canOccupy(double x, double y, double z) {
        // Moves the current box to the target spot. Any non-empty block collision means it doesn't
        // fit. Fluids and entities don't count.
        AABB box = this.getBoundingBox().move(x - this.getX(), y - this.getY(), z - this.getZ());
        for (VoxelShape shape : this.level().getBlockCollisions(this, box)) {
            if (!shape.isEmpty()) return false;
        }
        return true;
    }

    /**
     * For example, a diamond helmet adds the boots, leggings and chestplate defense, 3 + 6 + 8 =
     * 17 armor, and 2 × 3 = 6 toughness. Without an armor helmet, all three bonuses go to 0 and
     * the modifiers are removed.
     */
    private void tickHelmetArmor() {
        ItemStack helmet = this.getItemBySlot(EquipmentSlot.HEAD);
        double armor = 0;
        double toughness = 0;
        double knockbackResistance = 0;
        ArmorMaterial material = isHelmet(helmet) ? helmetMaterial(helmet) : null;
        if (material != null) {
            for (ArmorType piece : REST_OF_THE_SET) {
                armor += material.defense().getOrDefault(piece, 0);
            }
            toughness = material.toughness() * REST_OF_THE_SET.size();
            knockbackResistance = material.knockbackResistance() * REST_OF_THE_SET.size();
        }
        this.setFullSetBonus(Attributes.ARMOR, armor);
        this.setFullSetBonus(Attributes.ARMOR_TOUGHNESS, toughness);
        this.setFullSetBonus(Attributes.KNOCKBACK_RESISTANCE, knockbackResistance);
    }

    private void setFullSetBonus(Holder<Attribute> attribute, double amount) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier current = instance.getModifier(HELMET_FULL_SET_ID);
        // Left alone when the amount is unchanged. Otherwise it is replaced, and a zero amount
        // only removes it.
        if (current != null && current.amount() == amount) return;
        instance.removeModifier(HELMET_FULL_SET_ID);
        if (amount > 0) {
            instance.addTransientModifier(new AttributeModifier(
                    HELMET_FULL_SET_ID, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private InteractionResult equipHelmet(Player player, ItemStack stack, Equippable helmet) {
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        ItemStack old = this.getItemBySlot(EquipmentSlot.HEAD);
        this.setItemSlot(EquipmentSlot.HEAD, stack.copyWithCount(1));
        // A drop chance above 1 makes the helmet always drop, with no durability loss.
        this.setDropChance(EquipmentSlot.HEAD, 2.0f);
        // Consumed after copying. Creative players keep their stack.
        stack.consume(1, player);
        if (!old.isEmpty()) {
            // The old helmet goes to the inventory, or drops at the player's feet.
            giveBack(player, old);
        }
        this.playSound(helmet.equipSound().value(), 1.0f, 1.0f);

        this.triggerAnim("movement", "interact2");
        return InteractionResult.CONSUME;
    }

    private InteractionResult putOnCostume(Player player, ItemStack pumpkin) {
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        pumpkin.consume(1, player);
        this.outfit.changeCostume(true);
        this.playSound(SoundEvents.PUMPKIN_CARVE, 0.8f, 1.2f);

        return InteractionResult.CONSUME;
    }

    private InteractionResult takeOffCostume(Player player) {
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        // Hands back a fresh carved pumpkin, not the stack that was put on.
        giveBack(player, new ItemStack(Items.CARVED_PUMPKIN));
        this.outfit.changeCostume(false);
        this.playSound(SoundEvents.SHEEP_SHEAR, 0.8f, 1.3f);

        return InteractionResult.CONSUME;
    }

    private InteractionResult removeHelmet(Player player) {
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        giveBack(player, this.getItemBySlot(EquipmentSlot.HEAD));
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.playSound(SoundEvents.ARMOR_EQUIP_GENERIC.value(), 1.0f, 1.2f);

        return InteractionResult.CONSUME;
    }


    private InteractionResult openStation(Player player) {
        return this.stationUse.open(player);
    }

    private InteractionResult openChefMenu(Player player) {
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        if (this.getHomePos() == null) {
            ActionBar.show(player, Component.translatable("message.allayfolks.needs_home", this.jobName()));
            this.report(Component.translatable("message.allayfolks.needs_home", this.jobName()));
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer && this.level() instanceof ServerLevel serverLevel) {
            ChefJob job = this.getJob(ChefJob.class);
            List<ChefMenu.Offer> offers = job.offers(serverLevel);
            ItemStack ordered = job.orderResult(serverLevel);
            int left = job.orderLeft();
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, opener) -> new ChefMenu(id, inventory, this, offers, ordered, left),
                    Component.translatable("container.allayfolks.chef")),
                    data -> ChefMenu.write(data, offers, ordered, left))
                    .ifPresent(id -> this.stationUse.holdFor(serverPlayer));
        }
        return InteractionResult.SUCCESS;
    }

    private InteractionResult takeBackStation(Player player) {
        return this.stationUse.takeBack(player);
    }

    /** Whether they are holding this very station. */
    public boolean isHolding(ItemStack stack) {
        return this.stationUse.isHolding(stack);
    }

    /** Whether the station in their hand opens for this player. */
    public boolean canServe(Player player, ItemStack station) {
        return this.stationUse.canServe(player, station);
    }

    /** The held furnace, null when there is none. */
    @Nullable
    public AllayFurnace getHeldFurnace() {
        return this.stationUse.getHeldFurnace();
    }

    static void giveBack(Player player, ItemStack stack) {
        // Inventory.add leaves what didn't fit in the stack, and that rest is dropped at the
        // player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Order matters. Traders, guiding, the jar and variant handling come first. Without the
     * interact key: guide back, feed, eat a slice, open a station, the chef menu, the map or the porter's pack, perch, pat.
     * With the key, only the owner gets past (anyone while wild), and gear, costume, feeding and
     * hand-offs follow.
     */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack playerItem = player.getItemInHand(hand);
        ItemStack heldItem = this.getItemInHand(InteractionHand.MAIN_HAND);
        if (this.isTrader()) {
            return this.trader.interact(player, hand);
        }
        // Busy guiding.
        if (this.isGuiding()) {
            return InteractionResult.FAIL;
        }
        if (playerItem.is(ModItems.ALLAY_JAR.get())) {
            return this.catchInJar(player, hand, playerItem);
        }
        // The pan flute is the flute's to play (PanFluteItem.interactLivingEntity).
        if (playerItem.is(ModItems.PAN_FLUTE.get())) return InteractionResult.PASS;
        // Variant interaction
        InteractionResult special = this.interactVariant(player, playerItem);
        if (special != null) {
            return special;
        }
        // A Strength potion is drunk, whoever may manage them gives it.
        InteractionResult drank = this.buff.drink(player, hand, playerItem);
        if (drank != null) return drank;
        if (!AllayInteractKey.isHeld(player)) {
            if (this.guideBack(player)) return InteractionResult.SUCCESS;
            // The owner's, or anyone's while wild.
            boolean mine = !this.isTame() || this.isOwnedBy(player);
            if (mine && this.isFavoriteFood(playerItem)) {
                return this.feeding.feed(player, playerItem);
            }
            if (AllayFeeding.isSlicedFood(heldItem)) return this.feeding.eatSlice(player);
            if (mine && this.isTame() && AllayStations.isStation(heldItem)) {
                return this.openStation(player);
            }
            if (mine && this.isTame() && ChefJob.isChefTool(this.jobToolNow()) && this.jobFor(this.jobToolNow()) != null) {
                return this.openChefMenu(player);
            }
            if (mine && this.isTame() && CartographerJob.isCartographerTool(this.jobToolNow())) {
                if (player instanceof ServerPlayer serverPlayer) CartographerPayloads.sendDestinations(serverPlayer, this);
                return InteractionResult.SUCCESS;
            }
            if (this.getJob(PorterJob.class).canOpen(player)) {
                if (!this.level().isClientSide()) this.getJob(PorterJob.class).open(player);
                return InteractionResult.SUCCESS;
            }
            if (mine && this.isCarryingLightSource()) {
                if (!this.level().isClientSide()) {
                    this.togglePerch(player);
                }
                // Success on the client, consume on the server.
                return this.level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
            }
            return this.feeding.pat(player);
        }
        if (this.isTame() && !this.isOwnedBy(player)) {
            if (!this.level().isClientSide()) {
                String owner = this.ownerName();
                ActionBar.show(player, owner != null
                        ? Component.translatable("message.allayfolks.allay_belongs_to", owner)
                        : Component.translatable("message.allayfolks.allay_not_yours"));
            }
            return InteractionResult.FAIL;
        }

        if (isHelmet(playerItem)) {
            return this.equipHelmet(player, playerItem, playerItem.get(DataComponents.EQUIPPABLE));
        }
        // Shears take the helmet off before any costume, so both need two uses.
        if (playerItem.is(Items.SHEARS) && !this.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
            return this.removeHelmet(player);
        }
        if (playerItem.is(Items.CARVED_PUMPKIN) && !this.hasCostumePumpkin()) {
            return this.putOnCostume(player, playerItem);
        }
        if (playerItem.is(Items.SHEARS) && this.hasCostumePumpkin()) {
            return this.takeOffCostume(player);
        }
        if (this.isFavoriteFood(playerItem)) {
            return this.feeding.feed(player, playerItem);
        }

        if (playerItem.isEmpty()) {
            return this.isTame() ? this.openAllayMenu(player) : this.emptyHandOrder(player);
        } else if (this.isDancing() && playerItem.is(Items.AMETHYST_SHARD)) {
            // Amethyst goes to vanilla while they dance; the allay it spawns is of this one's kind.
            AllaySpawnReplacer.duplicating = this;
            try {
                return super.mobInteract(player, hand);
            } finally {
                AllaySpawnReplacer.duplicating = null;
            }
        } else if (this.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // Items handed to a tame one working a job go into the backpack.
        if (this.isTame() && this.isJobTool(this.jobToolNow()) && !this.isJobTool(playerItem)
                && !AllayStations.isStation(playerItem)
                && !playerItem.is(ModTags.Items.ALLAY_LIGHT_SOURCES)) {
            ItemStack rest = this.gear.backpack.addItem(playerItem.copy());
            if (rest.getCount() == playerItem.getCount()) return InteractionResult.FAIL;
            if (!player.getAbilities().instabuild) playerItem.setCount(rest.getCount());
            this.playSound(SoundEvents.ALLAY_ITEM_GIVEN, 1.0F, 1.0F);
            this.triggerAnim("movement", "interact3");
            return InteractionResult.CONSUME;
        }

        if (!heldItem.isEmpty()) {
            // A job tool goes into the backpack, what doesn't fit is dropped.
            ItemStack rest = this.isJobTool(heldItem) ? this.gear.backpack.addItem(heldItem.copy()) : heldItem;
            if (rest.isEmpty()) this.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            else {
                this.setItemInHand(InteractionHand.MAIN_HAND, rest);
                this.dropHeld();
            }
        }
        // Vanilla then takes the player's item into the now empty hand.
        InteractionResult result = super.mobInteract(player, hand);
        if (result.consumesAction()) {
            this.triggerAnim("movement", "interact3");
            // Handed something to carry for the owner.
            if (this.isCarryingForOwner()) {
                this.homeLife.cancelCallAndTrip();
                if (this.isOwnedBy(player)) AllayCompanions.claim(player, this);
            }
        }
        return result;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    public InteractionResult emptyHandOrder(Player player) {
        if (this.isGuiding() || this.isTrader()) return InteractionResult.FAIL;
        ItemStack heldItem = this.getItemInHand(InteractionHand.MAIN_HAND);
        if (!heldItem.isEmpty()) {
            if (AllayStations.isStation(heldItem)) return this.takeBackStation(player);
            return this.takeBackHeld(player);
        }
        return this.isTame() ? this.toggleFollow(player) : this.feeding.pat(player);
    }

    public InteractionResult openAllayMenu(Player player) {
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, p) -> new AllayMenu(id, inventory, this),
                    this.getDisplayName()), data -> AllayMenu.write(data, this, serverPlayer))
                    .ifPresent(id -> this.stationUse.holdFor(serverPlayer));
            AllayMilestones.award(serverPlayer, AllayMilestones.SCREEN);
        }
        return InteractionResult.CONSUME;
    }

    // The menu's buttons for the in-world interactions.
    public void menuPat(Player player) {
        this.feeding.pat(player);
    }

    // Uses an item from the menu as if the player held it, returns what is left of it.
    public ItemStack useFromScreen(Player player, ItemStack offered) {
        // Jars are refused so the menu can't jar them. The player's hand is swapped for the
        // offered stack and restored afterwards.
        if (offered.isEmpty() || offered.is(ModItems.ALLAY_JAR.get())) return offered;
        ItemStack hand = player.getItemInHand(InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, offered);
        // Food is fed, anything else is used as with the interact key held.
        boolean food = this.isFavoriteFood(offered);
        boolean wasPress = AllayInteractKey.isHeld(player);
        // Food takes the normal feeding path. Everything else goes through the interact-key path.
        // The old key state comes back even if mobInteract throws.
        AllayInteractKey.setHeld(player, !food);
        try {
            this.mobInteract(player, InteractionHand.MAIN_HAND);
        } finally {
            AllayInteractKey.setHeld(player, wasPress);
        }
        ItemStack left = player.getItemInHand(InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, hand);
        return left;
    }

    /** The menu Feed button: their favorite food from the player's inventory. */
    public boolean menuFeed(Player player) {
        ItemStack food = findInInventory(player, this::isFavoriteFood);
        if (food.isEmpty()) return false;
        this.feeding.feed(player, food);
        return true;
    }

    /** Steps off when perched, perches when carrying a light. */
    public void menuTogglePerch(Player player) {
        if (this.isPerched() || this.isCarryingLightSource()) this.togglePerch(player);
    }

    public void menuOpenStation(Player player) {
        if (AllayStations.isStation(this.getItemInHand(InteractionHand.MAIN_HAND))) {
            this.openStation(player);
        }
    }

    /**
     * Takes the costume off, or puts one on from a carved pumpkin in the player's inventory.
     */
    public boolean menuToggleCostume(Player player) {
        if (this.outfit.willHaveCostumePumpkin()) {
            this.takeOffCostume(player);
            return true;
        }
        ItemStack pumpkin = findInInventory(player, stack -> stack.is(Items.CARVED_PUMPKIN));
        if (pumpkin.isEmpty()) return false;
        this.putOnCostume(player, pumpkin);
        return true;
    }

    public void menuGuide(Player player) {
        this.guideBack(player);
    }

    /** Offers each item in the player's inventory to the variant until one is taken. */
    public boolean menuGiveVariantItem(Player player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            InteractionResult result = stack.isEmpty() ? null : this.interactVariant(player, stack);
            if (result != null && result.consumesAction()) return true;
        }
        return false;
    }

    /** Renames them, a blank name clears it. */
    public void menuRename(String name) {
        String trimmed = name.strip();
        // A name that is blank after stripping clears the custom name.
        this.setCustomName(trimmed.isEmpty() ? null : Component.literal(trimmed));
    }

    /** First matching stack in the player's inventory. */
    private static ItemStack findInInventory(Player player, Predicate<ItemStack> wanted) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && wanted.test(stack)) return stack;
        }
        return ItemStack.EMPTY;
    }

    // The menu's Follow button.
    public void menuToggleFollow(Player player) {
        this.toggleFollow(player);
    }

    // Opens the chef menu when they hold a chef tool.
    public void menuOpenChef(Player player) {
        if (ChefJob.isChefTool(this.getItemInHand(InteractionHand.MAIN_HAND))) {
            this.openChefMenu(player);
        }
    }

    public void chooseJob(@Nullable String jobId, Player player) {
        this.gear.choose(jobId, player);
    }

    @Nullable
    public String getChosenJob() {
        return this.gear.chosenJob();
    }

    /**
     * The chosen job, read from the synced string on the client.
     */
    @Nullable
    public String getShownJob() {
        if (!this.level().isClientSide()) return this.getChosenJob();
        String chosen = this.entityData.get(DATA_CHOSEN_JOB);
        return chosen.isEmpty() ? null : chosen;
    }

    public void noteGathered(ItemStack item, int count) {
        this.gear.noteGathered(item, count);
    }

    public int handGathered(Player player) {
        return this.gear.handGathered(player);
    }

    public void putAwayWornTool() {
        this.gear.putAwayWornTool();
    }

    /** Whether they have gathered anything. */
    public boolean hasGathered() {
        return this.gear.hasGathered();
    }

    /** Puts what they gathered into the chest. */
    public int depositGathered(Container chest) {
        return this.gear.depositGathered(chest);
    }

    /** Whether the active job's work chest is full. */
    public boolean isWorkChestFull() {
        AllayJob job = this.activeJob();
        return job != null && job.isWorkChestFull();
    }

    /** Starts choosing a work chest for the held tool's job, or else the chosen one. */
    public void menuPickWorkChest(Player player) {
        AllayJob job = this.jobFor(this.jobToolNow());
        if (job == null) {
            String chosen = this.getChosenJob();
            for (AllayJob j : this.jobs) {
                if (j.id().equals(chosen)) job = j;
            }
        }
        if (job == null || !job.usesWorkChest() || !(player instanceof ServerPlayer serverPlayer)) return;
        WorkChests.startChoosing(serverPlayer, this);
    }

    public boolean isWaitingForTool() {
        return this.gear.isWaitingForTool();
    }

    public SimpleContainer getBackpack() {
        return this.gear.backpack;
    }

    public List<AllayJob> jobs() {
        return this.jobs;
    }

    // Keeps their roster entry up to date, and removes it once they are no longer tame.
    private void tickRoster() {
        // Staggered by entity id so not every allay updates on the same tick. Id 5 updates on
        // ticks 35, 75, 115 and so on.
        if ((this.tickCount + this.getId()) % ROSTER_TICKS != 0) return;
        if (!(this.level() instanceof ServerLevel level)) return;
        // wasOnRoster makes an allay that is no longer tame remove itself from the roster once.
        if (this.isTame() || this.wasOnRoster) this.updateRoster(level, "world");
        // The companion's copies: with its id on the owner, for the rescue watch; on the roster
        // without it, as a respawn from the book comes back under a new id.
        if (this.getOwner() instanceof Player owner && AllayCompanions.isCompanion(owner, this)) {
            CompoundTag copy = this.saveForStorage(true);
            if (copy != null) AllayCompanions.setBackup(owner, copy);
            AllayRoster.get(level.getServer()).setBackup(this.getUUID(), this.saveForStorage());
        }
    }

    private boolean wasOnRoster;

    public void updateRoster(ServerLevel level, String place) {
        AllayRoster roster = AllayRoster.get(level.getServer());
        if (this.isTame()) {
            roster.update(this, place);
            this.wasOnRoster = true;
            AllayMilestones.check(this);
        } else {
            roster.remove(this);
            this.wasOnRoster = false;
        }
    }

    /** Logs a message on the roster, tame ones only. */
    public void report(Component message) {
        if (!(this.level() instanceof ServerLevel level)) return;
        if (!this.isTame()) return;
        // The entry is refreshed before logging, so the log has a current entry to attach to.
        this.updateRoster(level, "world");
        AllayRoster.get(level.getServer()).log(this, message);
    }

    /** The job shown on the roster: the chosen one, else the held tool's. */
    @Nullable
    public Component rosterJob() {
        String chosen = this.getChosenJob();
        if (chosen != null) {
            return Component.translatable("job.allayfolks." + chosen);
        }
        return this.jobName();
    }

    public record RosterStatus(Component text, boolean trouble, Component hint) {
    }

    /** The status shown on the roster. */
    public RosterStatus rosterStatus() {
        String chosen = this.getChosenJob();
        AllayJob job = null;
        // The last job whose id matches the chosen one is used. No chosen job means no job.
        for (AllayJob j : this.jobs) {
            if (j.id().equals(chosen)) job = j;
        }

        AllayStatus.Kind kind = AllayStatus.of(this.statusFacts(job));
        return new RosterStatus(kind.text(job), kind.trouble, kind.hint());
    }

    /**
     * The facts their status is worked out from.
     */
    public AllayStatus.Facts statusFacts(@Nullable AllayJob job) {
        return new AllayStatus.Facts(this.isGuiding(), this.isPerched(), this.orderedToStay,
                this.isCarryingLightSource(), job != null,
                job != null && this.isWaitingForTool(), job != null && job.needsChest(),
                this.getHomePos() != null, this.isInventoryFull(), this.isOnDayOff(), this.isJobPaused());
    }

    /**
     * Their looks alone: outfit, costume, sleepwear and helmet.
     */
    public net.minecraft.nbt.CompoundTag saveLook(HolderLookup.Provider registries) {
        CompoundTag look = new CompoundTag();
        look.putInt("Outfit", this.getOutfit());
        look.putBoolean("Costume", this.entityData.get(DATA_COSTUME));
        look.putBoolean("Sleepwear", this.isInSleepwear());
        ItemStack helmet = this.getItemBySlot(EquipmentSlot.HEAD);
        if (!helmet.isEmpty()) look.put("Helmet", ItemNbt.save(helmet, registries));
        return look;
    }

    /**
     * Restores the looks written by saveLook.
     */
    public void loadLook(net.minecraft.nbt.CompoundTag look, HolderLookup.Provider registries) {
        // A missing "Helmet" gives an empty stack, so it clears the helmet.
        this.setOutfit(look.getIntOr("Outfit", 0));
        this.entityData.set(DATA_COSTUME, look.getBooleanOr("Costume", false));
        this.setSleepwear(look.getBooleanOr("Sleepwear", false));
        this.setItemSlot(EquipmentSlot.HEAD,
                ItemNbt.parseOptional(registries, look.getCompoundOrEmpty("Helmet")));
    }

    /** Empties their hand for the menu and returns what was in it. */
    public ItemStack menuTakeHand(Player player) {
        // The furnace is dropped first so the station's state is settled before the hand empties.
        this.stationUse.dropFurnace();
        ItemStack held = this.getItemInHand(InteractionHand.MAIN_HAND);
        this.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        this.getJob(MinerJob.class).handOver(player);
        return held;
    }

    /** Sound and animation for gear given or taken through the menu. */
    public void menuGearChanged(boolean helmet, boolean given) {
        if (this.level().isClientSide()) return;
        if (helmet) {
            this.playSound(SoundEvents.ARMOR_EQUIP_GENERIC.value(), 1.0F, given ? 1.0F : 1.2F);
        } else {
            this.playSound(given ? SoundEvents.ALLAY_ITEM_GIVEN : SoundEvents.ALLAY_ITEM_TAKEN, 1.0F, 1.0F);
        }
        this.triggerAnim("movement", given ? (helmet ? "interact2" : "interact3") : "interact1");
    }

    public void menuSetHelmet(ItemStack helmet) {
        this.setItemSlot(EquipmentSlot.HEAD, helmet);
        this.setDropChance(EquipmentSlot.HEAD, 2.0f);
    }

    @Override
    protected void dropEquipment(ServerLevel level) {
        super.dropEquipment(level);
        // On death the backpack and its overflow drop as well.
        for (ItemStack stack : this.gear.backpack.removeAllItems()) {
            this.spawnAtLocation(level, stack);
        }
        // And the overflow that didn't fit the backpack.
        for (ItemStack stack : this.gear.takeOverflow()) {
            this.spawnAtLocation(level, stack);
        }
    }

    /**
     * Server only. Empties the hand and throws out the vanilla allay inventory at their feet. The
     * liked player is forgotten, so vanilla stops bringing items. The held item goes to the
     * player.
     */
    private InteractionResult takeBackHeld(Player player) {
        if (this.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        ItemStack held = this.getItemInHand(InteractionHand.MAIN_HAND);
        this.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        this.level().playSound(null, this, SoundEvents.ALLAY_ITEM_TAKEN, SoundSource.NEUTRAL, 2.0F, 1.0F);
        this.swing(InteractionHand.MAIN_HAND);
        for (ItemStack stack : this.getInventory().removeAllItems()) {
            BehaviorUtils.throwItem(this, stack, this.position());
        }
        this.getBrain().eraseMemory(MemoryModuleType.LIKED_PLAYER);

        this.getJob(MinerJob.class).handOver(player);
        giveBack(player, held);

        return InteractionResult.CONSUME;
    }

    public void handBackHeld(Player player) {
        this.takeBackHeld(player);
    }

    private void dropHeld() {
        this.stationUse.dropFurnace();
        ItemStack old = this.getItemInHand(InteractionHand.MAIN_HAND);
        this.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Every job's load is dropped too.
        for (AllayJob job : this.jobs) {
            job.dropLoad();
        }

        if (this.level() instanceof ServerLevel level) this.spawnAtLocation(level, old);
    }


    /**
     * A controller whose animations play at their pace ({@link #paceOn}), so a pace set with the
     * pace tool changes the look at once; nightmares still play slower.
     */
    private AllayAnimController<AbstractModAllay> paced(String name, int blend,
            AnimationController.AnimationStateHandler<AbstractModAllay> handler) {
        return new AllayAnimController<>(name, blend, handler)
                .speed((allay, animation) -> speedFor(allay, paceOn(name, animation).speed()));
    }

    // Nightmares play their animations slower.
    private static double speedFor(AbstractModAllay allay, double speed) {
        // Nightmares play at a quarter of the given speed.
        return allay.isNightmare() ? speed * NIGHTMARE_SPEED : speed;
    }


    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        AnimationController<AbstractModAllay> movement = new AnimationController<>("movement", MOVEMENT_BLEND_TICKS, this::movementPredicate);
        // Drinking slows the movement animations to 0.4, further scaled for nightmares.
        movement.setAnimationSpeedHandler(allay -> speedFor(allay, allay.isDrinking() ? 0.4 : 1.0));
        movement.triggerableAnim("spawn", SPAWN_ANIM);
        movement.triggerableAnim("hurt", HURT_ANIM);
        movement.triggerableAnim("pickup", PICKUP_ANIM);
        movement.triggerableAnim("eat", RawAnimation.begin().thenPlay("eat"));
        movement.triggerableAnim("interact1", RawAnimation.begin().thenPlay("interact1"));
        movement.triggerableAnim("interact2", RawAnimation.begin().thenPlay("interact2"));
        movement.triggerableAnim("interact3", RawAnimation.begin().thenPlay("interact3"));
        movement.triggerableAnim("arm_feed", RawAnimation.begin().thenPlay("arm_feed"));
        movement.triggerableAnim("arm_pat", RawAnimation.begin().thenPlay("arm_pat"));
        this.addVariantAnimations(movement);
        controllers.add(movement);
        // Overlays run beside movement. Wings and holding blend one tick shorter than movement.
        for (AnimationController<AbstractModAllay> overlay : List.of(
                new AnimationController<>("blink", 0, this::blinkPredicate),
                new AnimationController<>("wings", MOVEMENT_BLEND_TICKS - 1, this::wingsPredicate),
                new AnimationController<>("holding", MOVEMENT_BLEND_TICKS - 1, this::holdingPredicate))) {
            overlay.setAnimationSpeedHandler(allay -> speedFor(allay, 1.0));
            controllers.add(overlay);
        }
        // The mining pose while at work as a miner, with or without a load.
        controllers.add(this.paced("mine_pose", 5, state ->
                this.isMinerAtWork() && this.getEatingItem().isEmpty() && !this.isDrinking()
                        && !this.isDeadOrDying() && !this.isPlayingArmAction()
                        ? state.setAndContinue(this.getJobLoad().isEmpty()
                                ? MINE_READY_ANIM : MINE_READY_LOAD_ANIM)
                        : PlayState.STOP));
        // The pick swing, layered over the pose.
        controllers.add(this.paced("mine", 4, state ->
                this.isSwingingPick() && !this.isDeadOrDying()
                        ? state.setAndContinue(this.getMineAction() == MinerJob.AIM_UP ? MINE_UP_ANIM
                                : this.getMineAction() == MinerJob.AIM_DOWN ? MINE_DOWN_ANIM : MINE_LOOP_ANIM)
                        : PlayState.STOP));
        // The jobs' work loops, played while the synced state that asks for them holds.
        controllers.add(this.paced("shear", 4, state -> this.isShearing()
                ? state.setAndContinue(RawAnimation.begin().thenLoop("shear_snip")) : PlayState.STOP));
        controllers.add(this.paced("ranch", 4, state -> this.isMilking()
                ? state.setAndContinue(RawAnimation.begin().thenLoop("ranch_milk")) : PlayState.STOP));
        controllers.add(this.paced("work", 4, state -> {
            String loop = this.workLoop();
            return loop == null ? PlayState.STOP : state.setAndContinue(RawAnimation.begin().thenLoop(loop));
        }));
        // Its predicate always stops, so only triggered animations play here. They are started and
        // stopped from onSyncedDataUpdated.
        AnimationController<AbstractModAllay> chest = this.paced("chest", 0, state -> PlayState.STOP);
        // Starts at 1 because 0 in DATA_CHEST_MOVE means no move.
        for (int move = 1; move < AllayChestMoves.ANIMATIONS.length; move++) {
            chest.triggerableAnim(AllayChestMoves.ANIMATIONS[move], RawAnimation.begin().thenPlay(AllayChestMoves.ANIMATIONS[move]));
        }
        controllers.add(chest);
        // Cartographer moments, the pan flute and petting play only when triggered.
        AnimationController<AbstractModAllay> carto = this.paced("carto_once", 0, state -> PlayState.STOP);
        for (String moment : AllayExpedition.MOMENTS) {
            carto.triggerableAnim(moment, RawAnimation.begin().thenPlay(moment));
        }
        controllers.add(carto);
        controllers.add(this.paced("flute", 0, state -> PlayState.STOP)
                .triggerableAnim("flute_idle", RawAnimation.begin().thenLoop("flute_idle"))
                .triggerableAnim("flute_song", RawAnimation.begin().thenPlay("flute_song")));
        AnimationController<AbstractModAllay> pet = this.paced("pet", 0, state -> PlayState.STOP);
        for (PetStories.Story story : PetStories.all()) {
            pet.triggerableAnim(story.lineup, RawAnimation.begin().thenPlay(story.lineup));
            for (String finish : story.finishes) pet.triggerableAnim(finish, RawAnimation.begin().thenPlay(finish));
        }
        controllers.add(pet);
        // The jobs' moments play only when triggered, one controller a job: its name, then the
        // animations the job triggers on it, one by one or as the job's own arrays.
        String[] mineSided = Stream.concat(Stream.of("mine_start"), Stream.of(MinerJob.FINISH_ANIMS))
                .flatMap(anim -> Stream.of(anim, anim + "_up", anim + "_down")).toArray(String[]::new);
        Object[][] jobMoments = {
                {"chop_once", "chop_plant", "chop_start", LumberjackJob.FINISH_ANIMS},
                {"fish_once", "fish_cast", FisherJob.REEL_ANIMS},
                {"farm_once", FarmerJob.PLANT_FINISHES, FarmerJob.POP_FINISHES},
                {"farm_sweep_once", FarmerJob.SWEEP_FINISHES},
                {"garden_once", "garden_fill_start", "garden_water_start", GardenerJob.WATER_FINISHES,
                        GardenerJob.BLOOM_FINISHES, GardenerJob.FILL_FINISHES},
                {"bee_once", "bee_start", "bee_smoke", "bee_cut", "bee_fill", BeekeeperJob.HONEY_FINISHES,
                        BeekeeperJob.COMB_FINISHES},
                {"chef_once", ChefJob.MOMENTS},
                {"shear_once", ShepherdJob.ONCE_ANIMATIONS},
                {"ranch_once", RancherJob.ONCE_ANIMATIONS},
                {"smelt_once", "smelt_feed", "smelt_peek", "smelt_take", SmelterJob.LIGHTS, SmelterJob.FINISHES},
                {"mine_once", "mine_spot", "mine_wow", mineSided, MinerJob.DONE_ANIMS},
                {"hv_once", "hv_chest", "deposit_full", "hv_give", "hand_full", AllayJob.CHEST_FINISHES,
                        AllayJob.GIVE_FINISHES},
                {"rp_once", RepairerJob.MOMENTS},
                {"collect_once", "collect_find", "collect_runaway", "collect_off", CollectorJob.FINISHES},
                {"build_once", BuilderMoves.ALL}};
        for (Object[] job : jobMoments) {
            AnimationController<AbstractModAllay> once = this.paced((String) job[0], 0, state -> PlayState.STOP);
            for (int i = 1; i < job.length; i++) {
                for (String anim : job[i] instanceof String[] anims ? anims : new String[] {(String) job[i]}) {
                    once.triggerableAnim(anim, RawAnimation.begin().thenPlay(anim));
                }
            }
            controllers.add(once);
        }
        // The farmer's staged harvests: each scene's line-up and its finishes.
        AnimationController<AbstractModAllay> farmScene = this.paced("farm_scene", 0, state -> PlayState.STOP);
        for (FarmerJob.Scene scene : FarmerJob.Scene.values()) {
            farmScene.triggerableAnim(scene.lineUp, RawAnimation.begin().thenPlay(scene.lineUp));
            for (String finish : scene.finishes) farmScene.triggerableAnim(finish, RawAnimation.begin().thenPlay(finish));
        }
        controllers.add(farmScene);
        // The smithing clip at the anvil, kept in step with the smith timer.
        controllers.add(new SmithAnimationController(state -> {
            if (!this.isAtAnvil() || this.smithTicks(0.0F) < 0) return PlayState.STOP;
            int style = this.getSmithStyle();
            return state.setAndContinue(smithAnimHolds(style)
                    ? RawAnimation.begin().thenPlayAndHold(smithAnimName(style))
                    : RawAnimation.begin().thenLoop(smithAnimName(style)));
        }));
    }

    private static final RawAnimation MINE_READY_ANIM = RawAnimation.begin().thenLoop("mine_ready");
    private static final RawAnimation MINE_READY_LOAD_ANIM = RawAnimation.begin().thenLoop("mine_ready_load");
    private static final RawAnimation MINE_LOOP_ANIM = RawAnimation.begin().thenLoop("mine_loop");
    private static final RawAnimation MINE_UP_ANIM = RawAnimation.begin().thenLoop("mine_up");
    private static final RawAnimation MINE_DOWN_ANIM = RawAnimation.begin().thenLoop("mine_down");

    /** The loop the "work" controller plays for the shown job state, null for none. */
    @Nullable
    private String workLoop() {
        if (this.isFishing()) return this.isReelingIn() ? "fish_bite" : "fish_wait";
        if (this.isChopping()) return "chop_loop";
        return switch (this.getPouring()) {
            case POURING_WATER -> "garden_water";
            case POURING_FILL -> "garden_fill";
            case POURING_CHEF_SERVE -> "chef_stir";
            // The cartographer studying her map while the search runs.
            case 11 -> "carto_study";
            default -> switch (this.getFarmWork()) {
                case TUG -> "farm_tug";
                case HACK -> "farm_hack";
                case PICK -> "farm_pick";
                case SWEEP -> "farm_sweep";
                default -> null;
            };
        };
    }

    private PlayState blinkPredicate(AnimationTest<AbstractModAllay> state) {
        if (this.isDeadOrDying()) return PlayState.STOP;
        return state.setAndContinue(BLINK_ANIM);
    }

    private PlayState wingsPredicate(AnimationTest<AbstractModAllay> state) {
        if (this.isDeadOrDying() || this.isSitting() || !this.isFlapping()) return PlayState.STOP;
        return state.setAndContinue(WINGS_ANIM);
    }

    private PlayState holdingPredicate(AnimationTest<AbstractModAllay> state) {
        boolean carryingHaul = !this.getJobLoad().isEmpty();
        // Stopped while eating, drinking, transforming, playing the hurt animation or mining.
        // Otherwise it would fight those poses.
        if (this.isDeadOrDying() || !(this.hasItemInHand() || carryingHaul)
                || !this.getEatingItem().isEmpty() || this.isDrinking()
                || this.isTransforming() || this.isPlayingArmAction() || this.isMinerAtWork()) return PlayState.STOP;
        // A load is two hands by definition, a held weapon is wielded one-handed.
        boolean oneHanded = this.wearsDeathRobe()
                || isWieldable(this.getItemInHand(InteractionHand.MAIN_HAND));
        // A load always takes two hands, as does anything not wieldable. The death robe wields
        // one-handed.
        return state.setAndContinue(carryingHaul || !oneHanded
                ? HOLDING_ANIM : HOLDING_TOOL_ANIM);
    }

    public boolean isPlayingArmAction() {
        AnimationController<?> movement = this.getAnimatableInstanceCache()
                .getManagerForId(this.getId()).getAnimationControllers().get("movement");
        // Only a triggered hurt animation counts as an arm action.
        if (movement == null || !movement.isPlayingTriggeredAnimation()
                || movement.getCurrentAnimation() == null) return false;
        String playing = movement.getCurrentAnimation().animation().name();
        return "hurt".equals(playing);
    }

    /** Items held one-handed. */
    public static boolean isWieldable(ItemStack stack) {
        return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES)
                || stack.is(ItemTags.PICKAXES) || stack.is(ItemTags.SHOVELS)
                || stack.is(ItemTags.HOES) || stack.is(Items.TRIDENT)
                || stack.is(Items.MACE)
                || FisherJob.isFisherTool(stack)
                || ShepherdJob.isShepherdTool(stack)
                || ChefJob.isChefTool(stack)
                || stack.is(Items.CARROT_ON_A_STICK)
                || stack.is(Items.WARPED_FUNGUS_ON_A_STICK)
                || stack.is(ModItems.DEATH_SCYTHE.get());
    }

    private PlayState movementPredicate(AnimationTest<AbstractModAllay> state) {
        // Asleep in a chest, the movement controller plays nothing.
        if (this.asleepInChest) return PlayState.STOP;
        // The pace tool's gallery and line pick the animation it plays.
        if (this.galleryAnimation != null) return state.setAndContinue(RawAnimation.begin().thenLoop(this.galleryAnimation));
        if (this.isDeadOrDying()) return state.setAndContinue(DEATH_ANIM);
        if (this.isSitting()) return state.setAndContinue(SIT_ANIM);
        if (this.isDancing()) return state.setAndContinue(DANCE_ANIM);
        // Pushing a boat shows the idle pose, not walking.
        if (this.isPushingBoat()) return state.setAndContinue(IDLE_ANIM);
        if (state.isMoving()) {
            this.walkUntilTick = this.tickCount + WALK_LINGER_TICKS;
        }
        if (this.tickCount < this.walkUntilTick) return state.setAndContinue(WALK_ANIM);
        return state.setAndContinue(IDLE_ANIM);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    // ===== What the newer parts of the mod call on an allay =====

    /** Hides in the owner's backpack when scared. */
    final AllayBackpackHide backpackHide = new AllayBackpackHide(this);
    /** Which face it makes. */
    final AllayFace face = new AllayFace(this);
    /** Poses for a camera lens. */
    final AllayPosing posing = new AllayPosing(this);
    private final AllayGlide glide = new AllayGlide(this);
    private final AllayPetting petting = new AllayPetting(this);
    private final AllayExpedition expedition = new AllayExpedition(this);
    private final AllayFluteIdle fluteIdle = new AllayFluteIdle(this);
    private final AllayBuff buff = new AllayBuff(this);
    private final AllayBoatMelt boatMelt = new AllayBoatMelt(this);
    private final AllayCartPush cartPush = new AllayCartPush(this);

    /** The tag colours a player can pick: "" follows the allay's own skin, "plain" is grey. */
    public static final List<String> TAG_COLOURS = List.of("", "basic", "axolotl", "bee", "blaze", "ender",
            "golem", "mushroom", "sculk", "slime", "spirit", "undead", "plain");

    private static final EntityDataAccessor<Integer> DATA_BACKPACK =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_BACKPACK_PLAYER =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FACE =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CAMERA_POSE =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_BUFF =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<ItemStack> DATA_SMELT_ITEM =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> DATA_CATCH =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Boolean> DATA_SHEARING =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_FARM_WORK =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_WORK_BY_HAND =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_MINE_ACTION =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_SWINGING_TOOL =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_THANKING =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_SKILL_GAUGE =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_SKILL_SHOWN_UNTIL =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SKILL_REST =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_LOOK =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_TAG_COLOUR =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_ARMOR_HIDDEN =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_JOB_PAUSED =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> DATA_EXPEDITION =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Long> DATA_EXPLORE_REST_UNTIL =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<ItemStack> DATA_REPAIR_ITEM =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_REPAIR_ANVIL =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_REPAIR_POT =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Integer> DATA_REPAIR_TURNS =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_REPAIR_HOT_TILL =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_REPAIR_SECONDS =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SMITH_STYLE =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SMITH_SINCE =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_MALLET_SPIN =
            SynchedEntityData.defineId(AbstractModAllay.class, EntityDataSerializers.INT);

    /** How long the skill gauge stays up after a use, in ticks. */
    private static final int SKILL_GAUGE_SHOWN_TICKS = 60;
    /** How long a mallet spin lasts, in ticks. */
    private static final int MALLET_SPIN_TICKS = 20;
    /** Pouring codes of the work moments the jobs hold (see setPouring). */
    private static final int POURING_GARDEN = 3;
    private static final int POURING_MILK = 4;
    private static final int POURING_RANCH = 5;
    private static final int POURING_BEES = 6;
    private static final int POURING_SMELT = 7;
    private static final int POURING_CHEF = 8;
    private static final int POURING_CHEF_SERVE = 9;
    private static final int POURING_COLLECT = 10;
    private static final int POURING_HANDOVER = 13;
    private static final int POURING_REPAIR = 14;

    /** The tick its tool swing started, -1 while it swings none. */
    private int swingingSince = -1;
    /** The pan flute song it knows, empty until taught one. */
    private int[] song = new int[0];
    /** Where the thanks are said, null when not thanking. */
    @Nullable
    private Vec3 thankingAt;
    /** The tick a flash startled it, -1 for never. */
    private int startledAt = -1;

    // Client-side drawing state, read and written by the model and renderer.
    public int bagPhaseTick;
    public float buffSpeed;
    public float buffShown;
    public double breathDrawnAt = -1;
    public double breathPhase = Double.NaN;
    public float breathDepth;
    public int faceShown;
    public float faceAmount;
    public double faceSince;
    @Nullable
    public String galleryAnimation;
    @Nullable
    public BlockPos lastBobber;
    @Nullable
    public BlockPos potSeen;
    public boolean potGoing;
    public int potSince;
    public float repairTurnShown;

    private void defineShownData(SynchedEntityData.Builder builder) {
        builder.define(DATA_BACKPACK, 0);
        builder.define(DATA_BACKPACK_PLAYER, -1);
        builder.define(DATA_FACE, 0);
        builder.define(DATA_CAMERA_POSE, 0);
        builder.define(DATA_BUFF, 0);
        builder.define(DATA_SMELT_ITEM, ItemStack.EMPTY);
        builder.define(DATA_CATCH, ItemStack.EMPTY);
        builder.define(DATA_SHEARING, false);
        builder.define(DATA_FARM_WORK, 0);
        builder.define(DATA_WORK_BY_HAND, false);
        builder.define(DATA_MINE_ACTION, 0);
        builder.define(DATA_SWINGING_TOOL, false);
        builder.define(DATA_THANKING, false);
        builder.define(DATA_SKILL_GAUGE, 0.0F);
        builder.define(DATA_SKILL_SHOWN_UNTIL, -1);
        builder.define(DATA_SKILL_REST, 0);
        builder.define(DATA_LOOK, 0);
        builder.define(DATA_TAG_COLOUR, "");
        builder.define(DATA_ARMOR_HIDDEN, false);
        builder.define(DATA_JOB_PAUSED, false);
        builder.define(DATA_EXPEDITION, "");
        builder.define(DATA_EXPLORE_REST_UNTIL, 0L);
        builder.define(DATA_REPAIR_ITEM, ItemStack.EMPTY);
        builder.define(DATA_REPAIR_ANVIL, Optional.empty());
        builder.define(DATA_REPAIR_POT, Optional.empty());
        builder.define(DATA_REPAIR_TURNS, 0);
        builder.define(DATA_REPAIR_HOT_TILL, 0);
        builder.define(DATA_REPAIR_SECONDS, 0);
        builder.define(DATA_SMITH_STYLE, 0);
        builder.define(DATA_SMITH_SINCE, -1);
        builder.define(DATA_MALLET_SPIN, Integer.MIN_VALUE / 2);
    }

    /**
     * The helpers the base class did not drive before, run each server step. True while one of
     * them has the allay busy, which ends the step.
     */
    private boolean tickHelpers(@Nullable Player out) {
        boolean swinging = this.getJob(MinerJob.class).isSwinging() || this.getJob(LumberjackJob.class).isSwinging();
        if (!swinging) this.swingingSince = -1;
        else if (this.swingingSince < 0) this.swingingSince = this.tickCount;
        this.buff.tick();
        if (this.backpackHide.tick()) return true;
        if (this.posing.tick()) return true;
        if (this.boatMelt.tick(out)) return true;
        if (this.cartPush.tick(out)) return true;
        if (this.petting.tick()) return true;
        if (this.expedition.tick()) return true;
        this.expedition.tickIdleChance();
        this.fluteIdle.tick();
        return false;
    }

    // ----- save -----

    /** A variant's own saved data; the base keeps the parts added after the first save format. */
    public void saveAllay(CompoundTag tag) {
        this.buff.save(tag);
        this.expedition.save(tag);
        tag.putIntArray("Song", this.song);
        tag.putInt("Look", this.getLook());
        tag.putString("TagColour", this.getTagColour());
        tag.putBoolean("ArmorHidden", this.isArmorHidden());
    }

    public void loadAllay(CompoundTag tag) {
        this.buff.load(tag);
        this.expedition.load(tag);
        this.song = tag.getIntArray("Song").orElse(new int[0]);
        this.entityData.set(DATA_LOOK, AllayOutfit.isLook(tag.getIntOr("Look", 0)) ? tag.getIntOr("Look", 0) : 0);
        this.entityData.set(DATA_TAG_COLOUR, tag.getStringOr("TagColour", ""));
        this.entityData.set(DATA_ARMOR_HIDDEN, tag.getBooleanOr("ArmorHidden", false));
        this.entityData.set(DATA_JOB_PAUSED, this.gear.jobPaused());
    }

    // ----- ownership -----

    /** Never hurt by anything, even after a save is loaded. */
    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.setInvulnerable(invulnerable);
    }

    /** Whether this player may change how the allay works: its owner or the owner's friends, or anyone while it is wild. */
    public boolean mayManage(Player player) {
        return !this.isTame() || this.isOwnedBy(player) || this.getOwnerId() != null && this.level().getServer() != null
                && com.renronix.allayfolks.colony.AllayFriends.get(this.level().getServer()).has(this.getOwnerId(), player.getUUID());
    }

    /** Whether feeding tames it. Kinds tamed some other way say no. */
    public boolean tamedByFood() {
        return true;
    }

    /** Whether a copy of it may be made, as when a spawn is replaced. */
    public boolean canBeCopied() {
        return true;
    }

    /** Whether the power keeps working farther from the owner than usual. */
    protected boolean keepsPowerFar() {
        return false;
    }

    /** Whether it roams freely instead of keeping to its home. */
    protected boolean roamsFree() {
        return false;
    }

    /**
     * Comes to the player who called it, from wherever it is loaded. Returns the allay that
     * arrived, which may be another instance after a change of dimension, or null.
     */
    @Nullable
    public AbstractModAllay answerCall(ServerPlayer player) {
        if (this.isOwnedBy(player)) this.orderedToStay = false;
        this.backpackHide.comeOutToHelp();
        AbstractModAllay landed = this.followThroughTeleport(player);
        if (landed != null && landed.isOwnedBy(player)) AllayCompanions.claim(player, landed);
        return landed;
    }

    /** Its owner gives it up for good: it drops everything it carries and wears, and leaves the world. */
    public void removeByOwner(ServerPlayer player) {
        if (!this.isOwnedBy(player)) return;
        this.unperch();
        AllayCompanions.release(player, this);
        this.loseHome();
        this.dropHeld();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.spawnAtLocation(player.level(), this.getItemBySlot(slot));
            this.setItemSlot(slot, ItemStack.EMPTY);
        }
        this.dropEquipment(player.level());
        this.discard();
    }

    /** Stands in for a lost companion of this player: its name, its looks and its owner. */
    public void takePlaceOf(ServerPlayer player, Component name, CompoundTag look) {
        this.setOwner(player.getUUID());
        this.setCustomName(name);
        if (!look.isEmpty()) this.loadLook(look, this.registryAccess());
    }

    /** Writes it to the roster as it is now, wherever it stands. */
    public void saveToRoster() {
        if (this.level() instanceof ServerLevel level) this.updateRoster(level, "world");
        if (this.level() instanceof ServerLevel level) AllayRoster.get(level.getServer()).setBackup(this.getUUID(), this.saveForStorage());
    }

    // ----- jobs -----

    /**
     * The job it is doing now: one with a load first, else the one its tool is for, else a chosen one that needs
     * none (the carrier too, which works only by its light but is a carrier once chosen).
     */
    @Nullable
    public AllayJob currentJob() {
        AllayJob active = this.activeJob();
        if (active != null) return active;
        CarrierJob carrier = this.getJob(CarrierJob.class);
        return carrier.enabled() && carrier.id().equals(this.getChosenJob()) ? carrier : null;
    }

    /** The handover animation one of its jobs is playing, or null. */
    @Nullable
    public String getHandoverStory() {
        for (AllayJob job : this.jobs) {
            if (job.handoverStory() != null) return job.handoverStory();
        }
        return null;
    }

    /** The job of the tool in its hand, null when the hand holds none. */
    @Nullable
    public AllayJob jobByHand() {
        return this.jobFor(this.getItemInHand(InteractionHand.MAIN_HAND));
    }

    public boolean isJobPaused() {
        return this.gear.jobPaused();
    }

    /** The paused flag as the client sees it. */
    public boolean jobPausedShown() {
        return this.entityData.get(DATA_JOB_PAUSED);
    }

    public void menuSetJobPaused(boolean paused) {
        this.gear.setJobPaused(paused);
        this.entityData.set(DATA_JOB_PAUSED, paused);
        AllayJob job = this.activeJob();
        if (paused && job != null) job.pause();
    }

    public boolean isWorkChestRefused() {
        AllayJob job = this.activeJob();
        return job != null && job.isWorkChestRefused();
    }

    /** Refuses a job that needs a home while it has none, telling the player. */
    public boolean refuseJobWithoutHome(Player player) {
        if (this.getHomePos() != null) return false;
        ActionBar.show(player, Component.translatable("message.allayfolks.needs_home", this.getDisplayName()));
        return true;
    }

    /** Whether the job is on but can't get on: no tool, or nowhere to put what it gathers. */
    public boolean isStuckAtWork() {
        return this.isWaitingForTool() || this.hasJob() && (this.isWorkChestFull() || this.isInventoryFull());
    }

    public ItemStack getWorkTool() {
        return this.gear.workTool();
    }

    public void setWorkTool(ItemStack tool) {
        this.gear.setWorkTool(tool);
    }

    public void takeOutTool(ItemStack stack) {
        this.gear.takeOutTool(stack);
    }

    public boolean gatheredFits(Player player) {
        return this.gear.gatheredFits(player);
    }

    public boolean gatheredFits(Container chest) {
        return this.gear.gatheredFits(chest);
    }

    public ItemStack getMostGathered() {
        return this.gear.mostGathered();
    }

    /** What its jobs carry, then what did not fit in its backpack. */
    public List<ItemStack> carriedAndOverflow() {
        List<ItemStack> all = new java.util.ArrayList<>();
        for (AllayJob job : this.jobs) all.addAll(job.carriedNow());
        all.addAll(this.gear.overflowNow());
        return all;
    }

    /** Ticks into its tool swing, or -1 while it swings no tool. */
    public int swingTicks() {
        return this.swingingSince < 0 ? -1 : this.tickCount - this.swingingSince;
    }

    /** Holds still for a move the job makes: no walking, no path, no wanted spot. */
    public void holdForMove() {
        this.getNavigation().stop();
        this.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
    }

    public void holdForScreen(Player player) {
        this.stationUse.holdForScreen(player);
    }

    public void holdForFlute(Player player) {
        this.stationUse.holdForFlute(player);
    }

    public void screenClosed(Player player) {
        this.stationUse.screenClosed(player);
    }

    /** Carries the held item for the owner from the menu, as if handed over. */
    public void menuStartCarrying(Player player) {
        this.homeLife.cancelCallAndTrip();
        if (this.isOwnedBy(player) && this.isCarryingForOwner()) {
            this.orderedToStay = false;
            AllayCompanions.claim(player, this);
        }
        this.resetHadLight();
        this.triggerAnim("movement", "interact3");
    }

    // ----- what the jobs show -----

    public int getPouring() {
        return this.entityData.get(DATA_POURING);
    }

    public ItemStack getSmeltItem() {
        return this.entityData.get(DATA_SMELT_ITEM);
    }

    public void setSmeltItem(ItemStack item) {
        this.entityData.set(DATA_SMELT_ITEM, item.copy());
    }

    public ItemStack getCatch() {
        return this.entityData.get(DATA_CATCH);
    }

    public void setCatch(ItemStack item) {
        this.entityData.set(DATA_CATCH, item.copy());
    }

    public boolean isShearing() {
        return this.entityData.get(DATA_SHEARING);
    }

    public void setShearing(boolean shearing) {
        this.entityData.set(DATA_SHEARING, shearing);
    }

    /** Shows a farm move: the kind of work, whether by hand, and the miner's action. */
    public void showWork(FarmerJob.Work work, boolean byHand, int mineAction) {
        this.entityData.set(DATA_FARM_WORK, work.ordinal());
        this.entityData.set(DATA_WORK_BY_HAND, byHand);
        this.entityData.set(DATA_MINE_ACTION, mineAction);
    }

    public FarmerJob.Work getFarmWork() {
        return FarmerJob.Work.values()[this.entityData.get(DATA_FARM_WORK)];
    }

    public boolean isFarmingByHand() {
        return this.entityData.get(DATA_WORK_BY_HAND);
    }

    public int getMineAction() {
        return this.entityData.get(DATA_MINE_ACTION);
    }

    public void showSwingingTool(boolean swinging) {
        this.entityData.set(DATA_SWINGING_TOOL, swinging);
    }

    /** Swinging its axe at a tree. */
    public boolean isChopping() {
        return this.entityData.get(DATA_SWINGING_TOOL) && this.getOutfit() == OUTFIT_LUMBERJACK;
    }

    /** Hacking at a crop with its tool. */
    public boolean isHacking() {
        return this.getFarmWork() == FarmerJob.Work.HACK;
    }

    /** A lumberjack moment is playing: chopping or planting. */
    public boolean isChopScene() {
        return this.getOutfit() == OUTFIT_LUMBERJACK && this.anyRunning("chop_once");
    }

    /** Planting a sapling after the chop. */
    public boolean isChopPlanting() {
        return this.isChopScene() && this.getCatch().is(ItemTags.SAPLINGS);
    }

    public boolean showsChopProp() {
        return this.isChopScene() && !this.getCatch().isEmpty();
    }

    /** Its line is out in the water. */
    public boolean isFishing() {
        return this.getBobber().isPresent();
    }

    /** Reeling a catch in. */
    public boolean isReelingIn() {
        return this.isFishing() && this.isBobberBiting();
    }

    public boolean isGardening() {
        return this.getPouring() == POURING_GARDEN;
    }

    public boolean isMilking() {
        return this.getPouring() == POURING_MILK;
    }

    public boolean isRanching() {
        return this.getPouring() == POURING_MILK || this.getPouring() == POURING_RANCH;
    }

    public boolean isBeekeeping() {
        return this.getPouring() == POURING_BEES;
    }

    public boolean isSmelting() {
        return this.getPouring() == POURING_SMELT;
    }

    public boolean showsChefProps() {
        return this.getPouring() == POURING_CHEF || this.getPouring() == POURING_CHEF_SERVE;
    }

    /** In the chef's story: reading its book or waiting on the dish. */
    public boolean isChefing() {
        return this.showsChefProps();
    }

    public boolean isCollecting() {
        return this.getPouring() == POURING_COLLECT;
    }

    /** Filling the watering can. */
    public boolean isFillingCan() {
        return this.getPouring() == POURING_FILL;
    }

    public boolean isHandingOver() {
        return this.getPouring() == POURING_HANDOVER;
    }

    public boolean showsHandoverItem() {
        return this.isHandingOver() && !this.getSmeltItem().isEmpty();
    }

    /** The farmer's last sweep of a harvest. */
    public boolean isSweepFinishing() {
        return this.getFarmWork() == FarmerJob.Work.SWEEP && !this.getJobLoad().isEmpty();
    }

    /** The miner shows the ore it just broke, until it is packed. */
    public boolean showsMinedOre() {
        return this.isMinerAtWork() && !this.getCatch().isEmpty();
    }

    /** A miner's moment: a stop in its work with the owner. */
    public boolean playsMinerMoment() {
        return this.isMinerAtWork() && this.getMineAction() != 0;
    }

    /** The collector's pouch pose: 0 none, 1 the bindle carried, 2 the pouch open while collecting. */
    public int getPouch() {
        if (this.getOutfit() != AllayOutfit.outfitOf("collector")) return 0;
        if (this.isCollecting()) return 2;
        return this.getJobLoad().isEmpty() ? 0 : 1;
    }

    /** Holding the reins of an animal it rides. */
    public boolean isHoldingReins() {
        return this.isJoyriding();
    }

    // ----- builder's mallet -----

    public boolean startMalletSpin() {
        if (!this.holdsMalletAtRest()) return false;
        this.entityData.set(DATA_MALLET_SPIN, this.tickCount);
        return true;
    }

    private boolean isMalletSpinning() {
        return this.tickCount - this.entityData.get(DATA_MALLET_SPIN) < MALLET_SPIN_TICKS;
    }

    public boolean holdsMalletAtRest() {
        return this.getOutfit() == AllayOutfit.outfitOf("builder") && !this.isMalletSpinning();
    }

    public boolean putsMalletBy() {
        return this.getOutfit() == AllayOutfit.outfitOf("builder") && this.isMalletSpinning();
    }

    public boolean isBuildMoment() {
        return this.anyRunning("build_once");
    }

    // ----- repairs -----

    /** Shows the repair: the item, the seconds it still takes, the anvil and the smithing style. */
    public void showRepair(ItemStack item, int secondsLeft, @Nullable BlockPos anvil, int style) {
        this.entityData.set(DATA_REPAIR_ITEM, item.copy());
        this.entityData.set(DATA_REPAIR_SECONDS, secondsLeft);
        this.entityData.set(DATA_REPAIR_ANVIL, Optional.ofNullable(anvil));
        this.entityData.set(DATA_SMITH_STYLE, style);
    }

    public ItemStack getRepairItem() {
        return this.entityData.get(DATA_REPAIR_ITEM);
    }

    @Nullable
    public BlockPos getRepairAnvil() {
        return this.entityData.get(DATA_REPAIR_ANVIL).orElse(null);
    }

    @Nullable
    public BlockPos getRepairPot() {
        return this.entityData.get(DATA_REPAIR_POT).orElse(null);
    }

    public void setRepairPot(@Nullable BlockPos pot) {
        this.entityData.set(DATA_REPAIR_POT, Optional.ofNullable(pot));
    }

    public int getRepairTurns() {
        return this.entityData.get(DATA_REPAIR_TURNS);
    }

    public void setRepairTurns(int turns) {
        this.entityData.set(DATA_REPAIR_TURNS, turns);
    }

    public void setRepairHotTill(int gameTime) {
        this.entityData.set(DATA_REPAIR_HOT_TILL, gameTime);
    }

    /** The worked item is still hot from the pot. */
    public boolean isRepairHot() {
        return this.level().getGameTime() < this.entityData.get(DATA_REPAIR_HOT_TILL);
    }

    public boolean isRepairMoment() {
        return this.getPouring() == POURING_REPAIR;
    }

    /** Working at an anvil. */
    public boolean isAtAnvil() {
        return this.getRepairAnvil() != null && !this.getRepairItem().isEmpty();
    }

    /** Striking the worked item at its anvil in a set of blows. */
    public boolean isHammering() {
        return this.isAtAnvil() && RepairerJob.isBlow(this.getSmithStyle());
    }

    /** Seconds until the shown repair is done. */
    public long getRepairSecondsLeft() {
        return this.entityData.get(DATA_REPAIR_SECONDS);
    }

    public int getSmithStyle() {
        return this.entityData.get(DATA_SMITH_STYLE);
    }

    /** The game time the smithing clip started. */
    public void setSmithSince(int gameTime) {
        this.entityData.set(DATA_SMITH_SINCE, gameTime);
    }

    /** Ticks since the smithing clip started, or -1 when none plays. */
    public double smithTicks(float partialTick) {
        int since = this.entityData.get(DATA_SMITH_SINCE);
        return since < 0 ? -1 : this.level().getGameTime() - since + partialTick;
    }

    public float smithSeconds(float partialTick) {
        double ticks = this.smithTicks(partialTick);
        return ticks < 0 ? -1 : (float) JobPace.animSeconds(ticks);
    }

    /** The smithing clip of a style. */
    public static String smithAnimName(int style) {
        return "smith_" + SMITH_CLIPS[Mth.clamp(style, 0, SMITH_CLIPS.length - 1)];
    }

    /** Clip names by smithing style (RepairerJob.SMITH_REST to SMITH_TOSS). */
    private static final String[] SMITH_CLIPS = {"rest", "heavy", "taps", "leap", "spin", "stretch", "toss"};

    /** Whether a style's clip holds its last frame. */
    public static boolean smithAnimHolds(int style) {
        return !RepairerJob.isBlow(style);
    }

    // ----- cartographer -----

    public boolean isExploring() {
        return this.expedition.isExploring();
    }

    /** The expedition story shown, "" when none. */
    public String getExpedition() {
        return this.entityData.get(DATA_EXPEDITION);
    }

    /** Seconds of rest left after a trip. */
    public long getExploreRestLeft() {
        return Math.max(0, (this.entityData.get(DATA_EXPLORE_REST_UNTIL) - this.level().getGameTime() + 19) / 20);
    }

    /** Sets the synced expedition story and the game time its rest ends. */
    public void setExpeditionData(String story, long restUntil) {
        this.entityData.set(DATA_EXPEDITION, story);
        this.entityData.set(DATA_EXPLORE_REST_UNTIL, restUntil);
    }

    public ListTag getFoundPlaces() {
        return this.expedition.found();
    }

    public boolean startExpedition(Player player, ResourceKey<Level> dimension, int kind, Identifier id) {
        return this.expedition.start(player, dimension, kind, id);
    }

    /** Starts an expedition in the player's own dimension. */
    public boolean startExpedition(Player player, int kind, Identifier id) {
        return this.startExpedition(player, player.level().dimension(), kind, id);
    }

    /** The cartographer story playing ("study" while studying), or null. */
    @Nullable
    public String getCartoStory() {
        return this.expedition.story();
    }

    /** Starts an idle moment; true if she heads to her table. */
    public boolean startCartoIdle(boolean prefersTable) {
        return this.expedition.startIdle(prefersTable);
    }

    /** Test hook: pins the windy line-up, the giving and the coming-back moments (-1 means random). */
    public static void cartoMomentsForTests(int lineUp, int give, int back) {
        AllayExpedition.lineUpForTests = lineUp;
        AllayExpedition.giveForTests = give;
        AllayExpedition.backForTests = back;
    }

    public void stopExpedition(@Nullable Player player) {
        this.expedition.stop(player);
    }

    public void startCartoBack(ItemStack gift, UUID owner) {
        this.expedition.startBack(gift, owner);
    }

    public boolean isCartographing() {
        return !this.getExpedition().isEmpty();
    }

    public boolean showsCartoProps() {
        return this.isCartographing() && !this.getSmeltItem().isEmpty();
    }

    /** Chunks, cost and seconds of a trip over the area, or null when it can't go. */
    @Nullable
    public static int[] quoteTrip(ServerPlayer player, int[] area) {
        AllayExpedition.Quote quote = AllayExpedition.quote(player, player.level(), area);
        return quote == null ? null : new int[] {quote.chunks(), quote.cost(), quote.seconds()};
    }

    public static String clock(long seconds) {
        return AllayExpedition.clock(seconds);
    }

    /**
     * The explorer compass needle's angle in degrees, the given seconds into the give_needle
     * moment: still until she looks at it at 0.4 s, then two turns easing out to rest at 720 by
     * 1.8 s, before the compass is handed over.
     */
    public static double needleAngle(double seconds) {
        if (seconds <= 0.4) return 0.0;
        if (seconds >= 1.8) return 720.0;
        double f = (seconds - 0.4) / 1.4;
        return 720.0 * f * f * (3.0 - 2.0 * f);
    }

    /** The explorer compass needle's extra spin while it studies, in degrees. */
    public float needleSpin(float partialTick) {
        return this.isExploring() ? (this.tickCount + partialTick) * 18.0F % 360.0F : 0.0F;
    }

    // ----- looks -----

    public int getLook() {
        return this.entityData.get(DATA_LOOK);
    }

    /** Wears a look from the menu; false for a look there is none of, or one its owner hasn't opened. */
    public boolean menuSetLook(int look) {
        if (look != 0 && !AllayOutfit.unlocked(this, look)) return false;
        this.entityData.set(DATA_LOOK, look);
        this.setOutfit(this.outfit.forJob());
        return true;
    }

    public String getTagColour() {
        return this.entityData.get(DATA_TAG_COLOUR);
    }

    public boolean menuSetTagColour(String colour) {
        if (!TAG_COLOURS.contains(colour)) return false;
        this.entityData.set(DATA_TAG_COLOUR, colour);
        return true;
    }

    public boolean isArmorHidden() {
        return this.entityData.get(DATA_ARMOR_HIDDEN);
    }

    public void menuSetArmorHidden(boolean hidden) {
        this.entityData.set(DATA_ARMOR_HIDDEN, hidden);
    }

    /**
     * The helmet drawn: its own, none while the armour is hidden; with Match Me an empty (or
     * hidden) head shows its owner's helmet instead, for looks only.
     */
    public ItemStack shownHelmet() {
        return this.shownPiece(EquipmentSlot.HEAD);
    }

    public ItemStack shownChestplate() {
        return this.shownPiece(EquipmentSlot.CHEST);
    }

    private ItemStack shownPiece(EquipmentSlot slot) {
        ItemStack own = this.isArmorHidden() ? ItemStack.EMPTY : this.getItemBySlot(slot);
        Player owner = this.getLook() == AllayOutfit.LOOK_MATCH && own.isEmpty() ? this.getOwner() : null;
        ItemStack yours = owner == null ? ItemStack.EMPTY : owner.getItemBySlot(slot);
        boolean armor = slot == EquipmentSlot.HEAD ? isHelmet(yours) : isChestplate(yours);
        return armor ? yours : own;
    }

    public boolean showsChestplate() {
        return this.bodyLook() == AllayOutfit.Body.CHESTPLATE;
    }

    public void menuSetChestplate(ItemStack chestplate) {
        this.setItemSlot(EquipmentSlot.CHEST, chestplate);
        this.setDropChance(EquipmentSlot.CHEST, 2.0f);
    }

    /** The costume pumpkin shown in the menu's head slot, empty without a costume. */
    public ItemStack menuCostumePumpkin() {
        return this.hasCostumePumpkin() ? new ItemStack(Items.CARVED_PUMPKIN) : ItemStack.EMPTY;
    }

    public void menuSetCostume(boolean costumed) {
        this.outfit.changeCostume(costumed);
    }

    public AllayOutfit.Head headLook() {
        return this.outfit.head();
    }

    public AllayOutfit.Body bodyLook() {
        return this.outfit.body();
    }

    /** An armour piece worn on the head. */
    public static boolean isHelmet(ItemStack stack) {
        Equippable worn = stack.get(DataComponents.EQUIPPABLE);
        return worn != null && worn.slot() == EquipmentSlot.HEAD && worn.assetId().isPresent();
    }

    public static boolean isChestplate(ItemStack stack) {
        Equippable worn = stack.get(DataComponents.EQUIPPABLE);
        return worn != null && worn.slot() == EquipmentSlot.CHEST && worn.assetId().isPresent();
    }

    /** The armour material of a worn piece, found by its look. */
    @Nullable
    private static ArmorMaterial helmetMaterial(ItemStack stack) {
        Equippable worn = stack.get(DataComponents.EQUIPPABLE);
        if (worn == null || worn.assetId().isEmpty()) return null;
        for (ArmorMaterial material : ArmorMaterials.ALL) {
            if (material.assetId().equals(worn.assetId().get())) return material;
        }
        return null;
    }

    /** Items it holds closed in one fist: small things like seeds, pearls and gems. */
    public static boolean isHeldInOneFist(ItemStack stack) {
        return stack.is(Items.ENDER_PEARL) || stack.is(Items.AMETHYST_SHARD) || stack.is(Items.EMERALD)
                || stack.is(Items.DIAMOND) || FarmerJob.isSeed(stack);
    }

    /** Items it keeps out of sight while working, like the collector's bundle. */
    public static boolean isHiddenInHand(ItemStack stack) {
        return CollectorJob.isCollectorTool(stack) || RepairerJob.isRepairerTool(stack);
    }

    /** Whether the light it holds flickers, as a flame does. */
    public boolean heldLightFlickers() {
        ItemStack held = this.getItemInHand(InteractionHand.MAIN_HAND);
        return held.is(Items.TORCH) || held.is(Items.SOUL_TORCH) || held.is(ItemTags.CANDLES)
                || held.is(Items.LANTERN) || held.is(Items.SOUL_LANTERN) || held.is(Items.CAMPFIRE);
    }

    // ----- faces, posing, thanks -----

    public int getFace() {
        return this.entityData.get(DATA_FACE);
    }

    /** Forces a face, for tools that film faces; -1 lets the allay pick its own again. */
    public void forceFace(int face) {
        this.face.forced = face;
        if (face >= 0) this.entityData.set(DATA_FACE, face);
    }

    public int getCameraPose() {
        return this.entityData.get(DATA_CAMERA_POSE);
    }

    public void setCameraPose(int pose) {
        this.entityData.set(DATA_CAMERA_POSE, pose);
    }

    public boolean isPosingForCamera() {
        return this.getCameraPose() != 0;
    }

    public boolean isThanking() {
        return this.entityData.get(DATA_THANKING);
    }

    /** Starts saying thanks towards a spot, or stops with null. */
    public void setThanking(@Nullable Vec3 at) {
        this.thankingAt = at;
        this.entityData.set(DATA_THANKING, at != null);
        if (at != null) {
            this.getNavigation().stop();
            this.getLookControl().setLookAt(at);
        }
    }

    /** A flash startles it: a jump and a hurt face, never a flight. */
    public void startle() {
        this.startledAt = this.tickCount;
        this.face.hurt();
        this.triggerAnim("movement", "hurt");
        this.setDeltaMovement(this.getDeltaMovement().add(0, 0.2, 0));
    }

    /** Bedtime: asleep, or in its little bed by its sleeping player. Sleepwear alone is not bedtime. */
    public boolean isBedtime() {
        return this.isSleeping() || this.bedtime.inBed();
    }

    /** Playing dead; only kinds that can say yes. */
    public boolean isPlayingDead() {
        return false;
    }

    // ----- backpack -----

    public int backpackPhase() {
        return this.entityData.get(DATA_BACKPACK);
    }

    public int backpackPlayerId() {
        return this.entityData.get(DATA_BACKPACK_PLAYER);
    }

    void setBackpack(int phase, int ownerEntityId) {
        this.entityData.set(DATA_BACKPACK, phase);
        this.entityData.set(DATA_BACKPACK_PLAYER, phase == AllayBackpackHide.NONE ? -1 : ownerEntityId);
    }

    /** In the bag because something scared it. */
    public boolean isScaredInBackpack() {
        return this.backpackPhase() != AllayBackpackHide.NONE && this.isFrightened();
    }

    /** Leaves the bag to help, true when it was in it. */
    public boolean comeOutToHelp() {
        return this.backpackHide.comeOutToHelp();
    }

    public void scareIntoBackpackForTests(int ticks) {
        this.backpackHide.scareForTests(ticks);
    }

    // ----- glide -----

    /** The client's interpolation, watched so sudden jumps glide. */
    @Nullable
    private InterpolationHandler watchedInterpolation;

    @Override
    @Nullable
    public InterpolationHandler getInterpolation() {
        InterpolationHandler handler = super.getInterpolation();
        if (handler == null) return null;
        if (this.watchedInterpolation == null) this.watchedInterpolation = new AllayGlide.Watching(handler, this);
        return this.watchedInterpolation;
    }

    AllayGlide glide() {
        return this.glide;
    }

    public Vec3 glideShift(float partialTick) {
        return this.glide.shift(partialTick);
    }

    // ----- petting -----

    public boolean isPettingAnimal() {
        return this.petting.isActive();
    }

    public boolean isAtPetting() {
        return this.petting.isPetting();
    }

    public boolean startPetting(Animal animal) {
        return this.petting.begin(animal);
    }

    public void stopPetting() {
        this.petting.stop();
    }

    /** For tests and films: which finish the next petting plays. */
    public void petFinishForTests(int finish) {
        this.petting.finishForTests = finish;
    }

    /** For tests and films: why the last petting stopped. */
    public String petStoppedForTests() {
        return this.petting.stoppedForTests;
    }

    /** For tests: pets at the first chance, with no wait. */
    public void petEagerForTests() {
        this.petting.eagerForTests = true;
    }

    // ----- flute -----

    public int[] getSong() {
        return this.song;
    }

    public void setSong(int[] notes) {
        this.song = notes.clone();
    }

    public boolean isPlayingFlute() {
        return this.fluteIdle.isPlaying();
    }

    public boolean showsFlute() {
        return this.isPlayingFlute() || this.anyRunning("flute");
    }

    /** Starts an idle flute tune now if it is free to, its own song or the idle trill. */
    public boolean startFluteTune(boolean ownSong) {
        return this.fluteIdle.start(ownSong);
    }

    // ----- buff -----

    public int getBuff() {
        return this.entityData.get(DATA_BUFF);
    }

    void setBuff(int level) {
        this.entityData.set(DATA_BUFF, level);
    }

    public int buffTicksLeft() {
        return this.buff.ticksLeft();
    }

    // ----- boats -----

    /** Whether this kind melts the ice ahead of its owner's boat. Off by default. */
    public boolean meltsBoatIce() {
        return false;
    }

    // ----- skills -----

    /** The kind's skill, null for kinds without one. */
    @Nullable
    public AllaySkill getSkill() {
        return null;
    }

    /** What the skill key does; nothing by default. */
    public void useSkillKey(Player player) {
    }

    public boolean skillsOn(Player player) {
        return SkillToggle.isOn(player);
    }

    public void slowPlayer(Player player) {
        SkillToggle.slow(player);
    }

    public boolean lowHealth(Player player) {
        return player.getHealth() <= SkillToggle.LOW_HEALTH;
    }

    /** Sets the skill gauge, 0 to 1, and whether it rests and for how many seconds. */
    public void setSkillGauge(float value, boolean resting, int restSeconds) {
        this.entityData.set(DATA_SKILL_GAUGE, Mth.clamp(value, 0.0F, 1.0F));
        this.entityData.set(DATA_SKILL_REST, resting ? Math.max(1, restSeconds) : 0);
    }

    /** Shows the skill gauge for a while. */
    public void showSkillGauge() {
        this.entityData.set(DATA_SKILL_SHOWN_UNTIL, this.tickCount + SKILL_GAUGE_SHOWN_TICKS);
    }

    public float getSkillGauge() {
        return this.entityData.get(DATA_SKILL_GAUGE);
    }

    public boolean isSkillGaugeShown() {
        return this.tickCount < this.entityData.get(DATA_SKILL_SHOWN_UNTIL);
    }

    public boolean isSkillResting() {
        return this.entityData.get(DATA_SKILL_REST) > 0;
    }

    public int getSkillRestSeconds() {
        return this.entityData.get(DATA_SKILL_REST);
    }

    // ----- animations -----

    /** Whether a controller is playing something. */
    public static boolean animationRunning(AnimationController<?> controller) {
        return controller.getAnimationState() == AnimationController.State.RUNNING
                && controller.getCurrentAnimation() != null && !controller.hasAnimationFinished();
    }

    /** Whether any of the named controllers is playing something. */
    public boolean anyRunning(String... controllers) {
        var all = this.getAnimatableInstanceCache().getManagerForId(this.getId()).getAnimationControllers();
        for (String name : controllers) {
            AnimationController<?> controller = all.get(name);
            if (controller != null && animationRunning(controller)) return true;
        }
        return false;
    }

    /** The pace an animation plays at on a controller, null where the controller keeps its own. */
    @Nullable
    public static JobPace.Pace paceOn(String controller, String animation) {
        if (List.of("blink", "wings", "holding").contains(controller)) return null;
        return JobPace.of(animation);
    }

}
