package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.build.Blueprint;
import com.renronix.allayfolks.build.BlueprintUploads;
import com.renronix.allayfolks.build.Blueprints;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.BuilderJob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class BuilderGameTests {

	/**
	 * Builds one Litematica region: the palette in index order, the packed block states, and an
	 * empty block entity list.
	 */
	private static CompoundTag litematicRegion(CompoundTag position, CompoundTag size, List<String> palette, int[] values) {
		CompoundTag region = new CompoundTag();
		region.put("Position", position);
		region.put("Size", size);
		ListTag paletteTag = new ListTag();
		for (String state : palette) {
			CompoundTag entry = new CompoundTag();
			entry.putString("Name", state);
			paletteTag.add(entry);
		}
		region.put("BlockStatePalette", paletteTag);
		// Bits per palette index are the bit length of the highest index, never below 2. Five
		// states give highest index 4, so 3 bits. Two states give index 1, which is 1 bit raised
		// to 2.
		region.putLongArray("BlockStates", pack(values, Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1))));
		region.put("TileEntities", new ListTag());
		return region;
	}

	/**
	 * Two regions with different sizes and palettes; the second one has a negative size, so it runs
	 * back from its Position.
	 */
	public static CompoundTag litematic() {
		// Six values fill the 3x1x2 floor, x fastest and then z. So (0,0,0)=stone, (2,0,0)=glass,
		// (0,0,1)=oak planks and (2,0,1)=dirt, as checked below.
		CompoundTag floor = litematicRegion(xyz(0, 0, 0), xyz(3, 1, 2),
				List.of("minecraft:air", "minecraft:stone", "minecraft:dirt", "minecraft:glass", "minecraft:oak_planks"),
				new int[]{1, 2, 3, 4, 1, 2});
		// Counted from the low corner (0,1,0), x runs fastest and then z. So value 4, the only
		// air, lands at (1,1,1), and the other five are glass.
		CompoundTag roof = litematicRegion(xyz(2, 1, 1), xyz(-3, 1, -2),
				List.of("minecraft:air", "minecraft:glass"),
				new int[]{1, 1, 1, 1, 0, 1});
		CompoundTag regions = new CompoundTag();
		regions.put("Floor", floor);
		regions.put("Roof", roof);
		CompoundTag root = new CompoundTag();
		root.putInt("Version", 6);
		root.putInt("MinecraftDataVersion", dataVersion());
		root.put("Metadata", new CompoundTag());
		root.put("Regions", regions);
		return root;
	}

	@GameTest(template = "platform")
	public static void schematicFormatsAreRead(GameTestHelper helper) throws IOException {
		checkSponge(Blueprints.readAny(spongeV2(), "Test", "file"), "sponge v2");
		checkSponge(Blueprints.readAny(spongeV3(), "Test", "file"), "sponge v3");

		Blueprint lite = Blueprints.readAny(litematic(), "Test", "file");
		// The floor at y 0 and the roof at y 1 together make the combined size 3x2x2.
		check(lite.size().equals(new Vec3i(3, 2, 2)), "litematic size " + lite.size());
		Map<BlockPos, BlockState> at = new HashMap<>();
		lite.blocks().forEach(placed -> at.put(placed.pos(), placed.state()));
		// Eleven is the six floor blocks plus the five roof glass blocks. Air is never counted as
		// a block.
		check(lite.blocks().size() == 11, "litematic: " + lite.blocks().size() + " blocks, not 11: " + at);
		check(at.get(new BlockPos(0, 0, 0)).is(Blocks.STONE) && at.get(new BlockPos(2, 0, 0)).is(Blocks.GLASS)
				&& at.get(new BlockPos(0, 0, 1)).is(Blocks.OAK_PLANKS) && at.get(new BlockPos(2, 0, 1)).is(Blocks.DIRT), "litematic floor: " + at);
		check(!at.containsKey(new BlockPos(1, 1, 1)) && at.get(new BlockPos(0, 1, 0)).is(Blocks.GLASS),
				"litematic roof: " + at);

		// Both formats are read from a .schem or a .litematic file too.
		Path folder = Files.createTempDirectory("allayfolks-schematics");
		try {
			Path schem = folder.resolve("tiny_house.schem");
			NbtIo.writeCompressed(spongeV3(), schem);
			checkSponge(Blueprints.readFile(schem), "a .schem file");
			// The space in the name checks that the file is still found and read.
			Path litematic = folder.resolve("Tiny House.litematic");
			NbtIo.writeCompressed(litematic(), litematic);
			check(Blueprints.readFile(litematic).blocks().size() == 11, "a .litematic file");
		} finally {
			// Files.deleteIfExists refuses a folder that still has files in it, so the files go
			// first. Being in finally, this also runs when a check above fails.
			try (Stream<Path> files = Files.list(folder)) {
				for (Path file : files.toList()) Files.deleteIfExists(file);
			}
			Files.deleteIfExists(folder);
		}

		// The old format, and anything short of a whole schematic, are refused with a reason.
		CompoundTag mcedit = new CompoundTag();
		// These keys mark the old format, which has no Sponge or Litematica layout.
		mcedit.putByteArray("Blocks", new byte[8]);
		mcedit.putString("Materials", "Alpha");
		CompoundTag missing = spongeV2();
		// Every entry points at palette index 9, and this tag must be refused.
		missing.putByteArray("BlockData", varints(new int[]{9, 9, 9}));
		CompoundTag shortData = spongeV2();
		// Two entries are fewer than the schematic's volume.
		shortData.putByteArray("BlockData", varints(new int[]{1, 1}));
		CompoundTag huge = spongeV2();
		// This width is one past 128, and the tag must be refused.
		huge.putShort("Width", (short) 129);
		CompoundTag liteShort = litematic();
		// An empty BlockStates array leaves the floor region with no data at all.
		liteShort.getCompoundOrEmpty("Regions").getCompoundOrEmpty("Floor").putLongArray("BlockStates", new long[0]);
		for (CompoundTag bad : List.of(mcedit, missing, shortData, huge, liteShort)) {
			try {
				Blueprints.readAny(bad, "Bad", "file");
				// GameTestAssertException is not an IOException, so it passes the catch and fails
				// the test. Reaching this line means the bad tag was accepted.
				throw new GameTestAssertException(Component.literal("a bad file was read: " + bad.keySet()), 0);
			} catch (IOException refused) {
				check(refused.getMessage() != null && !refused.getMessage().isEmpty(), "refused with no reason");
			}
		}
		helper.succeed();
	}

	/**
	 * These are the gzip-compressed NBT bytes a sent file would carry.
	 */
	private static byte[] packed(CompoundTag tag) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		NbtIo.writeCompressed(tag, out);
		return out.toByteArray();
	}

	/**
	 * A sent file is kept under a flat key, listed and can be picked by a builder; files that can't be
	 * kept are refused and leave nothing behind.
	 */
	@GameTest(template = "platform")
	public static void sentBlueprintsAreKeptAndPicked(GameTestHelper helper) throws IOException {
		MinecraftServer server = helper.getLevel().getServer();
		UUID sender = UUID.randomUUID();
		// The random part keeps this name apart from files kept by earlier runs. The space checks
		// that keys are flattened.
		String name = "Sent Test " + sender.toString().substring(0, 8) + ".schem";
		byte[] bytes = packed(spongeV2());
		// The file is split into two pieces to test a transfer of more than one piece.
		int half = bytes.length / 2;

		// Only the last piece ends the transfer.
		check(BlueprintUploads.receive(server, sender, "c:a", name, 0, 2,
				Arrays.copyOfRange(bytes, 0, half)) == null, "the first piece was taken as the whole file");
		BlueprintUploads.Result kept = BlueprintUploads.receive(
				server, sender, "c:a", name, 1, 2, Arrays.copyOfRange(bytes, half, bytes.length));
		check(kept != null && kept.error().isEmpty() && kept.key().startsWith("w:"),
				"not kept: " + kept);
		String key = kept.key();
		check(!key.contains(" ") && key.endsWith(".schem"), "kept under a name with spaces: " + key);

		// Kept means readable and listed under #sent.
		checkSponge(BuilderJob.read(helper.getLevel(), key), "the sent file");
		check(BuilderPayloads.list(helper.getLevel()).stream()
						.anyMatch(entry -> entry.key().equals(key) && "#sent".equals(entry.group())),
				"the sent file isn't on the list");

		// Sending the same file again keeps it under the same key.
		BlueprintUploads.Result again = BlueprintUploads.receive(
				server, sender, "c:a", name, 0, 1, bytes);
		check(again != null && key.equals(again.key()), "sent twice, kept twice: " + again);

		// Another file of the same name is kept apart.
		BlueprintUploads.Result other = BlueprintUploads.receive(
				server, sender, "c:b", name, 0, 1, packed(litematic()));
		check(other != null && !other.key().isEmpty() && !key.equals(other.key()), "another file of that name replaced the first: " + other);
		// This count is taken after the good files are kept. Any refused send that leaves a file
		// changes it.
		int before = BlueprintUploads.files(server).size();

		// Refused: a file that isn't a schematic, a piece sent out of turn and the wrong kind of file.
		// None of them leaves a file behind.
		BlueprintUploads.Result junk = BlueprintUploads.receive(
				server, sender, "c:c", "junk.schem", 0, 1, "not a schematic".getBytes());
		check(junk != null && junk.key().isEmpty() && !junk.error().isEmpty(), "junk was kept: " + junk);
		BlueprintUploads.Result outOfTurn = BlueprintUploads.receive(
				server, sender, "c:d", name, 1, 2, bytes);
		check(outOfTurn != null && outOfTurn.key().isEmpty(), "a piece out of turn was taken: " + outOfTurn);
		BlueprintUploads.Result exe = BlueprintUploads.receive(
				server, sender, "c:e", "virus.exe", 0, 1, bytes);
		check(exe != null && exe.key().isEmpty(), "a .exe was kept: " + exe);
		check(BlueprintUploads.files(server).size() == before, "a refused file was left in the folder");
		// A name with folders is kept under a flat name, and a key can't leave the folder.
		BlueprintUploads.Result sneaky = BlueprintUploads.receive(
				server, sender, "c:f", "../../sneaky.schem", 0, 1, bytes);
		check(sneaky != null && sneaky.key().equals("w:sneaky.schem"),
				"a name with folders: " + sneaky);
		// A key with folder steps must read as nothing rather than reach outside the upload
		// folder.
		check(BuilderJob.read(helper.getLevel(), "w:../level.dat") == null, "a key may leave the folder");

		// A builder can pick the sent file and still read it after a rejoin.
		ServerPlayer player = AllayGameTests.player(helper);
		AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
		BuilderJob job = builder(helper, allay, player);
		check(job.pick(helper.getLevel(), key) && key.equals(job.blueprintKey()) && !job.needs(helper.getLevel()).isEmpty(), "a builder can't pick the sent file");
		CompoundTag saved = EntityNbt.saveWithoutId(allay);
		// Without its UUID, the loaded copy does not share an id with the allay still in the
		// level.
		saved.remove("UUID");
		AbstractModAllay back = AllayGameTests.allay(helper);
		EntityNbt.load(back, saved);
		check(back.getJob(BuilderJob.class).blueprint(helper.getLevel()) != null, "after a rejoin the sent file can't be read");
		back.discard();

		for (String file : List.of(key, other.key(), sneaky.key())) {
			// Cuts off the two-character "w:" prefix to get the file name in the upload folder.
			Files.deleteIfExists(BlueprintUploads.folder(server).resolve(file.substring(2)));
		}
		helper.succeed();
	}

	/**
	 * Switches the allay to the builder job and fails the test if the job was not taken.
	 */
	private static BuilderJob builder(GameTestHelper helper, AbstractModAllay allay, ServerPlayer player) {
		allay.chooseJob("builder", player);
		check("builder".equals(allay.getChosenJob()), "the builder job isn't taken: " + allay.getChosenJob());
		return allay.getJob(BuilderJob.class);
	}

	/**
	 * A builder keeps its picked blueprint through bad picks, a rejoin and a change of job, and can
	 * go back to none.
	 */
	@GameTest(template = "platform")
	public static void builderKeepsItsBlueprint(GameTestHelper helper) {
		ServerPlayer player = AllayGameTests.player(helper);
		AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
		BuilderJob job = builder(helper, allay, player);
		check(job.blueprintKey().isEmpty() && job.needs(helper.getLevel()).isEmpty(), "a new builder has a blueprint already");

		check(job.pick(helper.getLevel(), "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
		check(!job.pick(helper.getLevel(), "t:allayfolks:no_such_building")
						&& "t:allayfolks:bellflower_cherry".equals(job.blueprintKey()), "a missing blueprint was taken over the cottage: " + job.blueprintKey());
		check(!job.pick(helper.getLevel(), "nonsense") && "t:allayfolks:bellflower_cherry".equals(job.blueprintKey()), "a key of no kind was taken");
		check(job.pick(helper.getLevel(), "t:allayfolks:bellflower_cherry") && "t:allayfolks:bellflower_cherry".equals(job.blueprintKey()), "picked twice, it's lost");

		CompoundTag saved = EntityNbt.saveWithoutId(allay);
		saved.remove("UUID");
		AbstractModAllay back = AllayGameTests.allay(helper);
		EntityNbt.load(back, saved);
		BuilderJob loaded = back.getJob(BuilderJob.class);
		check("builder".equals(back.getChosenJob()) && "t:allayfolks:bellflower_cherry".equals(loaded.blueprintKey()),
				"after a rejoin: job " + back.getChosenJob() + ", blueprint " + loaded.blueprintKey());
		check(loaded.blueprint(helper.getLevel()) != null && !loaded.needs(helper.getLevel()).isEmpty(),
				"after a rejoin it can't read its blueprint");

		// Away to another job and back finds the blueprint still there; picking none clears it.
		back.chooseJob("collector", player);
		back.chooseJob("builder", player);
		check("t:allayfolks:bellflower_cherry".equals(back.getJob(BuilderJob.class).blueprintKey()), "a job changed and back lost the blueprint");
		// An empty key is a valid pick that clears the blueprint, so pick returns true here.
		check(loaded.pick(helper.getLevel(), "") && loaded.blueprintKey().isEmpty() && loaded.needs(helper.getLevel()).isEmpty(), "can't go back to none");
		back.discard();
		helper.succeed();
	}

	/** What an allay can get is what it carries and what's in its work chest: the count reads both. */
	@GameTest(template = "platform", batch = "builder_counts")
	public static void builderCountsWhatItCanGet(GameTestHelper helper) {
		ServerPlayer player = AllayGameTests.player(helper);
		AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
		BuilderJob job = builder(helper, allay, player);
		check(job.pick(helper.getLevel(), "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");

		// With nothing anywhere, nothing is done; with the backpack and the chest holding the need together, it is.
		List<BuilderJob.Need> needs = job.needs(helper.getLevel());
		check(needs.stream().noneMatch(BuilderJob.Need::done), "something's there with nothing anywhere: " + needs);
		// At least 2 are needed so the need can be split as 1 in the backpack and the rest in the
		// chest.
		BuilderJob.Need first = needs.stream().filter(candidate -> !candidate.tool() && candidate.need() >= 2).findFirst().orElseThrow();
		Item item = first.item();
		int need = first.need();
		allay.getBackpack().setItem(0, new ItemStack(item, 1));
		BlockPos chest = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
		// If no container is there, the chest stays empty and the count check below fails.
		if (helper.getLevel().getBlockEntity(chest) instanceof Container container) {
			container.setItem(0, new ItemStack(item, need - 1));
		}
		BuilderJob.Need now = job.needs(helper.getLevel()).stream().filter(n -> n.item() == item).findFirst().orElseThrow();
		check(now.have() == need && now.done(), "backpack 1 + chest " + (need - 1) + " counted as " + now.have() + " of " + need);

		// A met need is sorted after the missing ones.
		List<BuilderJob.Need> sorted = job.needs(helper.getLevel());
		// The met need must be last, unless other needs are also met and could share the tail.
		check(sorted.get(sorted.size() - 1).item() == item || sorted.stream().filter(BuilderJob.Need::done).count() > 1,
				"a need that's met isn't after the missing ones: " + sorted);

		// Emptying the work chest takes its share of the count away again.
		if (helper.getLevel().getBlockEntity(chest) instanceof Container emptied) emptied.clearContent();
		check(!job.needs(helper.getLevel()).stream().filter(n -> n.item() == item).findFirst().orElseThrow().done(),
				"an emptied chest still counts");
		BuilderPayloads.StatePayload state = BuilderPayloads.state(
				helper.getLevel(), job);
		check("t:allayfolks:bellflower_cherry".equals(state.key()) && "Bellflower Cherry".equals(state.name()) && state.missing() > 0 && !state.unreadable(), "its Blueprint line: " + state);
		helper.succeed();
	}

	/** Give takes only what one material misses, Fill all what the others miss, never from worn slots. */
	@GameTest(template = "platform")
	public static void builderIsGivenWhatItMisses(GameTestHelper helper) {
		ServerPlayer player = AllayGameTests.player(helper);
		AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
		BuilderJob job = builder(helper, allay, player);

		// With no blueprint, Give takes nothing at all.
		player.getInventory().setItem(0, new ItemStack(Items.CHERRY_PLANKS, 64));
		check(job.give(helper.getLevel(), player, null).total() == 0 && player.getInventory().getItem(0).getCount() == 64,
				"taken with nothing picked");

		check(job.pick(helper.getLevel(), "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
		BlockPos chestPos = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
		List<BuilderJob.Need> needs = job.needs(helper.getLevel());
		// Under 64 means one stack in the player's hands covers the whole need. b is any other
		// material that fits in a stack.
		BuilderJob.Need a = needs.stream().filter(need -> !need.tool() && need.need() >= 2 && need.need() < 64).findFirst().orElseThrow();
		BuilderJob.Need b = needs.stream().filter(need -> !need.tool() && need.item() != a.item() && need.need() < 64).findFirst().orElseThrow();

		// Give one: what they carry ends up in the chest up to the need, nothing else moves, and nothing
		// from their armour slots can be touched.
		player.getInventory().clearContent();
		player.getInventory().setItem(0, new ItemStack(a.item(), 64));
		player.getInventory().setItem(1, new ItemStack(b.item(), 64));
		player.getInventory().setItem(38, new ItemStack(a.item(), 64)); // a worn slot, not carried
		BuilderJob.Given one = job.give(helper.getLevel(), player, a.item());
		check(one.items().keySet().equals(Set.of(a.item())) && one.total() == a.need() && !one.full(), "Give took " + one);
		check(player.getInventory().getItem(0).getCount() == 64 - a.need() && player.getInventory().getItem(1).getCount() == 64,
				"the player's stacks after Give");
		check(job.needs(helper.getLevel()).stream().filter(n -> n.item() == a.item()).findFirst().orElseThrow().done(), "given, still missing");
		int inChest = 0;
		if (helper.getLevel().getBlockEntity(chestPos) instanceof Container chest) inChest = chest.countItem(a.item());
		check(inChest == a.need(), "the work chest got " + inChest + " of " + a.need());
		// Giving again takes nothing more.
		check(job.give(helper.getLevel(), player, a.item()).total() == 0, "Give twice took more");

		// Fill all: takes another material, in full, and stops there.
		BuilderJob.Given fill = job.give(helper.getLevel(), player, null);
		// Only b can be taken, because a is already met and the player carries nothing else.
		check(fill.items().keySet().equals(Set.of(b.item())) && fill.total() == b.need(), "Fill all took " + fill);
		check(job.give(helper.getLevel(), player, null).total() == 0, "a second Fill all took more");
		check(player.getInventory().getItem(38).getCount() == 64, "took from what they wear");

		// The payload sent for the footer line.
		BuilderPayloads.GivenPayload payload = BuilderPayloads.given(fill);
		check(payload.items().size() == 1 && payload.counts().get(0) == b.need() && !payload.full(), "the footer line's payload: " + payload);
		helper.succeed();
	}

	/** With no room in the backpack or the work chest, Give takes nothing and says it's full. */
	@GameTest(template = "platform")
	public static void builderGivenWithNoRoom(GameTestHelper helper) {
		ServerPlayer player = AllayGameTests.player(helper);
		AbstractModAllay allay = AllayGameTests.pet(helper, player, false);
		BuilderJob job = builder(helper, allay, player);
		check(job.pick(helper.getLevel(), "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");

		// The work chest and the backpack are filled to the brim, and the search radius is kept small.
		BlockPos chestPos = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 12, 2));
		job.keepToRadiusForTests(10);
		if (helper.getLevel().getBlockEntity(chestPos) instanceof Container chest) {
			for (int slot = 0; slot < chest.getContainerSize(); slot++) chest.setItem(slot, new ItemStack(Items.BEDROCK, 64));
		}
		for (int slot = 0; slot < allay.getBackpack().getContainerSize(); slot++) {
			allay.getBackpack().setItem(slot, new ItemStack(Items.BEDROCK, 64));
		}
		BuilderJob.Need a = job.needs(helper.getLevel()).stream().filter(need -> !need.tool() && need.need() >= 2).findFirst().orElseThrow();
		player.getInventory().clearContent();
		player.getInventory().setItem(0, new ItemStack(a.item(), 64));
		BuilderJob.Given given = job.give(helper.getLevel(), player, null);
		// Any take with no room fails. Before failing, this gathers where the items ended up.
		if (given.total() != 0) {
			// Report where the taken items went.
			StringBuilder where = new StringBuilder("backpack " + allay.getBackpack().countItem(a.item())
					+ " of " + allay.getBackpack().getContainerSize());
			BlockPos middle = chestPos;
			// Searches an 81x17x81 box centred on the work chest for containers holding the item.
			for (BlockPos pos : BlockPos.betweenClosed(middle.offset(-40, -8, -40), middle.offset(40, 8, 40))) {
				if (helper.getLevel().getBlockEntity(pos) instanceof Container container
						&& container.countItem(a.item()) > 0) {
					where.append(", ").append(helper.getLevel().getBlockState(pos).getBlock())
							.append(" at ").append(pos.subtract(chestPos)).append(": ").append(container.countItem(a.item()));
				}
			}
			check(false, "with no room: " + given + " -> " + where);
		}
		// Reached only when nothing was taken, and then the result must report full.
		check(given.full(), "with no room: " + given);
		check(player.getInventory().getItem(0).is(a.item()) && player.getInventory().getItem(0).getCount() == 64,
				"lost with no room: " + player.getInventory().getItem(0));
		helper.succeed();
	}

	/** In creative, Give makes what's missing without taking from the player; in survival it needs the items. */
	@GameTest(template = "platform")
	public static void builderGivenInCreative(GameTestHelper helper) {
		ServerPlayer player = AllayGameTests.player(helper);
		AbstractModAllay allay = AllayGameTests.pet(helper, player, false);
		BuilderJob job = builder(helper, allay, player);
		check(job.pick(helper.getLevel(), "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
		BlockPos chestPos = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 18, 2));
		BuilderJob.Need a = job.needs(helper.getLevel()).stream().filter(need -> !need.tool() && need.need() >= 2 && need.need() < 64).findFirst().orElseThrow();
		player.getInventory().clearContent();
		player.setGameMode(GameType.CREATIVE);
		BuilderJob.Given given = job.give(helper.getLevel(), player, a.item());
		// Creative makes only the shortfall, which is need minus what is already there.
		check(given.total() == a.need() - a.have() && !given.full(), "creative Give: " + given + " for " + a);
		check(player.getInventory().isEmpty(), "creative Give put things on the player");
		// Nothing but a container is counted, so a missing chest reads as 0 and fails the check.
		int inChest = helper.getLevel().getBlockEntity(chestPos) instanceof Container chest ? chest.countItem(a.item()) : 0;
		check(inChest == a.need() - a.have(), "the work chest got " + inChest);
		check(job.give(helper.getLevel(), player, a.item()).total() == 0, "creative Give twice made more");

		// In survival, empty hands give nothing.
		player.setGameMode(GameType.SURVIVAL);
		// Any need still open will do here, since empty hands in survival must give nothing for
		// it.
		BuilderJob.Need b = job.needs(helper.getLevel()).stream().filter(need -> !need.tool() && !need.done()).findFirst().orElseThrow();
		check(job.give(helper.getLevel(), player, b.item()).total() == 0, "survival Give with empty hands made something");
		helper.succeed();
	}
}
