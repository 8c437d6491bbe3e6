package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.BuilderJob;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class BuilderGameTests {

	/**
	 * A builder leaves what it may not touch. A barrel in the way stays, whole and
	 * still holding its diamond. Stone claimed may-not-break stays. A spot claimed
	 * may-not-place never gets a plank. The rest of the shed still goes up.
	 */
	@GameTest(template = "platform", batch = "builder_claims", timeoutTicks = 3600)
	public static void builderLeavesWhatItMayNotTouch(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		// A one-slot array, so shedBuilder can hand back where it set the work chest. Later steps
		// and the tick checks read chest[0].
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

		// A barrel with a diamond in it in the way, stone claimed may-not-break, and a
		// floor spot claimed may-not-place.
		var box = at.world(new BlockPos(2, 1, 2));
		level.setBlockAndUpdate(box, Blocks.BARREL.defaultBlockState());
		// Without this guard, a barrel that had no container would still fail the check further
		// down.
		if (level.getBlockEntity(box) instanceof Container barrel) {
			barrel.setItem(0, new ItemStack(Items.DIAMOND));
		}
		var stone = at.world(new BlockPos(0, 1, 2));
		level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
		// The flags are may-not-break, then may-not-place. Stone gets (true, false) and the floor
		// spot gets (false, true).
		claimed(stone, true, false);
		var noPlace = at.world(new BlockPos(2, 0, 2));
		claimed(noPlace, false, true);

		// succeedWhen runs this again every tick until no check throws. So the claims lifted at
		// the end stay in force for the whole wait.
		helper.succeedWhen(() -> {
			// All three are left out, and the shed still counts as built.
			check(job.built(),
			"not built: " + job.done() + " / " + job.total()
					+ ", " + job.inTheWay() + " in the way, "
					+ job.leftOut() + " left out; " + job.describeForTests());
			// Three are left out: the barrel spot, the claimed stone and the may-not-place floor
			// spot.
			check(job.leftOut() == 3,
					"left out " + job.leftOut() + ", not 3");
			check(level.getBlockState(box).is(Blocks.BARREL)
							&& level.getBlockEntity(box) instanceof Container c
							&& c.getItem(0).is(Items.DIAMOND),
					"the barrel in the way was broken or emptied");
			check(level.getBlockState(stone).is(Blocks.STONE),
					"the claimed stone was broken");
			check(!level.getBlockState(noPlace).is(Blocks.OAK_PLANKS),
					"a plank set on a claimed spot");
			// All but one block of the shed is built.
			check(job.done() == job.total() - 1,
					"the rest not built: " + job.done() + " / " + job.total());
			// Lift the claims again.
			claimed(stone, false, false);
			// Both flags set false lift a claim. This is reached only on the tick where every
			// check above passed.
			claimed(noPlace, false, false);
		});
	}

	/**
	 * A builder that can't reach its work still finishes the shed once it has been
	 * stuck long enough, builds it right, leaves nothing out and uses up its planks.
	 */
	@GameTest(template = "platform", batch = "builder_stuck", timeoutTicks = 3000)
	public static void builderFinishesWhenStuck(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		// The builder can never reach its work, so only the stuck path can finish the shed.
		job.unreachableForTests = true;
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
		// A cobblestone inside the shed, in the way.
		var rock = at.world(new BlockPos(1, 1, 1));
		level.setBlockAndUpdate(rock, Blocks.COBBLESTONE.defaultBlockState());
		var blueprint = job.blueprint(level);

		helper.succeedWhen(() -> {
			// The tick bound checked next shows that the stuck path, not normal building, finished
			// it.
			check(job.built(),
					"not built: " + job.done() + " / " + job.total() + "; " + job.describeForTests());
			// Finishing has to wait until it has been stuck for a while.
			check(helper.getTick() > 1000,
					"built too soon, without being stuck: tick " + helper.getTick());
			check(wrongBlock(level, blueprint, at) == null,
					"built, but " + wrongBlock(level, blueprint, at));
			check(job.leftOut() == 0, "left out " + job.leftOut());
			// Nine planks were given and nothing is left out. A finished shed with none left over
			// shows it takes exactly nine.
			check(count(level, chest[0], Items.OAK_PLANKS) == 0,
					"planks left in the chest: " + count(level, chest[0], Items.OAK_PLANKS));
		});
	}

	/**
	 * Grass and podzol count as dirt, whichever of them is wanted; stone, planks and
	 * air don't.
	 */
	@GameTest(template = "platform")
	public static void builderTakesGrassAsDirt(GameTestHelper helper) {
		var dirt = Blocks.DIRT.defaultBlockState();
		var grass = Blocks.GRASS_BLOCK.defaultBlockState();
		// What it wants and what is there are the same, whichever is which.
		check(BuilderJob.isRight(grass, dirt), "grass isn't dirt");
		// Both argument orders are checked, so the match must not depend on which side is wanted.
		check(BuilderJob.isRight(dirt, grass), "dirt isn't grass");
		check(BuilderJob.isRight(Blocks.PODZOL.defaultBlockState(), dirt), "podzol isn't dirt");
		// Other blocks still don't pass.
		check(!BuilderJob.isRight(Blocks.STONE.defaultBlockState(), dirt), "stone is dirt");
		check(!BuilderJob.isRight(grass, Blocks.OAK_PLANKS.defaultBlockState()), "grass is planks");
		// Null stands in for air here. It must give false rather than throw.
		check(!BuilderJob.isRight(grass, null), "grass is air");
		helper.succeed();
	}

	/**
	 * A builder shut in a glass box with its shed still builds it from where it can
	 * stand on its site, without the safety net.
	 */
	@GameTest(template = "platform", batch = "builder_site", timeoutTicks = 8000)
	public static void builderBuildsFromAnywhereOnItsSite(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		job.anywayForTests = 0.5;
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
		// Glass all around the shed, roof included.
		for (int x = -1; x <= 3; x++) {
			for (int y = 0; y <= 2; y++) {
				for (int z = -1; z <= 3; z++) {
					// Only the shell is set: the x and z rims at -1 and 3 plus a roof at y 2. That
					// is 16 rim columns times 2 layers (32) plus 25 roof blocks, 57 in all. It
					// leaves a 3 by 2 by 3 space for the shed and the builder at x and z 0 to 2, y
					// 0 to 1.
					if (x == -1 || x == 3 || z == -1 || z == 3 || y == 2) {
						level.setBlockAndUpdate(at.world(new BlockPos(x, y, z)), Blocks.GLASS.defaultBlockState());
					}
				}
			}
		}
		var blueprint = job.blueprint(level);

		helper.succeedWhen(() -> {
			check(job.built(),
					"not built: " + job.describeForTests()
							+ ", allay at " + allay.position());
			check(job.safetyNetsForTests == 0, "built by the safety net");
			var wrong = wrongBlock(level, blueprint, at);
			check(wrong == null, "built, but " + wrong);
		});
	}

	/** Empties the old work chest, sets a new one filled with the given supplies, and
	 *  shuts the shed in a glass box that leaves a wide space of air around it. */
	private static void shutInGlass(GameTestHelper helper, ServerLevel level, AbstractModAllay allay,
			Placement at, BlockPos[] chest, ItemStack... supplies) {
		// Clearing the old chest leaves the new one as the only source of supplies. That is why
		// callers pass the same supplies here a second time.
		if (level.getBlockEntity(chest[0]) instanceof Container old) old.clearContent();
		chest[0] = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(2, 1, 2));
		fill(level, chest[0], supplies);
		// Glass walls from -5 to 7 on both sides, roofed at 5.
		for (int x = -5; x <= 7; x++) {
			for (int y = 0; y <= 5; y++) {
				for (int z = -5; z <= 7; z++) {
					// The rims sit at -5 and 7 with the roof at 5. The inside runs from -4 to 6,
					// 11 wide, and 5 high. A shed at 0 to 2 gets four blocks of air on every side.
					if (x == -5 || x == 7 || z == -5 || z == 7 || y == 5) {
						level.setBlockAndUpdate(at.world(new BlockPos(x, y, z)), Blocks.GLASS.defaultBlockState());
					}
				}
			}
		}
	}

	/**
	 * A builder builds and clears from afar what it can't get to, without the safety
	 * net, and builds it right.
	 */
	@GameTest(template = "platform", batch = "builder_afar", timeoutTicks = 3000)
	public static void builderBuildsWhatItCantGetTo(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		// A pickaxe to break the cobblestone in the way with.
		allay.getBackpack().setItem(0, new ItemStack(Items.WOODEN_PICKAXE));
		job.anywayForTests = 0.5;
		job.offSiteForTests = true;
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
		// The rock sits on the shed's origin corner. The wooden pickaxe in backpack slot 0 is what
		// can break it.
		var rock = at.world(BlockPos.ZERO);
		level.setBlockAndUpdate(rock, Blocks.COBBLESTONE.defaultBlockState());

		// This runs after the rock is set and before the blueprint is read. The builder and its
		// new chest end up inside the box.
		shutInGlass(helper, level, allay, at, chest,
				new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		var blueprint = job.blueprint(level);

		helper.succeedWhen(() -> {
			check(job.built(),
					"not built: " + job.describeForTests()
							+ ", out of reach " + job.unreachedForTests
							+ ", allay at " + allay.position());
			check(job.safetyNetsForTests == 0, "built by the safety net");
			// Both counters must be above zero. This shows the far path really ran, rather than
			// every spot happening to be in reach.
			check(job.unreachedForTests > 0 && job.fromAfarForTests > 0,
					"nothing done from afar: " + job.fromAfarForTests + ", out of reach "
							+ job.unreachedForTests + ", allay at " + allay.position());
			check(!level.getBlockState(rock).is(Blocks.COBBLESTONE),
					"the cobblestone in the way is still there");
			var wrong = wrongBlock(level, blueprint, at);
			check(wrong == null, "built, but " + wrong);
			check(job.leftOut() == 0, "left out " + job.leftOut());
		});
	}

	/**
	 * A vine that has grown on counts as the vine that was placed, but not as another
	 * kind of vine.
	 */
	@GameTest(template = "platform", batch = "builder_vines")
	public static void builderCountsGrownVinesAsBuilt(GameTestHelper helper) {
		check(BuilderJob.isRight(Blocks.CAVE_VINES_PLANT.defaultBlockState(), Blocks.CAVE_VINES.defaultBlockState()),
				"a grown glow berry vine counts as wrong");
		check(BuilderJob.isRight(Blocks.WEEPING_VINES_PLANT.defaultBlockState(),
				Blocks.WEEPING_VINES.defaultBlockState()), "a grown weeping vine counts as wrong");
		check(!BuilderJob.isRight(Blocks.WEEPING_VINES_PLANT.defaultBlockState(), Blocks.CAVE_VINES.defaultBlockState()),
				"another vine counts as right");
		helper.succeed();
	}

	/**
	 * A builder whose work chest is a double chest takes from both halves: the
	 * supplies are all in the other half.
	 */
	@GameTest(template = "platform", batch = "builder_double", timeoutTicks = 2400)
	public static void builderTakesFromBothHalvesOfItsChest(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest);
		var state = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH);
		// The chest faces north. A LEFT half joins the block on its clockwise side, which is east.
		// The partner there must be RIGHT with the same facing, or the two stay single chests.
		level.setBlock(chest[0], state.setValue(ChestBlock.TYPE, ChestType.LEFT), Block.UPDATE_ALL);
		var other = chest[0].relative(Direction.NORTH.getClockWise());
		level.setBlock(other, state.setValue(ChestBlock.TYPE, ChestType.RIGHT), Block.UPDATE_ALL);
		// All supplies go into the other half only. The shed can be built only if the job draws
		// from both halves.
		fill(level, other, new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		// The two halves make one chest of 54 slots.
		var reach = net.minecraft.world.level.block.ChestBlock.getContainer(
				(net.minecraft.world.level.block.ChestBlock) net.minecraft.world.level.block.Blocks.CHEST,
				level.getBlockState(chest[0]), level, chest[0], true);
		// Two halves of 27 slots each give 54.
		check(reach != null && reach.getContainerSize() == 54,
				"not a double chest: " + reach);

		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
		var blueprint = job.blueprint(level);

		helper.succeedWhen(() -> {
			check(job.built(), "not built: " + job.describeForTests());
			var wrong = wrongBlock(level, blueprint, at);
			check(wrong == null, "built, but " + wrong);
		});
	}

	/**
	 * Building from afar, a builder still leaves out a spot claimed may-not-place and
	 * builds the rest.
	 */
	@GameTest(template = "platform", batch = "builder_afar_claim", timeoutTicks = 3000)
	public static void builderLeavesClaimedSpotsItCantGetTo(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		job.anywayForTests = 0.5;
		job.offSiteForTests = true;
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
		var noPlace = at.world(new BlockPos(2, 0, 2));
		claimed(noPlace, false, true);
		shutInGlass(helper, level, allay, at, chest,
				new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));

		helper.succeedWhen(() -> {
			check(job.built(), "not built: " + job.describeForTests() + ", left out " + job.leftOut());
			check(job.safetyNetsForTests == 0, "built by the safety net");
			check(job.fromAfarForTests > 0, "nothing done from afar");
			check(!level.getBlockState(noPlace).is(Blocks.OAK_PLANKS),
					"a plank set on a claimed spot");
			// Only the may-not-place spot is claimed here, so exactly one is left out.
			check(job.leftOut() == 1, "left out " + job.leftOut() + ", not 1");
			check(job.done() == job.total() - 1,
					"the rest not built: " + job.done() + " / " + job.total());
			// Lift the claim again.
			claimed(noPlace, false, false);
		});
	}

	/**
	 * While a builder is on a trip to its chest, its stuck count doesn't grow.
	 */
	@GameTest(template = "platform", batch = "builder_trip", timeoutTicks = 1200)
	public static void builderTripIsNotStuck(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

		// Ticks spent on a supply trip so far.
		int[] tripTicks = {0};
		// tripTicks is an array because the lambda can only capture an effectively final local.
		helper.onEachTick(() -> {
			if (!job.onSupplyTripForTests()) {
				return;
			}
			// On the first tick of the trip the count is set; it must stay there after.
			if (tripTicks[0]++ == 0) {
				job.stuckTicksForTests(1000);
			} else {
				check(job.stuckTicksForTests() == 1000,
						"counted as stuck on its trip: " + job.stuckTicksForTests() + " after "
								+ tripTicks[0] + " ticks");
			}
		});
		// More than 5 trip ticks means the set tick plus at least five checked ticks.
		helper.succeedWhen(() -> check(tripTicks[0] > 5,
				"no trip to its chest yet (" + tripTicks[0] + " ticks); " + job.describeForTests()));
	}

	/**
	 * A builder walled in inside its shed gets out, and comes back with planks or
	 * goes on building.
	 */
	@GameTest(template = "platform", batch = "builder_walled_in", timeoutTicks = 800)
	public static void builderPopsOutOfItsBuilding(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
		// An air cell inside the shed, walled with barriers on every side.
		var cell = at.world(new BlockPos(1, 1, 2));
		level.setBlockAndUpdate(cell, Blocks.AIR.defaultBlockState());
		// Barriers on all six sides, floor and ceiling included, leave the builder no walkable way
		// out.
		for (Direction side : Direction.values()) {
			level.setBlockAndUpdate(cell.relative(side), Blocks.BARRIER.defaultBlockState());
		}
		// The builder is set at the cell's center, 0.1 above its floor, so its block position is
		// the cell itself.
		allay.snapTo(cell.getX() + 0.5, cell.getY() + 0.1, cell.getZ() + 0.5, 0.0F, 0.0F);
		var blueprint = job.blueprint(level);
		// This makes the test about being walled in inside its own building, not just anywhere.
		check(at.box(blueprint.size()).isInside(cell), "the cell isn't inside the shed's box");

		helper.succeedWhen(() -> {
			check(!allay.blockPosition().equals(cell), "still walled in; " + job.describeForTests());
			// Either outcome counts: it came back carrying planks, or it has already placed
			// something.
			check(job.carriedNow().stream().anyMatch(stack -> stack.is(Items.OAK_PLANKS)) || job.done() > 0,
					"out, but came back with nothing; " + job.describeForTests());
		});
	}

	/**
	 * A builder with too few supplies builds what it can and then waits for the rest;
	 * it never counts the shed as built.
	 */
	@GameTest(template = "platform", batch = "builder_stuck_wait", timeoutTicks = 3000)
	public static void builderWaitingIsNotStuck(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		// Nine planks and nothing else.
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 9));
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

		/* With things missing it must never count as built, on any tick. */
		helper.onEachTick(() -> check(!job.built(),
				"Built with things missing, at tick " + helper.getTick()));

		// 2600 is under the 3000-tick timeout, which leaves 400 ticks for the waiting checks to
		// pass.
		int ticks = 2600;
		helper.succeedWhen(() -> {
			check(helper.getTick() > ticks, "still watching");
			// Nine planks mean nine blocks can be done. The torch, sand and stairs it never got
			// must still show as awaited.
			check(job.done() == 9 && !job.waitingFor().isEmpty(),
					"not waiting: " + job.done() + " / " + job.total() + ", " + job.waitingFor());
		});
	}

}
