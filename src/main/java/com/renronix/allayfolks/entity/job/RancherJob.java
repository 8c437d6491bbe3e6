package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

public class RancherJob extends AllayJob {
    /** How often to look for work, in ticks. */
    private static final int SEARCH_TICKS = 40;
    /** How close she must get to the work spot before she stops flying there. */
    private static final double REACH = 1.6;
    /** Within this distance of the work spot she counts as settled. */
    private static final double SETTLED = 0.2;
    /** Ticks she waits to settle before starting anyway. */
    private static final int SETTLE_TICKS = 20;

    /** Allay feeds hover this far below the cow's eyes, mouth to nose. */
    private static final double FEED_BELOW = 0.5;

    /** Where the allay hovers to milk. */
    private static final double MILK_HOVER = 0.1;

    /** A hair above the egg. */
    private static final double EGG_HOVER = 0.3;

    /** Where the allay hovers beside the culled mob. */
    private static final double CULL_HOVER = 0.55;

    private enum Stage { IDLE, FETCH, TO_ANIMAL, AT_ANIMAL }

    private enum Task {
        /** Take the egg in hand. */
        EGGS,
        /** Pull a sword onto her arm, kill the beast, carry the drops home, wear the sword out. */
        CULL,
        /** Milk in her bucket from the chest. */
        MILK,
        /** Pull two of the same feed from the chest to her arm, then feed a pair at a time. */
        BREED
    }

    public static final int FEED_TICKS = JobPace.RANCHER.t(44);

    private static final int[] FEED_BITE_TICKS = JobPace.RANCHER.t(29, 34, 39);

    /** One finishing clip, its length, and the tick its result lands. */
    record Finish(String anim, int ticks, int moment) {
        /**
         * The tick counts in the tables are given before pacing. Both are paced here, so they
         * compare directly with workTick.
         */
        Finish {
            ticks = JobPace.RANCHER.t(ticks);
            moment = JobPace.RANCHER.t(moment);
        }
    }

    private static final Finish[] FEED_FINISHES = {
            new Finish("ranch_feed_end", 32, 3),
            new Finish("ranch_feed_lick", 42, 3),
            new Finish("ranch_feed_tug", 48, 21),
            new Finish("ranch_feed_nuzzle", 36, 3)
    };

    /** Longest feeding of one animal, end clip included. */
    public static final int FEED_MOST_TICKS = FEED_TICKS + JobPace.RANCHER.t(48);

    private static final int MILK_START_TICKS = JobPace.RANCHER.t(52);
    private static final int MILK_LOOP_TICKS = JobPace.RANCHER.t(40);

    private static final Finish[] MILK_FINISHES = {
            new Finish("ranch_milk_end", 36, 8),
            new Finish("ranch_milk_lean", 46, 11),
            new Finish("ranch_milk_moo", 40, 23),
            new Finish("ranch_milk_splash", 46, 34)
    };

    public static final int EGG_TICKS = JobPace.RANCHER.t(48);
    private static final int EGG_TAKE_TICK = JobPace.RANCHER.t(36);

    private static final Finish[] EGG_FINISHES = {
            new Finish("ranch_egg_end", 36, 0),
            new Finish("ranch_egg_juggle", 48, 0),
            new Finish("ranch_egg_bow", 44, 0)
    };

    public static final int CULL_TICKS = JobPace.RANCHER.t(32);
    /** The tick the blow lands. */
    private static final int CULL_HIT_TICK = JobPace.RANCHER.t(19);

    private static final double B = 45.714285714285715;

    /** How far ahead of a caught animal to hover when feeding. */
    private static final double FEED_AHEAD = 0.525;

    /** How far beside and behind a milked animal to hover, per unit of its width. */
    private static final double MILK_ACROSS = 0.6124999999999999;
    private static final double MILK_BACK = 0.07875;

    /** How far beside a culled mob to hover, per unit of its width. */
    private static final double CULL_ACROSS = 0.590625;

    /** Just back from an egg, over its middle. */
    private static final double EGG_BACK = 0.0875;

