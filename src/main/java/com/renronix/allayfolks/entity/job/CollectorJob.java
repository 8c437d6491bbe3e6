package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Collector — the job that picks up loose items in its work area and carries them to the
 * work chest. Each pickup plays a find animation followed by one of four finishes chosen by
 * what the item is; now and then the item runs away first. With nothing loose about, the
 * collector sorts items out of its work chest into storage chests that already hold them.
 */
public class CollectorJob extends AllayJob {
    /** How close to a loose item counts as reached. */
    private static final double PICKUP_REACH = 1.0;
    /** Ticks between scans for loose items in the work zone. */
    private static final int SEARCH_TICKS = 20;

    /** Tick of the find animation at which the item is grabbed. */
    public static final int GRAB_TICK = JobPace.t(28);
    /** Tick at which the finish starts. */
    public static final int FIND_TICKS = JobPace.t(77);
    /** Finish animation names, indexed by {@link #finishFor}. */
    public static final String[] FINISHES = {"collect_treasure", "collect_achoo", "collect_phew", "collect_showoff"};
    /** Length of each finish, in ticks. */
    private static final int[] FINISH_LENGTHS = JobPace.t(
            57,   // treasure
            70,   // achoo
            67,   // phew
            81);  // showoff

    /** Ticks into the finish of the achoo sneeze and the treasure sparkle. */
    private static final int ACHOO_SNEEZE = JobPace.t(24);
    private static final int TREASURE_SPARKLE = JobPace.t(6);
    /** Runaway pickup: its length up to the off beat, and its grab tick. */
    public static final int RUNAWAY_TICKS = JobPace.t(132);
    public static final int RUNAWAY_GRAB = JobPace.t(82);
    /** The runaway item's hops as start and end ticks, and each hop's offset in sixteenths of a
     *  block (left, forward). */
    private static final int[][] HOPS = {JobPace.t(22, 28),
            JobPace.t(43, 50)};
    private static final double[][] HOP_TO = {{9, 5}, {9, -6}};
    /** Where a runaway allay moves at the off beat, in sixteenths of a block (left, back). */
    private static final double[] RUNAWAY_END = {18, 1};
    /** Length of the off beat, in ticks. */
    public static final int OFF_TICKS = JobPace.t(26);

    /** Test hook: force the runaway path (1 = yes, 0 = no, -1 = 1-in-20 rolls). */
    public static int runawayForTests = -1;

    /** One pickup in this many is a runaway. */
    private static final int RUNAWAY_CHANCE = 20;
    /** The allay settles this far beside the item, and this far above it. */
    private static final double ITEM_AHEAD = 0.22;
    private static final double HOVER = 0.1;
    /** Distance from the settle spot that counts as settled. */
    private static final double SETTLED = 0.15;
    /** Ticks hovering before flipping to the find animation anyway. */
    private static final int SETTLE_TICKS = 20;
    private static final TagKey<Item> TREASURES = TagKey.create(Registries.ITEM, AllayFolks.id("collector_treasures"));
    private static final TagKey<Item> YUCKS = TagKey.create(Registries.ITEM, AllayFolks.id("collector_yucks"));

    public CollectorJob(com.renronix.allayfolks.entity.AbstractModAllay allay) {
        super(allay);
    }

    /** Only the hopper counts as the collector's tool. */
    public static boolean isCollectorTool(net.minecraft.world.item.ItemStack stack) {
        return stack.is(net.minecraft.world.item.Items.HOPPER);
    }

    @Override
    public boolean isTool(net.minecraft.world.item.ItemStack stack) {
        return false;
    }

    @Override
    public boolean needsTool() {
        return false;
    }

    /** The collector's settings: what it leaves alone and whether it sorts. */
    private final CollectorSettings settings = new CollectorSettings();

    @Override
    public CollectorSettings settings() {
        return settings;
    }

    /** The loose item being flown to (null while searching). */
    @Nullable
    private ItemEntity target;
    /** Ticks spent chasing the current target — a guard against the unreachable. */
    private int targetTicks;
    private int searchCooldown;
    /** Loose items it has failed to reach, never to be chased again. */
    private final Set<UUID> unreachable = new HashSet<>();

    @Override
    public String id() {
        return "collector";
    }

    @Override
    protected String saveTag() {
        return "Collector";
    }

    @Override
    protected void resetWork() {
        endPickup();
        resetSort();
    }

