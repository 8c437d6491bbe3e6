package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Fishes in water near the work centre: from the shore, from a boat on the water or hovering
 * above it. Bites follow the vanilla bobber's timers, the catch comes from the fishing loot
 * table or a special fish roll, and what is kept is carried off as load.
 */
public class FisherJob extends AllayJob {

    private static final int FISHING_DEPTH = 8;                            // blocks below the work centre searched for water
    private static final int MIN_CAST = 4;
    private static final int MAX_CAST = 7;

    @Override
    public boolean worksInRain() {
        return true; // rain even speeds up the bites
    }

    // Tried after the regular casts, nearest last.
    private static final int[] SHORT_CASTS = {3, 2};
    private static final int MAX_SIDEWAYS = 2;

    private static final float OPEN_WATER_CHANCE = 0.7f; // chance to prefer open water when both kinds are found
    private static final int SPOT_TRIES = 24;

    // Height above the column where the fisher stands to cast: hovering ashore or in the air,
    // sitting lower in a boat on the water.
    private static final double HOVER_HEIGHT = 1.3;
    private static final double BOAT_SEAT_HEIGHT = 0.95;

    // How often a boat spot is taken over a shore spot.
    private static final float BOAT_CHANCE = 0.35f;

    // How far a seated fisher may drift from its seat before it is pulled back.
    private static final double BOAT_SEAT_TOLERANCE = 0.1;
    private static final int CREW_SPACING = 3;                  // taxicab, between bobbers
    private static final int SETTLE_TICKS = 10;
    private static final int SLOWNESS = 2;
    private static final int MIN_REACTION_TICKS = 4;
    private static final int MAX_REACTION_TICKS = 12;

    // The fight clip, then the four finishing clips.
    public static final String[] REEL_ANIMS = {"fish_fight", "fish_reel_hug", "fish_reel_slip",
            "fish_reel_slap", "fish_reel_trophy"};
    // Ticks into the reel:
    public static final int FIGHT_TICKS = JobPace.FISHER.t(36);                 // the fight ends and a finish is picked
    // Tugs on the line during the fight.
    private static final int[] FIGHT_TUG_TICKS = JobPace.FISHER.t(9, 21, 33);
    public static final int YANK_TICKS = JobPace.FISHER.t(2);                   // after the fight: the fish is pulled out
    public static final int CATCH_TICKS = JobPace.FISHER.t(12);                 // after the fight: the bobber is gone
    // Length of each finishing clip, after the fight; the catch is landed once it has played.
    public static final int[] FINISH_TICKS = JobPace.FISHER.t(40, 52, 48, 48);
    // Blocks the fish is pulled toward the fisher over the fight.
    private static final double FIGHT_PULLED_IN = 0.69;

    // Forces the finishing clip when set, for tests.
    public static int finishForTests = -1;

    // Ticks from the cast animation to letting the line go.
    public static final int CAST_RELEASE_TICKS = JobPace.FISHER.t(13);

    private enum Phase { GOING, SETTLING, CASTING, FISHING, REELING }

    private Phase phase = Phase.GOING;
    private int phaseTicks;
    private int searchCooldown;

    @Nullable
    private BlockPos water;     // the water cast into
    @Nullable
    private Vec3 spot;          // where to stand to cast into it
    private boolean spotInBoat; // sit in a boat on the water there
    private int timeUntilLured;
    private int timeUntilHooked;
    private int nibble;         // ticks left for the nibble to be answered
    private float fishAngle;
    private int reactIn;

    public FisherJob(AbstractModAllay allay) {
        super(allay);
    }

    // --- tools -----------------------------------------------------------------

    /** Items tagged as rods for the fisher. */
    private static final TagKey<Item> FISHER_RODS =
            ItemTags.create(Identifier.fromNamespaceAndPath("allayfolks", "fisher_rods"));

    /** Items never used as rods, whatever else they look like. */
    private static final TagKey<Item> NOT_FISHER_RODS =
            ItemTags.create(Identifier.fromNamespaceAndPath("allayfolks", "not_fisher_rods"));

    /** The common {@code #c:tools/fishing_rod} tag. */
    private static final TagKey<Item> COMMON_RODS = ItemTags.create(
            Identifier.fromNamespaceAndPath("c", "tools/fishing_rod"));

