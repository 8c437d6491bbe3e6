package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.block.BuilderToolboxBlockEntity;
import com.renronix.allayfolks.build.Blueprint;
import com.renronix.allayfolks.build.BlueprintItems;
import com.renronix.allayfolks.build.BlueprintUploads;
import com.renronix.allayfolks.build.Blueprints;
import com.renronix.allayfolks.build.BuildChoices;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModItems;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * The Builder job: its tool is the builder's mallet. It builds a picked blueprint where it was
 * placed, block by block from the bottom up, with the materials gathered in its crate beside the
 * building and the tools kept in its toolbox. Each block is set with one of the
 * {@link BuilderMoves}, which the clients near it play back.
 */
public class BuilderJob extends AllayJob {

    /** One material row of the whole blueprint: what is held and what is still to place. */
    public record Need(Item item, int have, int need, boolean tool) {
        public boolean done() {
            return have >= need;
        }
    }

    /** What a player handed over, and whether some of it found no room. */
    public record Given(Map<Item, Integer> items, boolean full) {
        public int total() {
            return items.values().stream().mapToInt(Integer::intValue).sum();
        }
    }

    /** One item still to be placed: how many are left and how many the builder holds for them. */
    public record Left(Item item, int left, int have, boolean tool) {
    }

    /** Ticks between two looks for the next block. */
    private static final int SCAN_TICKS = 20;
    /** A last look long enough ago that the next tick looks again. */
    private static final int NEVER = -SCAN_TICKS - 1;
    /** How close a crewmate must be to be waved to. */
    private static final double WAVE_RANGE = 8.0;
    /** Ticks a block is tried before it is left out. */
    private static final int TRY_TICKS = 600;

    private String key = "";
    @Nullable
    private Placement placement;
    private BuildChoices choices = new BuildChoices();
    @Nullable
    private BlockPos crate;
    @Nullable
    private BlockPos toolbox;
    @Nullable
    private UUID helps;

    // cached blueprint, keyed by the blueprint key and the choices it was read with
    @Nullable
    private Blueprint raw;
    private String rawKey = "";
    @Nullable
    private Blueprint shaped;
    @Nullable
    private BuildChoices shapedWith;

    // progress, counted on each scan
    private int done;
    private int total;
    private int inTheWay;
    private boolean built;
    @Nullable
    private BlockPos next;
    private int scanAt = NEVER;
    private final Set<BlockPos> leftOut = new HashSet<>();
    private final Map<Item, Integer> waiting = new LinkedHashMap<>();
    private final List<Item> borrowed = new ArrayList<>();
    private int nextTicks;
    private int chestTrips;
    private boolean onTrip;

    // the move playing now
    @Nullable
    private String move;
    private int moveTicks;
    @Nullable
    private BlockPos movePos;
    @Nullable
    private BlockState moveState;
    private int moves;
    private final List<String> movesPlayed = new ArrayList<>();

    // a moment: a move played for its own sake (unpacking, admiring, waving, a break)
    @Nullable
    private String moment;
    private int momentTicks;
    private boolean cheered;

    /** The moments played, kept for tests. */
    public final List<String> momentsForTests = new ArrayList<>();
    /** How often it got itself out of a block. */
    public int unstuckForTests;
    /** Blocks set from where it stood, out of reach of a spot beside them. */
    public int fromAfarForTests;
    /** Blocks it found no spot beside. */
    public int unreachedForTests;
    /** Blocks set by the safety net, without a move. */
    public int safetyNetsForTests;
    /** Tests: it finds no spot beside any block, as if the site were out of its reach. */
    public boolean unreachableForTests;
    /** Tests: the share of spots it treats as out of reach anyway, from 0 to 1. */
    public double anywayForTests;
    /** Tests: it keeps its working spots off the site, outside the building's box. */
    public boolean offSiteForTests;
    private int keepToRadius = -1;

    public BuilderJob(AbstractModAllay allay) {
        super(allay);
    }

    /** The mallet stands for the builder. */
    public static boolean isBuilderIcon(ItemStack stack) {
        return stack.is(ModItems.BUILDER_MALLET.get());
    }

    /**
     * Reads the blueprint a key names: "t:" and a template id, or "w:" and the name of an uploaded
     * file. Null for any other key, or when there is nothing under it.
     */
    @Nullable
    public static Blueprint read(ServerLevel level, String key) throws IOException {
        if (key.startsWith("t:")) {
            Identifier id = Identifier.tryParse(key.substring(2));
            return id == null ? null : Blueprints.fromTemplate(level, id);
        }
        if (key.startsWith(BlueprintUploads.KEY)) {
            return BlueprintUploads.read(level.getServer(), key.substring(BlueprintUploads.KEY.length()));
        }
        return null;
    }

