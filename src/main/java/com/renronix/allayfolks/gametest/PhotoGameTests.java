package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.block.CameraBlock;
import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayPosing;
import com.renronix.allayfolks.entity.SpiritSightings;
import com.renronix.allayfolks.photo.PhotoBook;
import com.renronix.allayfolks.photo.PhotoLook;
import com.renronix.allayfolks.photo.PhotoPayloads;
import com.renronix.allayfolks.photo.Photos;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Game tests for the camera, its photos and the Photo Book.
 */
public final class PhotoGameTests {

	private static final String PLATFORM = "platform";
	private static final BlockPos CAMERA = new BlockPos(8, 2, 2);
	private static final Identifier HOUSE =
			Identifier.parse("minecraft:village/plains/houses/plains_small_house_1");
	private static final Identifier STREET =
			Identifier.parse("minecraft:village/plains/streets/straight_01");

	private PhotoGameTests() {}

	/**
	 * Fails the test at tick 0 with the given message when ok is false.
	 */
	private static void check(boolean ok, String what) {
		if (!ok) throw new GameTestAssertException(Component.literal(what), 0);
	}

	/**
	 * Sets both halves facing south at CAMERA and returns the block entity of the lower half, the
	 * one every test talks to. It throws if there is none.
	 */
	private static CameraBlockEntity camera(GameTestHelper helper) {
		BlockState lower = ModBlocks.CAMERA.get().defaultBlockState()
				.setValue(CameraBlock.FACING, Direction.SOUTH);
		helper.setBlock(CAMERA, lower);
		helper.setBlock(CAMERA.above(), lower.setValue(CameraBlock.HALF, DoubleBlockHalf.UPPER));
		if (helper.getBlockEntity(CAMERA, BlockEntity.class) instanceof CameraBlockEntity camera) {
			return camera;
		}
		throw new GameTestAssertException(Component.literal("no camera set down"), 0);
	}

	/**
	 * Stands the player one block north of the camera, behind a lens that faces south and within
	 * reach of it.
	 */
	private static ServerPlayer playerBy(GameTestHelper helper) {
		ServerPlayer player = AllayGameTests.player(helper);
		var at = helper.absoluteVec(new net.minecraft.world.phys.Vec3(8.5, 2.0, 1.0));
		player.teleportTo(at.x, at.y, at.z);
		return player;
	}

	/**
	 * Packs red into the lowest byte, then green, then blue, under full alpha. For example,
	 * abgr(255, 0, 0) is 0xFF0000FF and abgr(128, 128, 128) is 0xFF808080. Each channel must be
	 * 0..255, or it spills into the next one.
	 */
	private static int abgr(int r, int g, int b) {
		return 0xFF000000 | (b << 16) | (g << 8) | r;
	}

	/**
	 * The low byte is red, matching abgr.
	 */
	private static int red(int c) {
		return c & 0xFF;
	}

	private static int green(int c) {
		return (c >> 8) & 0xFF;
	}

	private static int blue(int c) {
		return (c >> 16) & 0xFF;
	}

	// --- The pictures themselves ------------------------------------------

