package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.build.StructureFinds;
import com.renronix.allayfolks.colony.AllayMaps;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.job.CartographerDestinations;
import com.renronix.allayfolks.entity.job.CartographerJob;
import com.renronix.allayfolks.entity.job.JobPace;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.AllayMilestones;
import com.renronix.allayfolks.item.ExplorerCompassItem;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.registry.ModItems;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A cartographer allay's expeditions: studying a destination in front of the player, handing
 * over an explorer compass that points at it, taking off on an area trip, coming back from one
 * (with or without a gift), and the idle moments at home &mdash; a look through the spyglass or
 * a turn at her table.
 */
final class AllayExpedition {
    /** Time budget for one step of a biome search. */
    private static final long SEARCH_NANOS = 3000000L;
    /** The studying tick at which a structure is located. */
    private static final int STRUCTURE_SEARCH_AT = 30;
    /** Longest the studying and handing stages may run before she gives up. */
    private static final int MAX_TICKS = 1200;

    /**
     * NONE means nothing runs; tick() then returns false.
     */
    private enum Stage {
        NONE,
        /** Studying the map in front of the player while the destination is searched. */
        STUDYING,
        /** Handing the player the explorer compass. */
        HANDING,
        /** Taking off on an area trip. */
        LEAVING,
        /** Back from an area trip, with or without a gift. */
        BACK,
        /** An idle look through the spyglass or a turn at the table. */
        IDLE
    }

    // ---- animation timings, all JobPace'd -----------------------------------------------

    /** How long she studies on a normal plan. */
    private static final int PLAN_TICKS = JobPace.t(172);
    /** How long she studies when the wind catches the map. */
    private static final int WINDY_TICKS = JobPace.t(140);
    /** One plan in this many goes windy. */
    private static final int WINDY_CHANCE = 20;
    /** When the windblown map lands. */
    private static final int WINDY_SPLAT = JobPace.t(63);
    /** Length of the "spot" beat before the giving animation starts. */
    private static final int SPOT_TICKS = JobPace.t(23);
    /** When she jabs the map on finding the destination. */
    private static final int FOUND_JAB = JobPace.t(7);
    /** The giving animations. */
    private static final String[] GIVES = {"give_jewel", "give_needle", "give_pack"};
    /** ... how long each takes ... */
    private static final int[] GIVE_TICKS = JobPace.t(67, 75, 95);
    /** ... and when in each the compass is handed over. */
    private static final int[] GIVE_AT = JobPace.t(38, 57, 77);
    /** How long leaving takes. */
    private static final int LEAVE_TICKS = JobPace.t(30);
    /** When she lifts off while leaving. */
    private static final int LEAVE_LAUNCH = JobPace.t(23);
    /** The coming-back animations when she carries a gift. */
    private static final String[] BACKS = {"back_tale", "back_show", "back_tired"};
    /** How long each coming-back animation takes. */
    private static final int[] BACK_TICKS = JobPace.t(102, 98, 124);
    /** When the gift comes out in each. */
    private static final int[] BACK_OUT = JobPace.t(69, 27, 56);
    /** When the gift is given in each. */
    private static final int[] BACK_GIVEN = JobPace.t(84, 80, 68);
    // ---- the far-off look ---------------------------------------------------------------
    /** How long the spyglass look takes. */
    private static final int LOOK_TICKS = JobPace.t(68);
    /** When she raises the spyglass... */
    private static final int LOOK_RAISED = JobPace.t(11);
    /** ...and when she lowers it again. */
    private static final int LOOK_LOWERED = JobPace.t(52);
    /** How long coming back without a gift takes. */
    private static final int BACK_KEEP_TICKS = JobPace.t(40);
    /** When she shakes off the dust on coming back. */
    private static final int BACK_SHAKEN = JobPace.t(12);
    // ---- the table ----------------------------------------------------------------------
    private static final int TABLE_TICKS = JobPace.t(128);
    /**
     * The table appears at TABLE_POP, the marking sound plays at TABLE_MARKED, and the table goes
     * at TABLE_GONE.
     */
    private static final int TABLE_POP = JobPace.t(14);
    private static final int TABLE_MARKED = JobPace.t(75);
    private static final int TABLE_GONE = JobPace.t(108);
    /** The animation names this class triggers. */
    static final String[] MOMENTS = {"carto_found", "carto_leave", "carto_back_gift", "carto_back_keep",
        "carto_look", "carto_table", "carto_plan", "carto_windy", "carto_spot", "carto_give_jewel",
        "carto_give_needle", "carto_give_pack", "carto_back_tale", "carto_back_show", "carto_back_tired"};
    /** Test hook: picks the giving animation (-1 means random). */
    public static int giveForTests = -1;

    /** Test hook: picks the coming-back animation (-1 means random). */
    public static int backForTests = -1;
    /** Ticks into a stage before the pouring pose is set. */
    private static final int BLEND_TICKS = 3;
    /** Test hook: 1 forces a windy plan, 0 a normal one (-1 means random). */
    public static int lineUpForTests = -1;

    private static final int ARRIVAL_DELAY = 3;
    /** Ticks between idle moments. */
    private static final int IDLE_COOLDOWN = 20 * 60;
    /** Odds (1 in n, checked once a second) of starting an idle moment once the cooldown is over. */
    private static final int IDLE_ODDS = 60;
    /** Odds (1 in n) that an idle moment is spent at the table rather than looking out. */
    private static final int TABLE_CHANCE = 3;
    /** An idle moment ends when the owner is farther away than this. */
    private static final double IDLE_OWNER_FAR = 10.0D;
    /** Ticks she may take to reach the table spot. */
    private static final int SETTLE_TICKS = 30;
    /** How close to the table spot counts as arrived, and the most she moves per tick easing there. */
    private static final double SETTLE_NEAR = 0.12D;
    /** Farthest the owner may be for her to face them and hand over a gift. */
    private static final double GIFT_NEAR = 48.0D;
    /** How close to the study spot she must be before she holds still. */
    private static final double STUDY_SPOT_NEAR = 0.4D;