    /** The sort's phases: taking the item out of the work chest; bringing it to the target chest. */
    private enum SortStep { NONE, TAKING, BRINGING }

    // ---- sorting --------------------------------------------------------------------------

    private static final int SORT_RETRY_TICKS = 100;
    /** Smallest radius of the sort zone. */
    public static final int SORT_RADIUS = 64;
    /** Vertical reach of the sort zone. */
    public static final int SORT_HEIGHT = 16;
    /** Ticks per block of distance added to a sort trip's time limit. */
    private static final int SORT_TICKS_PER_BLOCK = 6;

    private final StorageIndex index = new StorageIndex();
    private SortStep sortStep = SortStep.NONE;
    /** The chest the sort's item comes out of, and the one it goes into. */
    @Nullable
    private BlockPos sortFrom;
    @Nullable
    private BlockPos sortTo;
    @Nullable
    private Item sortItem;
    /** A nearby spot to work from when the chest is out of reach. */
    @Nullable
    private Vec3 sortSpot;
    private int sortTicks;
    /** Ticks spent at the open chest. */
    private int sortOpen;
    /** Ticks the chest stays open before the items move. */
    private static final int SORT_TAKE_TICKS = 12;
    private int sortCooldown;
    /** Ticks to walk the current trip before giving up on its chest (set per trip). */
    private int sortGiveUp = 300;
    @Nullable
    private Vec3 hopFrom;

    /** A planned sort: this item, into this chest. */
    public record Sort(Item item, BlockPos to) {
    }

    /** Whether a sort trip is under way. */
    public boolean isSorting() {
        return sortStep != SortStep.NONE;
    }

    /** Deposits what was gathered, or else finds something in the work chest worth sorting and
     *  starts the trip. */
    private boolean startSorting(ServerLevel level) {
        // Depositing what was gathered comes first and ignores both the sort setting and the
        // cooldown.
        if (depositGatheredNow(level)) return true;
        if (!settings.sorts() || sortCooldown > 0) return false;
        // The cooldown starts before the checks below, so a failed attempt also waits
        // SORT_RETRY_TICKS before the next try.
        sortCooldown = SORT_RETRY_TICKS;
        BlockPos work = allay.getWorkChest();
        Container from = workChestContainer(level);
        if (work == null || from == null || isSkipped(work)
                || !ChestPermission.mayUse(level, work, allay)) return false;
        Sort found = findSort(level, work, from);
        if (found == null) return false;
        // Put away anything carried before taking the sort's items.
        returnSupplies();
        sortStep = SortStep.TAKING;
        sortFrom = work;
        sortTo = found.to();
        sortItem = found.item();
        sortTicks = 0;
        sortOpen = 0;
        sortSpot = null;
        return tickSorting(level);
    }

    /** The indexed storage chest holding the most of an item that is also in the work chest,
     *  with room for it. */
    @Nullable
    public Sort findSort(ServerLevel level, BlockPos from, Container workChest) {
        // One sample stack per item in the work chest.
        java.util.Map<Item, net.minecraft.world.item.ItemStack> want = new java.util.LinkedHashMap<>();
        for (int i = 0; i < workChest.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = workChest.getItem(i);
            // The first stack of each item is kept as the sample tested for room in the target
            // chest.
            if (!stack.isEmpty()) want.putIfAbsent(stack.getItem(), stack);
        }
        if (want.isEmpty()) return null;
        // Other allays' work chests are never sort targets.
        java.util.List<BlockPos> otherWorkChests = new java.util.ArrayList<>();
        BlockPos center = workCenter();
        int radius = sortRadius();
        for (AbstractModAllay other : level.getEntitiesOfClass(AbstractModAllay.class,
                new AABB(center).inflate(radius + 16), o -> o != allay && o.getWorkChest() != null)) {
            otherWorkChests.add(other.getWorkChest());
        }
        Sort best = null;
        int bestCount = 0;
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        // Storage chests in the sort zone, from the index; room is checked per target below.
        for (BlockPos spot : index.chests(level, center, p -> inSortZone(center, p, radius),
                p -> isStorage(level, p), allay.blockPosition(), radius)) {
            if (isSkipped(spot) || sameChest(level, spot, from)) continue;
            if (otherWorkChests.stream().anyMatch(w -> sameChest(level, spot, w))) continue;
            // Both halves of a double chest go into seen, so it is weighed only once, from
            // whichever half the index gives first.
            if (!seen.add(spot)) continue;
            BlockPos second = otherHalf(level, spot);
            if (second != null) seen.add(second);
            Container container = storeAt(level, spot);
            // A spot that no longer holds a container is dropped from the index.
            if (container == null) {
                index.forget(spot);
                continue;
            }
            for (java.util.Map.Entry<Item, Integer> entry : index.contents(level, spot, container).entrySet()) {
                // Only a strictly higher count replaces the best, so on a tie the chest found
                // first keeps the sort. Counts of different items compete with each other: the
                // single largest matching pile anywhere wins.
                if (!want.containsKey(entry.getKey()) || entry.getValue() <= bestCount) continue;
                net.minecraft.world.item.ItemStack offer = want.get(entry.getKey());
                if (hasRoomFor(container, offer) && ChestPermission.mayUse(level, spot, allay)) {
                    best = new Sort(entry.getKey(), spot);
                    bestCount = entry.getValue();
                }
            }
        }
        return best;
    }