    @Override
    public boolean isTool(net.minecraft.world.item.ItemStack stack) {
        return isFisherTool(stack);
    }

    /** Whether the stack is a rod a fisher can work with. */
    public static boolean isFisherTool(net.minecraft.world.item.ItemStack stack) {
        // The not-rods tag is checked first, so it overrides every test below it, including the
        // rod class and the cast ability.
        if (stack.isEmpty() || stack.is(NOT_FISHER_RODS)) return false;
        return stack.getItem() instanceof net.minecraft.world.item.FishingRodItem
                || stack.canPerformAction(net.neoforged.neoforge.common.ItemAbilities.FISHING_ROD_CAST)
                || stack.is(FISHER_RODS) || stack.is(COMMON_RODS) || isRodClass(stack.getItem().getClass());
    }

    // Caches whether an item class, or one of its superclasses, is named like a fishing rod.
    private static final java.util.Map<Class<?>, Boolean> ROD_CLASSES = new java.util.concurrent.ConcurrentHashMap<>();

    private static boolean isRodClass(Class<?> type) {
        // The result is cached per concrete item class, so the superclass walk runs once for each
        // class. For example, a class named BambooFishingRodItem lowercases to a name containing
        // fishingrod.
        return ROD_CLASSES.computeIfAbsent(type, t -> {
            for (Class<?> c = t; c != null && c != Object.class; c = c.getSuperclass()) {
                // Locale.ROOT keeps the lowercasing the same whatever the default locale is.
                String name = c.getSimpleName().toLowerCase(java.util.Locale.ROOT);
                if (name.contains("fishingrod") || name.contains("fishingpole")) return true;
            }
            return false;
        });
    }

    private final FisherSettings settings = new FisherSettings();

    @Override
    public FisherSettings settings() {
        return settings;
    }

    @Override
    public String id() {
        return "fisher";
    }

    @Override
    protected String saveTag() {
        return "Fisher";
    }

    @Override
    protected void resetWork() {
        // The catch is landed before the line is reeled in, so anything already reeled is still
        // kept when work stops.
        landCatch();
        reelIn();
        water = null;
        phase = Phase.GOING;
    }

    private int lastFishedTick = Integer.MIN_VALUE;

    @Override
    public void tickAlways() {
        super.tickAlways();
        // Work is no longer being ticked: put the line away and land whatever was caught.
        if ((allay.getBobber().isPresent() || allay.isInFishingBoat() || !reeling.isEmpty())
                && allay.tickCount > lastFishedTick + 1) {
            landCatch();
            reelIn();
            water = null;
            phase = Phase.GOING;
        }
    }

    private List<net.minecraft.world.item.ItemStack> reeling = new ArrayList<>();


    @Override
    protected boolean tickWork(ServerLevel level) {
        if (!holdsTool()) {
            resetWork();
            return false;
        }

        if (searchCooldown > 0) searchCooldown--;
        if (water == null) {
            if (searchCooldown > 0) return false;
            // The cooldown is set before searching, so a failed search waits 40 ticks before the
            // next one.
            searchCooldown = 40;
            if (!hasChestWithRoom(level) || !pickSpot(level)) return false;
        }
        if (!isFishable(level, water)) {
            resetWork(); // the water can no longer be fished
            return false;
        }
        // This stamp is what keeps tickAlways from tearing down the line while work is being
        // ticked.
        lastFishedTick = allay.tickCount;
        phaseTicks++;
        // The tool is used only once the fisher has arrived at its spot, not while it is
        // travelling there.
        if (phase != Phase.GOING) useTool();

        return switch (phase) {
            case GOING -> tickGoing(level);
            case SETTLING -> tickSettling(level);
            case CASTING -> tickCasting(level);
            case FISHING -> tickFishing(level);
            case REELING -> tickReeling(level);
        };
    }

    private boolean tickGoing(ServerLevel level) {
        allay.getLookControl().setLookAt(bobberCenter());
        // Could not reach the spot in time: skip this water.
        if (phaseTicks > GIVE_UP_TICKS) {
            skip(water);
            resetWork();
            return false;
        }

        if (!isAt(spot)) {
            flyTo(spot);
            return true;
        }
        startPhase(Phase.SETTLING);
        return true;
    }