    /**
     * The allay this expedition state belongs to.
     */
    private final AbstractModAllay allay;

    private Stage stage = Stage.NONE;
    /** The player who sent her. */
    @Nullable
    private UUID player;
    /** The destination kind and id. */
    private int kind;
    /**
     * The destination id; end() keeps it, but sync() hides it once the stage is NONE.
     */
    @Nullable
    private Identifier id;
    /**
     * The destination's tier, which sets the rest after a paid find.
     */
    private int tier;
    /**
     * Levels the find costs.
     */
    private int cost;
    /** Block x/z of a spot destination, else null. */
    @Nullable
    private int[] spot;

    /** Chunk bounds of an area trip, else null. */
    @Nullable
    private int[] area;

    /**
     * Undiscovered chunks in the area, as quoted.
     */
    private int areaChunks;
    /**
     * Length of the area trip in seconds, as quoted.
     */
    private int areaSeconds;

    /**
     * Ticks into the current stage.
     */
    private int ticks;
    /** Where the found destination is. */
    @Nullable
    private BlockPos target;
    /**
     * The dimension the destination lies in.
     */
    @Nullable
    private ResourceKey<Level> where;
    /** Where the search starts from. */
    @Nullable
    private BlockPos origin;
    /** Where she hovers while studying, or stands while idle. */
    @Nullable
    private Vec3 studySpot;

    /** A running biome search, if any. */
    @Nullable
    private CartographerDestinations.BiomeSearch search;

    /**
     * Whether the destination search is done.
     */
    private boolean searched;
    /** What she held before the map was put in her hand. */
    private ItemStack stash = ItemStack.EMPTY;
    /** Game time until which she rests after a paid find. */
    private long restUntil;
    /** The story animation she is playing. */
    @Nullable
    private String story;
    /** The compass she holds out while handing. */
    private ItemStack compass = ItemStack.EMPTY;
    /** Whether the compass has already been handed over. */
    private boolean handed;
    /** The tick at which studying ends. */
    private int lineUp = PLAN_TICKS;
    /** Whether this plan is the windy one. */
    private boolean windy;
    /** Which giving animation plays. */
    private int give;
    /** Which coming-back animation plays. */
    private int back;
    /** Whether this find costs nothing. */
    private boolean free;
    /** Whether the find is in another dimension. */
    private boolean elsewhere;
    /** The gift she brings back; empty when there is none. */
    private ItemStack gift = ItemStack.EMPTY;
    /** Who the gift is for. */
    @Nullable
    private UUID giftTo;

    /** Ticks until the next idle moment may start. */
    private int idleCooldown = IDLE_COOLDOWN;
    /**
     * Her heading, held during an idle moment.
     */
    private float idleYaw;
    /** Ticks left to reach the table spot; zero when not settling. */
    private int settling;
    /** The places she has found, newest first, capped at {@link #FOUND_KEPT}. */
    private ListTag found = new ListTag();
    /**
     * The newest finds kept; older ones are dropped.
     */
    private static final int FOUND_KEPT = 32;

    AllayExpedition(AbstractModAllay allay) {
        this.allay = allay;
    }

    /** Whether she is studying, handing or leaving. */
    boolean isExploring() {
        // Coming back and idle moments do not count.
        return stage == Stage.STUDYING || stage == Stage.HANDING || stage == Stage.LEAVING;
    }

    /** The story animation to show; "study" while studying. */
    @Nullable
    String story() {
        return stage == Stage.STUDYING ? "study" : story;
    }

    /** Records the story and triggers its one-shot animation. */
    private void play(String story, String key) {
        this.story = story;
        // Keys must match an entry of MOMENTS once "carto_" is prefixed.
        allay.triggerAnim("carto_once", "carto_" + key);
    }

    private void play(String anim) {
        play(anim, anim);
    }

    /** Ticks of rest left. */
    long restLeft() {
        // Zero, never negative, once the rest is over.
        return Math.max(0, restUntil - allay.level().getGameTime());
    }

    Component destinationName() {
        return id == null ? Component.empty() : CartographerDestinations.name(kind, id);
    }