    /** Every clip the rancher brings out, so a change of task can always put the last one away. */
    public static final String[] ONCE_ANIMATIONS = {
            "ranch_feed", "ranch_feed_end", "ranch_feed_lick", "ranch_feed_tug", "ranch_feed_nuzzle",
            "ranch_milk_start", "ranch_milk_end", "ranch_milk_lean", "ranch_milk_moo", "ranch_milk_splash",
            "ranch_egg", "ranch_egg_end", "ranch_egg_juggle", "ranch_egg_bow", "ranch_cull"
    };

    /** How long a cow counts as milked. */
    private static final long MILK_COOLDOWN_TICKS = 6000L;

    private static final Predicate<ItemStack> BUCKET = s -> s.is(Items.BUCKET);
    /**
     * A worn-out sword is never fetched or counted.
     */
    private static final Predicate<ItemStack> SWORD =
            s -> s.is(ItemTags.SWORDS) && !isWornOut(s);

    private RancherJob.Stage stage = RancherJob.Stage.IDLE;
    private RancherJob.Task task = RancherJob.Task.EGGS;
    /** The animal being worked or the egg being taken. */
    @Nullable
    private Entity target;
    @Nullable
    private Animal partner;
    private List<AllayJob.Want> wants = List.of();
    private int stageTicks;
    /** Ticks spent at the work spot; -1 until she has settled there. */
    private int workTick = -1;
    /** Which way the cow faces while she works (degrees), and whether the allay stands on its right or its left. */
    private float facing;
    /**
     * Always +1 or -1, as set by nearerSide.
     */
    private int side = 1;
    /** Set once the result has landed, after which the target may be gone. */
    private boolean done;
    /** The beat this job is playing, fixed before either clip starts so the job cannot disagree with it. */
    @Nullable
    private RancherJob.Finish finish;
    /** Where an animal is being held, fixed when she first gets near it. */
    @Nullable
    private Vec3 heldAt;
    private float heldYaw;

    /** How close she has to be before an animal is held. */
    private static final double HOLD_FROM = 4.0;

    /** How long, in ticks, an animal she let go still counts as hers. */
    private static final int UNPUSHED_AFTER = 60;

    @Nullable
    private Entity lastHeld;
    private int lastHeldTick;

    /** What the finished work yields, carried home once the job ends. */
    private List<ItemStack> pending = List.of();
    private int searchCooldown;

    private final Map<UUID, Long> milked = new HashMap<>();

    private final Map<UUID, Long> fed = new HashMap<>();
    private static final long FED_COOLDOWN_TICKS = 6000L;

    /** Targets she could not reach, and until when each is skipped. */
    private final Map<UUID, Long> unreachable = new HashMap<>();
    private static final long UNREACHABLE_TICKS = 600L;

    private final RancherSettings settings = new RancherSettings();

    public RancherJob(AbstractModAllay allay) {
        super(allay);
    }

    /** The herd size wanted for this kind of animal; zero or less means it is left alone. */
    private int herdSize(EntityType<?> type) {
        return settings.herdOf(type);
    }

    public static boolean isRancherTool(ItemStack tool) {
        return tool.is(Items.LEAD);
    }

    @Override
    public boolean isTool(ItemStack tool) {
        return isRancherTool(tool);
    }

    /** The animals she is working on, or has just let go of. */
    @Override
    public boolean worksOn(Entity e) {
        // An animal she let go stays hers for UNPUSHED_AFTER ticks after the last hold.
        return e != null && (e == target || e == partner
                || (e == lastHeld && allay.tickCount - lastHeldTick < UNPUSHED_AFTER));
    }

    @Override
    public RancherSettings settings() {
        return settings;
    }

    @Override
    public String id() {
        return "rancher";
    }

    @Override
    @Nullable
    protected String takeLoadAnimation() {
        return null;
    }

    @Override
    protected String saveTag() {
        return "Rancher";
    }

