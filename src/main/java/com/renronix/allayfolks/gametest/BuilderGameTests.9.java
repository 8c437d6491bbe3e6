package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.block.BuilderToolboxBlockEntity;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.menu.BuilderCrateMenu;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jetbrains.annotations.Nullable;

/**
 * Game tests for the builder job.
 */
public final class BuilderGameTests {

    /**
     * A builder wedged into stone mid-move, or walled in inside the shed it built, gets popped free and carries on.
     */
    @GameTest(template = "platform", batch = "builder_unstuck", timeoutTicks = 3600)
    public static void builderNeverStaysStuck(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer player = AllayGameTests.player(helper);
        final AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        final BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest, new ItemStack(Items.OAK_PLANKS, 11),
                new ItemStack(Items.TORCH), new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        BlockState stone = Blocks.STONE.defaultBlockState();
        // Stages: twice wedge it in stone while it moves and wait until it's free; then twice wall it into the
        // built shed and wait until it's out.
        final int[] stage = {0};
        // These are one-element arrays because the tick lambda can only capture effectively final
        // locals. Each cell keeps its value from one tick to the next.
        final int[] since = {0};
        final int[] pops = {0};
        helper.onEachTick(() -> {
            // This counts ticks since the current stage began. At 20 ticks a second, 60 ticks is
            // the 3 s and 160 ticks is the 8 s named in the failure messages.
            since[0]++;
            // Deflating the box by 0.05 means an allay resting flush against a face doesn't count
            // as inside a block; only an overlap deeper than that does.
            boolean inBlock = !level.noCollision(allay, allay.getBoundingBox().deflate(0.05));
            switch (stage[0]) {
                case 0, 2 -> {
                    // Waiting to be physical and moving; then hammer the current cell and the one above solid.
                    if (since[0] < 60 || job.moveForTests() == null || allay.noPhysics) return;
                    // The stone goes into the allay's current cell and the one above, while it is
                    // moving with physics on.
                    BlockPos in = allay.blockPosition();
                    level.setBlockAndUpdate(in, stone);
                    level.setBlockAndUpdate(in.above(), stone);
                    // The pop count is taken before the wedge, so the next stage can tell a fresh
                    // pop from earlier ones.
                    pops[0] = job.unstuckForTests;
                    stage[0]++;
                    since[0] = 0;
                }
                case 1, 3 -> {
                    // It counts as freed once it overlaps nothing and either a new pop was
                    // recorded or a move is still under way.
                    if (!inBlock && (job.unstuckForTests > pops[0] || job.moveForTests() != null)) {
                        stage[0]++;
                        since[0] = 0;
                    } else if (since[0] > 60) {
                        helper.fail("still inside a block after 3 s at " + allay.position() + ": popped "
                                + job.unstuckForTests + " (was " + pops[0] + "), in a block " + inBlock
                                + ", noPhysics " + allay.noPhysics + ", its job " + (allay.currentJob() == job)
                                + ", move " + job.moveForTests() + ", riding " + allay.isPassenger());
                    }
                }
                case 4, 6 -> {
                    // Built; then find a free cell inside the shed, wall it in, put the builder there.
                    if (!job.built() || allay.noPhysics) return;
                    // This is the shed's box at its placement, sized by the blueprint, the same as
                    // in stages 5 and 7.
                    BoundingBox box = job.placement().box(job.blueprint(level).size());
                    BlockPos cell = null;
                    // BlockPos.betweenClosed hands out one mutable position that it reuses, so the
                    // found cell must be copied with immutable() before the loop moves on.
                    for (BlockPos p : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
                            box.maxX(), box.maxY(), box.maxZ())) {
                        // The cell needs two air blocks stacked, so the allay fits inside it.
                        if (level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()) {
                            cell = p.immutable();
                            break;
                        }
                    }
                    check(cell != null, "no room in the shed");
                    for (Direction side : Direction.values()) {
                        BlockPos wall = cell.relative(side);
                        // Only neighbours without a collision shape are filled, so the shed's own
                        // blocks stay as built, and all six faces, floor and roof included, end up
                        // closed.
                        if (level.getBlockState(wall).getCollisionShape(level, wall).isEmpty()) {
                            level.setBlockAndUpdate(wall, stone);
                        }
                    }
                    // Adding 0.5 centres the allay horizontally in the cell, with its feet on the
                    // cell's floor.
                    allay.teleportTo(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5);
                    pops[0] = job.unstuckForTests;
                    stage[0]++;
                    since[0] = 0;
                }
                case 5, 7 -> {
                    BoundingBox box = job.placement().box(job.blueprint(level).size());
                    // Walking out of the box is not enough here. A counted pop is needed as well,
                    // and the allay must be outside the shed and not overlapping a block.
                    if (job.unstuckForTests > pops[0] && !box.isInside(allay.blockPosition()) && !inBlock) {
                        stage[0]++;
                        since[0] = 0;
                    } else if (since[0] > 160) {
                        helper.fail("shut in its built shed for 8 s at " + allay.blockPosition() + " (popped "
                                + job.unstuckForTests + "), its job " + (allay.currentJob() == job)
                                + ", noPhysics " + allay.noPhysics + ", move " + job.moveForTests() + ", "
                                + job.unstuckForTests(level));
                    }
                }
                // Stage 8 is reached only after two wedge rounds and two walled-in rounds.
                default -> helper.succeed();
            }
        });
    }

    /**
     * Switching its job mid-move must not leave the builder without physics, and once it's a builder again the
     * build goes on.
     */
    @GameTest(template = "platform", batch = "builder_moves_cut", timeoutTicks = 2400)
    public static void builderMoveCutShort(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer player = AllayGameTests.player(helper);
        final AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        final BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest, new ItemStack(Items.OAK_PLANKS, 11),
                new ItemStack(Items.TORCH), new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        final boolean[] cut = new boolean[1];
        final boolean[] stuckStill = new boolean[1];
        final int[] doneThen = new int[1];
        // A value of -1 means there has been no cut yet, so the five-tick check below can't fire
        // early.
        final long[] cutAt = {-1};
        final int[] ticksAt = new int[2];
        final String[] cutNote = {""};
        helper.onEachTick(() -> {
            // The cut only happens while a move is under way with noPhysics set, which is the
            // state the switch must not leave behind.
            if (!cut[0] && job.moveForTests() != null && allay.noPhysics) {
                cut[0] = true;
                // This is the build-progress baseline. Success needs done() to grow past it after
                // the builder comes back.
                doneThen[0] = job.done();
                cutAt[0] = helper.getTick();
                ticksAt[0] = allay.tickCount;
                allay.chooseJob("collector", player);
            } else if (cutAt[0] >= 0 && helper.getTick() == cutAt[0] + 5) {
                // Five ticks after the switch, this records whether physics came back and how far
                // the allay's own tick count moved, then makes it a builder again.
                stuckStill[0] = allay.noPhysics;
                ticksAt[1] = allay.tickCount;
                cutNote[0] = "chosen then " + allay.getChosenJob() + ", move " + job.moveForTests()
                        + ", pouring " + allay.getPouring();
                allay.chooseJob("builder", player);
            }
        });
        helper.succeedWhen(() -> {
            check(cut[0], "no move started");
            check(!stuckStill[0], "its job changed mid-move, it was left without physics (allay ticks "
                    + ticksAt[0] + " -> " + ticksAt[1] + ", " + cutNote[0] + ")");
            // After choosing the job again, this fetches the builder job so its progress can be
            // read.
            BuilderJob again = allay.getJob(BuilderJob.class);
            check(again.done() > doneThen[0], "after the cut nothing more was built: " + again.done()
                    + "; " + again.describeForTests());
        });
    }

    /** A builder crate takes exactly what the blueprint needs, from the player and from hoppers, and keeps swept leftovers. */
    @GameTest(template = "platform")
    public static void builderCrateTakesOnlyWhatsNeeded(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        player.getInventory().clearContent();
        BlockPos at = helper.absolutePos(new BlockPos(3, 2, 3));
        // Inventory was cleared above, so every player count below starts from zero.
        BuilderCrateBlockEntity crate = BuilderCrateBlockEntity.setDown(level, at, UUID.randomUUID(), at.north());
        check(crate != null, "no crate set down");

        // A blueprint's needs, more planks offered than needed: the crate takes what's needed and no more.
        Map<Item, Integer> needs = new LinkedHashMap<>();
        needs.put(Items.OAK_PLANKS, 150);
        needs.put(Items.TORCH, 2);
        crate.takeNeeds(needs);
        int moved = 0;
        // Three stacks of 64 offer 192 planks, and only the 150 needed are taken.
        for (int i = 0; i < 3; i++) moved += crate.insert(new ItemStack(Items.OAK_PLANKS, 64));
        check(moved == 150 && crateHas(crate, Items.OAK_PLANKS) == 150,
                "planks in: " + moved + ", have " + crateHas(crate, Items.OAK_PLANKS));
        // Nothing past what it needs, and nothing it doesn't list.
        check(crate.insert(new ItemStack(Items.OAK_PLANKS)) == 0, "took planks past the need");
        check(crate.insert(new ItemStack(Items.STONE, 10)) == 0 && crateHas(crate, Items.STONE) == 0,
                "took stone it doesn't need");
        ItemStack named = new ItemStack(Items.TORCH);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Precious"));
        // The torch is a listed item, but a stack with a custom name is still refused.
        check(crate.insert(named) == 0, "took a named torch");

        // A hopper tops up the materials… to the need, not past it.
        var handler = crate.itemHandler();
        var torch = ItemResource.of(Items.TORCH);
        // The hopper offers 5 torches to the materials slot, and only the 2 needed go in.
        int in = hopper(tx -> handler.insert(0, torch, 5, tx));
        check(in == 2 && crateHas(crate, Items.TORCH) == 2,
                "a hopper's torches: in " + in + ", held " + crateHas(crate, Items.TORCH));
        // The leftovers slot refuses insertion from a hopper.
        check(hopper(tx -> handler.insert(1, torch, 1, tx)) == 0, "a hopper filled the leftovers");
        // …can't take materials out, but can take leftovers out.
        check(hopper(tx -> handler.extract(0, torch, 64, tx)) == 0, "a hopper took materials out");
        // Stored drops go to the leftovers, not to the materials.
        check(crate.store(new ItemStack(Items.COBBLESTONE, 7)).isEmpty()
                        && crate.leftovers().countItem(Items.COBBLESTONE) == 7, "cleared drops not kept");
        var cobble = ItemResource.of(Items.COBBLESTONE);
        // 7 cobblestone were stored, 3 were taken out, so 4 are left in the leftovers.
        check(hopper(tx -> handler.extract(1, cobble, 3, tx)) == 3
                        && crate.leftovers().countItem(Items.COBBLESTONE) == 4,
                "a hopper can't take the leftovers");

        // The open menu moves listed planks between the crate and the player's inventory, and stone stays where
        // it is; the first window-cell is what the blueprint wants.
        needs.put(Items.OAK_PLANKS, 200);
        // The need rises to 200 with 150 already held, which leaves room for 50.
        crate.takeNeeds(needs);
        player.getInventory().getNonEquipmentItems().set(0, new ItemStack(Items.OAK_PLANKS, 64));
        player.getInventory().getNonEquipmentItems().set(1, new ItemStack(Items.STONE, 64));
        BuilderCrateMenu menu = new BuilderCrateMenu(0, player.getInventory(), crate);
        // 66 is the menu slot index of the first hotbar slot.
        int hotbar = 66; // the first hotbar slot: planks, listed
        menu.quickMoveStack(player, hotbar);
        menu.quickMoveStack(player, hotbar + 1); // stone, not listed: stays put
        // The shift-click moved 50 of the 64 planks, so the crate holds 200 and the player keeps
        // 14.
        check(crateHas(crate, Items.OAK_PLANKS) == 200 && player.getInventory().countItem(Items.OAK_PLANKS) == 14
                        && player.getInventory().countItem(Items.STONE) == 64,
                "shift-click: crate planks " + crateHas(crate, Items.OAK_PLANKS) + ", player planks "
                        + player.getInventory().countItem(Items.OAK_PLANKS) + ", stone "
                        + player.getInventory().countItem(Items.STONE));
        check(menu.cellNeed(0) == 200 && menu.cellItem(0) == Items.OAK_PLANKS,
                "the window's first cell: " + menu.cellItem(0) + " / " + menu.cellNeed(0));
        menu.quickMoveStack(player, 0); // back out
        // Moving out of the first cell took 64: the crate drops from 200 to 136, and the player
        // goes from 14 to 78.
        check(crateHas(crate, Items.OAK_PLANKS) == 136 && player.getInventory().countItem(Items.OAK_PLANKS) == 78,
                "taken out: crate " + crateHas(crate, Items.OAK_PLANKS) + ", player " + player.getInventory().countItem(Items.OAK_PLANKS));
        menu.removed(player);

        // Planks no longer needed stay in the crate.
        needs.remove(Items.OAK_PLANKS);
        // Planks are no longer listed, yet the 136 held stay in the crate.
        crate.takeNeeds(needs);
        check(crateHas(crate, Items.OAK_PLANKS) == 136, "planks no longer needed were lost");

        // It survives a save and a load.
        var saved = crate.saveWithoutMetadata(level.registryAccess());
        BlockPos other = at.east(2);
        // A second crate two blocks east receives the saved data, so the checks read only what was
        // loaded.
        BuilderCrateBlockEntity loaded = BuilderCrateBlockEntity.setDown(level, other, UUID.randomUUID(), other.north());
        loaded.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        check(crateHas(loaded, Items.OAK_PLANKS) == 136 && crateHas(loaded, Items.TORCH) == 2
                        && loaded.leftovers().countItem(Items.COBBLESTONE) == 4
                        && crate.builder().equals(loaded.builder()),
                "after loading: planks " + crateHas(loaded, Items.OAK_PLANKS) + ", torches "
                        + crateHas(loaded, Items.TORCH) + ", cobblestone " + loaded.leftovers().countItem(Items.COBBLESTONE));
        // Both crates are removed quietly, so nothing is left in the test area.
        crate.removeQuietly();
        loaded.removeQuietly();
        helper.succeed();
    }

    private static boolean isCrate(ServerLevel level, @Nullable BlockPos pos) {
        return pos != null && level.getBlockEntity(pos) instanceof BuilderCrateBlockEntity;
    }

    /** Items of the given kind dropped within three blocks of {@code pos}, counted. */
    private static int droppedNear(ServerLevel level, BlockPos pos, Item item) {
        // The block's box inflated by 3 gives a 7×7×7 region centred on pos.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3)).stream()
                .filter(e -> e.getItem().is(item))
                .mapToInt(e -> e.getItem().getCount()).sum();
    }

    /**
     * By a building sunk into a hill, the builder sets its crate down on top of the ground, and sets down a
     * toolbox too.
     */
    @GameTest(template = "platform", batch = "builder_crate_sunk", timeoutTicks = 200)
    public static void builderSetsDownItsCrateBySunkBuilding(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        final BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest);
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        BoundingBox box = at.box(job.blueprint(level).size());
        // The hill: five layers of dirt around the shed's footprint, three blocks out.
        for (int x = box.minX() - 3; x <= box.maxX() + 3; x++) {
            for (int z = box.minZ() - 3; z <= box.maxZ() + 3; z++) {
                // The footprint itself stays clear, so the shed can sit sunk in the hill.
                if (x >= box.minX() && x <= box.maxX() && z >= box.minZ() && z <= box.maxZ()) continue;
                // This fills five layers, minY to minY+4, so the ground's top face is at minY+5,
                // which the crate check below relies on.
                for (int y = box.minY(); y <= box.minY() + 4; y++) {
                    // Flag 3 sends a block update and also notifies clients.
                    level.setBlock(new BlockPos(x, y, z), Blocks.DIRT.defaultBlockState(), 3);
                }
            }
        }
        check(job.place(level, at) == Placement.Check.OK, "the sunk shed can't be placed");
        BlockPos crate = job.cratePos();
        check(isCrate(level, crate), "no crate by a sunk building: " + crate);
        check(crate.getY() >= box.minY() + 5 && level.getBlockState(crate.below())
                        .isFaceSturdy(level, crate.below(), Direction.UP),
                "the crate isn't on the ground's top: " + crate + ", box " + box);
        check(job.toolboxPos() != null && level.getBlockEntity(job.toolboxPos()) instanceof BuilderToolboxBlockEntity,
                "no toolbox by a sunk building: " + job.toolboxPos());
        // Unplacing clears the placement before the test ends.
        job.unplace();
        helper.succeed();
    }

    /**
     * A builder sets its crate down beside a building it places. Cancelled with things in it, the crate is left
     * behind and goes away once emptied; broken, it drops what it holds; moved, its contents go to the new crate;
     * with another blueprint picked, the old crate is left behind.
     */
    @GameTest(template = "platform", batch = "builder_crate", timeoutTicks = 600)
    public static void builderSetsDownAndPacksItsCrate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        final BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest);
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);

        // Placed: the crate is beside the building, on the ground, and lists the planks. Re-placed, it stays put.
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        BlockPos first = job.cratePos();
        check(isCrate(level, first), "no crate set down: " + first);
        BoundingBox box = at.box(job.blueprint(level).size());
        check(!box.isInside(first) && level.getBlockState(first.below())
                        .isFaceSturdy(level, first.below(), Direction.UP),
                "the crate isn't beside the building on the ground: " + first + ", box " + box);
        BuilderCrateBlockEntity crate = job.crateIn(level);
        check(crate.roomFor(new ItemStack(Items.OAK_PLANKS)) > 0, "the crate doesn't list the planks");
        // Placing at the same spot again keeps the same crate rather than setting down a second
        // one.
        check(job.place(level, at) == Placement.Check.OK && first.equals(job.cratePos()) && isCrate(level, first),
                "placed twice: another crate");
        // A reloaded builder keeps which crate is its own.
        CompoundTag saved = EntityNbt.saveWithoutId(allay);
        // The UUID is dropped so the loaded copy doesn't share an identity with the allay still in
        // the world.
        saved.remove("UUID");
        AbstractModAllay back = AllayGameTests.allay(helper);
        EntityNbt.load(back, saved);
        check(first.equals(back.getJob(BuilderJob.class).cratePos()),
                "after a rejoin its crate is " + back.getJob(BuilderJob.class).cratePos());
        back.discard();

        // Cancelled with things in it: the crate is left behind and takes no more.
        crate.insert(new ItemStack(Items.OAK_PLANKS, 3));
        crate.store(new ItemStack(Items.COBBLESTONE, 2)); // a stray drop the crate keeps
        job.unplace();
        check(job.cratePos() == null && !crate.isPacking() && crate.isLeftBehind()
                        && crate.roomFor(new ItemStack(Items.OAK_PLANKS)) == 0,
                "cancelled with things in it: packing " + crate.isPacking() + ", left behind " + crate.isLeftBehind());

        final BlockPos[] second = new BlockPos[1];
        helper.startSequence()
                // The left-behind crate keeps what it holds, and placing again sets down another crate.
                .thenIdle(45).thenExecute(() -> {
                    check(isCrate(level, first) && droppedNear(level, first, Items.OAK_PLANKS) == 0
                                    && crateHas(crate, Items.OAK_PLANKS) == 3
                                    && crate.leftovers().countItem(Items.COBBLESTONE) == 2,
                            "left behind: crate there " + isCrate(level, first) + ", dropped "
                                    + droppedNear(level, first, Items.OAK_PLANKS));
                    // The left-behind crate still stands at the first spot, so the new crate must
                    // be somewhere else.
                    check(job.place(level, at) == Placement.Check.OK && isCrate(level, job.cratePos())
                                    && !first.equals(job.cratePos()),
                            "placed again by a crate left behind: " + job.cratePos());
                    // Cancel again and empty the old crate: an emptied crate goes away without dropping anything.
                    job.unplace();
                    // Emptying it is what lets the left-behind crate go away. The wait below
                    // checks that nothing is dropped when it does.
                    crate.clearContent();
                })
                .thenWaitUntil(() -> check(!isCrate(level, first)
                                        && droppedNear(level, first, Items.OAK_PLANKS) == 0
                                        && droppedNear(level, first, Items.COBBLESTONE) == 0,
                        "emptied: crate still there " + isCrate(level, first) + ", dropped "
                                + droppedNear(level, first, Items.OAK_PLANKS)))
                .thenExecute(() -> {
                    job.unplace();
                    check(job.place(level, at) == Placement.Check.OK && isCrate(level, job.cratePos()),
                            "placed again: no crate");
                    // A crate broken with things in it drops them, and the job no longer has a crate.
                    BlockPos pos = job.cratePos();
                    job.crateIn(level).insert(new ItemStack(Items.OAK_PLANKS, 2));
                    // With drop false the block itself yields nothing, so the only planks counted
                    // are the crate's contents.
                    level.destroyBlock(pos, false);
                    check(droppedNear(level, pos, Items.OAK_PLANKS) == 2 && job.crateIn(level) == null,
                            "broken: planks dropped " + droppedNear(level, pos, Items.OAK_PLANKS));
                    // Clear the drops so they don't count in the checks below.
                    clearDrops(level, pos);
                    check(job.place(level, at) == Placement.Check.OK && isCrate(level, job.cratePos()),
                            "broken, then placed again: no crate");
                    // Placed elsewhere: the crate's planks go along, and nothing is dropped at the old spot.
                    job.crateIn(level).insert(new ItemStack(Items.OAK_PLANKS, 2));
                    BlockPos was = job.cratePos();
                    // This spot is far enough from the first placement to force a move.
                    Placement moved = new Placement(helper.absolutePos(new BlockPos(12, 2, 8)), Rotation.NONE,
                            Mirror.NONE, level.dimension());
                    check(job.place(level, moved) == Placement.Check.OK, "can't move it: " + job.place(level, moved));
                    second[0] = job.cratePos();
                    // The new crate may land on the old spot. If it doesn't, the old one must be
                    // gone, and the 2 planks must have moved with it rather than dropped.
                    check(isCrate(level, second[0]) && (was.equals(second[0]) || !isCrate(level, was))
                                    && crateHas(job.crateIn(level), Items.OAK_PLANKS) == 2
                                    && droppedNear(level, was, Items.OAK_PLANKS) == 0,
                            "moved: old " + was + " " + isCrate(level, was) + ", new " + second[0]
                                    + " planks " + (job.crateIn(level) == null ? -1
                                            : crateHas(job.crateIn(level), Items.OAK_PLANKS)));
                    // Another blueprint picked: the job no longer has a crate.
                    check(job.pick(level, "t:allayfolks:bellflower_cherry") && job.cratePos() == null,
                            "another blueprint, still a crate");
                })
                .thenIdle(45).thenExecute(() -> {
                    // The crate with planks in is left behind.
                    BlockEntity entity = level.getBlockEntity(second[0]);
                    // A crate still holding planks stays put when another blueprint is picked, and
                    // is marked as left behind.
                    check(entity instanceof BuilderCrateBlockEntity left && left.isLeftBehind(),
                            "another blueprint picked, the crate with planks in went");
                    // Emptied, it goes away without dropping anything.
                    ((BuilderCrateBlockEntity) level.getBlockEntity(second[0])).removeItem(0, 2);
                })
                .thenWaitUntil(() -> check(!isCrate(level, second[0])
                                && droppedNear(level, second[0], Items.OAK_PLANKS) == 0,
                        "emptied, the crate's still there"))
                .thenSucceed();
    }
}
