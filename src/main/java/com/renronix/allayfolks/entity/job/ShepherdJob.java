package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shepherd: with shears (or any tool that can shear) the allay finds a ready animal in its work
 * zone, hovers above it and holds it still, snips, then plays one of several finishes during
 * which the fleece comes off. The drops are handed over when the finish ends. Other shearable
 * kinds are handled through {@link ShearDetection}.
 */
public class ShepherdJob extends AllayJob {

    /** Base shearing ticks at tool speed 1; faster tools take less (see {@link #shearTicks()}). */
    private static final int SHEAR_TICKS = JobPace.SHEPHERD.t(60);
    /** Floor, so Efficiency can only shorten the shearing, never erase it. */
    private static final int MIN_SHEAR_TICKS = JobPace.SHEPHERD.t(8);
    /** One snip cycle, in ticks. */
    private static final int SNIP_INTERVAL_TICKS = JobPace.SHEPHERD.t(10);
    /** The tick within each snip cycle at which the snip is heard. */
    private static final int SNIP_CLOSE_TICK = JobPace.SHEPHERD.t(2);

    /** Length of the opening animation before the cuts start; it plays only once per target. */
    public static final int START_TICKS = JobPace.SHEPHERD.t(56);

    /** A finishing animation and its length in ticks. */
    record Finish(String anim, int ticks) {
        /** Scales the design ticks to the job's pace. */
        Finish {
            // Each entry in FINISHES is written in design ticks and rescaled here, so the 36 in
            // SHORTEST_AFTER_FLEECE must stay equal to the shortest design length in FINISHES
            // ("shear_done").
            ticks = JobPace.SHEPHERD.t(ticks);
        }
    }

    /** The finishes; one is picked at random for each sheared animal. */
    private static final Finish[] FINISHES = {
            new Finish("shear_done", 36),
            new Finish("shear_flop", 51),
            new Finish("shear_cloud", 54),
            new Finish("shear_juggle", 44),
    };

    /** The finish tick at which the fleece actually comes off. */
    public static final int FLEECE_OFF_TICK = JobPace.SHEPHERD.t(6);
    /** Ticks the shortest finish still runs after the fleece has come off. */
    public static final int SHORTEST_AFTER_FLEECE =
            JobPace.SHEPHERD.t(36) - FLEECE_OFF_TICK;

    /** Every animation that plays once: the opening and the four finishes. */
    public static final String[] ONCE_ANIMATIONS =
            {"shear_start", "shear_done", "shear_flop", "shear_cloud", "shear_juggle"};

    /** Re-scan for a shearable interval (~2s). */
    private static final int SEARCH_TICKS = 40;

    /** After a finish, the wool colour stays on the smelt slot this long, then the slot is cleared
     *  if nothing else was put there meanwhile. */
    private static final int COLOUR_KEPT_TICKS = 10;
    /** What the colour beat left on the smelt slot, and when to take it back (null: no beat pending). */
    private @Nullable ItemStack colourKept;
    private int colourUntil;

    /** Within this distance of the spot above the animal, shearing can go on. */
    private static final double SNIP_REACH = 1.6;
    /** How often the unreachable list is cleared, so those animals are tried again. */
    private static final int FORGET_UNREACHABLE_TICKS = 600;

    private int forgetTicks;

    private @Nullable Mob target;

    /** Where the sheep was when we started holding it; it is kept there. */
    private @Nullable Vec3 heldAt;

    /** Its body rotation when we started holding it; reapplied every tick. */
    private float heldYaw;

    /** An animal is only held once the allay is within this distance of it. */
    private static final double HOLD_FROM = 4.0;

    /** How long a let-go animal still counts as worked on (see {@link #worksOn}). */
    private static final int UNPUSHED_AFTER = 60;

    /** The last animal held, and when. */
    private @Nullable Mob lastHeld;

    private int lastHeldTick;

    private int targetTicks;
    private int shearTicks;

    /** Ticks of opening animation for the current animal before the snipping starts. */
    private int startTicks;

    /** The running finish (if any). */
    private @Nullable Finish finish;
    /** The sheep we are finishing (its fleece comes off mid-animation). */
    private @Nullable Mob finishing;
    private int finishTick;
    /** The drops ready, handed over when the finish ends. */
    private java.util.List<ItemStack> fleece = java.util.List.of();

    /** Whether the opening has already been decided for the current target. */
    private boolean patted;

    private int searchCooldown;

    private final java.util.Set<java.util.UUID> unreachable = new java.util.HashSet<>();

    private final ShepherdSettings settings = new ShepherdSettings();