    /**
     * Sends her after a destination of the given kind in the given dimension; true if she
     * starts studying.
     */
    boolean start(Player player, ResourceKey<Level> dimension, int kind, Identifier id) {
        AbstractModAllay ally = allay;
        // An idle moment gives way to a real request from the owner.
        if (stage == Stage.IDLE && ally.isOwnedBy(player)) {
            // Ending the idle moment first sets the stage to NONE, so the stage check below lets
            // the request through.
            end();
        }
        if (!(ally.level() instanceof ServerLevel level)
                || !ally.isOwnedBy(player)
                || stage != Stage.NONE
                || ally.isBusyWithDeathGuide()) {
            return false;
        }
        if (!(ally.currentJob() instanceof CartographerJob job) || !job.canWork()) {
            ActionBar.say(player, ally,
                    Component.translatable("speech.allayfolks.cartographer_no_spyglass"));
            return false;
        }
        if (restLeft() > 0) {
            ActionBar.say(player, ally, Component.translatable(
                    "speech.allayfolks.cartographer_resting", time(restLeft())));
            return false;
        }
        ServerLevel there = level.getServer().getLevel(dimension);
        // Kind 2 is a spot, kind 3 an area.
        int[] spot = kind == 2 ? CartographerDestinations.spotOf(id) : null;
        int[] area = kind == 3 ? CartographerDestinations.areaOf(id) : null;
        // Area trips are only quoted in the player's own dimension.
        Quote quote = area != null && there == level ? quote(player, level, area) : null;
        if (kind == 3 && (quote == null || quote.chunks() <= 0)) {
            if (quote != null) {
                ActionBar.say(player, ally,
                        Component.translatable("speech.allayfolks.cartographer_area_known"));
            }
            return false;
        }
        // No destination when the dimension is unknown to the server or hidden. Spot and area
        // trips skip the lookup and use tier 1.
        CartographerDestinations.Destination destination =
                there == null
                        || CartographerDestinations.isHidden(dimension.identifier())
                        ? null
                        : spot != null
                                ? new CartographerDestinations.Destination(
                                        kind, CartographerDestinations.SPOT_ID, 1)
                                : area != null
                                        ? new CartographerDestinations.Destination(kind, CartographerDestinations.AREA_ID, 1)
                                        : CartographerDestinations.find(there, kind, id);
        // A spot outside the target dimension's border is refused without a message.
        if (destination == null
                || (spot != null
                        && !there.getWorldBorder().isWithinBounds(spot[0], spot[1]))) {
            return false;
        }
        // A spot is priced by its distance from the search origin.
        BlockPos from =
                CartographerDestinations.origin(player.blockPosition(), level, there);
        // A spot's cost comes from its horizontal distance to the search origin, floored. For
        // example, a spot 300 east and 400 south of the origin is 500 blocks away and costs
        // spotCost(500). Area trips use their quote, everything else its tier.
        int cost =
                quote != null
                        ? quote.cost()
                        : spot == null
                                ? CartographerDestinations.cost(destination.tier())
                                : CartographerDestinations.spotCost(
                                        Mth.floor(Math.sqrt(Mth.square(spot[0] - from.getX())
                                                + Mth.square(spot[1] - from.getZ()))));
        // Kind 0 (biomes) is not checked for levels up front.
        if (kind != 0
                && !player.getAbilities().instabuild
                && player.experienceLevel < cost) {
            ActionBar.say(player, ally, Component.translatable(
                    "speech.allayfolks.cartographer_need_levels", cost));
            return false;
        }
        if (ally.isPerchedOn(player)) {
            ally.setPerchedPlayerId(null);
        }
        // The held furnace is dropped before the main hand is swapped for the map.
        ally.dropHeldFurnace();
        this.player = player.getUUID();
        this.kind = kind;
        this.id = destination.id();
        this.spot = spot;
        this.area = area;
        this.areaChunks = quote == null ? 0 : quote.chunks();
        this.areaSeconds = quote == null ? 0 : quote.seconds();
        this.cost = cost;
        this.where = dimension;
        // The search origin is worked out on the first studying tick, from where the player stands
        // then.
        this.origin = null;
        this.tier = destination.tier();
        this.stage = Stage.STUDYING;
        this.ticks = 0;
        this.target = null;
        this.studySpot = null;
        this.searched = false;
        this.search = null;

        // Keep what she held, and give her the map to study.
        this.stash = ally.getItemInHand(InteractionHand.MAIN_HAND).copy();
        ally.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POCKET_MAP.get()));
        ally.getNavigation().stop();
        ally.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ally.setPouring(12);
        windy = lineUpForTests >= 0 ? lineUpForTests == 1 : ally.getRandom().nextInt(WINDY_CHANCE) == 0;
        this.lineUp = windy ? WINDY_TICKS : PLAN_TICKS;
        play(windy ? "windy" : "plan");
        ally.playSound(SoundEvents.BOOK_PAGE_TURN, 1.0F, 1.1F);
        ActionBar.say(
                player,
                ally,
                Component.translatable("speech.allayfolks.cartographer_studying", destinationName()));
        sync();
        return true;
    }

    /** Stops whatever she is doing; tells the player if an expedition was cut short. */
    void stop(@Nullable Player player) {
        if (stage == Stage.NONE) {
            return;
        }
        // The player is told only if the compass was not yet handed over. Idle moments and coming
        // back end silently.
        if (player != null && isExploring() && !handed) {
            ActionBar.say(player, allay, Component.translatable("speech.allayfolks.cartographer_stopped"));
        }
        end();
    }

    /** Clears the stage, the held items and the animation, and puts the map away. */
    private void end() {
        AbstractModAllay ally = allay;
        this.stage = Stage.NONE;
        this.search = null;
        this.target = null;
        this.studySpot = null;
        this.area = null;
        // The animation is stopped only if one was recorded.
        if (this.story != null) {
            ally.stopTriggeredAnim("carto_once", null);
        }
        this.story = null;
        this.compass = ItemStack.EMPTY;
        this.handed = false;
        this.gift = ItemStack.EMPTY;
        this.giftTo = null;
        this.settling = 0;
        // Clears the compass or gift shown in her hand.
        ally.setSmeltItem(ItemStack.EMPTY);
        ally.setPouring(AbstractModAllay.POURING_NOT);
        ally.getNavigation().stop();
        putMapAway();
        sync();
    }

    /**
     * Gives back what she held before, if she still holds a map; otherwise drops it so nothing
     * in her hand is overwritten.
     */
    private void putMapAway() {
        AbstractModAllay ally = allay;
        // The stash is returned only while she still holds a map. Otherwise it is dropped at her
        // feet so whatever she holds now is kept.
        if (ally.getItemInHand(InteractionHand.MAIN_HAND).is(ModItems.POCKET_MAP.get())
                || ally.getItemInHand(InteractionHand.MAIN_HAND).is(Items.MAP)) {
            ally.setItemInHand(InteractionHand.MAIN_HAND, stash);
        } else if (!stash.isEmpty()) {
            ally.spawnAtLocation((ServerLevel) ally.level(), stash);
        }
        // Cleared so a later call cannot give it out again.
        this.stash = ItemStack.EMPTY;
    }

    /** Slows down, then lifts off in puffs of cloud and departs on the area trip. */
    private void tickLeaving() {
        AbstractModAllay ally = allay;
        ally.getNavigation().stop();
        if (ticks == BLEND_TICKS) {
            ally.setPouring(12);
        }

        // Before lift-off she brakes by half each tick. After it, 0.6 damping plus 0.12 upward
        // settles at a climb of 0.12 / 0.4 = 0.3 blocks per tick.
        if (ticks < LEAVE_LAUNCH) {
            ally.setDeltaMovement(ally.getDeltaMovement().scale(0.5D));
        } else {
            ally.setDeltaMovement(ally.getDeltaMovement().scale(0.6D).add(0.0D, 0.12D, 0.0D));
            // Eight puffs at lift-off, then two every sixth tick.
            if (ally.level() instanceof ServerLevel level
                    && (ticks == LEAVE_LAUNCH || ticks % 6 == 0)) {
                // A bigger puff at lift-off, small ones on the way up.
                level.sendParticles(
                        ParticleTypes.CLOUD,
                        ally.getX(),
                        ally.getY(),
                        ally.getZ(),
                        ticks == LEAVE_LAUNCH ? 8 : 2,
                        0.2D,
                        0.1D,
                        0.2D,
                        0.01D);
            }
        }
        if (++ticks < LEAVE_TICKS) {
            return;
        }
        if (!(ally.level() instanceof ServerLevel level) || area == null) {
            return;
        }
        // The bounds and seconds are copied to locals because the fields are cleared before
        // depart() is called.
        int[] area = this.area;
        int seconds = areaSeconds;
        // The stage is cleared by hand rather than through end(): the map is already put away, and
        // story is set to null without stopping the triggered animation, so the leave animation
        // keeps playing. Only a refused departure runs the full end().
        this.stage = Stage.NONE;
        this.story = null;
        this.area = null;
        ally.setPouring(AbstractModAllay.POURING_NOT);
        sync();
        if (!AllayMaps.get(level.getServer())
                .depart(ally, level, area[0], area[1], area[2], area[3], seconds)) {
            end();
        }
    }

    /**
     * The price of an area trip.
     *
     * @param chunks  how many chunks in the area the player has not discovered
     * @param cost    levels to pay
     * @param seconds how long the trip takes
     */
    record Quote(int chunks, int cost, int seconds) {}

    /** Quotes a trip over the given chunk bounds, or null if it is too big or outside the border. */
    @Nullable
    static Quote quote(Player player, ServerLevel level, int[] area) {
        // Bounds are inclusive chunk coordinates {minX, minZ, maxX, maxZ}. The product is taken in
        // long so a huge area cannot overflow int. For example, {0, 0, 3, 1} is 4 * 2 = 8 chunks.
        long size = (long) (area[2] - area[0] + 1) * (area[3] - area[1] + 1);
        if (size > AllayMaps.tripMaxChunks()
                || !level.getWorldBorder().isWithinBounds(area[0] * 16, area[1] * 16)
                || !level.getWorldBorder().isWithinBounds(area[2] * 16 + 15, area[3] * 16 + 15)) {
            return null;
        }
        AllayMaps maps = AllayMaps.get(level.getServer());
        int chunks =
                maps.undiscovered(
                        player.getUUID(),
                        level.dimension().identifier().toString(),
                        area[0],
                        area[1],
                        area[2],
                        area[3]);
        // Distance from the player to the area's center.
        double cx = (area[0] + area[2] + 1) * 8.0D;
        double cz = (area[1] + area[3] + 1) * 8.0D;
        double distance =
                Math.sqrt(Mth.square(cx - player.getX()) + Mth.square(cz - player.getZ()));
        int seconds = AllayMaps.tripSeconds(chunks, distance);
        // Creative players pay nothing.
        int cost =
                player.getAbilities().instabuild
                ? 0
                : AllayMaps.tripCost(seconds);
        return new Quote(chunks, cost, seconds);
    }

    /**
     * @return true while an expedition or idle moment keeps her busy.
     */
    boolean tick() {
        if (stage == Stage.NONE) {
            return false;
        }
        AbstractModAllay ally = allay;
        if (stage == Stage.LEAVING) {
            tickLeaving();
            return true;
        }
        if (stage == Stage.BACK) {
            tickBack();
            return true;
        }
        if (stage == Stage.IDLE) {
            return tickIdle();
        }
        Player player = this.player == null ? null : ally.level().getPlayerByUUID(this.player);
        // ticks is advanced only here, inside the condition, so studying and handing never advance
        // it themselves. Because handing resets ticks to 0, MAX_TICKS caps each of the two stages
        // on its own. The first tick a stage sees is 1, not 0.
        if (!(ally.level() instanceof ServerLevel level)
            || player == null
            || !player.isAlive()
            || player.isSpectator()
            || player.level() != ally.level()
            || !(ally.currentJob() instanceof CartographerJob)
            || ++ticks > MAX_TICKS) {
            // Stopped without a message to the player.
            stop(null);
            return false;
        }
        if (stage == Stage.HANDING) {
            tickHanding(level, player);
        } else {
            tickStudying(level, player);
        }
        return true;
    }

    /**
     * Hovers in front of the player studying the map while the destination is searched; when
     * the study time is up and the search is done, either departs on an area trip or moves on
     * to handing over a compass.
     */
    private void tickStudying(ServerLevel level, Player player) {
        AbstractModAllay ally = allay;
        // The study spot is fixed on the first tick and does not follow the player afterward.
        if (studySpot == null) {
            // Two blocks out along the player's horizontal look, a little below eye height.
            Vec3 look = player.getLookAngle();
            Vec3 flat = new Vec3(look.x, 0.0D, look.z);
            // When the player looks straight up or down, the horizontal look is near zero and
            // cannot be normalized, so +z is used.
            flat = flat.lengthSqr() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.normalize();
            studySpot = player.getEyePosition().add(flat.scale(2.0D)).add(0.0D, -0.6D, 0.0D);
        }
        Vec3 spot = studySpot;
        ally.getNavigation().stop();
        ally.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // She flies to the spot until she is within STUDY_SPOT_NEAR, then holds still.
        if (ally.position().distanceToSqr(spot) > STUDY_SPOT_NEAR * STUDY_SPOT_NEAR) {
            ally.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z, 0.8D);
        } else {
            // Hold still with a slight bob, facing the player.
            ally.setDeltaMovement(ally.getDeltaMovement().scale(0.5D)
                    .add(0.0D, Mth.sin(ticks * 0.15F) * 0.004D, 0.0D));
            // atan2 measures from +x, while yaw 0 faces +z, hence the -90. A player due +z gives
            // atan2 = 90 degrees, so the yaw is 0.
            float yaw = (float) (Mth.atan2(player.getZ() - ally.getZ(), player.getX() - ally.getX())
                    * Mth.RAD_TO_DEG) - 90.0F;
            ally.setYRot(yaw);
            ally.setYBodyRot(yaw);
        }
        ally.getLookControl().setLookAt(player.getX(), player.getEyeY() - 0.8D, player.getZ(),
                10.0F, 10.0F);
        // One page turn a second. On a windy plan, the condition holds only from lineUp on.
        if (ticks % 20 == 0 && (!windy || ticks >= lineUp)) {
            // No page turns while the wind has the map.
            ally.playSound(SoundEvents.BOOK_PAGE_TURN, 0.6F, 0.9F + ally.getRandom().nextFloat() * 0.3F);
        }
        if (windy && ticks == WINDY_SPLAT) {
            // The windblown map lands.
            ally.playSound(SoundEvents.BOOK_PUT, 1.0F, 1.3F);
            level.sendParticles(ParticleTypes.POOF, ally.getX(), ally.getY() + ally.getBbHeight() * 0.8D,
                    ally.getZ(), 6, 0.2D, 0.15D, 0.2D, 0.01D);
        }

        ServerLevel there = where == null ? level : level.getServer().getLevel(where);
        if (there == null) {
            end();
            return;
        }
        if (origin == null) {
            origin = CartographerDestinations.origin(player.blockPosition(), level, there);
        }
        // Spot and area trips already know where they go.
        if (this.spot != null && !searched) {
            // A spot only gives x/z, so sea level stands in for the height.
            target = new BlockPos(this.spot[0], there.getSeaLevel(), this.spot[1]);
            searched = true;
        }
        if (area != null && !searched) {
            // Same center as in quote(), at sea level because only x and z are known.
            target = new BlockPos(
                    (area[0] + area[2] + 1) * 8,
                    there.getSeaLevel(),
                    (area[1] + area[3] + 1) * 8);
            searched = true;
        }
        // Kind 0 is a biome, searched a little each tick.
        if (search == null && kind == 0 && id != null && !searched) {
            search = new CartographerDestinations.BiomeSearch(there, id, origin);
        }
        if (search != null) {
            searched = search.step(SEARCH_NANOS);
        } else if (ticks == STRUCTURE_SEARCH_AT
                && id != null
                && this.spot == null
                && area == null) {
            target = CartographerDestinations.locateStructure(there, id, origin);
            searched = true;
        }

        // If the search is still running as the study time ends, the pose changes to 11 while she
        // waits.
        if (ticks == lineUp - BLEND_TICKS && !searched) {
            ally.setPouring(11);
        }
        // Studying lasts until both lineUp is reached and the search is done. A search that never
        // finishes runs into MAX_TICKS, and tick() then stops her without a message.
        if (ticks < lineUp || !searched) {
            return;
        }
        // A biome search reports its find, or null, only once it is done.
        if (search != null) {
            target = search.found();
        }
        if (target == null) {
            ActionBar.say(player, ally, Component.translatable(
                    "speech.allayfolks.cartographer_not_found", destinationName()));
            end();
            return;
        }
        // Finds in another dimension are never free.
        elsewhere = there != level;
        this.free = !elsewhere && CartographerDestinations.isFree(kind, distance(player));
        // The levels are checked again now that the find is known.
        if (!free && !player.getAbilities().instabuild && player.experienceLevel < cost) {
            ActionBar.say(player, ally, Component.translatable(
                    "speech.allayfolks.cartographer_need_levels", cost));
            end();
            return;
        }
        // An area trip pays now and leaves; there is no compass to hand over.
        if (area != null) {
            takeCost(player);
            // Her own item goes back before she leaves.
            putMapAway();
            this.stage = Stage.LEAVING;
            this.ticks = 0;
            play("leave");
            ally.playSound(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.0F, 1.2F);
            ActionBar.say(player, ally, Component.translatable(
                    "speech.allayfolks.cartographer_off", areaChunks, time(20L * areaSeconds)));
            return;
        }

        // Everything else ends in an explorer compass pointing at the find.
        this.compass = ExplorerCompassItem.pointingAt(
                new ExplorerCompassItem.Target(
                        GlobalPos.of(there.dimension(), target), kind, id));
        ally.setSmeltItem(compass);
        handed = false;
        this.stage = Stage.HANDING;
        ticks = 0;
        // GIVES, GIVE_TICKS and GIVE_AT share this index, so giveForTests must be below
        // GIVES.length.
        give = giveForTests >= 0 ? giveForTests : ally.getRandom().nextInt(GIVES.length);
        // Story "found", one-shot animation "carto_spot"; the giving animation follows once the
        // spot beat is over.
        play("found", "spot");
    }

    /** Takes the levels unless the find is free or the player is in creative. */
    private void takeCost(Player player) {
        if (!free && !player.getAbilities().instabuild) {
            // Paying means removing cost levels.
            player.giveExperienceLevels(-cost);
        }
    }

    /** Faces the player, plays the found and giving animations, and hands the compass over on cue. */
    private void tickHanding(ServerLevel level, Player player) {
        AbstractModAllay ally = allay;
        ally.getNavigation().stop();
        ally.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ally.setDeltaMovement(ally.getDeltaMovement().scale(0.5D));
        faceTowards(player);
        if (ticks == BLEND_TICKS) {
            ally.setPouring(12);
        }
        if (ticks == FOUND_JAB) {
            ally.playSound(SoundEvents.BOOK_PAGE_TURN, 1.0F, 1.4F);
            level.sendParticles(ParticleTypes.WAX_ON, ally.getX(), ally.getY() + ally.getBbHeight() * 0.5D,
                    ally.getZ(), 8, 0.25D, 0.15D, 0.25D, 0.4D);
        }
        // into is negative during the spot beat. The giving animation is triggered when it reaches
        // 0.
        int into = ticks - SPOT_TICKS;
        if (into == 0) {
            play("found", GIVES[give]);
        }
        // handOver ends the expedition itself when it fails.
        if (into == GIVE_AT[give] && !handOver(level, player)) {
            return;
        }
        if (into >= GIVE_TICKS[give]) {
            end();
        }
    }

    /**
     * Charges the player and gives them the compass, remembering the find and starting the rest
     * if it was paid; false (and the expedition ended) if the player no longer has the levels.
     */
    private boolean handOver(ServerLevel level, Player player) {
        AbstractModAllay ally = allay;
        // Third level check: levels can change during the giving animation, and the payment is
        // taken only at the hand-over tick.
        if (!free && !player.getAbilities().instabuild && player.experienceLevel < cost) {
            ActionBar.say(player, ally, Component.translatable(
                    "speech.allayfolks.cartographer_need_levels", cost));
            end();
            return false;
        }
        takeCost(player);
        // A copy is handed out; the field still holds the compass shown in her hand.
        ItemStack given = compass.copy();
        // With a full inventory, the compass is dropped at the player.
        if (!player.getInventory().add(given)) {
            player.drop(given, false, Prediction.SERVER_ONLY);
        }
        handed = true;
        // Kind 1 is a structure.
        if (kind == 1
                && id != null && player instanceof ServerPlayer found) {
            StructureFinds.findAndTell(found, id);
        }
        AllayUnlocks.count(ally, "compasses_given", 1);
        AllayMilestones.award(player, "compass");

        ally.setSmeltItem(ItemStack.EMPTY);

        ResourceKey<Level> there = where == null ? level.dimension() : where;
        // target is non-null here, because handing is only entered after a find.
        remember(there.identifier(), target);
        // Only a paid find starts the rest, and its length depends on the destination's tier.
        if (!free) {
            restUntil = level.getGameTime() + CartographerDestinations.restTicks(tier);
        }
        ally.playSound(SoundEvents.ALLAY_ITEM_GIVEN, 1.0F, 1.2F);
        ally.playSound(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                ally.getX(), ally.getY() + ally.getBbHeight() + 0.2D, ally.getZ(),
                6, 0.4D, 0.3D, 0.4D, 0.0D);
        ActionBar.say(player, ally, elsewhere
                ? Component.translatable("speech.allayfolks.cartographer_found_elsewhere",
                        destinationName(),
                        CartographerDestinations.dimensionName(there.identifier()))
                : Component.translatable(
                        free
                ? "speech.allayfolks.cartographer_found_free"
                : "speech.allayfolks.cartographer_found", destinationName(), distance(player)));
        sync();
        return true;
    }

    /** Turns her body and head toward the player. */
    private void faceTowards(Player player) {
        AbstractModAllay ally = allay;
        float yaw =
                (float) (Mth.atan2(player.getZ() - ally.getZ(), player.getX() - ally.getX())
                        * Mth.RAD_TO_DEG)
                - 90.0F;
        ally.setYRot(yaw);
        ally.setYBodyRot(yaw);
        ally.getLookControl().setLookAt(player.getX(), player.getEyeY(), player.getZ(), 10.0F, 10.0F);
    }

    /**
     * Starts the coming-back story after an area trip, holding the gift for the owner (an empty
     * stack means no gift).
     */
    void startBack(ItemStack gift, UUID owner) {
        AbstractModAllay ally = allay;
        this.stage = Stage.BACK;
        ticks = 0;

        this.gift = gift.copy();
        this.giftTo = owner;
        this.story = this.gift.isEmpty() ? "back_keep" : "back_gift";
        // BACKS, BACK_TICKS, BACK_OUT and BACK_GIVEN share this index; backForTests must be below
        // BACKS.length.
        back = backForTests >= 0 ? backForTests : ally.getRandom().nextInt(BACKS.length);
        ally.setSmeltItem(this.gift);
        ally.setPouring(12);
    }

    /** Plays the coming-back story and hands the gift to the owner if they are near. */
    private void tickBack() {
        AbstractModAllay ally = allay;
        ally.getNavigation().stop();
        ally.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ally.setDeltaMovement(ally.getDeltaMovement().scale(0.5D));
        // t is read before the increment and offset by BLEND_TICKS. The first tick sees t = -3, so
        // the animation is triggered on the fourth tick.
        int t = ticks++ - BLEND_TICKS;

        Player owner = giftTo == null ? null : ally.level().getPlayerByUUID(giftTo);
        boolean near =
                owner != null && owner.level() == ally.level()
                        && ally.distanceToSqr(owner) < GIFT_NEAR * GIFT_NEAR;
        if (near) {
            faceTowards(owner);
        }
        boolean withGift = !gift.isEmpty();
        if (t == 0) {
            // Without a gift the story is "back_keep", which triggers "carto_back_keep".
            ally.triggerAnim("carto_once", "carto_" + (withGift ? BACKS[back] : story));
        }
        if (ally.level() instanceof ServerLevel level) {
            if (t == BACK_SHAKEN) {
                level.sendParticles(ParticleTypes.POOF, ally.getX(), ally.getY() + ally.getBbHeight() * 0.5D,
                        ally.getZ(), 8, 0.3D, 0.2D, 0.3D, 0.02D);
            }
            if (withGift && t == BACK_OUT[back]) {
                ally.playSound(SoundEvents.ALLAY_ITEM_TAKEN, 0.8F, 1.3F);
                level.sendParticles(ParticleTypes.WAX_ON, ally.getX(), ally.getY() + ally.getBbHeight() + 0.3D,
                        ally.getZ(), 8, 0.25D, 0.2D, 0.25D, 0.4D);
            }
        }
        // The gift is given only if the owner is near on exactly this tick. Otherwise nothing is
        // handed over and the items stay in her backpack.
        if (withGift && t == BACK_GIVEN[back] && near) {
            // The gift is taken from her backpack, so only what she still has is given.
            int left = gift.getCount();
            // Only what is still in her backpack is given, up to the gift's count; this may be
            // less, or nothing.
            ItemStack given = ally.getBackpack().removeItemType(gift.getItem(), left);
            if (!given.isEmpty()) {
                if (!owner.getInventory().add(given)) {
                    owner.drop(given, false, Prediction.SERVER_ONLY);
                }
                ally.playSound(SoundEvents.ALLAY_ITEM_GIVEN, 1.0F, 1.2F);
            }
        }
        if (t >= (withGift ? BACK_TICKS[back] : BACK_KEEP_TICKS)) {
            end();
        }
    }

    /** Counts down the idle cooldown, then now and then starts an idle moment while she is still. */
    void tickIdleChance() {
        // The cooldown counts down on every call, whatever she is doing.
        if (idleCooldown > 0) {
            idleCooldown--;
            return;
        }
        AbstractModAllay ally = allay;
        // Checked once a second at 1 in IDLE_ODDS, so an idle moment starts about once a minute on
        // average after the cooldown. A squared speed of 0.0025 means 0.05 blocks per tick.
        if (stage != Stage.NONE
                || ally.tickCount % 20 != 0
                || ally.getRandom().nextInt(IDLE_ODDS) != 0
                || ally.getDeltaMovement().lengthSqr() >= 0.0025D) {
            return;
        }
        startIdle(ally.getRandom().nextInt(TABLE_CHANCE) == 0);
    }

    /**
     * Starts an idle moment: at the table if one is wanted and there is room for it, otherwise a
     * look through the spyglass where she is.
     *
     * @return true if she is heading to the table
     */
    boolean startIdle(boolean prefersTable) {
        AbstractModAllay ally = allay;
        // A false return does not mean nothing started: a spyglass look also returns false. Only
        // the table returns true.
        if (stage != Stage.NONE
                || !ally.isTame()
                || !(ally.currentJob() instanceof CartographerJob job)
                || !job.canWork()
                || !AllayCuriosity.isIdle(ally)
                || ally.isBusyWithDeathGuide()) {
            return false;
        }
        ally.getNavigation().stop();
        ally.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        this.stage = Stage.IDLE;
        this.ticks = 0;
        // Her heading is frozen for the whole idle moment; the table spot is checked along it.
        this.idleYaw = ally.getYRot();
        this.idleCooldown = IDLE_COOLDOWN;
        ally.setPouring(12);
        Vec3 ground = prefersTable ? tableGround() : null;
        if (ground != null) {
            this.studySpot = ground;
            this.settling = SETTLE_TICKS;
            return true;
        }
        // No room for the table: look out from where she is.
        this.studySpot = ally.position();
        play("look");
        return false;
    }

    /**
     * The floor spot for the table below her, or null: she must not be in water, solid ground
     * must lie at most three blocks down with nothing solid in between, and the cells she uses
     * ahead of her must be clear, dry and on solid ground.
     */
    @Nullable
    private Vec3 tableGround() {
        AbstractModAllay ally = allay;
        Level level = ally.level();
        if (ally.isInWater()) {
            return null;
        }
        Vec3 look = Vec3.directionFromRotation(0.0F, ally.getYRot());
        BlockPos at = ally.blockPosition();
        // She may be up to three blocks above the floor. Each empty cell she passes must have no
        // collision shape, or there is no room.
        for (int down = 0; down < 3; down++) {
            if (!level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)) {
                if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
                    return null;
                }
                at = at.below();
                continue;
            }
            // The table stands a little ahead of her, so check the cells along her heading.
            for (double ahead : new double[] {0.0D, 0.25D, 0.5D}) {
                BlockPos spot = BlockPos.containing(ally.getX() + look.x * ahead, at.getY(),
                        ally.getZ() + look.z * ahead);
                if (!level.getBlockState(spot).getCollisionShape(level, spot).isEmpty()
                        || !level.getFluidState(spot).isEmpty()
                        || !level.getBlockState(spot.below()).isFaceSturdy(level, spot.below(), Direction.UP)) {
                    return null;
                }
            }
            // The spot keeps her x/z and takes the floor's height.
            return new Vec3(ally.getX(), at.getY(), ally.getZ());
        }
        return null;
    }

    /**
     * Moves her a step toward the spot: 30% of the remaining way, at most {@link #SETTLE_NEAR}
     * per tick.
     */
    private void easeTo(Vec3 spot) {
        // Near the spot she moves 30% of the remaining distance per tick. Beyond SETTLE_NEAR / 0.3
        // = 0.4 blocks she moves a capped 0.12. For example, 1 block away gives 0.12 and 0.3 away
        // gives 0.09.
        Vec3 to = spot.subtract(allay.position());
        double most = SETTLE_NEAR;
        allay.setDeltaMovement(
                to.length() > most / 0.3D
                ? to.normalize().scale(most)
                : to.scale(0.3D));
    }

    /**
     * Runs the idle moment: settling to the table spot first if needed, then the table or
     * spyglass story. Ends when the story is over or when the owner, her job or her situation
     * no longer allow it.
     */
    private boolean tickIdle() {
        AbstractModAllay ally = allay;
        Player owner = ally.getOwner();
        if (!(ally.level() instanceof ServerLevel level)
                || !(ally.currentJob() instanceof CartographerJob job)
                || !job.canWork()
                || owner == null
                || owner.level() != ally.level()
                || ally.distanceToSqr(owner) > IDLE_OWNER_FAR * IDLE_OWNER_FAR
                || ally.hurtTime > 0
                || ally.isPerched()
                || ally.isPassenger()
                || ally.isLeashed()) {
            end();
            return false;
        }
        ally.getNavigation().stop();
        ally.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ally.setYRot(idleYaw);
        ally.setYBodyRot(idleYaw);
        Vec3 spot = studySpot == null ? ally.position() : studySpot;

        if (settling > 0) {
            // 0.0144 is SETTLE_NEAR squared, so this means within 0.12 blocks.
            if (ally.position().distanceToSqr(spot) <= SETTLE_NEAR * SETTLE_NEAR) {
                // Arrived: start at the table.
                settling = 0;
                ticks = 0;
                play("table");
            } else if (--settling == 0) {
                // Could not get there in time: look out from where she is instead.
                studySpot = ally.position();
                ticks = 0;
                play("look");
            } else {
                easeTo(spot);
            }
            return true;
        }

        // After settling, this keeps her on the spot; for a look, the spot is where she already
        // was.
        easeTo(spot);
        boolean atTable = "table".equals(story);
        if (atTable) {
            // The table appears and disappears with a puff in front of her.
            if (ticks == TABLE_POP || ticks == TABLE_GONE) {
                ally.playSound(SoundEvents.WOOD_PLACE, 0.8F, 1.5F);
                Vec3 ahead = Vec3.directionFromRotation(0.0F, idleYaw).scale(0.25D);
                level.sendParticles(ParticleTypes.POOF, ally.getX() + ahead.x, ally.getY() + 0.2D,
                        ally.getZ() + ahead.z, 6, 0.15D, 0.1D, 0.15D, 0.01D);
            }
            if (ticks > TABLE_POP && ticks < TABLE_GONE && ticks % 24 == 0) {
                ally.playSound(SoundEvents.VILLAGER_WORK_CARTOGRAPHER, 0.5F, 1.3F);
            }
            if (ticks == TABLE_MARKED) {
                ally.playSound(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 0.6F, 1.2F);
            }
        } else {
            // The spyglass look: a sound as it goes up and another as it comes down.
            if (ticks == LOOK_RAISED) {
                ally.playSound(SoundEvents.SPYGLASS_USE, 0.8F, 1.0F);
            } else if (ticks == LOOK_LOWERED) {
                ally.playSound(SoundEvents.SPYGLASS_STOP_USING, 0.8F, 1.0F);
            }
        }
        if (++ticks >= (atTable ? TABLE_TICKS : LOOK_TICKS)) {
            end();
            return false;
        }
        return true;
    }

    /**
     * Records a find at the front of the list, replacing an earlier record of the same place and
     * id and dropping the oldest beyond {@link #FOUND_KEPT}.
     */
    private void remember(Identifier dimension, BlockPos pos) {
        CompoundTag place = new CompoundTag();
        place.putString("Dim", dimension.toString());
        place.putInt("X", pos.getX());
        place.putInt("Z", pos.getZ());
        place.putInt("K", kind);
        // A null id is stored as the text "null".
        place.putString("Id", String.valueOf(id));
        // Duplicates match on dimension, x, z and id. The kind is not compared.
        found.removeIf(t -> t instanceof CompoundTag c
                && (c.getStringOr("Dim", "").equals(place.getStringOr("Dim", ""))
                && c.getIntOr("X", 0) == pos.getX()
                && c.getIntOr("Z", 0) == pos.getZ()
                && c.getStringOr("Id", "").equals(place.getStringOr("Id", ""))));
        // Newest first, so the cap removes from the end.
        found.add(0, place);
        while (found.size() > FOUND_KEPT) {
            found.remove(found.size() - 1);
        }
    }

    /** A copy of her finds, newest first. */
    ListTag found() {
        // A copy, so callers cannot change her list.
        return found.copy();
    }

    /**
     * Horizontal distance from the player to the target block's center, floored; 0 when there is
     * no target. A target at x 10, z 0 and a player at 0.5, 0.5 give 10.
     */
    private int distance(Player player) {
        if (target == null) {
            return 0;
        }
        double dx = target.getX() + 0.5D - player.getX();
        double dz = target.getZ() + 0.5D - player.getZ();
        return Mth.floor(Math.sqrt(dx * dx + dz * dz));
    }

    /** Ticks as a clock, rounding up to whole seconds. */
    static String time(long ticks) { return clock((ticks + 19L) / 20L); }

    /** Seconds as a clock: "1:07", or "1:02:05" from an hour up. */
    public static String clock(long seconds) {
        // For example, 67 gives "1:07" and 3725 gives "1:02:05".
        return seconds >= 3600
                ? seconds / 3600
                        + ":"
                        + String.format("%02d:%02d", (seconds / 60) % 60, seconds % 60)
                : seconds / 60 + ":" + String.format("%02d", seconds % 60);
    }

    /** Passes the current destination ("kind:id", or empty) and the rest time on to the allay. */
    private void sync() {
        // Nothing is published while no expedition runs, even though id keeps its last value.
        allay.setExpeditionData(stage == Stage.NONE || id == null ? "" : kind + ":" + id, restUntil);
    }

    /**
     * Only the rest time, the finds and the stashed item are saved. The stage is not saved, so a
     * running expedition or idle moment does not survive a reload.
     */
    void save(CompoundTag tag) {
        if (restUntil > 0L) {
            tag.putLong("ExploreRestUntil", restUntil);
        }
        if (!found.isEmpty()) {
            tag.put("ExploreFound", found.copy());
        }
        if (!stash.isEmpty()) {
            tag.put("ExploreStash", ItemNbt.save(stash, allay.registryAccess()));
        }
    }

    void load(CompoundTag tag) {
        restUntil = tag.getLongOr("ExploreRestUntil", 0L);
        found = tag.getListOrEmpty("ExploreFound");
        stash =
                tag.contains("ExploreStash")
                ? ItemNbt.parseOptional(
                        allay.registryAccess(), tag.getCompoundOrEmpty("ExploreStash"))
                : ItemStack.EMPTY;
        // Nothing resumes after a load; the map in her hand is swapped back below.
        this.stage = Stage.NONE;
        this.story = null;
        // Saved mid-expedition: swap the map in her hand back for what she held before.
        if (allay.getItemInHand(InteractionHand.MAIN_HAND).is(ModItems.POCKET_MAP.get())
                || allay.getItemInHand(InteractionHand.MAIN_HAND).is(Items.MAP)) {
            allay.setItemInHand(InteractionHand.MAIN_HAND, stash);
        }
        this.stash = ItemStack.EMPTY;
        sync();
    }
}