    @Override
    protected void resetWork() {
        stage = RancherJob.Stage.IDLE;
        target = null;
        partner = null;
        wants = List.of();
        stageTicks = 0;
        workTick = -1;
        done = false;
        finish = null;
        heldAt = null;
        allay.setPouring(AbstractModAllay.POURING_NOT);
        allay.setSmeltItem(ItemStack.EMPTY);
        // pending is emptied before takeLoad, so the load is handed over once.
        if (!pending.isEmpty()) {
            List<ItemStack> load = pending;
            pending = List.of();
            takeLoad(load);
        }
    }

    /** Drops the work and brings back whatever supplies she carries. */
    private void giveUp() {
        resetWork();
        returnSupplies();
    }

    @Override
    protected void saveWork(CompoundTag tag) {
        // Empty maps are not written. Loading then reads an empty compound and clears the map.
        if (!milked.isEmpty()) {
            CompoundTag map = new CompoundTag();
            milked.forEach((id, until) -> map.putLong(id.toString(), until));
            tag.put("Milked", map);
        }

        if (!fed.isEmpty()) {
            CompoundTag map = new CompoundTag();
            fed.forEach((id, until) -> map.putLong(id.toString(), until));
            tag.put("Fed", map);
        }
    }

    @Override
    protected void loadWork(CompoundTag tag) {
        readTimes(tag.getCompoundOrEmpty("Milked"), milked);
        readTimes(tag.getCompoundOrEmpty("Fed"), fed);
    }