    public ShepherdJob(final AbstractModAllay allay) {
        super(allay);
    }

    public static boolean isShepherdTool(final ItemStack stack) {
        // Shears, or anything that can shear.
        return stack.is(net.minecraft.world.item.Items.SHEARS)
                || stack.canPerformAction(
                        net.neoforged.neoforge.common.ItemAbilities.SHEARS_HARVEST);
    }

    @Override
    public boolean isTool(final ItemStack stack) {
        return isShepherdTool(stack);
    }

    @Override
    public boolean worksOn(final net.minecraft.world.entity.Entity entity) {
        // The target, the animal being finished, and for a short while the last one held.
        return entity != null
                && (entity == target || entity == finishing
                || (entity == lastHeld
                        && allay.tickCount - lastHeldTick < UNPUSHED_AFTER));
    }

    @Override
    public ShepherdSettings settings() {
        return settings;
    }

    @Override
    public String id() {
        return "shepherd";
    }

    @Override
    protected String saveTag() {
        return "Shepherd";
    }

    @Override
    protected void resetWork() {
        target = null;
        heldAt = null;
        shearTicks = 0;
        allay.setShearing(false);
        // A reset during a finish hands over only what was already cut. Before FLEECE_OFF_TICK
        // that is nothing.
        if (finish != null) {
            // Hand over whatever fleece was already cut.
            final java.util.List<ItemStack> carried = fleece;
            finish = null;
            finishing = null;
            fleece = java.util.List.of();
            if (!carried.isEmpty()) {
                takeLoad(carried);
            }
        }
        allay.setSmeltItem(ItemStack.EMPTY);
    }

    /** No extra animation when the load is taken. */
    @Override
    protected String takeLoadAnimation() {
        return null;
    }

    @Override
    protected boolean tickWork(final ServerLevel level) {
        if (!holdsTool()) {
            resetWork();
            return false;
        }
        if (searchCooldown > 0) {
            searchCooldown--;
        }

        // A running finish takes over the tick.
        if (finish != null) {
            return tickFinish(level);
        }

        // An unreachable sheep is tried again, eventually -- the sheep move.
        if (!unreachable.isEmpty() && ++forgetTicks >= FORGET_UNREACHABLE_TICKS) {
            unreachable.clear();
            forgetTicks = 0;
        }

        if (target != null && !canShear(target)) {
            resetWork(); // Sheared already, skipped, or out of the work zone.
        }

        if (target == null) {
            if (searchCooldown > 0) {
                return false;
            }
            searchCooldown = SEARCH_TICKS;
            // Without room for fleece, no target is picked at all; the cooldown still applies.
            if (!hasChestWithRoom(level)) {
                return false; // No room for fleece; stand guard.
            }
            target = findSheep(level);
            if (target == null) {
                return false; // Nothing to shear; stand guard.
            }
            targetTicks = 0;
            shearTicks = 0;
            patted = false;
        }

        // Took too long to get there: leave it for now.
        if (++targetTicks > GIVE_UP_TICKS) {
            unreachable.add(target.getUUID());
            resetWork();
            return false;
        }

        // Once close, the sheep is held where it now stands.
        if (heldAt == null && allay.distanceToSqr(target) < HOLD_FROM * HOLD_FROM) {
            heldAt = target.position();
            heldYaw = target.yBodyRot;
        }
        if (heldAt != null) {
            hold(target);
        }

        // Hover just above the animal.
        final Vec3 above = spotOver(target);
        allay.getLookControl().setLookAt(target);

        // Out of reach, any snipping progress is lost and the opening check reruns on return.
        if (allay.position().distanceToSqr(above) > SNIP_REACH * SNIP_REACH) {
            flyTo(above);
            shearTicks = 0; // Had to close the distance first.
            allay.setShearing(false);
            return true;
        }
        if (!isAt(above)) {
            flyTo(above); // Close, but not at the exact point yet.
            return true;
        }

        // In place: hold the spot and face the work.
        keepOn(above);
        useTool();
        targetTicks = 0;
        // This is zero on first arrival and again whenever the allay was pushed out of reach (see
        // the reset above). patted keeps a return from replaying the opening, but the wool is
        // shown again.
        if (shearTicks == 0) {
            // The opening plays once per target, and only when the shearing is not already short.
            startTicks =
                    (!patted && shearTicks() >= SHEAR_TICKS)
                            ? START_TICKS
                            : 0;
            if (startTicks > 0) {
                allay.triggerAnim("shear_once", "shear_start");
            }
            patted = true;
            // Show the animal's wool on the smelt slot.
            allay.setSmeltItem(woolOf(target, 1));
        }

        // Snipping begins after the opening.
        final boolean cutting = shearTicks >= startTicks;
        allay.setShearing(cutting);
        // A quiet snip once per cycle.
        if (cutting && (shearTicks - startTicks) % SNIP_INTERVAL_TICKS == SNIP_CLOSE_TICK) {
            level.playSound(
                    null,
                    target.blockPosition(),
                    net.minecraft.sounds.SoundEvents.SHEEP_SHEAR,
                    net.minecraft.sounds.SoundSource.NEUTRAL,
                    0.4f,
                    1.6f);
        }
        shearTicks++;

        // The total time in place is the opening plus the snipping.
        if (shearTicks < startTicks + shearTicks()) {
            return true;
        }

        // Done snipping: pick a finish; the fleece comes off during it.
        finish = FINISHES[allay.getRandom().nextInt(FINISHES.length)];
        finishing = target;
        finishTick = 0;
        fleece = java.util.List.of();
        target = null;
        shearTicks = 0;
        allay.setShearing(false);
        allay.triggerAnim("shear_once", finish.anim());
        return true;
    }

