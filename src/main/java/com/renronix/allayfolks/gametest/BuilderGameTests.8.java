package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.build.Blueprint;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.entity.job.BuilderMoves;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BuilderGameTests {

    /** The torch keeps being taken away, so after three tries it is left out; stairs that get waterlogged
     *  still count as built and aren't torn down. */
    @GameTest(template = "platform", batch = "builder_tries", timeoutTicks = 3000)
    public static void builderLeavesOutWhatWontStay(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, owner, true);
        // One-element array so shedBuilder can hand back the chest position and the lambdas can
        // read chest[0].
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, owner, chest,
                new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.TORCH, 5),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement place = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, place) == Placement.Check.OK, "the shed can't be placed");

        // Finds where the torch and the stairs go in the world, as placed.
        BlockPos torch = null;
        BlockPos stairs = null;
        BlockState stairsRotated = null;
        for (Blueprint.Placed p : job.blueprint(level).blocks()) {
            // Blueprint states are stored unturned. Mirroring before rotating follows the order
            // the placement uses, and the two don't commute, so swapping them can give the wrong
            // facing for the stairs.
            BlockState state = p.state().mirror(place.mirror()).rotate(place.rotation());
            if (state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH)) {
                torch = place.world(p.pos());
            } else if (state.is(Blocks.OAK_STAIRS)) {
                stairs = place.world(p.pos());
                stairsRotated = state;
            }
        }
        check(torch != null && stairs != null, "no torch or stairs in the shed");
        // torch and stairs are assigned inside the loop, so they aren't effectively final and the
        // tick lambdas can't capture them; spot and place2 are final copies for that.
        BlockPos spot = torch;

        // Each tick the torch is taken away and dry stairs are swapped for waterlogged ones.
        BlockPos place2 = stairs;
        // Built from the turned state so the swapped-in stairs keep the built facing and shape;
        // only WATERLOGGED differs.
        BlockState soggy = stairsRotated.setValue(BlockStateProperties.WATERLOGGED, true);
        // One-element arrays let the tick and success lambdas change these counts, since captured
        // locals must stay effectively final.
        int[] pickUps = {0};
        boolean[] wasDown = {false};
        boolean[] waterlogged = {false};
        helper.onEachTick(() -> {
            BlockState here = level.getBlockState(spot);
            if (here.is(Blocks.TORCH) || here.is(Blocks.WALL_TORCH)) {
                level.removeBlock(spot, false);
                pickUps[0]++;
            }
            BlockState now = level.getBlockState(place2);
            // Only dry stairs are swapped, so a waterlogged block is left alone and each dry
            // placement is soaked once.
            if (now.is(Blocks.OAK_STAIRS) && !(Boolean) now.getValue(BlockStateProperties.WATERLOGGED)) {
                level.setBlock(place2, soggy, Block.UPDATE_CLIENTS);
                waterlogged[0] = true;
            } else if (waterlogged[0] && !now.is(Blocks.OAK_STAIRS)) {
                wasDown[0] = true;
            }
        });
        helper.succeedWhen(() -> {
            check(job.built(), "not built: " + job.done() + " / " + job.total()
                    + ", torch taken " + pickUps[0] + ", left out " + job.leftOut()
                    + "; " + job.describeForTests());
            // Five torches are supplied but the test expects exactly three set-downs, so the
            // builder must stop after the third removal rather than use up its stock.
            check(pickUps[0] == 3, "the torch was set down " + pickUps[0] + " times, not 3");
            check(job.leftOut() == 1, "left out " + job.leftOut() + ", not 1");
            check(waterlogged[0] && !wasDown[0] && level.getBlockState(place2).is(Blocks.OAK_STAIRS),
                    "the wet stairs were torn down: " + level.getBlockState(place2));
        });
    }

    /** A builder's saved data loaded into a second allay builds the same shed with it; a third loaded
     *  the same way that picks a new blueprint keeps out of it. */
    @GameTest(template = "platform", batch = "builder_crew", timeoutTicks = 2400)
    public static void buildersShareABlueprint(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, owner, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob one = shedBuilder(helper, allay, owner, chest,
                new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement place = shedSpot(helper, Rotation.CLOCKWISE_180, Mirror.NONE);
        check(one.place(level, place) == Placement.Check.OK, "the shed can't be placed");
        CompoundTag mid = EntityNbt.saveWithoutId(allay);

        // Copies of the first builder, loaded from its saved data without its UUID.
        mid.remove("UUID");
        AbstractModAllay second = AllayGameTests.allay(helper);
        EntityNbt.load(second, mid);
        BuilderJob two = second.getJob(BuilderJob.class);

        AbstractModAllay third = AllayGameTests.allay(helper);
        EntityNbt.load(third, mid);
        BuilderJob builder3 = third.getJob(BuilderJob.class);
        // pick must succeed and also clear the placement copied in from the saved data, or the
        // third allay would still hold the shed's spot.
        check(builder3.pick(level, "t:allayfolks:bellflower_cherry") && builder3.placement() == null,
                "a new pick kept the spot");
        Blueprint blueprint = one.blueprint(level);
        helper.succeedWhen(() -> {
            check(wrongBlock(level, blueprint, place) == null, "not built: " + one.done() + " / "
                    + one.total() + " and " + two.done() + " / " + two.total()
                    + ", waiting for " + one.waitingFor() + " " + two.waitingFor());
            // The two share one blueprint, so only one of them needs to report the shed as built.
            check(one.built() || two.built(), "built, but neither says so");
            // An empty chest of planks and torches means every one went into the shed; sand and
            // stairs aren't counted here.
            check(count(level, chest[0], Items.OAK_PLANKS) == 0 && count(level, chest[0], Items.TORCH) == 0,
                    "things left that should be in the shed");

            // The one with a new pick isn't building this shed.
            check(builder3.done() == 0 && !builder3.built(), "the one with a new pick worked on the shed");
        });
    }

    @GameTest(template = "platform")
    public static void builderMovesFitTheBlock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(3, 2, 3));
        // A fixed seed makes the random draws below repeatable, so the count thresholds give the
        // same result on every run.
        RandomSource random = RandomSource.create(1L);

        // Map.of takes at most ten pairs, and this uses nine. Iteration order is unspecified, but
        // each entry is checked on its own.
        Map<BlockState, String> notable = Map.of(
                Blocks.WATER.defaultBlockState(), "build_pour",
                Blocks.OAK_DOOR.defaultBlockState(), "build_heave",
                Blocks.BED.red().defaultBlockState(), "build_heave",
                Blocks.CARPET.white().defaultBlockState(), "build_lay",
                Blocks.LANTERN.defaultBlockState(), "build_set",
                Blocks.TORCH.defaultBlockState(), "build_set_torch",
                Blocks.GLASS.defaultBlockState(), "build_glass",
                Blocks.TINTED_GLASS.defaultBlockState(), "build_glass",
                Blocks.STAINED_GLASS_PANE.red().defaultBlockState(), "build_glass_pane");
        for (var entry : notable.entrySet()) {
            // Only water is passed as the poured case, which is what yields build_pour.
            String move = BuilderMoves.moveFor(level, pos, entry.getKey(), entry.getKey().getBlock() == Blocks.WATER, 5, random);
            check(entry.getValue().equals(move), entry.getKey() + " gets " + move + ", not " + entry.getValue());
        }
        // Soft blocks and plants are set down by hand, without the mallet.
        for (BlockState gentle : java.util.List.of(Blocks.DIRT.defaultBlockState(), Blocks.SAND.defaultBlockState(),
                Blocks.GRAVEL.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.CLAY.defaultBlockState(),
                Blocks.OAK_SAPLING.defaultBlockState(), Blocks.SHORT_GRASS.defaultBlockState(),
                Blocks.FERN.defaultBlockState(), Blocks.POPPY.defaultBlockState(),
                Blocks.WHEAT.defaultBlockState(), Blocks.CARROTS.defaultBlockState(),
                Blocks.RED_MUSHROOM.defaultBlockState(), Blocks.TALL_GRASS.defaultBlockState(),
                Blocks.SUNFLOWER.defaultBlockState())) {
            String move = BuilderMoves.moveFor(level, pos, gentle, false, 5, random);
            check("build_hand".equals(move), gentle + " gets " + move + ", not set down by hand");
        }
        check(BuilderMoves.NO_MALLET.contains("build_hand"), "its mallet is out for the by-hand move");

        // Blocks that get struck. Taps are the usual move; each of the other three shows up over time.
        Set<String> hammer = Set.of("build_tap", "build_whack", "build_bounce", "build_miss");
        Map<String, Integer> drawn = new HashMap<>();
        for (int i = 0; i < 600; i++) {
            BlockState block = i % 2 == 0 ? Blocks.STONE.defaultBlockState() : Blocks.OAK_FENCE.defaultBlockState();
            String move = BuilderMoves.moveFor(level, pos, block, false, 5, random);
            // With only 5 blocks left, build_tap_quick isn't in the allowed set, so a quick tap
            // here fails the test.
            check(hammer.contains(move), block + " gets " + move);
            drawn.merge(move, 1, Integer::sum);
        }
        // 400 of 600 means taps must be drawn over two thirds of the time.
        check(drawn.getOrDefault("build_tap", 0) > 400, "taps aren't the usual move: " + drawn);
        // Only hammer moves can reach drawn, so a size of 4 means each of tap, whack, bounce and
        // miss came up at least once.
        check(drawn.size() == 4, "a rare move never came in 600 blocks: " + drawn);

        // With many blocks left, quick taps come often.
        int quick = 0;
        for (int i = 0; i < 200; i++) {
            if ("build_tap_quick".equals(BuilderMoves.moveFor(level, pos, Blocks.STONE.defaultBlockState(), false, 500, random))) {
                quick++;
            }
        }
        // With 500 left, more than 80 of 200 means a quick-tap rate above 40%.
        check(quick > 80, "with 500 left only " + quick + " of 200 were quick taps");
        helper.succeed();
    }

    /** Building the shed plays its moves: each sent move comes before its block is set and from the spot
     *  the move is played at, the torch is set tall, and the placed blocks count toward the unlock. */
    @GameTest(template = "platform", batch = "builder_moves", timeoutTicks = 3600)
    public static void builderPlaysItsMoves(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, owner, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, owner, chest,
                new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement place = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, place) == Placement.Check.OK, "the shed can't be placed: " + job.place(level, place));
        Blueprint shed = job.blueprint(level);

        // Each sent move is looked at once; anything wrong with it is noted beside its "seen" line.
        List<String> failures = new ArrayList<>();
        helper.onEachTick(() -> {
            for (BuilderMoves.Payload sent : BuilderMoves.sentForTests) {
                String key = "seen " + sent.pos();
                // Moves from other allays are skipped. A "seen" key marks a position as checked,
                // so only the first move sent for each position is examined.
                if (sent.allay() != allay.getId() || failures.contains(key)) {
                    continue;
                }
                failures.add(key);
                // If the block is already in the world when its move is first seen, the block went
                // down before the move.
                if (level.getBlockState(sent.pos()).getBlock() == Block.stateById(sent.state()).getBlock()) {
                    failures.add("set before its move: " + sent.pos() + " " + sent.move());
                }
                double off = new Vec3(sent.x(), sent.y(), sent.z()).distanceTo(Vec3.atBottomCenterOf(sent.pos()));
                // The played spot should lie ahead of and below the block's bottom centre by the
                // move's offsets, so its straight-line distance is their hypotenuse, within 0.01.
                if (Math.abs(off - Math.hypot(BuilderMoves.ahead(sent.move()), BuilderMoves.below(sent.move()))) > 0.01) {
                    failures.add("spot " + off + " from " + sent.pos());
                }
            }
        });
        helper.succeedWhen(() -> {
            check(job.built(), "not built: " + job.done() + " / " + job.total() + ", moves "
                    + job.movesPlayedForTests() + "; " + job.describeForTests());
            String wrong = wrongBlock(level, shed, place);
            check(wrong == null, "built, but " + wrong);
            // Any entry other than a "seen" marker is a recorded fault.
            check(failures.stream().allMatch(f -> f.startsWith("seen ")), String.join(", ", failures));
            // Allows the move count to fall one short of the block total.
            check(job.movesForTests() >= job.total() - 1, "only " + job.movesForTests()
                    + " moves for " + job.total() + " blocks: " + job.movesPlayedForTests());
            check(job.movesPlayedForTests().contains("build_set_torch"),
                    "the torch wasn't set tall: " + job.movesPlayedForTests());
            // Counted per owner under "blocks_built", allowing one short as with the move count.
            int moves = AllayUnlocks.get(helper.getLevel().getServer()).count(allay.getOwnerId(), "blocks_built");
            check(moves >= job.total() - 1, "blocks placed not counted for its unlock: " + moves);
            check(job.moveForTests() == null && !allay.noPhysics && allay.getPouring() == 0,
                    "after its moves: " + job.moveForTests() + ", noPhysics " + allay.noPhysics
                            + ", pouring " + allay.getPouring());
        });
    }

    /** It taps a block down into a hole in a floor and up into a hole in a ceiling, and a spot walled in
     *  all round gets no move at all. */
    @GameTest(template = "platform", batch = "builder_moves_vertical", timeoutTicks = 200)
    public static void builderTapsFromAboveAndBelow(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, owner, true);
        BuilderJob job = builder(helper, allay, owner);

        BlockState floor = Blocks.STONE.defaultBlockState();
        BlockState plank = Blocks.OAK_PLANKS.defaultBlockState();
        // A floor and a ceiling, each with a hole in the middle.
        BlockPos holed = helper.absolutePos(new BlockPos(3, 5, 3));
        BlockPos ceiling = helper.absolutePos(new BlockPos(3, 9, 9));
        // Each layer is a 5x5 square with the centre left open, with a full 5x5 layer below the
        // floor and above the ceiling, so each hole has one closed end.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx != 0 || dz != 0) {
                    level.setBlockAndUpdate(holed.offset(dx, 0, dz), floor);
                    level.setBlockAndUpdate(ceiling.offset(dx, 0, dz), floor);
                }
                level.setBlockAndUpdate(holed.offset(dx, -1, dz), floor);
                level.setBlockAndUpdate(ceiling.offset(dx, 1, dz), floor);
            }
        }
        java.util.function.BiFunction<BlockPos, BlockState, Object[]> notice =
                (pos, state) -> job.pickMoveForTests(level, pos, state, false);

        // Picking with false doesn't play the move, and a second round shows the first pick left
        // nothing that changes the next one.
        for (int round = 0; round < 2; round++) {
            Object[] down = notice.apply(holed, plank);
            check(down != null && "build_tap_down".equals(down[0]),
                    "a hole in a floor: " + (down == null ? "by hand" : down[0]));
            Vec3 held = (Vec3) down[1];
            // The block is held from above: 0.825 over the hole's base, which is higher than its
            // middle.
            check(held.y > holed.getY() + 0.5
                            && Math.abs(held.y - (holed.getY() + 0.825)) < 1.0e-6,
                    "from above, held at y " + held.y);

            Object[] up = notice.apply(ceiling, plank);
            check(up != null && "build_tap_up".equals(up[0]),
                    "a hole in a ceiling: " + (up == null ? "by hand" : up[0]));
            Vec3 raised = (Vec3) up[1];
            AABB box = allay.getDimensions(allay.getPose()).makeBoundingBox(raised);
            // The allay's box must end at or below the ceiling hole's bottom, so its head stays
            // out of the hole.
            check(box.maxY <= ceiling.getY() + 1.0e-6,
                    "from below, its head goes into the block: top " + box.maxY + " vs " + ceiling.getY());
        }

        // Dirt in the floor hole is set by hand, held above the floor without its body in a block.
        for (int round = 0; round < 2; round++) {
            Object[] dirt = notice.apply(holed, Blocks.DIRT.defaultBlockState());
            check(dirt != null && "build_hand".equals(dirt[0]),
                    "dirt in the floor: " + (dirt == null ? "no move" : dirt[0]));
            Vec3 held = (Vec3) dirt[1];
            check(Math.abs(held.y - (holed.getY() + 0.784)) < 1.0e-6,
                    "by hand, held at y " + held.y);
            AABB body = allay.getDimensions(allay.getPose()).makeBoundingBox(held)
                    .setMinY(held.y + 0.21599999999999997 + 0.01);
            check(!body.intersects(new AABB(holed)) && level.noCollision(allay, body),
                    "by hand, it's in a block: " + body);
        }

        // No move sets a lantern into a floor hole.
        Object[] lantern = notice.apply(holed, Blocks.LANTERN.defaultBlockState());
        check(lantern == null, "a lantern in the floor got " + (lantern == null ? "" : lantern[0]));

        // An open spot, with the allay beside it, above it and below it.
        BlockPos enclosed = helper.absolutePos(new BlockPos(9, 6, 3));
        Vec3 standing = allay.position();
        for (int round = 0; round < 2; round++) {
            // Two blocks to the side and level with the spot, a vertical tap should not be picked.
            allay.setPos(enclosed.getX() + 2.5, enclosed.getY() + 0.3, enclosed.getZ() + 0.5);
            Object[] side = notice.apply(enclosed, plank);
            check(side != null && !"build_tap_down".equals(side[0]) && !"build_tap_up".equals(side[0]),
                    "beside it: " + (side == null ? "by hand" : side[0]));

            allay.setPos(enclosed.getX() + 0.5, enclosed.getY() + 3.0, enclosed.getZ() + 0.5);
            Object[] above = notice.apply(enclosed, plank);
            check(above != null && "build_tap_down".equals(above[0]),
                    "over it: " + (above == null ? "by hand" : above[0]));

            allay.setPos(enclosed.getX() + 0.5, enclosed.getY() - 2.0, enclosed.getZ() + 0.5);
            Object[] below = notice.apply(enclosed, plank);
            check(below != null && "build_tap_up".equals(below[0]),
                    "under it: " + (below == null ? "by hand" : below[0]));
        }

        // Walled in above, below and all round: no move.
        allay.setPos(standing.x, standing.y, standing.z);
        // The allay is back at its start. Filling 3x3 layers above and below the ring leaves the
        // hole closed on every side.
        level.setBlockAndUpdate(holed.above(), floor);
        level.setBlockAndUpdate(holed.below(), floor);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.setBlockAndUpdate(holed.offset(dx, 1, dz), floor);
                level.setBlockAndUpdate(holed.offset(dx, -1, dz), floor);
            }
        }
        Object[] closed = notice.apply(holed, plank);
        check(closed == null, "walled in all round, got " + (closed == null ? "" : closed[0]));

        // Played for real: afterwards it is above the hole with physics back on and no move left running.
        BlockPos above = helper.absolutePos(new BlockPos(3, 9, 3));
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) {
                    level.setBlockAndUpdate(above.offset(dx, 0, dz), floor);
                }
                level.setBlockAndUpdate(above.offset(dx, -1, dz), floor);
            }
        }
        // true plays the move for real, so the position and physics checks below see its end
        // state.
        Object[] top = job.pickMoveForTests(level, above, plank, true);
        check(top != null && "build_tap_down".equals(top[0]),
                "the second floor hole: " + (top == null ? "by hand" : top[0]));
        // At or above the block's top (above.y + 1) with physics on shows the move ended and the
        // allay was released.
        check(allay.getY() >= above.getY() + 1.0 - 1.0e-6 && !allay.noPhysics,
                "after the move from above: y " + allay.getY() + " (top " + (above.getY() + 1)
                        + "), noPhysics " + allay.noPhysics);
        check(job.moveForTests() == null, "still in a move: " + job.moveForTests());

        // The by-hand move played for real, twice.
        BlockPos open = helper.absolutePos(new BlockPos(9, 6, 9));
        for (int round = 0; round < 2; round++) {
            Object[] dirt = job.pickMoveForTests(level, open, Blocks.DIRT.defaultBlockState(), true);
            check(dirt != null && "build_hand".equals(dirt[0]),
                    "dirt in the open: " + (dirt == null ? "no move" : dirt[0]));
            check(allay.getY() >= open.getY() + 1.0 - 1.0e-6 && !allay.noPhysics,
                    "after the by-hand move: y " + allay.getY() + ", noPhysics " + allay.noPhysics);
            check(job.moveForTests() == null, "still in the by-hand move: " + job.moveForTests());
        }
        helper.succeed();
    }

    /** It shows the supply it is about to set, and planks when it has none of the block. */
    @GameTest(template = "platform", batch = "builder_moves_held", timeoutTicks = 100)
    public static void builderHoldsTheBlockItIsGoingToSet(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BuilderJob job = builder(helper, allay, player);
        // suppliesForTests is added to directly, so the shown item can only come from these two
        // stacks.
        job.suppliesForTests().add(new ItemStack(Items.OAK_PLANKS, 20));
        job.suppliesForTests().add(new ItemStack(Items.OAK_LOG, 6));
        BlockPos pos = helper.absolutePos(new BlockPos(4, 3, 4));

        // Asking twice and alternating checks that the shown item follows each new block rather
        // than sticking to the first.
        for (int round = 0; round < 2; round++) {
            ItemStack log = job.shownGoingToForTests(level, pos, Blocks.OAK_LOG.defaultBlockState());
            check(log.is(Items.OAK_LOG), "going to set a log, it holds " + log);
            ItemStack planks = job.shownGoingToForTests(level, pos, Blocks.OAK_PLANKS.defaultBlockState());
            check(planks.is(Items.OAK_PLANKS), "going to set planks, it holds " + planks);
        }
        ItemStack none = job.shownGoingToForTests(level, pos, Blocks.STONE.defaultBlockState());
        // Stone isn't in the supplies, so the planks are shown instead.
        check(none.is(Items.OAK_PLANKS), "going to set stone it hasn't got, it holds " + none);
        helper.succeed();
    }

}