    private static void readTimes(CompoundTag tag, Map<UUID, Long> into) {
        into.clear();
        for (String key : tag.keySet()) {
            try {
                // Keys that are not UUIDs are skipped. A key with no long value reads as 0.
                into.put(UUID.fromString(key), tag.getLongOr(key, 0L));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    protected boolean tickWork(ServerLevel level) {
        if (!holdsTool()) {
            giveUp();
            return false;
        }

        // The cooldown runs down in every stage, but only an idle search waits on it, once per
        // SEARCH_TICKS.
        if (searchCooldown > 0) searchCooldown--;

        if (stage == RancherJob.Stage.IDLE) {
            if (searchCooldown > 0) return false;
            searchCooldown = SEARCH_TICKS;
            if (!hasChestWithRoom(level) || !pickWork(level)) return false;
        }

        // Until the result has landed, the target must still be alive, in the zone and wanted.
        if (!done && (target == null || !target.isAlive() || !isInMyWorkZone(target.blockPosition(), 4)
                || (target instanceof Animal a && herdSize(a.getType()) <= 0)
                || task == RancherJob.Task.CULL && !settings.isOn(RancherSettings.CULL))) {
            // Once done is set, a culled animal is dead and a taken egg is discarded, so the
            // target check is skipped from then on.
            giveUp();
            return false;
        }

        switch (stage) {
            case FETCH -> {
                AllayJob.Fetch fetch = fetch(level, wants);
                if (fetch == AllayJob.Fetch.FAILED) {
                    giveUp();
                    return false;
                }

                if (fetch == AllayJob.Fetch.DONE) {
                    stage = RancherJob.Stage.TO_ANIMAL;
                    stageTicks = 0;
                }

                return true;
            }

            case TO_ANIMAL -> {
                // After 300 ticks without reaching it, the target is skipped for
                // UNREACHABLE_TICKS.
                if (++stageTicks > GIVE_UP_TICKS) {
                    unreachable.put(target.getUUID(), level.getGameTime() + UNREACHABLE_TICKS);
                    giveUp();
                    return false;
                }

                // The animal is held from 4 blocks out (16 squared), so it stops wandering before
                // she arrives.
                if (target instanceof Animal near && heldAt == null
                        && allay.distanceToSqr(near) < HOLD_FROM * HOLD_FROM) {
                    heldAt = near.position();
                    heldYaw = near.yBodyRot;
                }

                if (heldAt != null && target instanceof Animal held) hold(held, heldYaw);

                // Once held, the yaw is fixed. Until then it is the animal's body yaw; for an egg,
                // it is the bearing from her to it.
                facing = heldAt != null ? heldYaw
                        : target instanceof Animal a ? a.yBodyRot
                        : yawOf(target.position().subtract(allay.position()));
                // side is chosen only during the approach. At the animal it stays fixed, so she
                // does not swap flanks mid-clip.
                side = nearerSide();
                Vec3 spot = workSpot();
                allay.getLookControl().setLookAt(target);
                if (allay.position().distanceToSqr(spot) > REACH * REACH) {
                    flyTo(spot);
                    return true;
                }

                stage = RancherJob.Stage.AT_ANIMAL;
                stageTicks = 0;
                workTick = -1;
                // If she reached the spot without passing within HOLD_FROM, the animal is held
                // where it stands now.
                if (heldAt == null && target instanceof Animal a) {
                    heldAt = a.position();
                    heldYaw = a.yBodyRot;
                }

                return true;
            }

            case AT_ANIMAL -> {
                return tickAtAnimal(level);
            }
        }

        return false;
    }

    /** The work proper, once she is at the spot. */
    private boolean tickAtAnimal(ServerLevel level) {
        Vec3 spot = workSpot();
        // The animal stays held until the result lands, or while a clip is still running.
        if (target instanceof Animal a && a.isAlive() && (!done || workTick >= 0)) {
            hold(a, facing);
            a.setYBodyRot(facing);
            // A fed animal looks at her.
            if (task == RancherJob.Task.BREED) {
                a.getLookControl().setLookAt(allay);
            }
        }

        allay.getLookControl().setLookAt(lookPoint());

        // Once the clip runs she turns to face her work.
        if (workTick >= 0) {
            float yaw = workYaw();
            allay.setYRot(yaw);
            allay.setYBodyRot(yaw);
            allay.setYHeadRot(yaw);
        }
        // Far off she flies to the spot; close by she is eased onto it.
        if (allay.position().distanceToSqr(spot) > 1.0) {
            flyTo(spot);
        } else {
            allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            allay.getNavigation().stop();
            allay.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z, WORK_SPEED);
            Vec3 fix = spot.subtract(allay.position());
            // Each tick closes this share of the gap: 60% while working, 30% while settling.
            allay.setDeltaMovement(fix.scale(workTick >= 0 ? 0.6 : 0.3));
        }

        stageTicks++;
        if (workTick < 0) {
            // Drifted too far from the spot before starting: fly back to it.
            if (allay.position().distanceToSqr(spot) > REACH * REACH * 2) {
                // The limit is twice REACH squared, about 5.12, so she is sent back to approach
                // only after drifting well past where approach had stopped.
                stage = RancherJob.Stage.TO_ANIMAL;
                stageTicks = 0;
                return true;
            }

            // She starts once within SETTLED, 0.2 blocks, or after SETTLE_TICKS of waiting,
            // whichever comes first.
            if (allay.position().distanceToSqr(spot) > SETTLED * SETTLED && stageTicks < SETTLE_TICKS) {
                return true;
            }

            workTick = 0;
            allay.setPouring(5);
            // She shows the food she is about to feed.
            if (task == RancherJob.Task.BREED && target instanceof Animal a) {
                allay.setSmeltItem(peekSupply(a::isFood));
            }

            allay.triggerAnim("ranch_once", switch (task) {
                case MILK -> "ranch_milk_start";
                case BREED -> "ranch_feed";
                case EGGS -> "ranch_egg";
                case CULL -> "ranch_cull";
            });
        }

        // t is the tick before the increment, so the first working tick is 0.
        int t = workTick++;
        switch (task) {
            case EGGS -> {
                // Every egg near the target is picked up at once.
                if (t == EGG_TAKE_TICK) {
                    List<ItemStack> found = new ArrayList<>();
                    for (ItemEntity egg : level.getEntitiesOfClass(ItemEntity.class,
                            target.getBoundingBox().inflate(1.5), RancherJob::isEgg)) {
                        found.add(egg.getItem().copy());
                        egg.discard();
                    }

                    pending = found;
                    done = true;
                }

                // The egg is taken at EGG_TAKE_TICK, before EGG_TICKS, where the finish lines up.
                // The job ends once the finish has fully played.
                if (startFinish(t, EGG_TICKS, EGG_FINISHES) >= finish.ticks()) finishWithPending();
            }

            case CULL -> {
                if (t == CULL_HIT_TICK && !cull(level)) {
                    giveUp();
                    return false;
                }

                // Culling has no finishing clip. The job ends when the cull clip does.
                if (t >= CULL_TICKS) finishWithPending();
            }

            case MILK -> {
                if (t == MILK_START_TICKS) allay.setPouring(4);
                // The drip plays every 5 ticks inside the loop, at offsets 3, 8, 13 and so on,
                // never on its first or last tick.
                if (t > MILK_START_TICKS && t < MILK_START_TICKS + MILK_LOOP_TICKS
                        && (t - MILK_START_TICKS) % 5 == 3) {
                    level.playSound(null, target.blockPosition(),
                            SoundEvents.POINTED_DRIPSTONE_DRIP_WATER_INTO_CAULDRON,
                            SoundSource.NEUTRAL, 0.4f, 1.4f);
                }

                if (t == MILK_START_TICKS + MILK_LOOP_TICKS) {
                    allay.setPouring(5);
                }

                int f = startFinish(t, MILK_START_TICKS + MILK_LOOP_TICKS, MILK_FINISHES);
                if (f == finish.moment()) {
                    // Counted as milked even if the bucket turns out to be missing.
                    milked.put(target.getUUID(), level.getGameTime());
                    if (!hasSupply(BUCKET)) {
                        giveUp();
                        return false;
                    }

                    ItemStack milk = target instanceof Animal a
                            ? LivestockDetection.milk(level, a) : ItemStack.EMPTY;
                    // The milk is drawn before the bucket is spent, so a cow that yields nothing
                    // costs no bucket.
                    if (milk.isEmpty() || useSupply(BUCKET, 1).isEmpty()) {
                        giveUp();
                        return false;
                    }

                    pending = List.of(milk);
                    done = true;
                }

                if (f >= finish.ticks()) finishWithPending();
            }

            case BREED -> {
                for (int biteAt : FEED_BITE_TICKS) {
                    if (t == biteAt) {
                        level.playSound(null, target.blockPosition(),
                                net.minecraft.sounds.SoundEvents.GENERIC_EAT.value(),
                                SoundSource.NEUTRAL, 0.5f, 1.2f);
                    }
                }

                int f = startFinish(t, FEED_TICKS, FEED_FINISHES);
                if (f == finish.moment()) {
                    level.playSound(null, target.blockPosition(),
                            net.minecraft.sounds.SoundEvents.GENERIC_EAT.value(),
                            SoundSource.NEUTRAL, 0.6f, 1.0f);
                }

                if (f >= finish.ticks()) finishFeeding(level);
            }
        }

        return true;
    }

    /** Chooses the beat once, for the job and the clip together. Each is lined up to its tick. */
    private int startFinish(int t, int lineUp, RancherJob.Finish[] finishes) {
        // The beat is drawn on the first tick of work, when t is 0, so finish is set before any
        // caller reads ticks() or moment().
        if (finish == null) finish = finishes[allay.getRandom().nextInt(finishes.length)];
        if (t == lineUp) allay.triggerAnim("ranch_once", finish.anim());
        // Ticks since the finishing clip began. This is negative until then, so a moment of 0 only
        // matches on the line-up tick.
        return t - lineUp;
    }

    private void finishWithPending() {
        // The load is lifted out before giveUp, so resetWork does not hand it over ahead of the
        // supplies. The supplies go back first, then the loot.
        List<ItemStack> loot = pending;
        pending = List.of();
        giveUp();
        takeLoad(loot);
    }

    /** The hit that lands it: the sword is used and the animal is killed, its drops gathered. */
    private boolean cull(ServerLevel level) {
        // The sword is drawn from her supplies before anything else. Without one the cull returns
        // false and the caller gives up.
        ItemStack taken = useSupply(SWORD, 1);
        Animal a = (Animal) target;
        if (taken.isEmpty()) return false;

        level.playSound(null, a.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.NEUTRAL, 0.5f, 1.2f);
        net.minecraft.world.phys.AABB area = a.getBoundingBox().inflate(1.5);
        // Items already lying around are left alone; only the new drops are gathered.
        java.util.Set<ItemEntity> before = new java.util.HashSet<>(level.getEntitiesOfClass(ItemEntity.class, area.inflate(0.5)));
        // Float.MAX_VALUE damage kills in the one blow.
        a.hurt(level.damageSources().mobAttack(allay), Float.MAX_VALUE);

        List<ItemStack> loot = new ArrayList<>();
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, area.inflate(0.5),
                drop -> !before.contains(drop))) {
            loot.add(item.getItem().copy());
            item.discard();
        }

        wear(level, allay, taken);
        // The sword goes home with the drops unless it broke.
        if (!taken.isEmpty()) loot.add(taken);

        pending = loot;
        done = true;
        return true;
    }