    /** Runs a finish: stays above the animal, cuts the fleece at {@link #FLEECE_OFF_TICK}, and hands
     *  the drops over when it ends. */
    private boolean tickFinish(final ServerLevel level) {
        // Finish on the animal just sheared; the target has already been cleared.
        final Mob sheep = finishing;
        // This is the value before the increment, so the first finish tick is 0 and the fleece
        // comes off when t equals FLEECE_OFF_TICK. A finish shorter than that would never cut.
        final int t = finishTick++;
        useTool();
        if (sheep != null && sheep.isAlive()) {
            hold(sheep);
            keepOn(spotOver(sheep));
            // If the animal was sheared some other way meanwhile, fleece stays empty and the tool
            // is not worn.
            if (t == FLEECE_OFF_TICK && readyToShear(sheep)) {
                fleece = shear(level, sheep);
                wearTool(level); // Once per finish.
                AllayUnlocks.count(allay, "sheep_sheared", 1);
            }
        } else {
            stopMoving(); // Target lost: just hold position while we finish.
        }
        if (finishTick < finish.ticks()) {
            return true;
        }
        final java.util.List<ItemStack> harvested = fleece;
        finish = null;
        finishing = null;
        fleece = java.util.List.of();
        heldAt = null;
        // Let the colour linger for COLOUR_KEPT_TICKS, then tickAlways clears the slot.
        colourKept = allay.getSmeltItem();
        colourUntil = allay.tickCount + COLOUR_KEPT_TICKS;
        takeLoad(harvested);
        return true;
    }

    /** Clears the wool colour from the smelt slot once its time is up, unless something else was
     *  put there meanwhile. Runs every tick, even while working. */
    @Override
    public void tickAlways() {
        super.tickAlways();
        if (colourKept != null && allay.tickCount >= colourUntil) {
            // This compares identity, not contents, so any newly set stack, even the same wool,
            // keeps the slot.
            if (allay.getSmeltItem() == colourKept) {
                allay.setSmeltItem(ItemStack.EMPTY);
            }
            colourKept = null;
        }
    }

    private static Vec3 spotOver(final Mob sheep) {
        // This is 0.3 blocks above the top of the animal's bounding box.
        return sheep.position().add(0, sheep.getBbHeight() + 0.3, 0);
    }

    /** Keeps the held animal in place and facing still; {@link #lastHeld} records who it was. */
    private void hold(final Mob sheep) {
        lastHeld = sheep;
        lastHeldTick = allay.tickCount;
        sheep.getNavigation().stop();
        // Slide back to where we found it.
        if (heldAt != null) {
            // Only X and Z are pinned; Y and vertical motion stay free, so the animal can still
            // fall or jump.
            sheep.setPos(heldAt.x, sheep.getY(), heldAt.z);
            sheep.setDeltaMovement(
                    0,
                    sheep.getDeltaMovement().y, // Vertical motion is left alone.
                    0);
        }
        // Keep its facing too.
        sheep.setYRot(heldYaw);
        sheep.setYBodyRot(heldYaw);
        sheep.setYHeadRot(heldYaw);
    }