    /** Come to a rest, taking a seat in the boat if there is one, before the line is cast. */
    private boolean tickSettling(ServerLevel level) {
        stopMoving();
        // The fisher snaps into the seat only once. Later ticks find it already in the boat.
        if (spotInBoat && !allay.isInFishingBoat()) {
            allay.snapTo(spot.x, spot.y, spot.z, allay.getYRot(), allay.getXRot());
            allay.setDeltaMovement(Vec3.ZERO);
            allay.setInFishingBoat(true);
            boatPoof(level);
        }
        allay.getLookControl().setLookAt(bobberCenter());
        // phaseTicks starts at 1 on the first tick of a phase, so the cast comes after
        // SETTLE_TICKS ticks of rest.
        if (phaseTicks < SETTLE_TICKS) return true;
        allay.triggerAnim("fish_once", "fish_cast");
        startPhase(Phase.CASTING);
        return true;
    }

    private boolean tickCasting(ServerLevel level) {
        stopMoving();
        allay.getLookControl().setLookAt(bobberCenter());
        // cast switches to FISHING, so the release happens only once.
        if (phaseTicks >= CAST_RELEASE_TICKS) cast(level);
        return true;
    }

    @Override
    protected String takeLoadAnimation() {
        return null;
    }

    private void cast(ServerLevel level) {
        level.playSound(null, allay.getX(), allay.getY(), allay.getZ(), SoundEvents.FISHING_BOBBER_THROW,
                SoundSource.NEUTRAL, 0.5F, 0.4F / (level.getRandom().nextFloat() * 0.4F + 0.8F));
        allay.setBobber(water);
        allay.setBobberBiting(false);
        timeUntilLured = 0;
        timeUntilHooked = 0;
        nibble = 0;
        reactIn = 0;
        startPhase(Phase.FISHING);
    }

    private boolean tickFishing(ServerLevel level) {
        if (allay.isInFishingBoat()) {
            // The seat tolerance is compared squared, so drifting more than 0.1 blocks triggers a
            // pull back. Off a boat, the allowance is 1 block.
            if (allay.position().distanceToSqr(spot) > BOAT_SEAT_TOLERANCE * BOAT_SEAT_TOLERANCE) { // drifted off the seat
                stopMoving();
                allay.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z, 0.625D);
            } else {
                stopMoving();
                allay.setDeltaMovement(Vec3.ZERO);
            }
        } else if (allay.position().distanceToSqr(spot) > 1.0D) {
            flyTo(spot);
        } else {
            stopMoving();
        }
        allay.getLookControl().setLookAt(bobberCenter());

        if (nibble > 0) {
            // A brief window to answer the bite before the fish thinks better of it.
            if (--reactIn <= 0) {
                startReel(level);
                return true;
            }
            if (--nibble <= 0) { // missed it: the float goes still again
                allay.setBobberBiting(false);
                timeUntilLured = 0;
                timeUntilHooked = 0;
            }
            return true;
        }