    /** The blueprint a key names, or null also when it fails to read. */
    @Nullable
    private static Blueprint readOrNull(ServerLevel level, String key) {
        try {
            return read(level, key);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Whether the block standing there counts as the blueprint's: the same block, or ground of
     * the dirt kind for ground of the dirt kind (grass grows over dirt, and is taken as dirt).
     * A null wanted state stands for air.
     */
    public static boolean isRight(BlockState there, @Nullable BlockState wanted) {
        if (there == wanted) return true;
        if (wanted == null || wanted.isAir()) return there.isAir();
        if (there.getBlock() == wanted.getBlock()) return true;
        return there.is(BlockTags.DIRT) && wanted.is(BlockTags.DIRT);
    }

    @Override
    public boolean isTool(ItemStack stack) {
        return isBuilderIcon(stack);
    }

    @Override
    public String id() {
        return "builder";
    }

    @Override
    protected String saveTag() {
        return "Builder";
    }

    @Override
    public int workRadius() {
        return keepToRadius > 0 ? keepToRadius : super.workRadius();
    }

    /* === the blueprint ========================================================= */

    public String blueprintKey() {
        return key;
    }

    /** The blueprint as picked, before the choices. */
    @Nullable
    public Blueprint rawBlueprint(ServerLevel level) {
        if (key.isEmpty()) return null;
        if (raw == null || !rawKey.equals(key)) {
            raw = readOrNull(level, key);
            rawKey = key;
        }
        return raw;
    }

    /** The blueprint to build: skipped blocks left out, swapped ones swapped. */
    @Nullable
    public Blueprint blueprint(ServerLevel level) {
        Blueprint plan = rawBlueprint(level);
        if (plan == null || choices.isEmpty()) return plan;
        if (shaped == null || !choices.equals(shapedWith)) {
            List<Blueprint.Placed> blocks = new ArrayList<>();
            for (Blueprint.Placed placed : plan.blocks()) {
                BlockState state = choices.apply(level, placed.state());
                if (state != null) blocks.add(new Blueprint.Placed(placed.pos(), state, placed.data()));
            }
            shaped = new Blueprint(plan.name(), plan.source(), plan.size(), blocks, plan.unknown());
            shapedWith = choices.copy();
        }
        return shaped;
    }

    /** Picks a blueprint by key; false when it doesn't read. The empty key picks none. */
    public boolean pick(ServerLevel level, String key) {
        if (key.isEmpty()) {
            this.key = "";
            this.raw = null;
            this.choices = new BuildChoices();
            this.placement = null;
            this.helps = null;
            forget();
            return true;
        }
        Blueprint plan = readOrNull(level, key);
        if (plan == null) return false;
        this.key = key;
        this.raw = plan;
        this.rawKey = key;
        this.choices = new BuildChoices();
        this.placement = null;
        this.helps = null;
        forget();
        return true;
    }

    /** Places the picked blueprint; it stays unplaced unless the check is OK. */
    public Placement.Check place(ServerLevel level, Placement at) {
        Blueprint plan = blueprint(level);
        if (plan == null) return Placement.Check.NO_AREA;
        Placement.Check check = at.check(plan.size(), workCenter(), workRadius(), areaDimension());
        if (check == Placement.Check.OK) {
            placement = at;
            helps = null;
            forget();
            setDownCrate(level, plan, at);
        }
        return check;
    }

    /** Drops the placement; the crate and toolbox pack up once they see it. */
    public void unplace() {
        placement = null;
        forget();
    }

    @Nullable
    public Placement placement() {
        return placement;
    }

    public BuildChoices choices() {
        return choices;
    }

    public void setChoices(BuildChoices choices) {
        this.choices = choices.copy();
        shaped = null;
        forget();
    }

    /* === materials ============================================================= */

    /** What the whole blueprint costs, or null with no blueprint. */
    @Nullable
    public BlueprintItems.Bill bill(ServerLevel level) {
        Blueprint plan = blueprint(level);
        return plan == null ? null : BlueprintItems.bill(level, plan);
    }

    public int kindsInBill(ServerLevel level) {
        BlueprintItems.Bill bill = bill(level);
        return bill == null ? 0 : bill.needs().size() + bill.tools().size();
    }

    /** Each material of the blueprint: how many it holds and how many it still has to place. */
    public List<Need> needs(ServerLevel level) {
        List<Need> out = new ArrayList<>();
        BlueprintItems.Bill bill = bill(level);
        if (bill == null) return out;
        Map<Item, Integer> left = stillToPlace(level);
        Map<Item, Integer> have = held(level);
        for (Item item : bill.needs().keySet()) {
            out.add(new Need(item, have.getOrDefault(item, 0), left.getOrDefault(item, 0), false));
        }
        for (Item tool : bill.tools()) {
            out.add(new Need(tool, Math.min(1, have.getOrDefault(tool, 0)), 1, true));
        }
        // What is still missing comes first; the order within each part is the bill's.
        out.sort(Comparator.comparing(Need::done));
        return out;
    }

    /** The items still to place, with what the builder holds of each. */
    public List<Left> leftToPlace(ServerLevel level) {
        List<Left> out = new ArrayList<>();
        BlueprintItems.Bill bill = bill(level);
        if (bill == null) return out;
        Map<Item, Integer> have = held(level);
        stillToPlace(level).forEach((item, count) -> {
            if (count > 0) out.add(new Left(item, count, have.getOrDefault(item, 0), false));
        });
        for (Item tool : bill.tools()) {
            if (!built) out.add(new Left(tool, 1, Math.min(1, have.getOrDefault(tool, 0)), true));
        }
        return out;
    }

    /** The containers it builds from: its crate, its toolbox and its backpack. */
    public List<Container> supplies(ServerLevel level) {
        return supplySources(level);
    }

    /** The crate and toolbox of the building it works on (its own, or its lead's), then its work chest. */
    @Override
    protected List<BlockPos> ownStores(ServerLevel level) {
        BuilderJob site = lead(level);
        if (site == null) site = this;
        List<BlockPos> own = new ArrayList<>();
        if (site.crateIn(level) != null) own.add(site.crate);
        if (site.toolboxIn(level) != null) own.add(site.toolbox);
        if (workChestContainer(level) != null) own.add(allay.getWorkChest());
        return own;
    }

    @Override
    protected boolean onlyOwnStores() {
        return true;
    }

    /**
     * Takes what the build still misses from a player: only one item, or everything. With its
     * crate set down, the crate is stocked, first from its work chest and then from the player;
     * without one, the player's carried items go into its work chest or backpack. A player in
     * creative makes what is missing without losing anything. Nothing is taken from worn slots.
     */
    public Given give(ServerLevel level, Player player, @Nullable Item only) {
        Map<Item, Integer> given = new LinkedHashMap<>();
        boolean full = false;
        if (blueprint(level) == null) return new Given(given, false);
        boolean creative = player.getAbilities().instabuild;
        BuilderCrateBlockEntity box = crateIn(level);
        if (box != null) {
            Container chest = workChestContainer(level);
            for (BuilderCrateBlockEntity.Material material : List.copyOf(box.materials())) {
                Item item = material.item;
                if (only != null && item != only || material.room() <= 0) continue;
                int moved = 0;
                if (creative) {
                    moved = box.insert(new ItemStack(item, material.room()));
                } else {
                    if (chest != null) moved += takeInto(box, chest, item, chest.getContainerSize());
                    moved += takeInto(box, player.getInventory(), item, CARRIED_SLOTS);
                }
                if (moved > 0) given.merge(item, moved, Integer::sum);
            }
        } else {
            for (Need need : needs(level)) {
                Item item = need.item();
                if (only != null && item != only || need.tool()) continue;
                int want = need.need() - need.have();
                if (want <= 0) continue;
                int moved = 0;
                if (creative) {
                    moved = want - stow(level, new ItemStack(item, want)).getCount();
                } else {
                    for (int slot = 0; slot < CARRIED_SLOTS && moved < want; slot++) {
                        ItemStack stack = player.getInventory().getItem(slot);
                        if (stack.isEmpty() || !stack.is(item) || !stack.getComponentsPatch().isEmpty()) continue;
                        int part = Math.min(want - moved, stack.getCount());
                        ItemStack rest = stow(level, stack.copyWithCount(part));
                        stack.shrink(part - rest.getCount());
                        moved += part - rest.getCount();
                        if (!rest.isEmpty()) break;
                    }
                }
                if (moved < want && (creative || player.getInventory().countItem(item) > 0)) full = true;
                if (moved > 0) given.merge(item, moved, Integer::sum);
            }
        }
        if (!given.isEmpty()) {
            waiting.keySet().removeAll(given.keySet());
            allay.onJobLoadChanged();
        }
        return new Given(given, full);
    }

    /** The player's carried slots: the hotbar and the main inventory, not what is worn. */
    private static final int CARRIED_SLOTS = 36;

    /** Moves one item from the first slots of a container into the crate; returns how many moved. */
    private static int takeInto(BuilderCrateBlockEntity box, Container from, Item item, int slots) {
        int moved = 0;
        for (int slot = 0; slot < Math.min(slots, from.getContainerSize()); slot++) {
            ItemStack stack = from.getItem(slot);
            if (stack.isEmpty() || !stack.is(item)) continue;
            int in = box.insert(stack);
            if (in > 0) from.setChanged();
            moved += in;
            if (box.roomFor(new ItemStack(item)) <= 0) break;
        }
        return moved;
    }

    /** Puts a stack into its work chest, then its backpack; returns what found no room. */
    private ItemStack stow(ServerLevel level, ItemStack stack) {
        Container chest = workChestContainer(level);
        ItemStack rest = chest == null ? stack : CollectorJob.insert(chest, stack);
        if (chest != null) chest.setChanged();
        return rest.isEmpty() ? rest : allay.getBackpack().addItem(rest);
    }

    /** The items it stopped for, with how many it misses. */
    public Map<Item, Integer> waitingFor() {
        return waiting;
    }

    /** What its crate should hold: what is still to place, less what it carries. */
    public Map<Item, Integer> needsOfCrate(ServerLevel level) {
        Map<Item, Integer> out = new LinkedHashMap<>();
        stillToPlace(level).forEach((item, count) -> {
            int carried = supplies.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
            if (count - carried > 0) out.put(item, count - carried);
        });
        return out;
    }

    /** How many items its crate still lacks. */
    public int stillToGather(ServerLevel level) {
        BuilderCrateBlockEntity box = crateIn(level);
        int missing = 0;
        for (Map.Entry<Item, Integer> row : needsOfCrate(level).entrySet()) {
            int in = 0;
            if (box != null) {
                for (BuilderCrateBlockEntity.Material material : box.materials()) {
                    if (material.item == row.getKey()) in += material.have();
                }
            }
            missing += Math.max(0, row.getValue() - in);
        }
        return missing;
    }

    /** Forgets the counts, so the next look counts anew. */
    public void forgetCounts() {
        scanAt = NEVER;
        waiting.clear();
    }

    /* === progress ============================================================== */

    public int done() {
        return done;
    }

    public int total() {
        return total;
    }

    public boolean built() {
        return built;
    }

    public int inTheWay() {
        return inTheWay;
    }

    @Nullable
    public BlockPos placingNext() {
        return next;
    }

    /** How many blocks it gave up on. */
    public int leftOut() {
        return leftOut.size();
    }

    /** The dimension of its building area. */
    @Nullable
    public ResourceKey<Level> areaDimension() {
        return allay.getHomePos() == null ? null : allay.getHomeDimension();
    }

    public boolean hasNothingToDo() {
        return placement == null && helps == null;
    }

    /* === crate and toolbox ===================================================== */

    @Nullable
    public BlockPos cratePos() {
        return crate;
    }

    @Nullable
    public BlockPos toolboxPos() {
        return toolbox;
    }

    @Nullable
    public BuilderCrateBlockEntity crateIn(ServerLevel level) {
        return crate != null && level.isLoaded(crate)
                && level.getBlockEntity(crate) instanceof BuilderCrateBlockEntity box ? box : null;
    }

    @Nullable
    public BuilderToolboxBlockEntity toolboxIn(ServerLevel level) {
        return toolbox != null && level.isLoaded(toolbox)
                && level.getBlockEntity(toolbox) instanceof BuilderToolboxBlockEntity box ? box : null;
    }

    /* === helping =============================================================== */

    /** The builder it helps, or null. */
    @Nullable
    public UUID helps() {
        return helps;
    }

    /** Nearby builders with a placed building still to finish, that help nobody themselves. */
    public Collection<AbstractModAllay> buildsToHelp(ServerLevel level) {
        List<AbstractModAllay> out = new ArrayList<>();
        for (AbstractModAllay other : level.getEntitiesOfClass(AbstractModAllay.class,
                allay.getBoundingBox().inflate(CREW_RADIUS),
                a -> a != allay && a.isAlive() && "builder".equals(a.getChosenJob()))) {
            BuilderJob theirs = other.getJob(BuilderJob.class);
            if (theirs.helps == null && theirs.placement != null && !theirs.built) out.add(other);
        }
        return out;
    }

    /** Helps another builder with its building; false when it can't. */
    public boolean helpWith(ServerLevel level, AbstractModAllay lead) {
        if (!buildsToHelp(level).contains(lead)) return false;
        placement = null;
        helps = lead.getUUID();
        forget();
        return true;
    }

    /** Whether it may take over a crate whose builder has moved on. */
    public boolean mayTakeOver(ServerLevel level, BuilderCrateBlockEntity box) {
        if (box.builderJob(level) != null || box.isPacking() || box.plan() == null || box.planKey().isEmpty()) {
            return false;
        }
        Blueprint plan = readOrNull(level, box.planKey());
        return plan != null && box.plan().check(plan.size(), workCenter(), workRadius(), areaDimension())
                == Placement.Check.OK;
    }

    /** Takes over a left crate with its building; false when it may not. */
    public boolean takeOver(ServerLevel level, BuilderCrateBlockEntity box) {
        if (!mayTakeOver(level, box) || !box.adopt(allay.getUUID())) return false;
        key = box.planKey();
        raw = null;
        shaped = null;
        choices = box.choices().copy();
        placement = box.plan();
        helps = null;
        crate = box.getBlockPos().immutable();
        forget();
        return true;
    }

    /** A player stops the building from its crate; false when the player may not. */
    public boolean cancelFrom(Player player) {
        if (!allay.mayManage(player) || placement == null) return false;
        unplace();
        return true;
    }

    /* === moments =============================================================== */

    public boolean inMoment() {
        return moment != null;
    }

    /** A break by its crate; false while a moment plays or with no crate. */
    public boolean coffeeBreak(ServerLevel level) {
        if (moment != null || crateIn(level) == null) return false;
        return startMoment(level, BuilderMoves.ADMIRE, crate);
    }

    /** Waves to a crewmate on the same building close by, who waves back. */
    public boolean waveToCrewmate(ServerLevel level) {
        Placement mine = sitePlacement(level);
        if (mine == null || moment != null) return false;
        for (AbstractModAllay other : level.getEntitiesOfClass(AbstractModAllay.class,
                allay.getBoundingBox().inflate(WAVE_RANGE), a -> a != allay && a.isAlive())) {
            if (!"builder".equals(other.getChosenJob())) continue;
            BuilderJob mate = other.getJob(BuilderJob.class);
            if (mate.moment != null || !mine.equals(mate.sitePlacement(level))) continue;
            startMoment(level, BuilderMoves.WAVE, other.blockPosition());
            mate.startMoment(level, BuilderMoves.WAVE_BACK, allay.blockPosition());
            return true;
        }
        return false;
    }

    private boolean startMoment(ServerLevel level, String name, BlockPos at) {
        moment = name;
        momentTicks = Math.max(1, BuilderMoves.lengthTicks(name));
        momentsForTests.add(name);
        stopMoving();
        BuilderMoves.send(level, allay, at, level.getBlockState(at), name, allay.position(), allay.getYRot());
        return true;
    }

    /* === work ================================================================== */

    /** The placement it builds on: its own, or the one of the builder it helps. */
    @Nullable
    private Placement sitePlacement(ServerLevel level) {
        BuilderJob lead = lead(level);
        return lead == null ? placement : lead.placement;
    }

    /** The job of the builder it helps, or null; a lead gone or done ends the help. */
    @Nullable
    private BuilderJob lead(ServerLevel level) {
        if (helps == null) return null;
        if (level.getEntity(helps) instanceof AbstractModAllay other && other.isAlive()
                && "builder".equals(other.getChosenJob())) {
            BuilderJob theirs = other.getJob(BuilderJob.class);
            if (theirs.placement != null && !theirs.built) return theirs;
        }
        helps = null;
        return null;
    }

    @Override
    protected boolean tickWork(ServerLevel level) {
        if (moment != null) {
            if (--momentTicks <= 0) moment = null;
            return true;
        }
        BuilderJob site = lead(level);
        if (site == null) site = this;
        Blueprint plan = site.blueprint(level);
        Placement at = site.placement;
        if (plan == null || at == null) {
            next = null;
            return false;
        }
        if (site == this && !setDownCrate(level, plan, at)) return false;
        if (move == null && unstick(level, plan, at)) return true;
        if (move != null) return tickMove(level);

        if (allay.tickCount - scanAt >= SCAN_TICKS || next == null) scan(level, site, plan, at);
        if (next == null) {
            if (site == this && built && !cheered) {
                cheered = true;
                BuilderCrateBlockEntity box = crateIn(level);
                if (box != null) box.pack();
                BuilderToolboxBlockEntity tools = toolboxIn(level);
                if (tools != null) tools.pack();
                startMoment(level, BuilderMoves.CHEER, allay.blockPosition());
                return true;
            }
            return false;
        }
        BlockState wanted = wantedAt(level, plan, at, next);
        if (wanted == null) {
            next = null;
            return false;
        }
        BlockState there = level.getBlockState(next);
        // Clearing what stands in the way first.
        if (!there.isAir() && !there.canBeReplaced()) {
            return clear(level, next);
        }
        BlueprintItems.Cost cost = BlueprintItems.of(level, wanted);
        if (cost == null) {
            leftOut.add(next);
            next = null;
            return false;
        }
        for (ItemStack take : cost.takes()) {
            if (!hasSupply(s -> s.is(take.getItem()) && s.getCount() >= take.getCount())) {
                return gather(level, take);
            }
        }
        if (++nextTicks > TRY_TICKS) {
            leftOut.add(next);
            nextTicks = 0;
            next = null;
            return false;
        }
        Vec3 spot = reachableSpot(level, next, at.box(plan.size()));
        if (spot == null) {
            unreachedForTests++;
            spot = allay.position();
        }
        if (!isAt(spot) && allay.position().distanceToSqr(Vec3.atCenterOf(next)) > 9.0) {
            flyTo(spot);
            return true;
        }
        if (!isAt(spot)) fromAfarForTests++;
        stopMoving();
        String picked = BuilderMoves.moveFor(level, next, wanted, wanted.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock,
                total - done, allay.getRandom());
        startMove(level, next, wanted, picked);
        return true;
    }

    /** Sets its crate down beside the building, once; false when there is no spot for it. */
    private boolean setDownCrate(ServerLevel level, Blueprint plan, Placement at) {
        if (crateIn(level) != null) return true;
        BoundingBox box = at.box(plan.size());
        BlockPos centre = workCenter() != null ? workCenter() : allay.blockPosition();
        BlockPos spot = BuilderCrateBlockEntity.spotBeside(level, box, centre);
        if (spot == null) return false;
        BuilderCrateBlockEntity placed = BuilderCrateBlockEntity.setDown(level, spot, allay.getUUID(), box.getCenter());
        if (placed == null) return false;
        crate = spot.immutable();
        BlueprintItems.Bill bill = bill(level);
        if (bill != null && !bill.tools().isEmpty() && toolboxIn(level) == null) {
            BlockPos boxSpot = BuilderToolboxBlockEntity.spotBy(level, spot, box);
            if (boxSpot != null && BuilderToolboxBlockEntity.setDown(level, boxSpot, allay.getUUID(), box.getCenter()) != null) {
                toolbox = boxSpot.immutable();
            }
        }
        placed.takeNeeds(needsOfCrate(level));
        startMoment(level, plan.blocks().size() > 64 ? BuilderMoves.UNPACK : BuilderMoves.UNPACK_SMALL, spot);
        return true;
    }

    /**
     * Counts the progress and finds what to do next: the highest block standing where the
     * blueprint keeps air, else the lowest block still to set.
     */
    private void scan(ServerLevel level, BuilderJob site, Blueprint plan, Placement at) {
        scanAt = allay.tickCount;
        int placed = 0;
        int all = 0;
        int way = 0;
        int missed = 0;
        BlockPos best = null;
        BlockPos clear = null;
        for (Blueprint.Placed block : plan.blocks()) {
            BlueprintItems.Cost cost = BlueprintItems.of(level, block.state());
            BlockPos pos = at.world(block.pos());
            BlockState wanted = block.state().mirror(at.mirror()).rotate(at.rotation());
            BlockState there = level.getBlockState(pos);
            if (cost == BlueprintItems.Cost.FREE) {
                // What stands where the blueprint keeps air is cleared away.
                if (wanted.isAir() && !there.isAir() && !there.canBeReplaced()) {
                    way++;
                    if (!leftOut.contains(pos) && !isSkipped(pos) && (clear == null || pos.getY() > clear.getY())) {
                        clear = pos;
                    }
                }
                continue;
            }
            all++;
            if (isRight(there, wanted)) {
                placed++;
                continue;
            }
            if (leftOut.contains(pos)) missed++;
            if (cost == null || site.leftOut.contains(pos) || leftOut.contains(pos) || isSkipped(pos)) continue;
            if (best == null || pos.getY() < best.getY()
                    || pos.getY() == best.getY() && pos.distSqr(allay.blockPosition()) < best.distSqr(allay.blockPosition())) {
                best = pos;
            }
        }
        done = placed;
        total = all;
        inTheWay = way;
        built = site == this && all > 0 && placed + missed >= all && way == 0;
        if (clear != null) best = clear;
        if (best != null && !best.equals(next)) nextTicks = 0;
        next = best == null ? null : best.immutable();
        if (site == this) {
            BuilderCrateBlockEntity box = crateIn(level);
            if (box != null) box.takeNeeds(needsOfCrate(level));
        }
    }

    /** The blueprint's state for a world position, turned as placed, or null. */
    @Nullable
    private static BlockState wantedAt(ServerLevel level, Blueprint plan, Placement at, BlockPos pos) {
        for (Blueprint.Placed block : plan.blocks()) {
            if (at.world(block.pos()).equals(pos)) return block.state().mirror(at.mirror()).rotate(at.rotation());
        }
        return null;
    }

    /** Breaks what stands where a block must go, with a tool from its toolbox when it has one. */
    private boolean clear(ServerLevel level, BlockPos pos) {
        Vec3 spot = spotBy(level, pos);
        if (spot != null && !isAt(spot) && allay.position().distanceToSqr(Vec3.atCenterOf(pos)) > 9.0) {
            flyTo(spot);
            return true;
        }
        if (borrowed.isEmpty()) borrowTool(level, level.getBlockState(pos));
        if (!workOn(level, pos)) return true;
        BlockState state = level.getBlockState(pos);
        List<ItemStack> drops = net.minecraft.world.level.block.Block.getDrops(state, level, pos,
                level.getBlockEntity(pos), allay, tool());
        level.destroyBlock(pos, false, allay);
        BuilderCrateBlockEntity box = crateIn(level);
        for (ItemStack drop : drops) {
            ItemStack rest = box != null ? box.store(drop) : drop;
            if (!rest.isEmpty()) store(rest);
        }
        returnBorrowed(level);
        scanAt = NEVER;
        return true;
    }

    /** Takes the fastest tool for a block out of its toolbox. */
    private void borrowTool(ServerLevel level, BlockState state) {
        BuilderToolboxBlockEntity box = toolboxIn(level);
        if (box == null) return;
        int best = -1;
        float speed = 1.0F;
        for (int slot = 0; slot < box.getContainerSize(); slot++) {
            ItemStack stack = box.getItem(slot);
            if (!stack.isEmpty() && stack.getDestroySpeed(state) > speed) {
                speed = stack.getDestroySpeed(state);
                best = slot;
            }
        }
        if (best < 0) return;
        borrowed.add(box.getItem(best).getItem());
        supplies.add(box.removeItem(best, 1));
        box.allayTakes();
    }

    /** Puts borrowed tools back into its toolbox. */
    private void returnBorrowed(ServerLevel level) {
        BuilderToolboxBlockEntity box = toolboxIn(level);
        for (Item tool : borrowed) {
            ItemStack stack = useSupply(s -> s.is(tool), 1);
            if (stack.isEmpty()) continue;
            ItemStack rest = box != null ? box.putIn(stack) : stack;
            if (!rest.isEmpty()) store(rest);
        }
        borrowed.clear();
    }

    /**
     * Fetches a material, and with it whatever else the building still takes from the same store,
     * or waits for it when nobody has it.
     */
    private boolean gather(ServerLevel level, ItemStack wanted) {
        List<Want> wants = new ArrayList<>();
        Map<Item, Integer> left = stillToPlace(level);
        int first = Math.max(wanted.getCount(), left.getOrDefault(wanted.getItem(), wanted.getCount()));
        wants.add(new Want(s -> s.is(wanted.getItem()), first));
        left.forEach((item, count) -> {
            int carried = supplies.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
            if (item != wanted.getItem() && count > carried) wants.add(new Want(s -> s.is(item), count - carried));
        });
        Fetch fetch = fetch(level, wants);
        onTrip = fetch == Fetch.GOING;
        if (fetch == Fetch.GOING) return true;
        if (fetch == Fetch.DONE) {
            chestTrips++;
            waiting.remove(wanted.getItem());
            BuilderCrateBlockEntity box = crateIn(level);
            if (box != null) box.allayTakes();
            return true;
        }
        waiting.put(wanted.getItem(), Math.max(1, stillToPlace(level).getOrDefault(wanted.getItem(), 1)
                - held(level).getOrDefault(wanted.getItem(), 0)));
        BuilderCrateBlockEntity box = crateIn(level);
        if (box != null) box.waits();
        skip(next);
        next = null;
        return false;
    }

    private void startMove(ServerLevel level, BlockPos pos, BlockState state, String picked) {
        move = picked;
        movePos = pos;
        moveState = state;
        moveTicks = 0;
        moves++;
        movesPlayed.add(picked);
        float yaw = allay.getYRot();
        BuilderMoves.send(level, allay, pos, state, picked, BuilderMoves.spot(pos, yaw, picked), yaw);
    }

    /** Plays the move; the block is set when the blow lands. */
    private boolean tickMove(ServerLevel level) {
        moveTicks++;
        if (moveState != null && movePos != null && moveTicks >= Math.max(1, BuilderMoves.landTicks(move))) {
            set(level, movePos, moveState);
            moveState = null;
        }
        if (moveTicks >= Math.max(1, BuilderMoves.lengthTicks(move))) {
            move = null;
            movePos = null;
            moveState = null;
        }
        return true;
    }

    /** Sets one block, paying for it out of its supplies. */
    private void set(ServerLevel level, BlockPos pos, BlockState state) {
        BlueprintItems.Cost cost = BlueprintItems.of(level, state);
        if (cost == null) return;
        for (ItemStack take : cost.takes()) {
            if (!hasSupply(s -> s.is(take.getItem()) && s.getCount() >= take.getCount())) return;
        }
        for (ItemStack take : cost.takes()) useSupply(s -> s.is(take.getItem()), take.getCount());
        level.setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_ALL);
        BuilderCrateBlockEntity box = crateIn(level);
        for (ItemStack back : cost.gives()) {
            ItemStack rest = box != null ? box.store(back.copy()) : back.copy();
            if (!rest.isEmpty()) store(rest);
        }
        if (!isRight(level.getBlockState(pos), state)) {
            // It didn't stay: a block that won't stand there is left out.
            leftOut.add(pos.immutable());
        }
        done++;
        next = null;
        nextTicks = 0;
    }

    /** How many of each item the blocks not yet set need, on the building it works on. */
    private Map<Item, Integer> stillToPlace(ServerLevel level) {
        Map<Item, Integer> out = new LinkedHashMap<>();
        BuilderJob site = lead(level);
        if (site == null) site = this;
        Blueprint plan = site.blueprint(level);
        if (plan == null) return out;
        Placement at = site.placement;
        for (Blueprint.Placed block : plan.blocks()) {
            BlueprintItems.Cost cost = BlueprintItems.of(level, block.state());
            if (cost == null || cost == BlueprintItems.Cost.FREE) continue;
            if (at != null) {
                BlockPos pos = at.world(block.pos());
                if (leftOut.contains(pos)
                        || isRight(level.getBlockState(pos), block.state().mirror(at.mirror()).rotate(at.rotation()))) {
                    continue;
                }
            }
            cost.takes().forEach(stack -> out.merge(stack.getItem(), stack.getCount(), Integer::sum));
        }
        return out;
    }

    /** What it holds for the build: its supplies, its crate and its toolbox. */
    private Map<Item, Integer> held(ServerLevel level) {
        Map<Item, Integer> out = new LinkedHashMap<>();
        for (ItemStack stack : supplies) out.merge(stack.getItem(), stack.getCount(), Integer::sum);
        Container backpack = allay.getBackpack();
        Container chest = workChestContainer(level);
        for (Container container : chest == null ? List.of(backpack) : List.of(backpack, chest)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty()) out.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        BuilderCrateBlockEntity box = crateIn(level);
        if (box != null) {
            for (BuilderCrateBlockEntity.Material material : box.materials()) {
                if (material.have() > 0) out.merge(material.item, material.have(), Integer::sum);
            }
        }
        BuilderToolboxBlockEntity tools = toolboxIn(level);
        if (tools != null) {
            for (int slot = 0; slot < tools.getContainerSize(); slot++) {
                ItemStack stack = tools.getItem(slot);
                if (!stack.isEmpty()) out.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        return out;
    }

    private void forget() {
        scanAt = NEVER;
        next = null;
        nextTicks = 0;
        built = false;
        cheered = false;
        done = 0;
        total = 0;
        inTheWay = 0;
        leftOut.clear();
        waiting.clear();
    }

    @Override
    protected void resetWork() {
        onTrip = false;
        next = null;
        nextTicks = 0;
        move = null;
        movePos = null;
        moveState = null;
        moment = null;
        momentTicks = 0;
        borrowed.clear();
    }

    @Override
    protected void saveWork(CompoundTag tag) {
        if (!key.isEmpty()) tag.putString("Key", key);
        if (placement != null) tag.put("Placement", placement.save());
        if (!choices.isEmpty()) tag.put("Choices", choices.save());
        if (crate != null) tag.store("Crate", BlockPos.CODEC, crate);
        if (toolbox != null) tag.store("Toolbox", BlockPos.CODEC, toolbox);
        if (helps != null) tag.putString("Helps", helps.toString());
    }

    @Override
    protected void loadWork(CompoundTag tag) {
        key = tag.getStringOr("Key", "");
        raw = null;
        placement = tag.getCompound("Placement").map(Placement::load).orElse(null);
        choices = BuildChoices.load(tag.getListOrEmpty("Choices"));
        crate = tag.read("Crate", BlockPos.CODEC).orElse(null);
        toolbox = tag.read("Toolbox", BlockPos.CODEC).orElse(null);
        String lead = tag.getStringOr("Helps", "");
        try {
            helps = lead.isEmpty() ? null : UUID.fromString(lead);
        } catch (IllegalArgumentException e) {
            helps = null;
        }
        forget();
    }

    /* === for tests ============================================================= */

    public void keepToRadiusForTests(int radius) {
        keepToRadius = radius;
    }

    @Nullable
    public String moveForTests() {
        return move;
    }

    public int movesForTests() {
        return moves;
    }

    public List<String> movesPlayedForTests() {
        return movesPlayed;
    }

    /** The move and stand spot it would pick for a block: {move, spot}. */
    public Object[] pickMoveForTests(ServerLevel level, BlockPos pos, BlockState state, boolean fluid) {
        String picked = BuilderMoves.moveFor(level, pos, state, fluid, total - done, allay.getRandom());
        return new Object[]{picked, BuilderMoves.spot(pos, allay.getYRot(), picked)};
    }

    /** What it shows in hand on its way to set a block. */
    public ItemStack shownGoingToForTests(ServerLevel level, BlockPos pos, BlockState state) {
        BlueprintItems.Cost cost = BlueprintItems.of(level, state);
        if (cost == null || cost.takes().isEmpty()) return ItemStack.EMPTY;
        Item item = cost.takes().get(0).getItem();
        return peekSupply(s -> s.is(item)).copyWithCount(1);
    }

    /**
     * A spot to work on a block from, or null when there is none in reach. The test switches
     * take spots away: all of them, a share of them, or those inside the building's box.
     */
    @Nullable
    private Vec3 reachableSpot(ServerLevel level, BlockPos pos, BoundingBox box) {
        if (unreachableForTests) return null;
        if (anywayForTests > 0 && allay.getRandom().nextDouble() < anywayForTests) return null;
        Vec3 spot = spotBy(level, pos);
        if (spot != null && offSiteForTests && box.isInside(BlockPos.containing(spot))) return null;
        return spot;
    }

    /**
     * Gets it out when it is wedged in a block, or shut inside a finished building: it pops to
     * the nearest open cell, outside the box once the building is done. True when it popped.
     */
    private boolean unstick(ServerLevel level, Blueprint plan, Placement at) {
        if (allay.noPhysics) return false;
        BoundingBox box = at.box(plan.size());
        boolean inBlock = !level.noCollision(allay, allay.getBoundingBox().deflate(0.05));
        boolean shutIn = built && box.isInside(allay.blockPosition());
        if (!inBlock && !shutIn) return false;
        BlockPos free = freeCell(level, allay.blockPosition(), shutIn ? box : null);
        if (free == null) return false;
        stopMoving();
        allay.teleportTo(free.getX() + 0.5, free.getY(), free.getZ() + 0.5);
        unstuckForTests++;
        return true;
    }

    /** The nearest cell with room for it, outside the box when one is given, or null. */
    @Nullable
    private BlockPos freeCell(ServerLevel level, BlockPos from, @Nullable BoundingBox outside) {
        int reach = outside == null ? 4 : Math.max(outside.getXSpan(), Math.max(outside.getYSpan(), outside.getZSpan())) + 2;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(from.offset(-reach, -2, -reach), from.offset(reach, reach, reach))) {
            if (outside != null && outside.isInside(pos)) continue;
            if (!canOccupy(level, Vec3.atBottomCenterOf(pos))) continue;
            double dist = pos.distSqr(from);
            if (dist < bestDist) {
                bestDist = dist;
                best = pos.immutable();
            }
        }
        return best;
    }

    /** How its unsticking stands, for a failing test's message. */
    public String unstuckForTests(ServerLevel level) {
        Blueprint plan = blueprint(level);
        BoundingBox box = plan == null || placement == null ? null : placement.box(plan.size());
        boolean inBlock = !level.noCollision(allay, allay.getBoundingBox().deflate(0.05));
        BlockPos free = freeCell(level, allay.blockPosition(), box != null && built ? box : null);
        return "popped " + unstuckForTests + ", in a block " + inBlock + ", built " + built
                + ", in its box " + (box != null && box.isInside(allay.blockPosition())) + ", nearest open cell " + free;
    }

    /** The next solid block it would set, or null. */
    @Nullable
    public BlockPos placingSolidForTests(ServerLevel level) {
        return next;
    }

    /** Whether it is on a trip to fetch its materials. */
    public boolean onSupplyTripForTests() {
        return onTrip;
    }

    /** The ticks it has tried the block it is on, without getting it set. */
    public int stuckTicksForTests() {
        return nextTicks;
    }

    public void stuckTicksForTests(int ticks) {
        nextTicks = ticks;
    }

    public List<Item> borrowedForTests() {
        return borrowed;
    }

    public int chestTripsForTests() {
        return chestTrips;
    }

    public String describeForTests() {
        return "key " + key + ", placed " + placement + ", done " + done + "/" + total + ", next " + next
                + ", move " + move + ", moment " + moment + ", waiting " + waiting + ", left out " + leftOut.size()
                + ", helps " + helps + ", crate " + crate + ", toolbox " + toolbox + ", supplies " + supplies;
    }
}