    /** Holds the allay at the exact spot, facing the held yaw. */
    private void keepOn(final Vec3 spot) {
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        allay.getNavigation().stop();
        allay.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z, 1.25D);
        // Pull towards the spot.
        allay.setDeltaMovement(spot.subtract(allay.position()).scale(0.6));
        allay.setYRot(heldYaw);
        allay.setYBodyRot(heldYaw);
        allay.setYHeadRot(heldYaw);
    }

    /** Ticks of snipping for one animal; faster tools take less, down to {@link #MIN_SHEAR_TICKS}. */
    private int shearTicks() {
        // Time scales with the inverse square root of tool speed, never below MIN_SHEAR_TICKS. For
        // example, speed 4 gives half of SHEAR_TICKS and speed 1 gives all of it.
        return Math.max(MIN_SHEAR_TICKS, Math.round(SHEAR_TICKS / (float) Math.sqrt(toolSpeed())));
    }

    /** Whether the animal has a coat to shear now: a sheep must be alive, grown and unsheared. */
    private boolean readyToShear(final Mob sheep) {
        // Only the exact sheep type uses this path; other Sheep subclasses go through
        // ShearDetection.
        if (sheep.getType() == EntityTypes.SHEEP && sheep instanceof Sheep plain) {
            return plain.isAlive() && !plain.isBaby() && !plain.isSheared();
        }
        return ShearDetection.isReady(sheep, tool());
    }

    /** Ready, not skipped in the settings, and inside the work zone. */
    private boolean canShear(final Mob sheep) {
        return readyToShear(sheep)
                && !settings.skips(sheep)
                && isInMyWorkZone(sheep.blockPosition(), 4);
    }

    /**
     * Shears the animal. A sheep drops one wool plus a Fortune/Looting bonus roll; other kinds drop
     * what {@link ShearDetection} gives, with the bonus added to the first stack.
     */
    private java.util.List<ItemStack> shear(
            final net.minecraft.server.level.ServerLevel level, final Mob animal) {
        // A plain sheep: mark it sheared and drop its wool.
        if (animal.getType() == EntityTypes.SHEEP && animal instanceof Sheep sheep) {
            sheep.setSheared(true);
            level.playSound(null, sheep.blockPosition(), net.minecraft.sounds.SoundEvents.SHEEP_SHEAR, net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 1.0F);
            // Fortune and Looting add bonus wool.
            final int extra = 1 + allay.getRandom().nextInt(bonusLevel() + 1);
            return java.util.List.of(woolOf(sheep, extra));
        }
        final java.util.List<ItemStack> drops = new java.util.ArrayList<>(ShearDetection.shear(level, animal, tool()));
        final int bonus = bonusLevel();
        // Only the first stack gets the bonus, capped at its max stack size. For example, 1 with
        // bonus 2 becomes 1 to 3.
        if (!drops.isEmpty() && bonus > 0) {
            final ItemStack main = drops.get(0);
            drops.set(
                    0,
                    main.copyWithCount(
                            Math.min(
                                    main.getMaxStackSize(),
                                    main.getCount() + allay.getRandom().nextInt(bonus + 1))));
        }
        return drops;
    }

    /** Combined Fortune+Looting level on the shears, for the wool loop's bonus rolls. */
    private int bonusLevel() {
        final Registry<Enchantment> enchantments =
                allay.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        return tool().getEnchantmentLevel(enchantments.getOrThrow(Enchantments.FORTUNE))
                + tool().getEnchantmentLevel(enchantments.getOrThrow(Enchantments.LOOTING));
    }

    /** The animal's wool, {@code count} of it. */
    private static ItemStack woolOf(final Mob sheep, final int count) {
        return ShearDetection.woolOf(sheep, count);
    }

    private @Nullable Mob findSheep(final ServerLevel level) {
        // Animals another shepherd is working on or finishing are taken.
        final java.util.Set<java.util.UUID> taken = new java.util.HashSet<>();
        for (final ShepherdJob mate : crewmates(ShepherdJob.class)) {
            if (mate.target != null) {
                taken.add(mate.target.getUUID());
            }
            if (mate.finishing != null) {
                taken.add(mate.finishing.getUUID());
            }
        }

        // The nearest shearable animal in the work area.
        final AABB area = new AABB(workCenter()).inflate(workRadius(), WORK_HEIGHT, workRadius());
        Mob nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (final Mob sheep : level.getEntitiesOfClass(Mob.class, area, ShearDetection::isShearableKind)) {
            if (!canShear(sheep) || taken.contains(sheep.getUUID()) || unreachable.contains(sheep.getUUID())) {
                continue;
            }
            final double distance = allay.distanceToSqr(sheep);
            if (distance < nearestDistance) {
                nearest = sheep;
                nearestDistance = distance;
            }
        }
        return nearest;
    }
}