        catchingFish(level);
        return true;
    }

    /**
     * The vanilla bobber's waiting game: a wait until a fish is lured, then the fish circling
     * in to the bobber, then the bite. Rain can speed it up, a roof over the water slows it.
     */
    private void catchingFish(ServerLevel level) {
        Vec3 bobber = bobberCenter();
        BlockPos above = water.above();
        // The speed is 2 in rain, 1 normally and 0 under a roof without rain. At 0 the timers
        // stand still for that tick.
        int speed = 1;
        if (allay.getRandom().nextFloat() < 0.25F && level.isRainingAt(above)) speed++;
        if (allay.getRandom().nextFloat() < 0.5F && !level.canSeeSky(above)) speed--;

        if (timeUntilHooked > 0) {
            timeUntilHooked -= speed;
            if (timeUntilHooked > 0) {
                // The fish seeks the bobber: splashing a tiny circle as it loops.
                fishAngle += (float)allay.getRandom().triangle(0.0, 9.188);
                float angle = fishAngle * Mth.DEG_TO_RAD;
                float sin = Mth.sin(angle);
                float cos = Mth.cos(angle);
                // The circle's radius is a tenth of the remaining hook time, so it shrinks onto
                // the bobber. At 40 ticks the radius is 4 blocks.
                double x = bobber.x + sin * timeUntilHooked * 0.1F;
                double y = (double)Mth.floor(bobber.y) + 1.0D;
                double z = bobber.z + cos * timeUntilHooked * 0.1F;
                // Particles are sent only where the block below the splash is plain water.
                if (level.getBlockState(BlockPos.containing(x, y - 1.0D, z)).is(net.minecraft.world.level.block.Blocks.WATER)) {
                    if (allay.getRandom().nextFloat() < 0.15F) {
                        level.sendParticles(ParticleTypes.BUBBLE, x, y - 0.1, z, 1, sin, 0.1, cos, 0.0);
                    }
                    level.sendParticles(ParticleTypes.FISHING, x, y, z, 0, cos * 0.04F, 0.01, -sin * 0.04F, 1.0);
                    level.sendParticles(ParticleTypes.FISHING, x, y, z, 0, -cos * 0.04F, 0.01, sin * 0.04F, 1.0);
                }
            } else {
                level.playSound(null, bobber.x, bobber.y, bobber.z, SoundEvents.FISHING_BOBBER_SPLASH,
                        SoundSource.NEUTRAL, 0.25F,
                        1.0F + (allay.getRandom().nextFloat() - allay.getRandom().nextFloat()) * 0.4F);
                level.sendParticles(ParticleTypes.BUBBLE, bobber.x, bobber.y + 0.5D, bobber.z,
                        6, 0.25D, 0.0D, 0.25D, 0.2D);
                level.sendParticles(ParticleTypes.FISHING, bobber.x, bobber.y + 0.5D, bobber.z,
                        6, 0.25D, 0.0D, 0.25D, 0.2D);
                // The answer delay of 4 to 12 ticks is counted down alongside the nibble window of
                // 20 to 40 ticks.
                nibble = Mth.nextInt(allay.getRandom(), 20, 40);
                reactIn = Mth.nextInt(allay.getRandom(), MIN_REACTION_TICKS, MAX_REACTION_TICKS); // a beat to answer it
                allay.setBobberBiting(true);
            }
        } else if (timeUntilLured > 0) {
            timeUntilLured -= speed;
            float splashChance = 0.15F;
            // Splashes grow more likely as the fish nears. At 50 ticks left the chance is 0.25, at
            // 30 it is 0.35, and at 10 it is 0.65.
            if (timeUntilLured < 20) {
                splashChance += (20 - timeUntilLured) * 0.05F;
            } else if (timeUntilLured < 40) {
                splashChance += (40 - timeUntilLured) * 0.02F;
            } else if (timeUntilLured < 60) {
                splashChance += (60 - timeUntilLured) * 0.01F;
            }
            if (allay.getRandom().nextFloat() < splashChance) {
                float angle = Mth.nextFloat(allay.getRandom(), 0.0F, 360.0F) * Mth.DEG_TO_RAD;
                float distance = Mth.nextFloat(allay.getRandom(), 25.0F, 60.0F);
                double x = bobber.x + Mth.sin(angle) * distance * 0.1D;
                double y = (double)Mth.floor(bobber.y) + 1.0D;
                double z = bobber.z + Mth.cos(angle) * distance * 0.1D;
                if (level.getBlockState(BlockPos.containing(x, y - 1.0D, z)).is(net.minecraft.world.level.block.Blocks.WATER)) {
                    level.sendParticles(ParticleTypes.SPLASH, x, y, z,
                            2 + allay.getRandom().nextInt(2), 0.1D, 0.0D, 0.1D, 0.0D);
                }
            }
            if (timeUntilLured <= 0) {
                fishAngle = Mth.nextFloat(allay.getRandom(), 0.0F, 360.0F);
                timeUntilHooked = Mth.nextInt(allay.getRandom(), 20, 80);
            }
        } else {
            // A new wait until a fish is lured, shortened by the rod's lure.
            int lure = (int)(net.minecraft.world.item.enchantment.EnchantmentHelper
                    .getFishingTimeReduction(level, tool(), allay) * 20.0F);
            // The roll is doubled and then shortened by lure. For example, a roll of 300 gives 600
            // ticks, and a reduction of 5 seconds takes off 100, leaving 500. The result is kept
            // from going below zero.
            timeUntilLured = Math.max(0, Mth.nextInt(allay.getRandom(), 100, 600) * 2 - lure);
        }
    }

    /**
     * Rolls a catch for a bobber at the given water, with the rod's luck.
     *
     * @param openWater whether the cast lands in open water
     */
    public static java.util.List<net.minecraft.world.item.ItemStack> catchAt(ServerLevel level, BlockPos water,
            Vec3 bobber, net.minecraft.world.item.ItemStack rod, net.minecraft.world.entity.Entity angler, boolean openWater) {
        net.minecraft.world.level.storage.loot.LootParams.Builder params =
                new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                        .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, bobber)
                        .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, rod)
                        .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ATTACKING_ENTITY, angler)
                        .withLuck(net.minecraft.world.item.enchantment.EnchantmentHelper.getFishingLuckBonus(level, rod, angler));
        if (openWater) {
            // A stand-in bobber as this entity, for the table's open-water conditions.
            net.minecraft.world.entity.projectile.FishingHook standIn =
                    new net.minecraft.world.entity.projectile.FishingHook(
                            net.minecraft.world.entity.EntityTypes.FISHING_BOBBER, level);
            standIn.setPos(bobber);
            params.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, standIn);
        }
        // Three times in four a special fish is tried first; otherwise the fishing table rolls.
        java.util.List<net.minecraft.world.item.ItemStack> caught = new java.util.ArrayList<>();
        var made = params.create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.FISHING);
        // This is called on every roll with the same built context that the table would use.
        FisherCatches.learn(level, water, made);
        // When the special fish roll comes back empty, the fishing table rolls instead, so the
        // table can also run in the three-in-four case.
        net.minecraft.world.item.ItemStack star = level.getRandom().nextFloat() < 0.75F
                ? StarcatcherFish.roll(level, water, level.getRandom()) : net.minecraft.world.item.ItemStack.EMPTY;

        if (!star.isEmpty()) {
            caught.add(star);
        } else {
            var table = level.getServer()
                    .reloadableRegistries().getLootTable(net.minecraft.world.level.storage.loot.BuiltInLootTables.FISHING);
            caught.addAll(table.getRandomItems(made));
        }
        return caught;
    }

    private void startReel(ServerLevel level) {
        Vec3 bobber = bobberCenter();
        var caught = catchAt(level, water, bobber, tool(), allay, isOpenWater(level, water));
        reeling = caught;
        // The first item caught is shown on the line while reeling.
        allay.setCatch(caught.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : caught.get(0));
        allay.setBobberBiting(false);
        finish = -1;
        allay.triggerAnim("fish_once", REEL_ANIMS[0]);
        level.sendParticles(ParticleTypes.SPLASH, bobber.x, bobber.y + 0.2D, bobber.z, 6, 0.15D, 0.0D, 0.15D, 0.0D);
        wearTool(level);
        // The tool is worn before it is mended, by 1 to 6.
        mendTool(level, 1 + level.getRandom().nextInt(6));
        startPhase(Phase.REELING);
    }

    // The finishing clip picked at the end of the fight, -1 until then.
    private int finish = -1;

    private boolean tickReeling(ServerLevel level) {
        // The seat is re-snapped every tick while reeling, so the fisher stays fixed in the boat
        // for the whole fight.
        if (allay.isInFishingBoat()) allay.snapTo(spot.x, spot.y, spot.z, allay.getYRot(), allay.getXRot());
        stopMoving();
        allay.setDeltaMovement(Vec3.ZERO);
        allay.getLookControl().setLookAt(bobberCenter());

        // phaseTicks has already been raised this tick, so the first reeling tick has t equal to
        // 0. The order is the tugs, the fight end at FIGHT_TICKS, the yank, the bobber removal,
        // and finally the landing once the chosen finishing clip has run.
        int t = phaseTicks - 1;
        // Each tug of the fight breaks the water where the fish is.
        for (int tug : FIGHT_TUG_TICKS) {
            if (t == tug) {
                Vec3 fish = fishSpot(t);
                level.sendParticles(ParticleTypes.SPLASH, fish.x, fish.y + 0.1D, fish.z,
                        8, 0.15D, 0.0D, 0.15D, 0.0D);
                level.playSound(null, fish.x, fish.y, fish.z, SoundEvents.FISHING_BOBBER_SPLASH,
                        SoundSource.NEUTRAL, 0.2F, 1.2F + level.getRandom().nextFloat() * 0.3F);
            }
        }
        if (t == FIGHT_TICKS) {
            // finishForTests must stay below FINISH_TICKS.length, since it indexes both
            // FINISH_TICKS and REEL_ANIMS.
            finish = finishForTests >= 0 ? finishForTests
                    : allay.getRandom().nextInt(FINISH_TICKS.length);
            allay.triggerAnim("fish_once", REEL_ANIMS[1 + finish]); // REEL_ANIMS[0] was the fight
        }
        // The fish is yanked out of the water.
        if (t == FIGHT_TICKS + YANK_TICKS) {
            Vec3 fish = fishSpot(FIGHT_TICKS);
            level.playSound(null, allay.getX(), allay.getY(), allay.getZ(), SoundEvents.FISHING_BOBBER_RETRIEVE,
                    SoundSource.NEUTRAL, 1.0F, 0.4F / (level.getRandom().nextFloat() * 0.4F + 0.8F));
            level.sendParticles(ParticleTypes.SPLASH, fish.x, fish.y + 0.2D, fish.z, 12, 0.2D, 0.0D, 0.2D, 0.0D);
        }
        if (t == FIGHT_TICKS + CATCH_TICKS) allay.setBobber(null);
        // The finishing clip has played: land the catch and look for water again.
        if (finish >= 0 && t >= FIGHT_TICKS + FINISH_TICKS[finish]) {
            landCatch();
            reelIn();
            water = null;
            phase = Phase.GOING;
        }
        return true;
    }

    /**
     * Where the fish is during the fight: on the water, pulled in horizontally from the bobber
     * toward the fisher as the fight goes on.
     */
    private Vec3 fishSpot(int t) {
        Vec3 bobber = bobberCenter();
        // The y component is zeroed so the fish is pulled in only horizontally and stays at bobber
        // height.
        Vec3 back = allay.position().subtract(bobber).multiply(1.0, 0.0, 1.0).normalize();
        // The fish moves linearly and then holds. Halfway through the fight it is 0.345 blocks in,
        // and from FIGHT_TICKS on it stays at the full 0.69.
        return bobber.add(back.scale(FIGHT_PULLED_IN * Math.min(t, FIGHT_TICKS) / FIGHT_TICKS));
    }

    /** Hands over what was reeled in, after throwing back what the settings don't keep. */
    private void landCatch() {
        if (!reeling.isEmpty()) {
            // reeling is copied and replaced before the hand-over, so a second call cannot land
            // the same items again.
            java.util.List<net.minecraft.world.item.ItemStack> caught = new java.util.ArrayList<>(reeling);
            reeling = new java.util.ArrayList<>();
            // The splash plays only when at least one item was thrown back.
            if (caught.removeIf(settings::throwsBack)) {
                allay.level().playSound(null, allay.blockPosition(), SoundEvents.FISHING_BOBBER_SPLASH,
                        SoundSource.NEUTRAL, 0.35F, 1.3F);
            }
            if (!caught.isEmpty()) {
                takeLoad(caught);
                // This counts one per landing, however many items were kept.
                com.renronix.allayfolks.colony.AllayUnlocks.count(allay, "fish_caught", 1);
            }
        }
        // These resets run even when nothing was reeled, so the shown catch and the chosen clip
        // are always cleared.
        finish = -1;
        allay.setCatch(net.minecraft.world.item.ItemStack.EMPTY);
    }

    public boolean isReeling() {
        return phase == Phase.REELING;
    }

    private void reelIn() {
        if (allay.isInFishingBoat()) {
            allay.setInFishingBoat(false);
            if (allay.level() instanceof ServerLevel level) boatPoof(level);
        }
        allay.setBobber(null);
        allay.setBobberBiting(false);
        nibble = 0;
        timeUntilLured = 0;
        timeUntilHooked = 0;
    }

    private void boatPoof(ServerLevel level) {
        double x = allay.getX();
        double y = allay.getY();
        double z = allay.getZ();
        level.sendParticles(ParticleTypes.POOF, x, y + 0.1D, z, 12, 0.3D, 0.1D, 0.3D, 0.02D);
        level.sendParticles(ParticleTypes.SPLASH, x, y, z, 10, 0.35D, 0.0D, 0.35D, 0.0D);
        level.playSound(null, x, y, z, SoundEvents.GENERIC_SPLASH, SoundSource.NEUTRAL, 0.3F, 1.5F);
    }

    private void startPhase(Phase phase) {
        // phaseTicks is set to 0 here and raised to 1 at the start of the next work tick.
        this.phase = phase;
        phaseTicks = 0;
    }

    private Vec3 bobberCenter() {
        return Vec3.atBottomCenterOf(water).add(0.0, 0.8, 0.0);
    }

    // --- the water -------------------------------------------------------------

    /**
     * Picks water in the work zone, away from crewmates' bobbers and preferring open water,
     * and a spot to cast into it from.
     */
    private boolean pickSpot(ServerLevel level) {
        BlockPos centre = workCenter();
        List<BlockPos> crewBobbers = new ArrayList<>();
        for (FisherJob mate : crewmates(FisherJob.class)) {
            if (mate.water != null) crewBobbers.add(mate.water);
        }
        List<BlockPos> open = new ArrayList<>();
        List<BlockPos> other = new ArrayList<>();
        // The scan box reaches FISHING_DEPTH below and 4 above the centre. inWorkZone then narrows
        // it.
        for (BlockPos scanned : BlockPos.betweenClosed(centre.offset(-workRadius(), -FISHING_DEPTH, -workRadius()),
                centre.offset(workRadius(), WORK_HEIGHT, workRadius()))) {
            if (inWorkZone(centre, scanned, FISHING_DEPTH) && level.isLoaded(scanned) && isFishable(level, scanned)
                    && !isSkipped(scanned) && !isNearCrew(scanned, crewBobbers)) {
                (isOpenWater(level, scanned) ? open : other).add(scanned.immutable());
            }
        }
        if (open.isEmpty() && other.isEmpty()) return false;

        RandomSource random = allay.getRandom();
        for (int i = 0; i < SPOT_TRIES; i++) {
            // Open water is taken 70% of the time when both kinds exist, and always when it is the
            // only kind.
            boolean pickOpen = !open.isEmpty() && (other.isEmpty() || random.nextFloat() < OPEN_WATER_CHANCE);
            List<BlockPos> pool = pickOpen ? open : other;
            BlockPos candidate = pool.get(random.nextInt(pool.size()));
            Hover hover = hoverSpot(level, candidate);
            if (hover != null) {
                water = candidate;
                spot = hover.pos();
                spotInBoat = hover.boat();
                // Resetting phaseTicks here restarts the 300-tick travel limit for the new spot.
                startPhase(Phase.GOING);
                return true;
            }
            // No place to cast from: drop this water and try another.
            pool.remove(candidate);
            if (open.isEmpty() && other.isEmpty()) break;
        }
        return false;
    }

    private static boolean isNearCrew(BlockPos pos, List<BlockPos> crewBobbers) {
        for (BlockPos other : crewBobbers) {
            // Spacing is taxicab distance. With a bobber at 0,0,0, a water block at 1,0,1
            // (distance 2) is refused, while one at 2,0,1 (distance 3) is allowed.
            if (other.distManhattan(pos) < CREW_SPACING) return true;
        }
        return false;
    }

    /** Still water source with free air above it. */
    private static boolean isFishable(Level level, BlockPos pos) {
        FluidState fluid = level.getFluidState(pos);
        // An empty collision shape rules out waterlogged blocks that can be stood on. Air above
        // keeps the surface open.
        return fluid.is(FluidTags.WATER) && fluid.isSource()
                && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).isAir();
    }

    private record Hover(Vec3 pos, boolean boat) {}

    /**
     * A spot to cast into the water from, with a clear line to the bobber: a boat seat on other
     * water, ground ashore, or else open air. Regular cast lengths are tried in random order,
     * then the short ones.
     */
    @Nullable
    private Hover hoverSpot(Level level, BlockPos water) {
        // This is the same offset as bobberCenter, but applied to the candidate water rather than
        // to the current one.
        Vec3 bobber = Vec3.atBottomCenterOf(water).add(0.0, 0.8, 0.0);
        RandomSource random = allay.getRandom();
        List<Integer> distances = new ArrayList<>();
        // Regular lengths 4 to 7 are shuffled, then 3 and 2 are appended in that order. The first
        // length that has any usable column wins, even if a later length would offer shore.
        for (int distance = MIN_CAST; distance <= MAX_CAST; distance++) distances.add(distance);
        Util.shuffle(distances, random);
        for (int distance : SHORT_CASTS) distances.add(distance);

        for (int distance : distances) {
            List<Vec3> shore = new ArrayList<>();
            List<Vec3> boat = new ArrayList<>();
            List<Vec3> air = new ArrayList<>();
            for (Direction side : Direction.Plane.HORIZONTAL) {
                for (int sideways = -MAX_SIDEWAYS; sideways <= MAX_SIDEWAYS; sideways++) {
                    // Each length checks 4 sides times 5 sideways offsets, giving 20 columns.
                    BlockPos column = water.relative(side, distance).relative(side.getClockWise(), sideways);
                    boolean onWater = isFishable(level, column);
                    Vec3 candidate = Vec3.atBottomCenterOf(column)
                            .add(0.0, onWater ? BOAT_SEAT_HEIGHT : HOVER_HEIGHT, 0.0);
                    if (canOccupy(level, candidate) && hasClearLine(level, candidate, bobber)) {
                        if (onWater) {
                            boat.add(candidate);
                        } else if (!level.getBlockState(column).isAir() && level.getFluidState(column).isEmpty()) {
                            shore.add(candidate);
                        } else {
                            air.add(candidate);
                        }
                    }
                }
            }
            // A boat is taken whenever there is no shore, and otherwise 35% of the time.
            if (!boat.isEmpty() && (shore.isEmpty() || random.nextFloat() < BOAT_CHANCE)) {
                return new Hover(boat.get(random.nextInt(boat.size())), true);
            }
            if (!shore.isEmpty()) return new Hover(shore.get(random.nextInt(shore.size())), false);
            if (!air.isEmpty()) return new Hover(air.get(random.nextInt(air.size())), false);
        }
        return null;
    }

    private boolean hasClearLine(Level level, Vec3 from, Vec3 to) {
        Vec3 eye = from.add(0.0, allay.getBbHeight() * 0.6, 0.0);
        // The line aims 0.3 above the bobber, which is 1.1 above the floor of the water block.
        Vec3 aboveBobber = to.add(0.0, 0.3, 0.0);
        // Fluids are ignored, so a line passing over or through water still counts as clear. Only
        // colliding blocks can block it.
        return level.clip(new ClipContext(eye, aboveBobber, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, allay))
                .getType() == HitResult.Type.MISS;
    }

    /**
     * Open water as the vanilla bobber sees it: 5x5 layers from one below to two above, each
     * wholly water or wholly air, with no water over air.
     */
    private static boolean isOpenWater(Level level, BlockPos pos) {
        // The layers run upward from dy -1 to 2. Starting from INVALID means the bottom layer must
        // be all water, since an air layer there fails. After that, water may only be followed by
        // more water or by air, and once air is reached every layer above must be air too. For
        // example, water, water, air, air passes, while water, air, water fails as water over air.
        OpenWater previous = OpenWater.INVALID;
        for (int dy = -1; dy <= 2; dy++) {
            OpenWater layer = null;
            for (BlockPos scanned : BlockPos.betweenClosed(pos.offset(-2, dy, -2), pos.offset(2, dy, 2))) {
                // A 5x5 layer always holds at least one block, so the layer never stays null. One
                // block that differs from the rest makes the whole layer INVALID.
                OpenWater type = openWaterType(level, scanned);
                if (layer == null) {
                    layer = type;
                } else if (layer != type) {
                    layer = OpenWater.INVALID;
                }
            }
            switch (layer) {
                case ABOVE_WATER -> {
                    if (previous == OpenWater.INVALID) return false;
                }
                case INSIDE_WATER -> {
                    if (previous == OpenWater.ABOVE_WATER) return false;
                }
                default -> {
                    return false;
                }
            }
            previous = layer;
        }
        return true;
    }

    private enum OpenWater { ABOVE_WATER, INSIDE_WATER, INVALID }

    private static OpenWater openWaterType(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Lily pads count as air here. Any other non-air block only counts as water when it is a
        // source with no collision shape.
        if (!state.isAir() && !state.is(Blocks.LILY_PAD)) {
            FluidState fluid = state.getFluidState();
            return fluid.is(FluidTags.WATER) && fluid.isSource() && state.getCollisionShape(level, pos).isEmpty()
                    ? OpenWater.INSIDE_WATER : OpenWater.INVALID;
        }
        return OpenWater.ABOVE_WATER;
    }

}