    /** Feeds the animal and, if there is a partner still to feed, moves on to it. */
    private void finishFeeding(ServerLevel level) {
        Animal me = (Animal) target;
        if (canBreed(me) && !useSupply(me::isFood, 1).isEmpty()) {
            // No player is credited with the breeding.
            me.setInLove(null);
            fed.put(me.getUUID(), level.getGameTime());
            // partner is cleared when she moves on, so this counts once per pair, on the second
            // animal fed.
            if (partner == null) {
                AllayUnlocks.count(allay, "animals_bred", 1);
            }
        }

        // The same task repeats on the partner. finish is cleared so a fresh beat is drawn, and
        // the hold point is cleared so it is fixed anew.
        if (partner != null && partner.isAlive() && canBreed(partner) && hasSupply(partner::isFood)) {
            target = partner;
            heldAt = null;
            partner = null;
            stage = RancherJob.Stage.TO_ANIMAL;
            stageTicks = 0;
            workTick = -1;
            finish = null;
            allay.setPouring(AbstractModAllay.POURING_NOT);
            allay.setSmeltItem(ItemStack.EMPTY);
        } else {
            giveUp();
        }
    }

    private static float yawOf(Vec3 d) {
        // Yaw 0 faces +z. A direction of (-1,0,0) gives 90.
        return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    /** Which way she faces while she works: toward the animal, from its front when feeding, from its flank otherwise. */
    private float workYaw() {
        if (!(target instanceof Animal a)) return facing;
        if (task == RancherJob.Task.BREED) return facing + 180f;
        Vec3 f = forward();
        // This points opposite to workSpot's beside vector, from her spot back toward the animal,
        // so she faces its flank.
        return yawOf(new Vec3(f.z, 0, -f.x).scale(side));
    }

    /** The cow's facing as a horizontal direction. */
    private Vec3 forward() {
        double r = Math.toRadians(facing);
        // This is the inverse of yawOf: facing 0 gives (0,0,1).
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** Which side of the animal she is nearer to: +1 or -1. */
    private int nearerSide() {
        Vec3 f = forward();
        Vec3 to = allay.position().subtract(target.position());
        // This uses the same perpendicular as workSpot's beside vector, so the spot lands on the
        // flank she is already nearer. A tie counts as +1. With facing 0, f is (0,0,1), and she
        // gets +1 whenever she is at or west of the animal (to.x <= 0).
        return (-f.z * to.x + f.x * to.z) >= 0 ? 1 : -1;
    }

    /** Stops the animal walking on, puts it where she met it, and turns it to the given yaw. */
    private void hold(Animal a, float yaw) {
        lastHeld = a;
        lastHeldTick = allay.tickCount;
        a.getNavigation().stop();
        if (heldAt != null) {
            // Only x and z are pinned. Its height and vertical speed are left alone, so it still
            // falls or steps.
            a.setPos(heldAt.x, a.getY(), heldAt.z);
            a.setDeltaMovement(0, a.getDeltaMovement().y, 0);
        }
        a.setYRot(yaw);
        a.setYBodyRot(yaw);
        a.setYHeadRot(yaw);
    }

    /** Where she hovers: beside the animal or in front of it to feed, scaled by its width, or just back from an egg. */
    private Vec3 workSpot() {
        Vec3 f = forward();
        if (target instanceof Animal a) {
            Vec3 beside = new Vec3(-f.z, 0, f.x).scale(side);
            // An animal 0.9 wide gets k = 1 and the offsets exactly as set. One 1.8 wide gets k =
            // 2 and twice the distance.
            double k = a.getBbWidth() / 0.9;
            return switch (task) {
                case MILK -> a.position().add(beside.scale(MILK_ACROSS * k)).subtract(f.scale(MILK_BACK * k))
                        .add(0, MILK_HOVER, 0);
                // With k = 1 she hovers 0.525 + 0.875 = 1.4 ahead, half a block below its eyes but
                // never lower than 0.05.
                case BREED -> a.position().add(f.scale(FEED_AHEAD + 7.0 / 8.0 * k))
                        .add(0, Math.max(0.05, a.getEyeHeight() - FEED_BELOW), 0);
                default -> a.position().add(beside.scale(CULL_ACROSS * k)).add(0, CULL_HOVER, 0);
            };
        }

        // Here facing was taken from her toward the egg, so backing off along it keeps her on her
        // own side.
        return target.position().subtract(f.scale(EGG_BACK)).add(0, EGG_HOVER, 0);
    }

    /** Where she looks: the animal's eyes when feeding, otherwise ahead along her work yaw. */
    private Vec3 lookPoint() {
        if (!(target instanceof Animal a)) return target.position();
        if (task == RancherJob.Task.BREED) return a.getEyePosition();

        double r = Math.toRadians(workYaw());
        // Three blocks ahead along her work yaw, at eye height.
        return new Vec3(allay.getX() - Math.sin(r) * 3.0, allay.getEyeY(), allay.getZ() + Math.cos(r) * 3.0);
    }

    /** Picks the next work: eggs first, then a cull, then milking, then breeding. */
    private boolean pickWork(ServerLevel level) {
        // Animals and eggs other ranchers are on are skipped.
        Set<UUID> claimed = new HashSet<>();
        for (RancherJob c : crewmates(RancherJob.class)) {
            if (c.target != null) claimed.add(c.target.getUUID());
            if (c.partner != null) claimed.add(c.partner.getUUID());
        }

        // So are targets she recently failed to reach.
        long now = level.getGameTime();
        // Expired skips are dropped before they are added to claimed.
        unreachable.values().removeIf(until -> until < now);
        claimed.addAll(unreachable.keySet());

        // The area is workRadius across and 4 blocks up and down. Each hit is still checked
        // against the zone.
        AABB barn = new AABB(workCenter()).inflate(workRadius(), WORK_HEIGHT, workRadius());
        ItemEntity egg = nearest(level.getEntitiesOfClass(ItemEntity.class, barn,
                e -> isEgg(e) && !claimed.contains(e.getUUID()) && isInMyWorkZone(e.blockPosition(), 4)));
        if (egg != null) {
            return begin(RancherJob.Task.EGGS, egg, null, List.of());
        }

        List<Animal> livestock = level.getEntitiesOfClass(Animal.class, barn,
                a -> a.isAlive() && LivestockDetection.isLivestock(a) && herdSize(a.getType()) > 0
                        && isInMyWorkZone(a.blockPosition(), 4));

        Map<EntityType<?>, List<Animal>> herds = new HashMap<>();
        // Each list holds at least one animal, so get(0) below always exists.
        for (Animal a : livestock) herds.computeIfAbsent(a.getType(), t -> new ArrayList<>()).add(a);

        // Culling only trims herds whose adults exceed half the wanted size, and never below two.
        if (settings.isOn(RancherSettings.CULL) && countInChest(level, SWORD) > 0) {
            for (List<Animal> herd : herds.values()) {
                List<Animal> grown = herd.stream().filter(a -> !a.isBaby()).toList();
                // A wanted herd of 10 culls only above 5 adults. A wanted herd of 3 culls only
                // above 2.
                if (grown.size() <= java.lang.Math.max(2, herdSize(herd.get(0).getType()) / 2)) {
                    continue;
                }

                // Named, leashed and ridden animals are never culled.
                Animal pick = nearest(grown.stream().filter(a -> !a.hasCustomName() && !a.isLeashed()
                        && !a.isVehicle() && !claimed.contains(a.getUUID())).toList());

                if (pick != null) {
                    return begin(RancherJob.Task.CULL, pick, null, List.of(new AllayJob.Want(SWORD, 1)));
                }
            }
        }

        // Milk the nearest grown animal that gives milk and was not milked recently.
        if (countInChest(level, BUCKET) > 0) {
            // The stored value is the game time of milking. Entries older than the cooldown are
            // dropped.
            milked.values().removeIf(done -> now - done > MILK_COOLDOWN_TICKS);
            Animal cow = nearest(livestock.stream()
                    .filter(a -> !LivestockDetection.milkOf(a).isEmpty() && !a.isBaby()
                            && !milked.containsKey(a.getUUID()) && !claimed.contains(a.getUUID())).toList());
            if (cow != null) {
                return begin(RancherJob.Task.MILK, cow, null, List.of(new AllayJob.Want(BUCKET, 1)));
            }
        }

        long now2 = level.getGameTime();
        // As with milking, each entry holds the game time of feeding.
        fed.values().removeIf(done -> now2 - done > FED_COOLDOWN_TICKS);
        for (List<Animal> herd : herds.values()) {
            // Babies count toward the herd, so breeding stops once the herd including young
            // reaches the wanted size.
            if (herd.size() >= herdSize(herd.get(0).getType())) continue;
            List<Animal> eligible = herd.stream()
                    .filter(a -> canBreed(a) && !fed.containsKey(a.getUUID())
                            && !claimed.contains(a.getUUID())).toList();
            if (eligible.size() < 2) continue;

            Animal first = nearest(eligible);
            // Both animals of the pair are fed the same item.
            ItemStack supply = firstInChest(level, first::isFood);
            if (supply.isEmpty()) continue;
            // A single-count copy, used both to match the partner's food and to ask for two of the
            // same item.
            ItemStack food = supply.copyWithCount(1);

            // The partner is the eligible animal nearest the first that eats the same food.
            Animal second = null;
            double best = Double.MAX_VALUE;
            for (Animal a : eligible) {
                if (a != first && a.isFood(food) && a.distanceToSqr(first) < best) {
                    best = a.distanceToSqr(first);
                    second = a;
                }
            }

            // Two are needed, one per animal of the pair.
            if (second != null && countInChest(level, s -> ItemStack.isSameItemSameComponents(s, food)) >= 2) {
                return begin(RancherJob.Task.BREED, first, second,
                        List.of(new AllayJob.Want(s -> ItemStack.isSameItemSameComponents(s, food), 2)));
            }
        }

        return false;
    }

    private boolean begin(RancherJob.Task newTask, Entity newTarget, @Nullable Animal newPartner,
            List<AllayJob.Want> newWants) {
        // The air just above the target must be reachable.
        if (!canFlyTo(newTarget.position().add(0, newTarget.getBbHeight() + 0.3, 0))) {
            unreachable.put(newTarget.getUUID(), allay.level().getGameTime() + UNREACHABLE_TICKS);
            // The search runs again on the next tick rather than after SEARCH_TICKS, now skipping
            // this target.
            searchCooldown = 0;
            return false;
        }

        task = newTask;
        target = newTarget;
        heldAt = null;
        partner = newPartner;
        wants = newWants;
        // With nothing to fetch, as for eggs, she flies straight to the target.
        stage = newWants.isEmpty() ? RancherJob.Stage.TO_ANIMAL : RancherJob.Stage.FETCH;
        stageTicks = 0;
        return true;
    }

    @Nullable
    private <T extends Entity> T nearest(List<T> entities) {
        T best = null;
        double bestDist = Double.MAX_VALUE;
        for (T e : entities) {
            double d = allay.distanceToSqr(e);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    private static boolean canBreed(Animal a) {
        // Age zero: grown, and not waiting out a breeding cooldown.
        return !a.isBaby() && a.getAge() == 0 && a.canFallInLove();
    }

    private static boolean isEgg(ItemEntity e) {
        return e.isAlive() && e.getItem().is(Tags.Items.EGGS);
    }
}