	@GameTest(template = PLATFORM)
	public static void photoEffectsChangeThePicture(GameTestHelper helper) {
		final int w = 256;
		final int h = 256;
		int[] grey = new int[w * h];
		java.util.Arrays.fill(grey, abgr(128, 128, 128));
		// A picture in colour, every pixel different.
		int[] colour = new int[w * h];
		for (int i = 0; i < colour.length; i++) {
			// % binds before +, so the third channel is 60 + (i * 7) % 120, which stays in
			// 60..179.
			colour[i] = abgr(i % w, 255 - i / w, 60 + i * 7 % 120);
		}

		// Every effect must keep the size and full alpha. None must leave the picture alone, and
		// every other effect must change it. The colour picture is used because each of its pixels
		// differs, so flips and swaps show up too.
		for (PhotoLook.Effect effect : PhotoLook.Effect.values()) {
			int[] copy = colour.clone();
			PhotoLook.apply(copy, w, h, effect);
			check(copy.length == colour.length, effect + " changed the size");
			for (int c : copy) {
				check(c >>> 24 == 0xFF, effect + " changed the alpha");
			}
			if (effect == PhotoLook.Effect.NONE) {
				check(java.util.Arrays.equals(copy, colour), "None changed the picture");
			} else {
				check(!java.util.Arrays.equals(copy, colour), effect + " changed nothing");
			}
			check(PhotoLook.Effect.byId(effect.id) == effect,
					effect + " isn't found by its id");
			// One step on and one step back lands on the same effect.
			check(effect.next(1).next(-1) == effect,
					effect + ": the list doesn't go back");
		}
		// An unknown id falls back to None.
		check(PhotoLook.Effect.byId("nonsense") == PhotoLook.Effect.NONE,
				"an unknown effect isn't None");

		// Each effect does what its name says.
		int[] bw = colour.clone();
		PhotoLook.apply(bw, w, h, PhotoLook.Effect.BLACK_WHITE);
		for (int c : bw) {
			check(red(c) == green(c) && green(c) == blue(c),
					"Black and White left a colour");
		}

		// Starting from flat grey means any difference between channels comes from the effect
		// alone.
		int[] sepia = grey.clone();
		PhotoLook.apply(sepia, w, h, PhotoLook.Effect.SEPIA);
		check(red(sepia[0]) > green(sepia[0]) && green(sepia[0]) > blue(sepia[0]),
				"Sepia isn't brown: " + Integer.toHexString(sepia[0]));

		int[] warm = grey.clone();
		PhotoLook.apply(warm, w, h, PhotoLook.Effect.WARM);
		check(red(warm[0]) > blue(warm[0]), "Warm isn't warm");
		int[] cool = grey.clone();
		PhotoLook.apply(cool, w, h, PhotoLook.Effect.COOL);
		check(blue(cool[0]) > red(cool[0]), "Cool isn't cool");

		// Old Film darkens the corners, looks the same on a photo twice the
		// size, and its grain is the same every time.
		int[] film = grey.clone();
		PhotoLook.apply(film, w, h, PhotoLook.Effect.OLD_FILM);
		// The centre pixel, at 128 * 256 + 128 = 32896.
		int middle = film[(h / 2) * w + w / 2];
		int corner = film[0];
		check(red(corner) + 20 < red(middle),
				"Old Film's corners aren't darker: " + red(corner) + " vs " + red(middle));
		// The same grey at 512x512. Pixel (x, y) of the small photo is compared with (2x, 2y) of
		// the big one, and under 1% (655 of 65536) may differ by more than 3. This holds only if
		// the darkening and grain scale with the picture rather than counting pixels.
		int[] bigGrey = new int[(w * 2) * (h * 2)];
		java.util.Arrays.fill(bigGrey, abgr(128, 128, 128));
		PhotoLook.apply(bigGrey, w * 2, h * 2, PhotoLook.Effect.OLD_FILM);
		int differ = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int little = film[y * w + x];
				int big = bigGrey[(y * 2) * (w * 2) + x * 2];
				if (Math.abs(red(little) - red(big)) > 3) differ++;
			}
		}
		check(differ < (w * h) / 100,
				"Old Film looks different on the big photo: " + differ + " pixels");
		int[] again = grey.clone();
		PhotoLook.apply(again, w, h, PhotoLook.Effect.OLD_FILM);
		// The grain must come out the same on each run, not from a fresh random source.
		check(java.util.Arrays.equals(again, film),
				"Old Film's grain moves between two goes");

		// Enderman and Upside Down undo themselves when applied twice.
		for (PhotoLook.Effect twice : java.util.List.of(
				PhotoLook.Effect.ENDERMAN, PhotoLook.Effect.UPSIDE_DOWN)) {
			int[] copy = colour.clone();
			PhotoLook.apply(copy, w, h, twice);
			PhotoLook.apply(copy, w, h, twice);
			check(java.util.Arrays.equals(copy, colour), twice + " twice isn't the photo again");
		}

		// Creeper View tints the picture green.
		int[] creeper = grey.clone();
		PhotoLook.apply(creeper, w, h, PhotoLook.Effect.CREEPER);
		check(green(creeper[0]) > red(creeper[0]) + 40 && green(creeper[0]) > blue(creeper[0]) + 40,
				"Creeper View isn't green");

		// Blur softens a hard edge.
		int[] half = new int[w * h];
		for (int i = 0; i < half.length; i++) {
			// The left half is black and the right half is white, so the edge falls between x =
			// 127 and x = 128.
			half[i] = i % w < w / 2 ? abgr(0, 0, 0) : abgr(255, 255, 255);
		}
		int[] blurred = half.clone();
		PhotoLook.apply(blurred, w, h, PhotoLook.Effect.BLUR);
		// at is the first white pixel on the middle row, and at - 1 is the last black one. Blur
		// must lift one and lower the other.
		int at = (h / 2) * w + w / 2;
		check(red(blurred[at - 1]) > 30 && red(blurred[at]) < 225,
				"Blur left a hard edge: " + red(blurred[at - 1]) + " / " + red(blurred[at]));

		// Pixels makes blocks four photo pixels wide, scaled with the
		// picture's size.
		int[] small = colour.clone();
		PhotoLook.apply(small, w, h, PhotoLook.Effect.PIXELS);
		// At 256 wide a block is 4 pixels, so pixels 0, 3 and (3, 3) share a colour.
		check(small[0] == small[3] && small[0] == small[3 * w + 3],
				"Pixels' blocks aren't 4 photo pixels wide");
		int[] bigColour = new int[(w * 2) * (h * 2)];
		for (int y = 0; y < h * 2; y++) {
			for (int x = 0; x < w * 2; x++) {
				// A 2x nearest-neighbour copy, so pixels 0 and 1 match already. Only a block 8
				// wide makes pixel 7 match pixel 0 as well.
				bigColour[y * (w * 2) + x] = colour[(y / 2) * w + x / 2];
			}
		}
		PhotoLook.apply(bigColour, w * 2, h * 2, PhotoLook.Effect.PIXELS);
		check(bigColour[0] == bigColour[7] && bigColour[0] == bigColour[7 * (w * 2) + 7],
				"Pixels' blocks on the big photo aren't 8 pixels wide");
		helper.succeed();
	}

	// --- The folder a photo is saved into ----------------------------------

	@GameTest(template = PLATFORM)
	public static void photosSavedToThePcNeverOverwrite(GameTestHelper helper) {
		try {
			java.nio.file.Path game =
					java.nio.file.Files.createTempDirectory("allayfolks_photo_test");
			// The folder isn't made until the first photo is saved.
			java.nio.file.Path folder = com.renronix.allayfolks.photo.PhotoFiles.folder(game);
			check(!java.nio.file.Files.exists(folder), "the folder was there before any save");

			java.time.LocalDateTime when = java.time.LocalDateTime.of(2026, 11, 18, 14, 5, 9);
			java.nio.file.Path first =
					com.renronix.allayfolks.photo.PhotoFiles.newFile(folder, when);
			check(java.nio.file.Files.isDirectory(folder) && first.getParent().equals(folder),
					"the photo isn't in the photos folder: " + first);
			// Named yyyy-MM-dd_HH.mm.ss from the given time.
			check(first.getFileName().toString().equals("2026-11-18_14.05.09.png"),
					"named " + first.getFileName());

			// A photo already saved this second is never written over, and
			// two saved in the same second aren't either.
			java.nio.file.Files.writeString(first, "old photo");
			java.nio.file.Path second =
					com.renronix.allayfolks.photo.PhotoFiles.newFile(folder, when);
			// Nothing is written to the second file before this call, yet the third is expected as
			// "_2". So newFile must claim the file it hands back; a name that was only picked
			// would be handed out twice.
			java.nio.file.Path third =
					com.renronix.allayfolks.photo.PhotoFiles.newFile(folder, when);
			check(second.getFileName().toString().equals("2026-11-18_14.05.09_1.png")
							&& third.getFileName().toString().equals("2026-11-18_14.05.09_2.png"),
					"two saves in one second: " + second.getFileName() + ", " + third.getFileName());
			check(java.nio.file.Files.readString(first).equals("old photo"),
					"an old photo was written over");

			java.nio.file.Path later =
					com.renronix.allayfolks.photo.PhotoFiles.newFile(folder, when.plusSeconds(1));
			check(later.getFileName().toString().equals("2026-11-18_14.05.10.png"),
					"a second later: " + later.getFileName());

			// Reverse order puts each path ahead of its parent folder, since a child path sorts
			// after its parent. Files are therefore deleted before the folders that hold them,
			// which an empty-only folder delete needs.
			try (var files = java.nio.file.Files.walk(game)) {
				files.sorted(java.util.Comparator.reverseOrder())
						.forEach(path -> path.toFile().delete());
			}
		} catch (java.io.IOException e) {
			throw new GameTestAssertException(Component.literal("couldn't save: " + e), 0);
		}
		helper.succeed();
	}

	// --- Only whole things are worth a photo -------------------------------

	@GameTest(template = PLATFORM)
	public static void photoHoldsOnlyWhatFillsTheFrame(GameTestHelper helper) {
		net.minecraft.server.level.ServerLevel level = helper.getLevel();
		// A stone wall in front of the camera.
		for (int x = 1; x <= 15; x++) {
			for (int y = 2; y <= 11; y++) {
				helper.setBlock(new BlockPos(x, y, 9), Blocks.STONE);
			}
		}
		BlockPos camera = helper.absolutePos(CAMERA);
		// One corner block of the wall.
		BlockPos corner = helper.absolutePos(new BlockPos(1, 2, 9));
		float yaw = Direction.SOUTH.toYRot();
		net.minecraft.world.phys.Vec3 eye =
				com.renronix.allayfolks.block.CameraBlockEntity.lens(camera, yaw, 0);
		net.minecraft.core.BlockPos wallFrom = helper.absolutePos(new BlockPos(1, 2, 9));
		net.minecraft.core.BlockPos wallTo = helper.absolutePos(new BlockPos(15, 11, 9));
		// The wall's box runs from the lower corner of its first block to the far corner of its
		// last. inView is told a block belongs to the house only when the block's centre lies in
		// that box; null means no building.
		net.minecraft.world.phys.AABB wall = new net.minecraft.world.phys.AABB(
				net.minecraft.world.phys.Vec3.atLowerCornerOf(wallFrom),
				net.minecraft.world.phys.Vec3.atLowerCornerOf(wallTo)
						.add(1, 1, 1))
				.inflate(0.01);

		// The whole wall is a photo of the house.
		java.util.List<com.renronix.allayfolks.photo.PhotoSubjects.Subject> whole =
				com.renronix.allayfolks.photo.PhotoSubjects.inView(level, eye, yaw, 0, 60,
						pos -> wall.contains(net.minecraft.world.phys.Vec3.atCenterOf(pos))
								? HOUSE : null);
		// The house must cover more than half the frame to count.
		check(whole.size() == 1 && whole.get(0).building().equals(HOUSE)
						&& whole.get(0).share() > 0.5,
				"the house filling the frame isn't in the photo: " + whole);

		// A single corner block, a street, or a house behind the camera is
		// no subject of the photo.
		java.util.List<com.renronix.allayfolks.photo.PhotoSubjects.Subject> sliver =
				com.renronix.allayfolks.photo.PhotoSubjects.inView(level, eye, yaw, 0, 60,
						pos -> pos.equals(corner) ? HOUSE : null);
		check(sliver.isEmpty(), "a house's corner block is in the photo: " + sliver);
		java.util.List<com.renronix.allayfolks.photo.PhotoSubjects.Subject> street =
				com.renronix.allayfolks.photo.PhotoSubjects.inView(level, eye, yaw, 0, 60,
						pos -> wall.contains(net.minecraft.world.phys.Vec3.atCenterOf(pos))
								? STREET : null);
		check(street.isEmpty(), "a street is in the photo: " + street);

		java.util.List<com.renronix.allayfolks.photo.PhotoSubjects.Subject> away =
				com.renronix.allayfolks.photo.PhotoSubjects.inView(level,
						com.renronix.allayfolks.block.CameraBlockEntity.lens(camera, yaw + 180, 0),
						yaw + 180, 0, 60,
						pos -> wall.contains(net.minecraft.world.phys.Vec3.atCenterOf(pos))
								? HOUSE : null);
		check(away.isEmpty(), "the house behind the camera is in the photo: " + away);
		helper.succeed();
	}

	// --- Where the pictures live, and who sees them --------------------------

	@GameTest(template = PLATFORM)
	public static void photosAreKeptInTheTakersBook(GameTestHelper helper) {
		CameraBlockEntity camera = camera(helper);
		ServerPlayer player = playerBy(helper);
		ServerPlayer other = AllayGameTests.player(helper);
		net.minecraft.server.MinecraftServer server = helper.getLevel().getServer();
		Photos photos = Photos.get(server);
		BlockPos pos = helper.absolutePos(CAMERA);
		float yaw = Direction.SOUTH.toYRot();

		PhotoPayloads.Result first = PhotoPayloads.keep(player, pos, yaw, 0, 60, PhotoPayloads.blankForTests());
		check(first.photo() != null && first.error().isEmpty(),
				"a photo wasn't kept: " + first.error());
		check(first.unlocked().isEmpty(), "a photo of nothing unlocked something");
		check(java.nio.file.Files.isRegularFile(Photos.file(server, first.photo().id())),
				"the photo's picture wasn't saved");

		// Keeping the same view twice makes two photos.
		PhotoPayloads.Result second = PhotoPayloads.keep(player, pos, yaw, 0, 60, PhotoPayloads.blankForTests());
		check(second.photo() != null && !second.photo().id().equals(first.photo().id()),
				"keeping the same view twice didn't make two photos");
		check(photos.of(player.getUUID()).size() == 2, "the book doesn't hold both photos");

		// A broken picture isn't kept.
		check(PhotoPayloads.keep(player, pos, yaw, 0, 60, new byte[] {1, 2, 3}).photo() == null,
				"a broken picture was kept");

		// The camera's tilt is limited, and photos survive a reload.
		PhotoPayloads.Result tilted = PhotoPayloads.keep(player, pos, yaw, 80, 60, PhotoPayloads.blankForTests());
		// Keeping also sets the camera's tilt, and 80 is held to 30.
		check(tilted.photo() != null && Math.abs(camera.pitch() - 30.0f) < 0.01f,
				"the camera tilted past its limit: " + camera.pitch());
		// Three photos: first, second and tilted. The broken one was never kept.
		check(photos.reloadedForTests(server).of(player.getUUID()).size() == 3,
				"photos are lost on a rejoin");

		// Each player sees their own book and no other.
		check(photos.of(other.getUUID()).isEmpty(), "another player's book has my photos");

		// Throwing one away takes it out of the book, but never the picture:
		// copies of it would otherwise come out blank.
		check(photos.throwAway(player.getUUID(), first.photo().id())
						&& photos.of(player.getUUID()).size() == 2,
				"a thrown-away photo is still in the book");
		check(!photos.throwAway(other.getUUID(), second.photo().id()),
				"another player threw my photo away");
		// The picture outlives the photo's place in the book.
		check(Photos.picture(server, first.photo().id()) != null,
				"a thrown-away photo's picture is gone (copies of it would go blank)");

		// A photo can't be kept from far off.
		net.minecraft.world.phys.Vec3 far = helper.absoluteVec(
						new net.minecraft.world.phys.Vec3(8.5, 2, 14))
				.add(0, 0, 10);
		player.teleportTo(far.x, far.y, far.z);
		check(PhotoPayloads.keep(player, pos, yaw, 0, 60, PhotoPayloads.blankForTests()).photo() == null,
				"a photo was kept from far off");
		net.minecraft.world.phys.Vec3 near =
				helper.absoluteVec(new net.minecraft.world.phys.Vec3(8.5, 2, 1));
		player.teleportTo(near.x, near.y, near.z);

		// No photo is kept while the camera is still setting up.
		camera.setUp();
		check(camera.isBusy() && PhotoPayloads.keep(player, pos, yaw, 0, 60, PhotoPayloads.blankForTests()).photo() == null,
				"a photo was kept while the camera was still setting up");
		photos.forget(player.getUUID());
		photos.forget(other.getUUID());
		helper.succeed();
	}

	// --- Cameras are picked up and set down by hand ---------------------------

	@GameTest(template = PLATFORM, timeoutTicks = 200)
	public static void cameraSetsUpAndPacksIntoTheHand(GameTestHelper helper) {
		ServerPlayer player = playerBy(helper);
		player.setYRot(Direction.SOUTH.toYRot());
		player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
				new net.minecraft.world.item.ItemStack(ModItems.CAMERA.get()));

		// A right click on the floor sets it on the block above, facing the
		// way its player looks.
		BlockPos floor = helper.absolutePos(new BlockPos(8, 1, 4));
		net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
				net.minecraft.world.phys.Vec3.atCenterOf(floor).add(0, 0.5, 0),
				net.minecraft.core.Direction.UP, floor, false);
		player.getMainHandItem().useOn(
				new net.minecraft.world.item.context.UseOnContext(
						player, net.minecraft.world.InteractionHand.MAIN_HAND, hit));

		BlockPos lower = floor.above();
		BlockState state = helper.getLevel().getBlockState(lower);
		check(state.is(ModBlocks.CAMERA.get())
						&& state.getValue(CameraBlock.HALF) == DoubleBlockHalf.LOWER,
				"the camera wasn't set down");
		check(helper.getLevel().getBlockState(lower.above()).is(ModBlocks.CAMERA.get()),
				"the camera has no top half");
		check(state.getValue(CameraBlock.FACING) == Direction.SOUTH,
				"the lens doesn't point the way its player looks: "
						+ state.getValue(CameraBlock.FACING));
		check(player.getMainHandItem().isEmpty(), "the case is still in the hand");
		CameraBlockEntity camera =
				(CameraBlockEntity) helper.getLevel().getBlockEntity(lower);
		check(camera != null && camera.isBusy(), "it didn't set itself up first");

		// No room over it, no camera.
		BlockPos low = helper.absolutePos(new BlockPos(4, 1, 4));
		// Stone where the top half would go.
		helper.getLevel().setBlockAndUpdate(low.above(2), Blocks.STONE.defaultBlockState());
		net.minecraft.world.item.ItemStack another =
				new net.minecraft.world.item.ItemStack(ModItems.CAMERA.get());
		// The off hand is used because the main hand is empty now, its case spent on the first
		// camera.
		player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, another);
		another.useOn(new net.minecraft.world.item.context.UseOnContext(
				player, net.minecraft.world.InteractionHand.OFF_HAND,
				new net.minecraft.world.phys.BlockHitResult(
						net.minecraft.world.phys.Vec3.atCenterOf(low).add(0, 0.5, 0),
						net.minecraft.core.Direction.UP, low, false)));
		check(!helper.getLevel().getBlockState(low.above()).is(ModBlocks.CAMERA.get()),
				"a camera was set down with no room over it");
		player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
				net.minecraft.world.item.ItemStack.EMPTY);

		// Wait for the setting up to finish.
		helper.runAfterDelay(54, () -> {
			check(!camera.isBusy(), "it's still setting up");

			// A crouch-click with a Photo Book in the off hand packs the
			// camera.
			player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
					new net.minecraft.world.item.ItemStack(ModItems.PHOTO_BOOK.get()));
			player.setShiftKeyDown(true);
			player.gameMode.useItemOn(player, helper.getLevel(), player.getMainHandItem(),
					net.minecraft.world.InteractionHand.MAIN_HAND,
					new net.minecraft.world.phys.BlockHitResult(
							net.minecraft.world.phys.Vec3.atCenterOf(lower.above()),
							net.minecraft.core.Direction.NORTH, lower.above(), false));
			player.setShiftKeyDown(false);
			// After the crouch-click the camera is busy again, this time packing.
			check(camera.isBusy(),
					"a crouch-click with a Photo Book in the off hand didn't pack it");
			player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
					net.minecraft.world.item.ItemStack.EMPTY);

			camera.pack(player);
			// 48 ticks is allowed for the packing to finish.
			helper.runAfterDelay(48, () -> {
				check(!helper.getLevel().getBlockState(lower).is(ModBlocks.CAMERA.get())
								&& !helper.getLevel().getBlockState(lower.above()).is(ModBlocks.CAMERA.get()),
						"the camera is still standing after packing");
				// One case in the now empty main hand, and no second one dropped nearby.
				check(player.getMainHandItem().is(ModItems.CAMERA.get())
								&& player.getMainHandItem().getCount() == 1,
						"the case isn't in the hand");
				// Packing puts the case in the hand without dropping one.
				var dropped = helper.getLevel().getEntitiesOfClass(
						net.minecraft.world.entity.item.ItemEntity.class,
						new net.minecraft.world.phys.AABB(lower).inflate(3.0));
				check(dropped.isEmpty(), "packing dropped a case too: " + dropped.size());
				helper.succeed();
			});
		});
	}

	@GameTest(template = PLATFORM, timeoutTicks = 200)
	public static void cameraKnowsWhoLooksThroughIt(GameTestHelper helper) {
		CameraBlockEntity camera = camera(helper);
		ServerPlayer player = playerBy(helper);
		ServerPlayer other = AllayGameTests.player(helper);
		net.minecraft.world.phys.Vec3 beside =
				helper.absoluteVec(new net.minecraft.world.phys.Vec3(9.5, 2, 1));
		other.teleportTo(beside.x, beside.y, beside.z);
		BlockPos pos = helper.absolutePos(CAMERA);
		float south = Direction.SOUTH.toYRot();

		// A camera belongs to whoever is looking through it, and to no one
		// else until they step back.
		check(PhotoPayloads.use(player, pos, true) && camera.userId() == player.getId(),
				"the player isn't at the camera");
		check(!PhotoPayloads.use(other, pos, true) && camera.userId() == player.getId(),
				"a second player took the camera meanwhile");
		check(camera.usedByOther(other) && !camera.usedByOther(player),
				"usedByOther is wrong");
		// And another player does not turn it.
		camera.aim(south + 40, 0);
		float yaw = camera.yaw();
		// The yaw is read after aim, so it must still be unchanged once the other player has
		// tried.
		check(!camera.startUsing(other) && Math.abs(camera.yaw() - yaw) < 0.01f,
				"another player turned the camera");

		// Stepping back lets go, but only the user's own step back does.
		PhotoPayloads.use(player, pos, false);
		// A second step back by the same player must do no harm.
		PhotoPayloads.use(player, pos, false);
		check(camera.userId() == -1,
				"the camera still has its user after they stepped back");
		check(PhotoPayloads.use(other, pos, true) && camera.userId() == other.getId(),
				"the other player couldn't take it once free");
		// The first player is no longer the user, so their step back must leave the other player
		// at the camera.
		PhotoPayloads.use(player, pos, false);
		check(camera.userId() == other.getId(),
				"someone else stepping back let go of its user");
		PhotoPayloads.use(other, pos, false);

		// Walking away lets go too.
		check(PhotoPayloads.use(player, pos, true), "starting again after stopping didn't work");
		net.minecraft.world.phys.Vec3 far =
				helper.absoluteVec(new net.minecraft.world.phys.Vec3(8.5, 2, 14)).add(0, 0, 10);
		player.teleportTo(far.x, far.y, far.z);
		// 25 ticks for the camera to notice its user has left.
		helper.runAfterDelay(5 * 5, () -> {
			check(camera.userId() == -1, "the camera kept a user who walked off");
			check(!PhotoPayloads.use(player, pos, true), "a player far off started using the camera");
			// A reloaded camera has no user.
			net.minecraft.world.phys.Vec3 near =
					helper.absoluteVec(new net.minecraft.world.phys.Vec3(8.5, 2, 1));
			player.teleportTo(near.x, near.y, near.z);
			check(PhotoPayloads.use(player, pos, true), "back in reach, they couldn't use it");
			// A copy loaded from the saved data. The original camera keeps its user, which the
			// death below then clears.
			CameraBlockEntity reloaded = (CameraBlockEntity) net.minecraft.world.level.block
					.entity.BlockEntity.loadStatic(pos, camera.getBlockState(),
							camera.saveWithFullMetadata(helper.getLevel().registryAccess()),
							helper.getLevel().registryAccess());
			check(reloaded != null && reloaded.userId() == -1,
					"a reloaded camera still has a user");

			// Dying lets go too, and the camera is open to the next player.
			player.kill(helper.getLevel());
			// Health is set to 0 as well as killing, so the player is dead either way.
			player.setHealth(0);
			helper.runAfterDelay(5 * 5, () -> {
				check(camera.userId() == -1, "the camera kept a dead user");
				check(PhotoPayloads.use(other, pos, true), "the other couldn't use it after the first died");
				camera.pack(other);
				check(camera.userId() == -1, "packing didn't let go of its user");
				helper.succeed();
			});
		});
	}

	@GameTest(template = PLATFORM, timeoutTicks = 200)
	public static void cameraTimerHasNoDistanceLimit(GameTestHelper helper) {
		CameraBlockEntity camera = camera(helper);
		ServerPlayer player = playerBy(helper);
		ServerPlayer other = AllayGameTests.player(helper);
		Photos photos = Photos.get(helper.getLevel().getServer());
		BlockPos pos = helper.absolutePos(CAMERA);
		float yaw = Direction.SOUTH.toYRot();

		net.minecraft.world.phys.Vec3 near =
				helper.absoluteVec(new net.minecraft.world.phys.Vec3(8.5, 2, 1));
		net.minecraft.world.phys.Vec3 far =
				helper.absoluteVec(new net.minecraft.world.phys.Vec3(8.5, 2, 14)).add(0, 0, 20);

		// Only whoever is at the camera can set it going.
		other.teleportTo(far.x, far.y, far.z);
		PhotoPayloads.timer(other, pos, true);
		check(!camera.isTiming(), "someone not at the camera set its timer");

		check(PhotoPayloads.use(player, pos, true), "the player couldn't use the camera");
		PhotoPayloads.timer(player, pos, true);
		check(camera.isTiming(), "the timer didn't start");

		// While the timer runs, the camera keeps its user however far they
		// go.
		player.teleportTo(far.x + 2, far.y, far.z);
		helper.runAfterDelay(5 * 5, () -> {
			check(camera.userId() == player.getId(),
					"the camera let go of its user while the timer ran");
			PhotoPayloads.snap(player, pos);
			check(!camera.isTiming(), "the timer still runs after its photo");
			// The timer photo can be kept from far off...
			PhotoPayloads.use(player, pos, false);
			// The user steps back first, so the photo is kept by a player no longer at the camera.
			PhotoPayloads.Result kept = PhotoPayloads.keep(player, pos, yaw, 0, 60, PhotoPayloads.blankForTests());
			check(kept.photo() != null, "the timer photo couldn't be kept from afar: " + kept.error());
			// ...but not by another player far off.
			check(PhotoPayloads.keep(other, pos, yaw, 0, 60, PhotoPayloads.blankForTests()).photo() == null,
					"another player far off kept a photo");

			player.teleportTo(near.x, near.y, near.z);
			check(PhotoPayloads.use(player, pos, true), "couldn't use it again");
			// The timer can be switched off again.
			PhotoPayloads.timer(player, pos, true);
			// Switched on and straight off again; off must stop it.
			PhotoPayloads.timer(player, pos, false);
			check(!camera.isTiming(), "stopping the timer didn't");

			// With no timer, out of reach means let go.
			player.teleportTo(far.x, far.y, far.z);
			helper.runAfterDelay(5 * 5, () -> {
				check(camera.userId() == -1, "without the timer the camera kept a user far off");
				photos.forget(player.getUUID());
				photos.forget(other.getUUID());
				helper.succeed();
			});
		});
	}

	// --- Copies for paper, names for both --------------------------------------

	/** Copies cost paper and need a Photo Book, and only the taker can copy or throw out a photo. */
	@GameTest(template = PLATFORM)
	public static void photoBookCopiesForPaper(GameTestHelper helper) {
		camera(helper);
		ServerPlayer player = playerBy(helper);
		ServerPlayer other = AllayGameTests.player(helper);
		player.getInventory().clearContent();
		net.minecraft.server.MinecraftServer server = helper.getLevel().getServer();
		BlockPos pos = helper.absolutePos(CAMERA);
		float yaw = Direction.SOUTH.toYRot();

		java.util.UUID first = PhotoPayloads.keep(player, pos, yaw, 0, 60, PhotoPayloads.blankForTests()).photo().id();
		java.util.UUID second = PhotoPayloads.keep(player, pos, yaw, 0, 60, PhotoPayloads.blankForTests()).photo().id();
		// The book lists newest first, so the second photo leads.
		check(PhotoBook.entries(player).get(0).id().equals(second),
				"the book isn't newest first");

		// Each copy costs one paper.
		player.getInventory().add(new net.minecraft.world.item.ItemStack(
				net.minecraft.world.item.Items.PAPER, 2));
		// With no Photo Book the answer is "gone", the same as for a photo that isn't theirs.
		check(PhotoBook.copy(player, first).equals("gone"),
				"a copy was made with no Photo Book");
		player.getInventory().add(new net.minecraft.world.item.ItemStack(
				ModItems.PHOTO_BOOK.get()));
		check(PhotoBook.copy(player, first).equals("copied"), "no copy made");
		check(player.getInventory().countItem(net.minecraft.world.item.Items.PAPER) == 1,
				"a copy didn't cost one paper");
		// A copy is an item carrying the photo's id.
		check(player.getInventory().hasAnyMatching(
						s -> first.equals(com.renronix.allayfolks.item.PhotoItem.photoOf(s))),
				"the copy isn't of that photo");
		check(PhotoBook.copy(player, first).equals("copied"), "the second copy wasn't made");
		// The two papers are spent after two copies.
		check(PhotoBook.copy(player, first).equals("no_paper"),
				"a copy was made with no paper");

		// Yours alone: another player can neither copy your photo nor throw
		// it out, with their own book and their own paper.
		other.getInventory().add(new net.minecraft.world.item.ItemStack(
				ModItems.PHOTO_BOOK.get()));
		other.getInventory().add(new net.minecraft.world.item.ItemStack(
				net.minecraft.world.item.Items.PAPER, 4));
		check(PhotoBook.copy(other, first).equals("gone"),
				"another player copied my photo");
		check(PhotoBook.throwAway(other, first).equals("gone"),
				"another player threw my photo out");
		check(PhotoBook.throwAway(player, first).equals("thrown"),
				"my photo wasn't thrown out");
		check(PhotoBook.entries(player).size() == 1,
				"the thrown photo is still listed");
		// A thrown-out photo can no longer be copied, but its picture stays.
		check(PhotoBook.copy(player, first).equals("gone"),
				"a thrown-out photo was copied");
		check(Photos.picture(server, first) != null,
				"the copy's picture is gone");
		Photos.get(server).forget(player.getUUID());
		helper.succeed();
	}

	/** Names are only ever the taker's, and survive a reload. */
	@GameTest(template = PLATFORM)
	public static void photosTakeNames(GameTestHelper helper) {
		camera(helper);
		ServerPlayer player = playerBy(helper);
		ServerPlayer other = AllayGameTests.player(helper);
		player.getInventory().clearContent();
		net.minecraft.server.MinecraftServer server = helper.getLevel().getServer();
		BlockPos pos = helper.absolutePos(CAMERA);
		float yaw = Direction.SOUTH.toYRot();

		java.util.UUID id = PhotoPayloads.keep(player, pos, yaw, 0, 60, PhotoPayloads.blankForTests()).photo().id();
		java.util.UUID second = PhotoPayloads.keep(player, pos, yaw, 0, 60, PhotoPayloads.blankForTests()).photo().id();
		check(Photos.get(server).find(id).name().isEmpty(), "a new photo has a name");

		// Naming works without a book.
		check(PhotoBook.rename(player, id, "Sunny hill").equals("renamed"),
				"naming with no book failed");
		check("Sunny hill".equals(Photos.get(server).find(id).name()), "the name didn't take");
		check(Photos.get(server).find(second).name().isEmpty(),
				"the other photo got the name too");

		// Section signs and outer spaces are stripped, and long names are cut.
		check(PhotoBook.rename(player, id, "Sunny hill").equals("renamed"), "the same name again failed");
		check(PhotoBook.rename(player, id, "  \u00A7cRed  \u00A7lhill   ").equals("renamed"),
				"renaming failed");
		// Only the section sign goes; the letter after it stays. The spaces inside are kept and
		// the outer ones trimmed.
		check("cRed  lhill".equals(Photos.get(server).find(id).name()),
				"the name wasn't cleaned: " + Photos.get(server).find(id).name());
		PhotoBook.rename(player, id, "x".repeat(80));
		// Names are cut to 32 characters.
		check(Photos.get(server).find(id).name().length() == 32, "a long name wasn't cut");

		// Not yours, not touched.
		check(PhotoBook.rename(other, id, "Mine now").equals("gone"),
				"another player named my photo");
		check(Photos.get(server).find(id).name().length() == 32,
				"another player's name took");

		// Kept through a reload, and listed in the book.
		PhotoBook.rename(player, id, "Lake");
		Photos reloaded = Photos.get(server).reloadedForTests(server);
		check("Lake".equals(reloaded.find(id).name())
						&& reloaded.find(second).name().isEmpty(),
				"the names didn't survive a save");
		// Index 1, because the book is newest first and the second photo comes before this one.
		check(PhotoBook.entries(player).get(1).name().equals("Lake"),
				"the book doesn't list the name");

		// Emptying takes the name off again.
		check(PhotoBook.rename(player, id, "   ").equals("renamed")
						&& Photos.get(server).find(id).name().isEmpty(),
				"emptying the name didn't take");

		// A thrown-out photo can no longer be named.
		player.getInventory().add(new net.minecraft.world.item.ItemStack(
				ModItems.PHOTO_BOOK.get()));
		PhotoBook.throwAway(player, second);
		check(PhotoBook.rename(player, second, "Ghost").equals("gone"),
				"a thrown-out photo was named");
		Photos.get(server).forget(player.getUUID());
		helper.succeed();
	}

	// --- Half a camera is no camera ----------------------------------------

	/** However it goes, breaking one half of the camera takes the whole camera with it and drops one case. */
	@GameTest(template = PLATFORM)
	public static void brokenCameraDropsOneCase(GameTestHelper helper) {
		ServerPlayer player = playerBy(helper);
		net.minecraft.server.level.ServerLevel level = helper.getLevel();
		// Each round sets a fresh camera and breaks it from one half, top first and then bottom.
		for (boolean fromTop : new boolean[] {true, false}) {
			camera(helper);
			BlockPos lower = helper.absolutePos(CAMERA);
			// Breaks the block with drops, as broken by the player.
			level.destroyBlock(fromTop ? lower.above() : lower, true, player);
			check(!level.getBlockState(lower).is(ModBlocks.CAMERA.get())
							&& !level.getBlockState(lower.above()).is(ModBlocks.CAMERA.get()),
					"half a camera is left (broken from the " + (fromTop ? "top" : "bottom") + ")");
			java.util.List<net.minecraft.world.entity.item.ItemEntity> dropped = level.getEntitiesOfClass(
					net.minecraft.world.entity.item.ItemEntity.class,
					new net.minecraft.world.phys.AABB(lower).inflate(3.0),
					e -> e.getItem().is(ModItems.CAMERA.get()));
			int cases = dropped.stream().mapToInt(e -> e.getItem().getCount()).sum();
			check(cases == 1,
					"broken from the " + (fromTop ? "top" : "bottom") + ", " + cases + " cases dropped");
			// The cases are cleared so the next round counts only its own.
			dropped.forEach(net.minecraft.world.entity.Entity::discard);
		}
		// Flag 3 updates the neighbours and sends the change to clients.
		level.setBlock(helper.absolutePos(CAMERA), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		helper.succeed();
	}

	// --- The flash scares things ---------------------------------------------

	/** A photo's flash startles allays and sends animals running from the camera. */
	@GameTest(template = PLATFORM, timeoutTicks = 200, batch = "camera_flash")
	public static void aFlashStartlesCreatures(GameTestHelper helper) {
		camera(helper);
		ServerPlayer player = playerBy(helper);
		BlockPos pos = helper.absolutePos(CAMERA);

		check(PhotoPayloads.use(player, pos, true), "the player couldn't use the camera");
		AbstractModAllay allay = allayAt(helper, 10.5, 3, 5.5);
		net.minecraft.world.entity.animal.cow.Cow cow =
		        helper.spawn(net.minecraft.world.entity.EntityTypes.COW,
		                new net.minecraft.world.phys.Vec3(6.5, 2, 6.5));
		net.minecraft.world.phys.Vec3 centre =
		        net.minecraft.world.phys.Vec3.atCenterOf(pos);
		double before = cow.position().distanceTo(centre);
		helper.runAfterDelay(5, () -> {
			// Face 7 is what the checks below treat as startled.
			check(allay.getFace() != 7, "the allay looked startled before any flash");
			PhotoPayloads.snap(player, pos);
			helper.runAfterDelay(2, () -> {
				check(allay.getFace() == 7,
				        "the flash didn't startle the allay: face " + allay.getFace());
				// The cow runs away from the camera.
				check(cow.getNavigation().isInProgress()
				                || cow.position().distanceTo(centre) > before + 0.5,
				        "the cow didn't run from the flash");
				helper.runAfterDelay(40, () -> {
					check(cow.position().distanceTo(centre) > before + 0.5,
					        "the cow didn't get away from the flash: "
					                + String.format("%.1f -> %.1f", before,
					                        cow.position().distanceTo(centre)));
					PhotoPayloads.use(player, pos, false);
					helper.succeed();
				});
			});
		});
	}

	private static AbstractModAllay allayAt(
	        GameTestHelper helper, double x, double y, double z) {
	    AbstractModAllay allay = helper.spawn(
	                    com.renronix.allayfolks.registry.ModEntityTypes.ALLAY_BASIC.get(),
	                    new net.minecraft.world.phys.Vec3(x, y, z));
	    // Skipped so the allay can react at once.
	    allay.skipSpawnAnimation();
	    return allay;
	}

	// --- In front of the lens -------------------------------------------------

	/** A companion posing for the camera keeps its power on its player. */
	@GameTest(template = PLATFORM, timeoutTicks = 200, batch = "camera_pose_power")
	public static void posingCompanionKeepsItsPower(GameTestHelper helper) {
		// false keeps photo-bombing off here; it is set back to null at the end, as the other
		// tests leave it.
		AllayPosing.bombForTests = false;
		CameraBlockEntity camera = camera(helper);
		ServerPlayer player = playerBy(helper);
		BlockPos pos = helper.absolutePos(CAMERA);
		AbstractModAllay pet =
		        AllayGameTests.pet(helper, player, false);
		// Put the companion in front of the camera.
		net.minecraft.world.phys.Vec3 spot = helper.absoluteVec(
		        new net.minecraft.world.phys.Vec3(8.5, 3, 8.5));
		pet.teleportTo(spot.x, spot.y, spot.z);

		helper.runAfterDelay(5, () -> {
			check(pet.getPowerPlayer() == player,
			        "its power isn't on its player before posing");
			check(PhotoPayloads.use(player, pos, true),
			        "the player isn't at the camera");
			camera.aim(net.minecraft.core.Direction.SOUTH.toYRot(), 0);
			helper.runAfterDelay(15, () -> {
				check(pet.isPosingForCamera(),
				        "the companion didn't pose: " + pet.getCameraPose());
				check(pet.getPowerPlayer() == player,
				        "posing, its power stopped");
				PhotoPayloads.use(player, pos, false);
				AllayPosing.bombForTests = null;
				helper.succeed();
			});
		});
	}

	/** A normal pose is one of the first five. */
	private static boolean posesNormally(AbstractModAllay allay) {
	    int pose = allay.getCameraPose();
	    // Poses 1 to 5.
	    return pose >= 1 && pose <= 5;
	}

	/** Allays pose for the camera only while someone looks through it and it points at them. */
	@GameTest(template = PLATFORM, timeoutTicks = 400, batch = "camera_pose")
	public static void allaysPoseForTheCamera(GameTestHelper helper) {
		AllayPosing.bombForTests = false;
		CameraBlockEntity camera = camera(helper);
		ServerPlayer player = playerBy(helper);
		BlockPos pos = helper.absolutePos(CAMERA);
		float south = Direction.SOUTH.toYRot();

		AbstractModAllay front = allayAt(helper, 8.5, 3, 8.5);     // in front of the lens
		// At z 0.5 this allay is behind a camera that sits at z 2 and faces south.
		AbstractModAllay behind = allayAt(helper, 8.5, 3, 0.5);    // behind the lens
		// No pose before anyone looks through the camera.
		check(front.getCameraPose() == 0,
		        "posing before anyone looked through the camera");
		check(PhotoPayloads.use(player, pos, true), "the player isn't at the camera");
		camera.aim(south, 0);

		helper.runAfterDelay(15, () -> {
			check(posesNormally(front) && front.isPosingForCamera(),
			        "the allay in front didn't pose: " + front.getCameraPose());
			check(behind.getCameraPose() == 0,
			        "the allay behind the camera posed");
			// It faces the lens.
			net.minecraft.world.phys.Vec3 lens = com.renronix.allayfolks.block
					.CameraBlockEntity.lens(pos, camera.worldYaw(), camera.pitch());
			// Turns the direction from the allay to the lens into a Minecraft yaw, where 0 faces
			// +z. atan2 gives 90 for +z, hence the minus 90. The lens lies north of this allay, so
			// dz is negative, atan2 is about -90 and face about -180, which is facing north.
			float face = (float) (Math.atan2(lens.z - front.getZ(),
					lens.x - front.getX()) * 180 / Math.PI) - 90;
			// wrapDegrees folds the difference into -180..180, so a yaw of 179 against -180 counts
			// as 1 degree off, not 359.
			check(Math.abs(net.minecraft.util.Mth.wrapDegrees(front.getYRot() - face)) < 30,
					"it doesn't face the camera: " + front.getYRot() + " vs " + face);
			// Remember the pose, so the next one can be told apart.
			int first = front.getCameraPose();
			// Looking away takes the pose off again.
			camera.aim(south + 80, 0);
			helper.runAfterDelay(30, () -> {
				check(front.getCameraPose() == 0
				                && !front.isPosingForCamera(),
				        "it kept posing after the camera looked away");
				// Looked at again, it takes another pose; a reloaded allay
				// doesn't come back posing.
				camera.aim(south, 0);
				// The pose taken now must differ from the first one.
				helper.runAfterDelay(15, () -> {
					check(posesNormally(front) && front.getCameraPose() != first,
					        "looked at again it didn't take another pose: " + first
					                + " then " + front.getCameraPose());
					net.minecraft.nbt.CompoundTag saved =
					        com.renronix.allayfolks.entity.EntityNbt.saveWithoutId(front);
					net.minecraft.world.phys.Vec3 at = front.position();
					front.discard();
					AbstractModAllay copy = com.renronix.allayfolks.registry
							.ModEntityTypes.ALLAY_BASIC.get().create(helper.getLevel(),
							net.minecraft.world.entity.EntitySpawnReason.COMMAND);
					com.renronix.allayfolks.entity.EntityNbt.load(copy, saved);
					// A fresh UUID, so the copy can't clash with the discarded original.
					copy.setUUID(java.util.UUID.randomUUID());
					copy.snapTo(at.x, at.y, at.z);
					helper.getLevel().addFreshEntity(copy);
					// The pose isn't restored from saved data.
					check(copy.getCameraPose() == 0,
							"a reloaded allay came back posing");
					helper.runAfterDelay(15, () -> {
						check(posesNormally(copy),
								"the reloaded allay didn't pose");
						// Stepping back ends the pose.
						PhotoPayloads.use(player, pos, false);
						helper.runAfterDelay(30, () -> {
							check(copy.getCameraPose() == 0,
									"it kept posing after the player stepped back");
							check(PhotoPayloads.use(player, pos, true),
									"couldn't look through it again");
							helper.runAfterDelay(15, () -> {
								check(posesNormally(copy),
										"it didn't pose the second time round");
								// Packing the camera ends the pose too.
								camera.pack(player);
								helper.runAfterDelay(30, () -> {
									check(copy.getCameraPose() == 0,
											"it kept posing for a packed camera");
									helper.succeed();
								});
							});
						});
					});
				});
			});
		});
	}

	// --- In the background ------------------------------------------------

	/** An allay at the side of the view photo-bombs; a NoAI allay and one behind a wall don't pose. */
	@GameTest(template = PLATFORM, timeoutTicks = 400, batch = "camera_bomb")
	public static void anAllayPhotoBombs(GameTestHelper helper) {
		// true makes the allay at the side photo-bomb.
		AllayPosing.bombForTests = true;
		CameraBlockEntity camera = camera(helper);
		ServerPlayer player = playerBy(helper);
		BlockPos pos = helper.absolutePos(CAMERA);
		float south = Direction.SOUTH.toYRot();

		AbstractModAllay front = allayAt(helper, 8.5, 3, 9.5);      // squarely in view
		AbstractModAllay side = allayAt(helper, 14.5, 3, 6.5);      // in, but to one side
		AbstractModAllay still = allayAt(helper, 10.5, 3, 12.5);    // in view, with no AI
		still.setNoAi(true);
		// A wall between the lens and one of them: a pose nobody can see is
		// not worth one.
		for (int x = 4; x <= 7; x++) {
			for (int y = 2; y <= 5; y++) {
				helper.setBlock(new BlockPos(x, y, 6), Blocks.STONE);
			}
		}
		// Seen from the lens near (8.5, 2.5) in x and z, the line to this allay at (5.5, 8.5)
		// crosses z = 6 near x = 6.75, about 3.2 high. That falls inside the wall's x 4..7 and y
		// 2..5.
		AbstractModAllay walled = allayAt(helper, 5.5, 3, 8.5);
		// Hold it behind the wall every tick, or it would wander off.
		net.minecraft.world.phys.Vec3 behindWall =
				helper.absoluteVec(new net.minecraft.world.phys.Vec3(5.5, 3, 8.5));
		// Snapped back every tick, keeping its own rotation, or it would wander out from behind
		// the wall.
		helper.onEachTick(() -> walled.snapTo(behindWall.x, behindWall.y, behindWall.z,
				walled.getYRot(), walled.getXRot()));
		check(PhotoPayloads.use(player, pos, true), "the player isn't at the camera");
		camera.aim(south, 0);

		helper.runAfterDelay(100, () -> {
			// The finally puts bombForTests back to null even when a check throws, so a failure
			// here doesn't leave photo-bombing forced on for later tests.
			try {
				check(posesNormally(front), "the allay in front didn't pose");
				// Pose 6 is what this test treats as a photo-bomb.
				check(side.getCameraPose() == 6,
						"the allay beside didn't photo-bomb: " + side.getCameraPose()
								+ " at " + helper.relativeVec(side.position()));
				check(still.getCameraPose() == 0,
						"a NoAI allay posed");
				// Only the normal poses 1..5 are ruled out here.
				check(!posesNormally(walled),
						"the allay behind the wall posed");
			} finally {
				AllayPosing.bombForTests = null;
			}
			// With nobody at the camera, the photo bomb ends.
			PhotoPayloads.use(player, pos, false);
			helper.runAfterDelay(30, () -> {
				check(side.getCameraPose() == 0
								&& !side.isPosingForCamera(),
						"the photo bomber kept peeking with nobody at the camera");
				helper.succeed();
			});
		});
	}

	// --- Spirit photos: a night's wait, one Spirit Allay, befriended --------

	/** Haunted photos on three nights bring out one tamed Spirit Allay on the camera. */
	@GameTest(template = PLATFORM, timeoutTicks = 1500, batch = "spirit_night")
	public static void spiritHauntedPhotosBefriendOnTheThirdNight(GameTestHelper helper) {
		// 18000 is deep night, and 1118 and 1146 use 6000 and 13000 for day and dusk.
		com.renronix.allayfolks.AllayTime.setDayTime(helper.getLevel(), 18000L);
		CameraBlockEntity camera = camera(helper);
		ServerPlayer player = playerBy(helper);
		BlockPos pos = helper.absolutePos(CAMERA);
		SpiritSightings.resetForTests(player);
		SpiritSightings.sightForTests = true;
		camera.aim(Direction.SOUTH.toYRot(), 0);
		// With nothing waiting, a photo is just a photo.
		PhotoPayloads.snap(player, pos, 5);
		check(SpiritSightings.photos(player) == 0, "a photo with none waiting counted");
		check(PhotoPayloads.use(player, pos, true), "the player couldn't use the camera");

		// The test moves through its phases tick by tick.
		final int[] phase = {0};
		// Lambdas can only capture effectively final locals, so the mutable state lives in
		// one-element arrays.
		final long[] at = {0};
		final int[] nights = {0};
		final com.renronix.allayfolks.entity.variant.SpiritAllay[] tamedOne = {null};
		final net.minecraft.world.phys.Vec3[] tamedAt = {null};
		helper.onEachTick(() -> {
			long now = helper.getTick();
			int waiting = SpiritSightings.waiting(player);
			// Fails at 1450, before the 1500-tick timeout, so the message can name the phase it
			// stuck in and sightForTests is reset on the way out.
			if (now > 1450) {
				SpiritSightings.sightForTests = null;
				throw new GameTestAssertException(
						net.minecraft.network.chat.Component.literal(
								"stuck in phase " + phase[0] + " after " + nights[0]
										+ " haunted photos"), 0);
			}
			try {
			switch (phase[0]) {
				case 0 -> {
					// A photo that doesn't catch the waiting one doesn't
					// count, and ends the wait.
					if (waiting == 0) return;
					// A caught id of 0 matches nothing that waits, so this photo must neither
					// count nor keep the wait going.
					PhotoPayloads.snap(player, pos, 0);
					check(SpiritSightings.photos(player) == 0, "a photo that didn't catch it counted");
					check(SpiritSightings.waiting(player) == 0, "still waiting after a photo");
					phase[0] = 1;
				}
				case 1 -> {
					if (waiting == 0) return;
					// A photo of another one does nothing.
					PhotoPayloads.snap(player, pos, waiting + 1000);
					check(SpiritSightings.photos(player) == 0, "a photo of another one counted");
					phase[0] = 2;
				}
				case 2 -> {
					if (waiting == 0) return;
					// Look up where it waits, then photograph it.
					SpiritSightings.spotForTests(player);
					PhotoPayloads.snap(player, pos, waiting);
					nights[0]++;
					if (nights[0] < 3) {
						// Before the third, each night's haunted photo is
						// counted.
						check(SpiritSightings.photos(player) == nights[0],
								"after " + nights[0] + " haunted photos it counts "
										+ SpiritSightings.photos(player));
						// Marked so a second one won't wait the same night.
						check(SpiritSightings.hauntedTonight(player), "not marked for tonight");
						// The sighting is told when they step back.
						check(SpiritSightings.spottedForTests(player) == nights[0],
								"nothing to tell them as they step back");
						PhotoPayloads.use(player, pos, false);
						// Stepping back tells them of the sighting and clears the count.
						check(SpiritSightings.spottedForTests(player) == 0, "not told on stepping back");
						check(PhotoPayloads.use(player, pos, true),
								"couldn't look through the camera again");
						at[0] = now;
						phase[0] = 3;
					} else {
						// The third photo brings out one tamed Spirit Allay
						// onto the camera.
						check(SpiritSightings.photos(player) == 0
										&& SpiritSightings.found(player) == 1,
								"after the third: photos " + SpiritSightings.photos(player)
										+ ", found " + SpiritSightings.found(player));
						java.util.List<com.renronix.allayfolks.entity.variant.SpiritAllay> real =
								helper.getLevel().getEntitiesOfClass(
										com.renronix.allayfolks.entity.variant.SpiritAllay.class,
										new net.minecraft.world.phys.AABB(pos).inflate(3.0));
						check(real.size() == 1, real.size() + " Spirit Allays came out on the camera");
						// It sits on the camera's top.
						check(Math.abs(real.get(0).getY() - (pos.getY() + 1.875)) < 0.01
										&& real.get(0).position().distanceTo(
										new net.minecraft.world.phys.Vec3(
												pos.getX() + 0.5, real.get(0).getY(), pos.getZ() + 0.5)) < 0.5,
								"not on the camera's top: " + real.get(0).position()
										+ ", camera " + pos);
						// It lies on the camera, tamed, and its hearts wait
						// until they step back.
						check(real.get(0).getCameraPose() == 14,
								"not lying on the camera: pose " + real.get(0).getCameraPose());
						check(real.get(0).isTame() && real.get(0).isOwnedBy(player),
								"the Spirit Allay that came out isn't theirs");
						check(!real.get(0).visionOnly, "the real one is a vision");
						check(SpiritSightings.heartsWaitForTests(player),
								"its hearts didn't wait for them to step back");
						PhotoPayloads.use(player, pos, false);
						check(!SpiritSightings.heartsWaitForTests(player),
								"no hearts as they stepped back");
						SpiritSightings.sightForTests = null;
						tamedOne[0] = real.get(0);
						tamedAt[0] = real.get(0).position();
						at[0] = now;
						phase[0] = 4;
					}
				}
				case 3 -> {
					// Nothing else waits the same night; after a while, move
					// on a whole day.
					check(waiting == 0, "a second haunted photo waits the same night");
					// Waits 30 ticks in this phase to see that no second one waits the same night.
					if (now >= at[0] + 30) {
						com.renronix.allayfolks.AllayTime.setDayTime(
								helper.getLevel(),
								com.renronix.allayfolks.AllayTime.dayTime(helper.getLevel()) + 24000L);
						// 24000 ticks is one whole day, so the clock lands at the same point of
						// the next night and a fresh one can wait.
						phase[0] = 2;
					}
				}
				case 4 -> {
					// It stays lying still on the camera through its
					// animation, then gets up.
					com.renronix.allayfolks.entity.variant.SpiritAllay tamed = tamedOne[0];
					long lying = now - at[0];
					// Ticks 163 to 173 go unchecked, a window for the end of the animation to land
					// in.
					if (lying < 163) {
						check(tamed.getCameraPose() == 14,
								"stopped lying on the camera after " + lying
										+ " ticks: pose " + tamed.getCameraPose());
						check(tamed.position().distanceTo(tamedAt[0]) < 0.05,
								"moved off the camera after " + lying + " ticks");
					} else if (lying > 173) {
						check(tamed.getCameraPose() == 0,
								"still on the camera after its animation: pose "
										+ tamed.getCameraPose());
						tamed.discard();
						SpiritSightings.resetForTests(player);
						// Phase 9 has no case, so the default does nothing on any tick left after
						// success.
						phase[0] = 9;
						helper.succeed();
					}
				}
				default -> {}
			}
			} catch (GameTestAssertException e) {
				SpiritSightings.sightForTests = null;
				throw e;
			}
		});
	}

	// --- By day ----------------------------------------------------------------

	/** By day no Spirit Allay waits for a photo. */
	@GameTest(template = PLATFORM, timeoutTicks = 200, batch = "spirit_day")
	public static void noHauntedPhotoByDay(GameTestHelper helper) {
		com.renronix.allayfolks.AllayTime.setDayTime(helper.getLevel(), 6000L);
		CameraBlockEntity camera = camera(helper);
		ServerPlayer player = playerBy(helper);
		BlockPos pos = helper.absolutePos(CAMERA);
		SpiritSightings.resetForTests(player);
		SpiritSightings.sightForTests = true;
		camera.aim(Direction.SOUTH.toYRot(), 0);
		check(PhotoPayloads.use(player, pos, true), "the player couldn't use the camera");
		helper.onEachTick(() -> {
			if (SpiritSightings.waiting(player) != 0) {
				SpiritSightings.sightForTests = null;
				throw new GameTestAssertException(
						net.minecraft.network.chat.Component.literal(
								"one waits for a photo by day"), 0);
			}
		});
		helper.runAfterDelay(60, () -> {
			SpiritSightings.sightForTests = null;
			PhotoPayloads.use(player, pos, false);
			helper.succeed();
		});
	}

	// --- At dusk ------------------------------------------------------------

	/** At dusk in moonlight a Spirit Allay can wait for a photo. */
	@GameTest(template = PLATFORM, timeoutTicks = 200, batch = "spirit_dusk")
	public static void hauntedPhotoInMoonlightAtDusk(GameTestHelper helper) {
		com.renronix.allayfolks.AllayTime.setDayTime(helper.getLevel(), 13000L);
		CameraBlockEntity camera = camera(helper);
		ServerPlayer player = playerBy(helper);
		BlockPos pos = helper.absolutePos(CAMERA);
		SpiritSightings.resetForTests(player);
		SpiritSightings.sightForTests = true;
		camera.aim(Direction.SOUTH.toYRot(), 0);
		check(PhotoPayloads.use(player, pos, true), "the player couldn't use the camera");
		helper.onEachTick(() -> {
			// Success as soon as one waits, with the flags reset before it returns.
			if (SpiritSightings.waiting(player) != 0) {
				// One waits: put things back as they were.
				SpiritSightings.sightForTests = null;
				PhotoPayloads.use(player, pos, false);
				SpiritSightings.resetForTests(player);
				helper.succeed();
			} else if (helper.getTick() > 150) {
				SpiritSightings.sightForTests = null;
				throw new GameTestAssertException(
						net.minecraft.network.chat.Component.literal(
								"none waits for a photo at dusk in moonlight"), 0);
			}
		});
	}

	// --- The lurker: at the edge, and nowhere else ----------------------------

	/** A lurking Spirit Allay waits close in front of the lens, off-centre but inside the picture. */
	@GameTest(template = PLATFORM, timeoutTicks = 400, batch = "spirit_lurk")
	public static void spiritLurkerWaitsAtThePictureEdge(GameTestHelper helper) {
		com.renronix.allayfolks.AllayTime.setDayTime(helper.getLevel(), 18000L);
		CameraBlockEntity camera = camera(helper);
		ServerPlayer player = playerBy(helper);
		BlockPos pos = helper.absolutePos(CAMERA);
		SpiritSightings.resetForTests(player);
		SpiritSightings.sightForTests = true;
		// Lurkers only, for this test.
		SpiritSightings.poseForTests = 12;
		camera.aim(Direction.SOUTH.toYRot(), 0);
		check(PhotoPayloads.use(player, pos, true), "the player couldn't use the camera");
		helper.onEachTick(() -> {
			int waiting = SpiritSightings.waiting(player);
			if (waiting == 0) {
				if (helper.getTick() > 360) {
					SpiritSightings.sightForTests = null;
					SpiritSightings.poseForTests = null;
					throw new GameTestAssertException(
							net.minecraft.network.chat.Component.literal("no lurker came"), 0);
				}
				return;
			}
			net.minecraft.world.phys.Vec3 spot = SpiritSightings.spotForTests(player);
			net.minecraft.world.phys.Vec3 to = spot.subtract(helper.absoluteVec(
					new net.minecraft.world.phys.Vec3(8.5, 3.5, 2.5)));
			// Reset before the checks so a failure doesn't leave the flags set.
			SpiritSightings.sightForTests = null;
			SpiritSightings.poseForTests = null;
			// In front of the lens...
			check(to.z > 3 && to.z < 7.5, "the lurker isn't close in front: " + to);
			// ...on the picture's left side, and wholly inside it.
			check(to.x > to.z * 0.15, "the lurker isn't on the picture's left side: " + to);
			// The 0.3 keeps the lurker's own width inside the frame edge, where FRAME_HALF is
			// taken as the frame's half-width per block of depth. At z = 5 with a FRAME_HALF of
			// 0.5, x must stay below 2.2.
			check(to.x + 0.3 < to.z * SpiritSightings.FRAME_HALF,
					"the lurker isn't all inside the picture: " + to);
			PhotoPayloads.snap(player, pos, waiting);
			check(SpiritSightings.photos(player) == 1, "the lurker's photo didn't count");
			PhotoPayloads.use(player, pos, false);
			SpiritSightings.resetForTests(player);
			helper.succeed();
		});
	}

}
