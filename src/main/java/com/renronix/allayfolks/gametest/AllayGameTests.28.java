package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.block.AllayChestBlockEntity;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.block.AllayDoorBlockEntity;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModDataComponents;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Templates are found by their bare name, platform, with no class-name prefix.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

	/**
	 * DOOR is relative to the test. It is converted, as punch does, before any comparison with
	 * positions the allay stores.
	 */
	private static final BlockPos DOOR = new BlockPos(3, 2, 3);

	/** An allay without a home takes no job; once it has a home, the job list gives it one. */
	@GameTest(template = "platform", timeoutTicks = 200)
	public static void noJobWithoutAHome(GameTestHelper helper) {
		setDay(helper);
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, false);

		AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);
		helper.m_277053_(menu.m_6366_(player, jobButton(allay, "farmer")),
				"the job list gave it a job with no home");
		helper.m_246336_(allay.getChosenJob() == null,
				"it has a job with no home: " + allay.getChosenJob());

		// No home, no job - in the world, not just in the menu.
		for (boolean key : new boolean[] { true, false }) {
			hold(player, new ItemStack(Items.f_42387_));
			click(player, allay, key);
			helper.m_246336_(allay.getChosenJob() == null,
					"handed a hoe with no home, it took a job: " + allay.getChosenJob() + " (key " + key + ")");
		}
		// Empty the hand so the later clicks don't carry the hoe.
		hold(player, ItemStack.f_41583_);

		// A work chest without a home is no work chest either.
		menu.m_6366_(player, 20);
		helper.m_177245_(new BlockPos(3, 1, 8), Blocks.f_50087_);
		rightClickBlock(helper, player, new BlockPos(3, 1, 8));
		helper.m_246336_(allay.getWorkChest() == null, "it took a work chest with no home");

		// Having a home is what makes a job possible.
		placeDoor(helper);
		helper.m_246336_(menu.m_6366_(player, 4), "the home button wasn't taken");
		rightClickBlock(helper, player, DOOR);
		helper.m_246336_(helper.m_177449_(DOOR).equals(allay.getHomePos()),
				"its home wasn't set: " + allay.getHomePos());
		// A fresh menu is built now that the home is set, so the job check does not run against
		// the menu opened while it had none.
		menu = new AllayMenu(0, player.m_150109_(), allay);
		helper.m_246336_(menu.m_6366_(player, jobButton(allay, "farmer")),
				"with a home, the job list didn't give it the job");
		helper.m_246336_("farmer".equals(allay.getChosenJob()),
				"with a home it has no job: " + allay.getChosenJob());

		helper.m_177412_();
	}

	/** Its home breaks: it keeps its job and work chest, and keeps both with a new home nearby. */
	@GameTest(template = "platform", timeoutTicks = 300)
	public static void homeBrokenKeepsItsJob(GameTestHelper helper) {
		homeBroken(helper, false);
	}

	/** Its new home is 40 blocks from its work chest: too far, so it lets go of its chest. */
	@GameTest(template = "platform", timeoutTicks = 300)
	public static void newHomeTooFarFromItsWorkChest(GameTestHelper helper) {
		homeBroken(helper, true);
	}

	/**
	 * farHome moves the new home 40 blocks along z. Otherwise the door goes back at DOOR.
	 */
	private static void homeBroken(GameTestHelper helper, boolean farHome) {
		setDay(helper);
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, true);

		allay.chooseJob("farmer", player);
		allay.getBackpack().m_19173_(new ItemStack(Items.f_42387_));
		BlockPos chest = placeWorkChest(helper, allay, new BlockPos(3, 1, 8));
		// Removing the door block is what breaks its home. The checks wait 60 ticks for the allay
		// to notice.
		helper.m_177245_(DOOR, Blocks.f_50016_);

		helper.m_177306_(60L, () -> {
			helper.m_246336_(allay.getHomePos() == null, "it still has its broken home: " + allay.getHomePos());
			helper.m_246336_("farmer".equals(allay.getChosenJob()),
					"its home broken, it lost its job: " + allay.getChosenJob());
			helper.m_246336_(chest.equals(allay.getWorkChest()),
					"its home broken, it lost its work chest: " + allay.getWorkChest());
			helper.m_246336_(allay.isOrderedToStay(), "its home broken, it went off following");

			// The far door is 40 blocks along z from DOOR. Both it and its neighbour block are set
			// at the absolute position at.
			BlockPos door = farHome ? DOOR.m_7918_(0, 0, -40) : DOOR;
			BlockPos at = helper.m_177449_(door);
			if (farHome) {
				helper.m_177100_().m_46597_(at.m_122019_(), Blocks.f_50069_.m_49966_());
				helper.m_177100_().m_46597_(at, ModBlocks.ALLAY_DOOR.get().m_49966_()
						.m_61124_(AllayDoorBlock.FACING, Direction.NORTH));
			} else {
				placeDoor(helper);
			}
			AllayHomeBlockEntity home = (AllayHomeBlockEntity) helper.m_177100_().m_7702_(at);
			helper.m_246336_(allay.assignHome(home), "it wasn't given the new home");
			helper.m_246336_("farmer".equals(allay.getChosenJob()), "given a new home, it lost its job");

			if (farHome) {
				// 40 blocks away is too far: its old chest has to go.
				helper.m_246336_(allay.getWorkChest() == null,
						"its work chest 40 blocks from its new home is still its work chest");
				// The far door and its neighbour were set by absolute position, so they are
				// cleared the same way before the test ends.
				helper.m_177100_().m_46597_(at, Blocks.f_50016_.m_49966_());
				helper.m_177100_().m_46597_(at.m_122019_(), Blocks.f_50016_.m_49966_());
			} else {
				helper.m_246336_(chest.equals(allay.getWorkChest()),
						"given a new home by its chest, it lost its work chest");
			}
			helper.m_177412_();
		});
	}

	/**
	 * An Allay Chest can be a farmer's home: told to stay, its allay never goes back to
	 * following its player, and farms into the chest. Break the chest and it loses its
	 * home and work chest, not its job.
	 */
	@GameTest(template = "platform", timeoutTicks = 1600)
	public static void allayChestFarmerNeverFollows(GameTestHelper helper) {
		setDay(helper);
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, false);

		placeAllayChest(helper);
		BlockPos home = helper.m_177449_(DOOR);

		AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);
		helper.m_246336_(menu.m_6366_(player, 4), "the home button wasn't taken");
		rightClickBlock(helper, player, DOOR);
		helper.m_246336_(home.equals(allay.getHomePos()),
				"the Allay Chest isn't its home: " + allay.getHomePos());

		menu = new AllayMenu(0, player.m_150109_(), allay);
		helper.m_246336_(menu.m_6366_(player, jobButton(allay, "farmer")),
				"the job wasn't taken");
		hold(player, new ItemStack(Items.f_42387_));
		click(player, allay, true);

		// Soil at x 2 to 4, z 7, with crops above it, both set to property value 7. The block at
		// (3, 0, 8) sits beside that row.
		helper.m_177245_(new BlockPos(3, 0, 8), Blocks.f_49990_);
		for (int x = 2; x <= 4; x++) {
			BlockPos soil = new BlockPos(x, 0, 7);
			helper.m_177252_(soil, Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
			helper.m_177252_(soil.m_7494_(),
					Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7));
		}
		// The toggle has to send it home, since the next line checks that it was ordered to stay.
		allay.menuToggleFollow(player);
		helper.m_246336_(allay.isOrderedToStay(), "the button didn't send it home");
		Vec3 homeAt = Vec3.m_82512_(home);

		// Every 120 ticks the player comes up to it, clicks it and walks off again;
		// it must not start following.
		int[] near = { 0 };
		// These are one-element arrays because the per-tick lambda can only capture effectively
		// final locals, and it still has to update them.
		boolean[] farmed = { false };
		helper.m_177423_(() -> {
			long t = helper.m_177436_();

			// At the start of every cycle the player steps next to the allay and clicks it,
			// every other cycle with an item in hand.
			if (t % 120 == 60) {
				player.m_6021_(allay.m_20185_() + 1.5, allay.m_20186_(), allay.m_20189_());
				hold(player, t % 240 == 60 ? new ItemStack(Items.f_42398_) : ItemStack.f_41583_);
				click(player, allay, false);
				// Returning here skips the checks on the tick of the click, when the player stands
				// next to the allay on purpose.
				return;
			} else if (t % 120 == 70) {
				// Then the player steps away from it.
				BlockPos spot = helper.m_177449_(new BlockPos(13 + (int) ((t / 120) % 2), 2, 14));
				player.m_6021_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
			}

			// Until its chest is broken, it has to stay.
			if (t < 1200 && !allay.isOrderedToStay()) {
				helper.m_177284_("it went back to following (tick " + t + ")");
			}
			// farmed only ever turns true. Casting null to Container is allowed, so the null test
			// stops the count call from running once the Allay Chest is gone.
			farmed[0] |= inventoryHas(allay, Items.f_42405_)
					|| (Container) helper.m_177100_().m_7702_(home) != null
							&& ((Container) helper.m_177100_().m_7702_(home)).m_18947_(Items.f_42405_) > 0;

			// Staying close to its player, far from its home, for long means it is following.
			if (t % 120 > 100 && allay.m_20270_(player) < 4.0F
					&& allay.m_20182_().m_82554_(homeAt) > 8.0 && ++near[0] > 15) {
				helper.m_177284_("it follows its player (tick " + t + ", liked "
						+ allay.m_6274_().m_21952_(MemoryModuleType.f_217778_) + ")");
			}
		});

		// At 1150 the farming is checked, and only then is the Allay Chest broken. The tick 1260
		// step checks what it lost.
		helper.m_177127_(1150L, () -> {
			helper.m_246336_(farmed[0],
					"it never farmed into its Allay Chest");
			// When the chest is its home, its work chest may be the home itself or none.
			helper.m_246336_(home.equals(allay.getWorkChest()) || allay.getWorkChest() == null,
					"its work chest isn't its home: " + allay.getWorkChest());

			helper.m_177245_(DOOR, Blocks.f_50016_);
		});

		helper.m_177127_(1260L, () -> {
			helper.m_246336_(allay.getHomePos() == null, "its Allay Chest broken, it still has it for a home");
			helper.m_246336_(allay.getWorkChest() == null, "its Allay Chest broken, it's still its work chest");
			helper.m_246336_("farmer".equals(allay.getChosenJob()),
					"its Allay Chest broken, it lost its job");
			helper.m_246336_(allay.isOrderedToStay(), "its Allay Chest broken, it went off following");
			helper.m_177412_();
		});
	}

	private static AllayChestBlockEntity placeAllayChest(GameTestHelper helper) {
		helper.m_177252_(DOOR, ModBlocks.ALLAY_CHEST.get().m_49966_());
		return (AllayChestBlockEntity) helper.m_177100_().m_7702_(helper.m_177449_(DOOR));
	}

	/**
	 * The home marker shows its kind of home, a door or an Allay Chest, and keeps it
	 * once the home block is gone.
	 */
	@GameTest(template = "platform")
	public static void homeMarkerShowsItsKindOfHome(GameTestHelper helper) {
		ServerPlayer player = player(helper);
		AbstractModAllay doorAllay = pet(helper, player, true);
		ItemStack door = doorAllay.getHomeItem();
		helper.m_246336_(door.m_150930_(ModBlocks.ALLAY_DOOR.get().m_5456_())
				&& "basic".equals(ModDataComponents.CHEST_THEME.get(door)),
				"a door's allay: " + door + " " + door.m_41783_());
		doorAllay.m_146870_();

		placeAllayChest(helper);
		AbstractModAllay allay = allay(helper);
		// The allay is made the player's, ordered to stay and homed at the chest by writing its
		// tag, using the absolute position.
		edit(allay, tag -> {
			tag.m_128362_("Owner", player.m_20148_());
			tag.m_128379_("OrderedToStay", true);
			tag.m_128365_("HomePos", NbtUtils.m_129224_(helper.m_177449_(DOOR)));
		});
		helper.m_246336_(allay.getHomeItem().m_150930_(ModBlocks.ALLAY_CHEST.get().m_5456_()),
				"a chest's allay: " + allay.getHomeItem());

		// With the chest gone, its marker stays a chest.
		helper.m_177245_(DOOR, Blocks.f_50016_);
		// An edit that changes nothing, done after the chest is gone. The home marker has to come
		// through it still a chest.
		edit(allay, tag -> {});
		ItemStack kept = allay.getHomeItem();
		helper.m_246336_(kept.m_150930_(ModBlocks.ALLAY_CHEST.get().m_5456_())
				&& "basic".equals(ModDataComponents.CHEST_THEME.get(kept)),
				"not kept: " + kept + " " + kept.m_41783_());
		helper.m_177412_();
	}

	/**
	 * The Allay Chest an allay lives in is its work chest unless another chest is
	 * picked; once that chest is gone, it goes back to its home.
	 */
	@GameTest(template = "platform", timeoutTicks = 120)
	public static void allayChestIsTheDefaultWorkChest(GameTestHelper helper) {
		ServerPlayer player = player(helper);
		placeAllayChest(helper);
		BlockPos home = helper.m_177449_(DOOR);

		AbstractModAllay allay = allay(helper);
		edit(allay, tag -> {
			tag.m_128362_("Owner", player.m_20148_());
			tag.m_128379_("OrderedToStay", true);
			tag.m_128365_("HomePos", NbtUtils.m_129224_(home));
		});
		// A tool in its hand.
		allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_));

		BlockPos other = DOOR.m_122030_(3);
		// Steps run 25, 25 and 45 ticks apart. The last one gives it time to fall back to its
		// home.
		helper.m_177425_().m_177546_(25, () -> {
			helper.m_246336_(home.equals(allay.getWorkChest()),
					"its Allay Chest isn't its work chest: " + allay.getWorkChest());

			// A picked chest takes over.
			helper.m_177245_(other, Blocks.f_50087_);
			allay.setWorkChest(helper.m_177449_(other));
		}).m_177546_(25, () -> {
			helper.m_246336_(helper.m_177449_(other).equals(allay.getWorkChest()),
					"the picked chest didn't win: " + allay.getWorkChest());
			helper.m_177245_(other, Blocks.f_50016_);
		})
				// Its picked chest gone, it settles for its home again.
				.m_177546_(45, () -> helper.m_246336_(home.equals(allay.getWorkChest()),
						"not back to its home: " + allay.getWorkChest()))
				.m_177543_();
	}

	/**
	 * Choosing the same job again keeps the work chest; a new job lets go of it.
	 */
	@GameTest(template = "platform", timeoutTicks = 100)
	public static void newJobLetsGoOfTheWorkChest(GameTestHelper helper) {
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, true);
		BlockPos chest = DOOR.m_122030_(3);
		helper.m_177245_(chest, Blocks.f_50087_);

		work(player, allay, new ItemStack(Items.f_42386_));
		// The work chest is written into its tag only after the first job is taken.
		edit(allay, tag -> tag.m_128365_("WorkChest", NbtUtils.m_129224_(helper.m_177449_(chest))));
		helper.m_177425_().m_177546_(5, () -> {
			helper.m_246336_("lumberjack".equals(allay.getChosenJob()),
					"no job: " + allay.getChosenJob());
			helper.m_246336_(allay.getWorkChest() != null, "a job picked from none lost its work chest");

			// The same job again.
			allay.chooseJob("lumberjack", player);
		}).m_177546_(5, () -> {
			helper.m_246336_(allay.getWorkChest() != null, "the same job lost its work chest");

			// The hoe gives it a job other than lumberjack, so its work chest has to go.
			work(player, allay, new ItemStack(Items.f_42387_));
		}).m_177546_(5, () -> {
			helper.m_246336_(!"lumberjack".equals(allay.getChosenJob()), "still a lumberjack");
			helper.m_246336_(allay.getWorkChest() == null, "it kept its old job's work chest");
		}).m_177543_();
	}

	/**
	 * The places sent for a tracked allay show its work chest and home with their kinds,
	 * and no longer show the work chest once a new job lets go of it.
	 */
	@GameTest(template = "platform", timeoutTicks = 300)
	public static void trackedWorkChestFollowsItsAllay(GameTestHelper helper) {
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, true);

		BlockPos chest = DOOR.m_122030_(3);
		helper.m_177245_(chest, Blocks.f_50618_);
		work(player, allay, new ItemStack(Items.f_42386_));
		edit(allay, tag -> tag.m_128365_("WorkChest", NbtUtils.m_129224_(helper.m_177449_(chest))));

		// Tag type 10 is a compound. When nothing is listed, an empty tag is returned, so the
		// checks fail with their message rather than throwing.
		Supplier<CompoundTag> info = () -> {
			ListTag list = AllayRoster.get(helper.m_177100_().m_7654_())
					.places(player, List.of(allay.m_20148_())).m_128437_("Allays", 10);
			return list.isEmpty() ? new CompoundTag() : list.m_128728_(0);
		};

		helper.m_177425_().m_177552_(() -> {
			CompoundTag place = info.get();
			// WorkChest must be the barrel's absolute x, y, z. Home only needs to be three
			// numbers.
			helper.m_246336_(place.m_128471_("Spots")
					&& Arrays.equals(place.m_128465_("WorkChest"),
							new int[] { helper.m_177449_(chest).m_123341_(), helper.m_177449_(chest).m_123342_(),
									helper.m_177449_(chest).m_123343_() })
					&& "minecraft:barrel".equals(place.m_128461_("WorkChestKind"))
					&& place.m_128465_("Home").length == 3
					&& "allayfolks:allay_door".equals(place.m_128461_("HomeKind")),
					"not in its places: " + place);
		}).m_177562_(() -> work(player, allay, new ItemStack(Items.f_42387_)))
				.m_177552_(() -> helper.m_246336_(!info.get().m_128441_("WorkChest"),
						"its old work chest is still sent: " + info.get()))
				.m_177543_();
	}

	/**
	 * The work chest marker shows its kind of chest, and keeps it once the chest is gone.
	 */
	@GameTest(template = "platform")
	public static void workChestMarkerShowsItsKindOfChest(GameTestHelper helper) {
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, true);

		BlockPos barrel = DOOR.m_122030_(3);
		helper.m_177245_(barrel, Blocks.f_50618_);
		edit(allay, tag -> tag.m_128365_("WorkChest", NbtUtils.m_129224_(helper.m_177449_(barrel))));
		helper.m_246336_(allay.getWorkChestItem().m_150930_(Items.f_42768_),
				"not a barrel: " + allay.getWorkChestItem());

		helper.m_177245_(barrel, Blocks.f_50016_);
		// As with the home marker, the barrel marker has to come through an empty edit after the
		// barrel is gone.
		edit(allay, tag -> {});
		helper.m_246336_(allay.getWorkChestItem().m_150930_(Items.f_42768_),
				"not kept: " + allay.getWorkChestItem());
		helper.m_177412_();
	}

	/**
	 * An empty Allay Chest has the empty look; once its allay moves in it takes that
	 * allay's look, which its dropped item and a chest placed from that item keep, and
	 * it loses the look when its allay moves out again.
	 */
	@GameTest(template = "platform")
	public static void allayChestTakesItsAllaysLook(GameTestHelper helper) {
		setDay(helper);
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, false);

		AllayChestBlockEntity chest = placeAllayChest(helper);
		String empty = "empty";
		helper.m_246336_(empty.equals(chest.getTheme()),
				"a new chest isn't the empty one: " + chest.getTheme());

		String own = AllayChestBlockEntity.themeOf(allay.m_6095_());
		UUID id = allay.m_20148_();
		helper.m_246336_(chest.tryAddOccupant(allay), "it didn't move in");
		// The check that own differs from empty makes sure the look actually changed, rather than
		// staying empty and still matching.
		helper.m_246336_(own.equals(chest.getTheme()) && !empty.equals(own),
				"it didn't take its allay's look: " + chest.getTheme());

		BlockPos at = helper.m_177449_(DOOR);
		// If no Allay Chest item drops, an empty stack stands in, so the test reaches the theme
		// check and fails there.
		ItemStack drop = Block
				.m_49869_(chest.m_58900_(), helper.m_177100_(), at, chest).stream()
				.filter(s -> s.m_150930_(ModBlocks.ALLAY_CHEST.get().m_5456_())).findFirst()
				.orElse(ItemStack.f_41583_);
		helper.m_246336_(own.equals(ModDataComponents.CHEST_THEME.get(drop)),
				"its item didn't keep the look");

		BlockPos other = DOOR.m_122030_(2);
		// The chest is placed plain and then given the dropped item, so its look can only come
		// from that item.
		helper.m_177252_(other, ModBlocks.ALLAY_CHEST.get().m_49966_());
		AllayChestBlockEntity placed = (AllayChestBlockEntity) helper.m_177100_()
				.m_7702_(helper.m_177449_(other));
		placeFrom(placed, drop);
		helper.m_246336_(own.equals(placed.getTheme()), "a chest placed from the item lost the look");

		chest.unclaim(id);
		helper.m_246336_(empty.equals(chest.getTheme()), "its allay moved out, but it kept its look");
		helper.m_177412_();
	}

	/**
	 * The Allay Door takes on its own allay's look, exactly like the Allay Chest: empty
	 * while it is empty, its allay's theme once the allay moves in, empty again the moment
	 * the allay moves out, and its drop keeps that allay's look.
	 */
	@GameTest(template = "platform")
	public static void allayDoorTakesItsAllaysLook(GameTestHelper helper) {
		setDay(helper);
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, false);

		BlockPos at = placeDoor(helper);
		AllayDoorBlockEntity door = (AllayDoorBlockEntity) helper.m_177100_().m_7702_(at);
		String empty = "empty";
		helper.m_246336_(empty.equals(door.getTheme()),
				"a new door isn't the empty one: " + door.getTheme());

		// The door takes its expected look from AllayHomeBlockEntity.themeOf, not from the
		// chest's.
		String own = AllayHomeBlockEntity.themeOf(allay.m_6095_());
		UUID id = allay.m_20148_();
		helper.m_246336_(door.tryAddOccupant(allay), "it didn't move in");
		helper.m_246336_(own.equals(door.getTheme()) && !empty.equals(own),
				"it didn't take its allay's look: " + door.getTheme());

		ItemStack drop = Block
				.m_49869_(door.m_58900_(), helper.m_177100_(), at, door).stream()
				.filter(s -> s.m_150930_(ModBlocks.ALLAY_DOOR.get().m_5456_())).findFirst()
				.orElse(ItemStack.f_41583_);
		// The door's item carries its look in the same CHEST_THEME component as the chest.
		helper.m_246336_(own.equals(ModDataComponents.CHEST_THEME.get(drop)),
				"its item didn't keep the look");

		door.unclaim(id);
		helper.m_246336_(empty.equals(door.getTheme()), "its allay moved out, but it kept its look");
		helper.m_177412_();
	}

	/**
	 * An allay let out of a door here, with its home set in another dimension, comes out
	 * in this level with its home's dimension moved here.
	 */
	@GameTest(template = "platform", timeoutTicks = 120)
	public static void allayFromAMovedDoorStaysInItsNewDimension(GameTestHelper helper) {
		setDay(helper);
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, false);

		BlockPos at = placeDoor(helper);
		AllayDoorBlockEntity door = (AllayDoorBlockEntity) helper.m_177100_().m_7702_(at);
		UUID id = allay.m_20148_();

		// Set its home in another dimension, then put the allay inside this door.
		edit(allay, tag -> {
			tag.m_128365_("HomePos", NbtUtils.m_129224_(at));
			tag.m_128359_("HomeDimension", "minecraft:the_nether");
		});
		// The dimension is read back before the allay moves in, so a later failure points at the
		// release, not the setup.
		helper.m_246336_(allay.getHomeDimension() == Level.f_46429_,
				"the setup didn't take: " + allay.getHomeDimension());
		helper.m_246336_(door.tryAddOccupant(allay), "it didn't move in");

		// Let its occupants out.
		door.releaseAll(door.m_58900_());

		// After 60 ticks the allay is looked up by id in this level. Being found here is half the
		// check.
		helper.m_177306_(60L, () -> {
			Entity found = helper.m_177100_().m_8791_(id);
			helper.m_246336_(found instanceof AbstractModAllay out
					&& out.getHomeDimension() == Level.f_46428_,
					"out of the moved door, it isn't still here with its home here");
			helper.m_177412_();
		});
	}

	/** The player hits the block at a position relative to the test. */
	private static void punch(GameTestHelper helper, BlockPos pos, ServerPlayer player) {
		BlockPos at = helper.m_177449_(pos);
		helper.m_177100_().m_8055_(at).m_60686_(helper.m_177100_(), at, player);
	}

}