    /** The sort radius: at least {@link #SORT_RADIUS}, or the work radius if larger. */
    public int sortRadius() {
        return java.lang.Math.max(SORT_RADIUS, workRadius());
    }

    /** Inside the sort zone, horizontally and in height. */
    private static boolean inSortZone(BlockPos center, BlockPos pos, int radius) {
        int dx = pos.getX() - center.getX();
        int dz = pos.getZ() - center.getZ();
        // The zone is a cylinder: a circle across, 16 blocks up or down. With radius 64, dx 40 and
        // dz 48 give 1600 + 2304 = 3904 ≤ 4096, which is inside.
        return dx * dx + dz * dz <= radius * radius && java.lang.Math.abs(pos.getY() - center.getY()) <= SORT_HEIGHT;
    }

    /** The storage index. */
    public StorageIndex storageIndex() {
        return index;
    }

    /** The other half of a double chest, or null for a single. */
    @Nullable
    static BlockPos otherHalf(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Non-chest blocks and single chests have no other half.
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return null;
        }
        return pos.relative(ChestBlock.getConnectedDirection(state));
    }

    private static boolean sameChest(ServerLevel level, BlockPos a, BlockPos b) {
        // True when b is a itself or the other half of a; the halves of b are not looked up.
        return a.equals(b) || b.equals(otherHalf(level, a));
    }

    private boolean tickSorting(ServerLevel level) {
        // The goal is the work chest while taking and the target chest while bringing.
        BlockPos goal = sortStep == SortStep.TAKING ? sortFrom : sortTo;
        Container container = goal == null ? null : storeAt(level, goal);
        if (container == null || sortItem == null) {
            endSort(level);
            return false;
        }
        allay.getLookControl().setLookAt(net.minecraft.world.phys.Vec3.atCenterOf(goal));
        // Walking phase: stand somewhere the chest is reachable.
        if (sortOpen == 0) {
            // The time limit is set once, on the first walking tick of each leg, and grows with
            // distance: a chest 50 blocks away gives 300 + 50 × 6 = 600 ticks before it is
            // skipped.
            if (sortTicks == 0) sortGiveUp = 300 + (int) (java.lang.Math.sqrt(allay.blockPosition().distSqr(goal)) * SORT_TICKS_PER_BLOCK);
            if (++sortTicks > sortGiveUp) {
                skip(goal);
                endSort(level);
                return false;
            }
            if (!canReach(level, goal)) {
                // The side spot is worked out once per leg and reset when the phase changes.
                if (sortSpot == null) {
                    sortSpot = spotBy(level, goal);
                    if (sortSpot == null) {
                        skip(goal);
                        endSort(level);
                        return false;
                    }
                }
                flyTo(sortSpot);
                return true;
            }
            openChest(level, goal);
        }
        // Hold still at the open chest.
        stopMoving();
        // openChest runs once, and the items move on the twelfth tick at the chest.
        if (++sortOpen < SORT_TAKE_TICKS) {
            return true;
        }
        if (sortStep == SortStep.TAKING) {
            // Take up to one stack of the item.
            Item item = sortItem;
            // The amount is capped at one full stack, gathered across slots; with a cap of 64,
            // slots of 40 and 30 give 40 + 24.
            int take = item.getDefaultMaxStackSize();
            for (int i = 0; i < container.getContainerSize() && take > 0; i++) {
                net.minecraft.world.item.ItemStack stack = container.getItem(i);
                if (!stack.is(item)) continue;
                // split takes the items out of the chest's own stack.
                net.minecraft.world.item.ItemStack piece = stack.split(Math.min(take, stack.getCount()));
                take -= piece.getCount();
                supplies.add(piece);
            }
            container.setChanged();
            StorageIndex.changed(level, goal);
            closeChest(level);
            if (supplies.isEmpty()) {
                // Nothing left to take.
                endSort(level);
                return false;
            }
            allay.triggerAnim("movement", "pickup");
            allay.onJobLoadChanged();
            sortStep = SortStep.BRINGING;
            sortTicks = 0;
            sortOpen = 0;
            sortSpot = null;
            return true;
        }
        // Put the carried items into the target chest; what doesn't fit goes back.
        for (int i = 0; i < supplies.size(); i++) {
            // insert returns the remainder, so each entry keeps only what did not fit.
            supplies.set(i, insert(container, supplies.get(i)));
        }
        supplies.removeIf(net.minecraft.world.item.ItemStack::isEmpty);
        container.setChanged();
        StorageIndex.changed(level, goal);
        Vec3 c = net.minecraft.world.phys.Vec3.atCenterOf(goal);
        level.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.ITEM_PICKUP,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.4f, 0.7f);
        allay.triggerAnim("movement", "pickup");
        // Leftovers that did not fit are put back through returnSupplies.
        returnSupplies();
        allay.onJobLoadChanged();
        endSort(level);
        // Allow the next sort right away.
        sortCooldown = 0;
        return false;
    }

    /** Put a stack into a container — existing stacks first, then empty slots; returns what didn't fit. */
    public static net.minecraft.world.item.ItemStack insert(Container container,
                                                             net.minecraft.world.item.ItemStack stack) {
        // The stricter limit applies: an item stacking to 16 in a container allowing 64 gets 16
        // per slot.
        int max = Math.min(stack.getMaxStackSize(), container.getMaxStackSize());
        // First pass: top up matching stacks that have room.
        for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
            net.minecraft.world.item.ItemStack slot = container.getItem(i);
            if (!slot.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(slot, stack)
                    && slot.getCount() < max) {
                int moved = Math.min(max - slot.getCount(), stack.getCount());
                slot.grow(moved);
                stack.shrink(moved);
            }
        }
        // Second pass: fill empty slots that accept the item, max at a time. 100 items with max 64
        // fill one slot with 64 and the next with 36.
        for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
            if (container.getItem(i).isEmpty() && container.canPlaceItem(i, stack)) {
                container.setItem(i, stack.split(max));
            }
        }
        return stack;
    }

    /** End a sort: close the chest if open, return what is carried, clear the state. */
    private void endSort(ServerLevel level) {
        // The chest is closed only if it was opened on this leg.
        if (sortOpen > 0) closeChest(level);
        returnSupplies();
        resetSort();
    }

    /** Widen the leash by how far the sort radius reaches past 32 blocks. */
    @Override
    public double workLeash() {
        // Since sortRadius() is never below 64, this always widens the leash by sortRadius() − 32.
        // A sort radius of 64 adds 32 blocks; a work radius of 80 adds 48.
        return super.workLeash() - WORK_RADIUS + java.lang.Math.max(sortRadius(), WORK_RADIUS);
    }

    private void resetSort() {
        sortStep = SortStep.NONE;
        sortFrom = null;
        sortTo = null;
        sortItem = null;
        sortSpot = null;
        sortTicks = 0;
        sortOpen = 0;
    }

    /** No load animation for the collector. */
    @Override
    @Nullable
    protected String takeLoadAnimation() {
        return null;
    }

    @Override
    protected boolean tickWork(ServerLevel level) {
        if (!holdsTool()) {
            target = null;
            return false;
        }
        if (searchCooldown > 0) searchCooldown--;
        if (sortCooldown > 0) sortCooldown--;
        // A sort in progress takes the tick before any item search.
        if (sortStep != SortStep.NONE) return tickSorting(level);
        // A target that died or left the work zone is dropped and a new search may start.
        if (target == null || !target.isAlive() || !inWorkZone(workCenter(), target.blockPosition())) {
            target = null;
            if (searchCooldown > 0) return false;
            searchCooldown = SEARCH_TICKS;
            // No room for a find: try sorting instead.
            if (!hasChestWithRoom(level)) return startSorting(level);
            target = findItem(level);
            if (target == null) {
                // Nothing loose: try sorting.
                return startSorting(level);
            }
            targetTicks = 0;
        }
        // Give up on items it can't reach in time.
        if (++targetTicks > GIVE_UP_TICKS) {
            unreachable.add(target.getUUID());
            target = null;
            return false;
        }
        // Fly to just above the item.
        Vec3 hovering = target.position().add(0.0, 0.2, 0.0);
        allay.getLookControl().setLookAt(target);
        // This compares a squared distance; with a reach of 1.0 that is the same one block.
        if (allay.position().distanceToSqr(hovering) > PICKUP_REACH) {
            settleTicks = 0;
            flyTo(hovering);
            return true;
        }
        // In reach: settle beside the item.
        Vec3 spot = spotBeside(target);
        hold(spot);
        // Settled means within 0.15 blocks (squared, 0.0225), or after 20 ticks of trying.
        if (allay.position().distanceToSqr(spot) < SETTLED * SETTLED || ++settleTicks >= SETTLE_TICKS) {
            // Settled, or waited long enough: start the pickup animation.
            this.spot = spot;
            this.workTick = 0;
            // Face from the spot toward the item.
            Vec3 chase = new Vec3(target.getX() - spot.x, 0, target.getZ() - spot.z);
            // When the allay sits right over the item, its own flat facing is used, so normalize
            // never gets a zero vector.
            this.forward = chase.lengthSqr() < 1.0e-4 ? allay.getForward().multiply(1, 0, 1).normalize()
                    : chase.normalize();
            // Roll for a runaway unless a test forces it.
            this.runaway = runawayForTests >= 0 ? runawayForTests == 1
                    : allay.getRandom().nextInt(RUNAWAY_CHANCE) == 0;
            this.finish = finishFor(target.getItem(), allay.getRandom().nextBoolean());
            // Timeline with the unscaled figures: a treasure finish starts at 77, the off beat at
            // 77 + 57 = 134, and the end at 134 + 26 = 160, matching pickupTicks. A runaway goes
            // off at 132 and ends at 158.
            this.grabTick = runaway ? RUNAWAY_GRAB : GRAB_TICK;
            // A runaway has no finish.
            this.finishAt = runaway ? -1 : FIND_TICKS;
            this.offAt = runaway ? RUNAWAY_TICKS : FIND_TICKS + FINISH_LENGTHS[finish];
            this.animationTicks = offAt + OFF_TICKS;
            allay.setSmeltItem(target.getItem());
            allay.setPouring(10);
            play(runaway ? "collect_runaway" : "collect_find");
        }
        return true;
    }

    /** Trigger a one-shot animation and remember its name. */
    private void play(String anim) {
        this.lastAnim = anim;
        allay.triggerAnim("collect_once", anim);
    }

    /** The last one-shot animation triggered. */
    public String lastAnim() {
        return lastAnim;
    }

    private String lastAnim = "";

    /** The horizontal direction to the left of {@code forward}. */
    private static Vec3 leftOf(Vec3 forward) {
        // Turns (x, z) into (z, −x): facing south (0, 0, 1) gives east (1, 0, 0).
        return new Vec3(forward.z, 0.0, -forward.x);
    }

    /** A runaway's item hops away along {@link #HOPS} before the grab. */
    private void tickRunawayHops(ServerLevel level) {
        if (target == null || !target.isAlive()) return;
        Vec3 left = leftOf(forward);
        for (int h = 0; h < HOPS.length; h++) {
            int from = HOPS[h][0];
            int to = HOPS[h][1];
            // Offsets are in sixteenths: {9, 5} moves 0.5625 left and 0.3125 forward.
            Vec3 leap = left.scale(HOP_TO[h][0] / 16.0).add(forward.scale(HOP_TO[h][1] / 16.0));
            if (workTick == from) {
                // Each hop starts from where the item lies now, so the second hop begins where the
                // first one landed.
                hopFrom = target.position();
                // Gravity is off during the hop so the scripted arc is not pulled down.
                target.setNoGravity(true);
                level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        net.minecraft.sounds.SoundEvents.SLIME_JUMP_SMALL,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.4f, 1.8f);
            }
            if (workTick > from && workTick <= to && hopFrom != null) {
                double t = (double) (workTick - from) / (to - from);
                // t runs from 0 to 1, and the lift 1.4·t·(1−t) peaks at 0.35 blocks halfway and
                // returns to 0 on landing.
                Vec3 pos = hopFrom.add(leap.scale(t)).add(0, 1.4 * t * (1 - t), 0);
                // Velocity is cleared so physics adds nothing to the set position.
                target.setDeltaMovement(Vec3.ZERO);
                target.setPos(pos.x, pos.y, pos.z);
                if (workTick == to) {
                    // Gravity comes back on at the last tick of the hop.
                    target.setNoGravity(false);
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                            pos.x, pos.y + 0.05, pos.z, 2, 0.05, 0, 0.05, 0.0);
                }
            }
        }
    }

    private int workTick = -1;
    private Vec3 spot = Vec3.ZERO;
    private Vec3 forward = Vec3.ZERO;
    private int finish;
    /** Tick the finish starts at, or -1 for a runaway. */
    private int finishAt;
    private boolean runaway;
    /** Set at pickup start. */
    private int grabTick;
    private int offAt;
    private int animationTicks;
    private int settleTicks;

    /** Runs the pickup animation; true while it plays. */
    @Override
    protected boolean tickAfterWork(ServerLevel level) {
        // A workTick of -1 means no pickup is running.
        if (workTick < 0) return false;
        hold(spot);
        if (runaway && workTick < grabTick) tickRunawayHops(level);
        // Before the grab, keep watching the item.
        if (workTick < grabTick) {
            // If the item vanished before the grab, the whole pickup is cancelled.
            if (target == null || !target.isAlive()) {
                endPickup();
                return false;
            }
            if (runaway) {
                // On a runaway, look ahead rather than at the hopping item.
                Vec3 dart = spot.add(forward);
                allay.getLookControl().setLookAt(dart.x, target.getY(), dart.z);
            } else {
                allay.getLookControl().setLookAt(target);
            }
        } else if (workTick == grabTick) {
            // Grab: the item is taken here, not at the end of the animation.
            if (target == null || !target.isAlive()) {
                endPickup();
                return false;
            }
            // The stack is copied before the entity is discarded.
            net.minecraft.world.item.ItemStack grabbed = target.getItem().copy();
            target.discard();
            target = null;
            level.playSound(null, allay.getX(), allay.getY(), allay.getZ(),
                    net.minecraft.sounds.SoundEvents.ITEM_PICKUP, net.minecraft.sounds.SoundSource.NEUTRAL,
                    0.2f, (level.getRandom().nextFloat() - level.getRandom().nextFloat()) * 1.4f + 2.0f);
            takeLoad(java.util.List.of(grabbed));
            com.renronix.allayfolks.colony.AllayUnlocks.count(allay, "items_collected", grabbed.getCount());
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF, allay.getX(), allay.getY() + 0.05, allay.getZ(),
                    runaway ? 8 : 3, 0.2, 0.02, 0.2, 0.01);
        }
        Vec3 me = allay.position();
        if (workTick == finishAt) play(FINISHES[finish]);
        int f = workTick - finishAt;
        if (finishAt >= 0 && f >= 0) {
            // Treasure finish: a chime and a sparkle.
            if (finish == 0 && f == TREASURE_SPARKLE) {
                level.playSound(null, me.x, me.y, me.z, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.4f);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.WAX_OFF, me.x, me.y + 0.9, me.z, 8, 0.25, 0.2, 0.25, 0.02);
            }
            // Achoo finish: a sneeze and a puff of ash.
            if (finish == 1 && f == ACHOO_SNEEZE) {
                level.playSound(null, me.x, me.y, me.z, net.minecraft.sounds.SoundEvents.PANDA_SNEEZE,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.7f, 1.7f);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.WHITE_ASH, me.x, me.y + 0.5, me.z,
                        10, 0.2, 0.1, 0.2, 0.02);
            }
            // Phew finish: a wisp of effect particles every few ticks.
            if (finish == 2 && f > JobPace.t(16) && f < JobPace.t(46) && f % JobPace.t(6) == 0) {
                level.sendParticles(net.minecraft.core.particles.SpellParticleOption.create(
                        net.minecraft.core.particles.ParticleTypes.EFFECT, -1, 1f), me.x, me.y + 0.5, me.z,
                        1, 0.15, 0.1, 0.15, 0.0);
            }
        }
        // Off beat; a runaway moves its spot to the side.
        if (workTick == offAt) {
            play("collect_off");
            if (runaway) {
                Vec3 left = leftOf(forward);
                // In blocks, the spot moves 18/16 = 1.125 to the left and 1/16 back.
                spot = spot.add(left.scale(RUNAWAY_END[0] / 16.0)).subtract(forward.scale(RUNAWAY_END[1] / 16.0));
            }
        }
        if (++workTick >= animationTicks) {
            endPickup();
            return false;
        }
        return true;
    }

    // ---- hands-off plumbing --------------------------------------------------------------

    /** Where to settle to take a loose item: a hover beside it, on the allay's side. */
    private Vec3 spotBeside(ItemEntity item) {
        Vec3 away = new Vec3(allay.getX() - item.getX(), 0, allay.getZ() - item.getZ());
        // If the allay is within 0.1 of the item's column, it settles opposite its own facing
        // instead.
        if (away.lengthSqr() < 0.01) away = allay.getForward().multiply(-1.0, 0, -1.0);
        return item.position().add(away.normalize().scale(ITEM_AHEAD)).add(0, HOVER, 0);
    }

    /** Hold the allay at a spot, overriding its navigation. */
    private void hold(Vec3 to) {
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        allay.getNavigation().stop();
        allay.getMoveControl().setWantedPosition(to.x, to.y, to.z, WORK_SPEED);
        Vec3 velocity = to.subtract(allay.position());
        // Each tick moves a quarter of the gap: 0.4 blocks away gives 0.1 per tick.
        allay.setDeltaMovement(velocity.scale(0.25));
    }

    /** Stop the pickup and let go of the item. */
    private void endPickup() {
        // Animation state is cleared only if a pickup was actually running.
        if (workTick >= 0) {
            workTick = -1;
            allay.setPouring(0);
            allay.setSmeltItem(net.minecraft.world.item.ItemStack.EMPTY);
            allay.stopTriggeredAnim("collect_once", null);
        }
        // Restores gravity if a runaway hop was cut short.
        if (target != null && target.isAlive() && target.isNoGravity()) target.setNoGravity(false);
        hopFrom = null;
        target = null;
        settleTicks = 0;
    }

    // ---- the rule at the heart of it -----------------------------------------------------

    /** Index into {@link #FINISHES}: phew for yucks, achoo or showoff for plain common items,
     *  treasure otherwise. */
    public static int finishFor(net.minecraft.world.item.ItemStack item, boolean rolledSneeze) {
        // Yucks are checked first, so an item in both tags gets phew.
        if (item.is(YUCKS)) return 2;
        if (!item.is(TREASURES) && !item.isEnchanted() && item.getRarity() == net.minecraft.world.item.Rarity.COMMON) {
            // A common, unenchanted item that is not a treasure gets achoo or showoff, half and
            // half.
            return rolledSneeze ? 1 : 3;
        }
        return 0;
    }

    /** Total ticks for a pickup — the find, the finish's length, and the off beat. */
    public static int pickupTicks(int finish) {
        return FIND_TICKS + FINISH_LENGTHS[finish] + OFF_TICKS;
    }

    // ---- finding things to find ----------------------------------------------------------

    /** The nearest loose item in the work zone nobody else has declared for. */
    @Nullable
    private ItemEntity findItem(ServerLevel level) {
        BlockPos center = workCenter();
        Set<UUID> claimed = new HashSet<>();
        for (CollectorJob mate : crewmates(CollectorJob.class)) {
            // Items other collectors are already chasing are left to them.
            if (mate.target != null) claimed.add(mate.target.getUUID());
        }
        // The box reaches 4 blocks up and down; inWorkZone filters it further.
        AABB zone = new AABB(center).inflate(workRadius(), WORK_HEIGHT, workRadius());
        ItemEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, zone)) {
            // Items still under pickup delay are passed over.
            if (!item.isAlive() || item.hasPickUpDelay() || item.getItem().isEmpty()) continue;
            if (!inWorkZone(center, item.blockPosition())) continue;
            if (claimed.contains(item.getUUID()) || unreachable.contains(item.getUUID())) continue;
            if (settings.leaves(item.getItem())) continue;
            double d = allay.distanceToSqr(item);
            if (d < nearestDist) {
                nearestDist = d;
                nearest = item;
            }
        }
        return nearest;
    }
}
