package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.colony.AllayFriends;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.ChefJob;
import com.renronix.allayfolks.entity.job.LivestockDetection;
import com.renronix.allayfolks.entity.job.RancherJob;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModItems;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestSequence;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

	// A farmer's tool puts the allay in its farmer's clothes; they survive a
	// reload, hide under a chestplate and come off again when the job changes.
	// On Halloween the clothes are not drawn.
	@GameTest(template = "platform", timeoutTicks = 300)
	public static void farmerWearsItsDungarees(GameTestHelper helper) {
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, true);

		work(player, allay, new ItemStack(Items.f_42387_));

		helper.m_177425_()
				.m_177552_(
						() -> {
							helper.m_246336_(
									allay.getOutfit() == 1,
									"a hoe doesn't put it in its farmer's clothes");
							// Drawn exactly when it isn't Halloween: on Halloween the expected
							// value is false.
							helper.m_246336_(
									allay.wearsFarmerOutfit() != AbstractModAllay.isHalloween(),
									"its dungarees aren't drawn");
							helper.m_246336_(
									allay.wearsFarmerHat() != AbstractModAllay.isHalloween(),
									"its straw hat isn't drawn");
						})
				.m_177562_(
						() -> {
							// Save and load the allay again, as a reload would.
							allay.m_20258_(allay.m_20240_(new CompoundTag()));
							helper.m_246336_(
									allay.getOutfit() == 1,
									"its farmer's clothes were lost on a reload");
							// A chestplate hides the dungarees but not the straw hat.
							allay.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
							helper.m_277053_(allay.wearsFarmerOutfit(),
									"its dungarees show through a chestplate");
							helper.m_246336_(
									allay.wearsFarmerHat() != AbstractModAllay.isHalloween(),
									"a chestplate took its straw hat off");
							// Taking the chestplate off must bring the dungarees back.
							allay.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
							helper.m_246336_(
									allay.wearsFarmerOutfit() != AbstractModAllay.isHalloween(),
									"its dungarees didn't come back with the chestplate off");

							// A rancher's outfit is 11, so the farmer's 1 must give way.
							work(player, allay, new ItemStack(Items.f_42655_));
						})
				.m_177552_(
						() -> {
							helper.m_246336_(
									allay.getOutfit() == 11,
									"a rancher still in its farmer's clothes");
							helper.m_277053_(allay.wearsFarmerOutfit(),
									"the dungarees are still drawn");
						})
				.m_177543_();
	}

	// Each job has clothes of its own, which survive a reload, hide under a
	// chestplate and are not drawn on Halloween.
	@GameTest(template = "platform", timeoutTicks = 900)
	public static void everyJobWearsItsOwnClothes(GameTestHelper helper) {
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, true);
		record Clothes(String job, int outfit, BooleanSupplier drawn, Item tool) {
		}

		// The closing beekeeper repeats the first one, so the last step checks that going back
		// from gardener to an earlier job swaps the clothes again.
		List<Clothes> all = List.of(
				new Clothes("beekeeper", 12, allay::wearsBeekeeperOutfit, Items.f_42590_),
				new Clothes("carrier", 13, allay::wearsCarrierOutfit, null),
				new Clothes("collector", 14, allay::wearsCollectorOutfit, null),
				new Clothes("porter", 15, allay::wearsPorterOutfit, Items.f_42009_),
				new Clothes("smelter", 16, allay::wearsSmelterOutfit, Items.f_42409_),
				new Clothes("builder", 38, allay::wearsBuilderOutfit, null),
				new Clothes("gardener", 5, allay::wearsGardenerOutfit, Items.f_42446_),
				new Clothes("beekeeper", 12, allay::wearsBeekeeperOutfit, Items.f_42590_));
		// Read once so every step compares against the same answer; on Halloween each drawn() must
		// be false, otherwise true.
		boolean halloween = AbstractModAllay.isHalloween();

		GameTestSequence seq = helper.m_177425_();
		for (int i = 0; i < all.size(); i++) {
			Clothes c = all.get(i);
			// before stays null for the first entry only, so the "old clothes gone" check starts
			// from the second job.
			Clothes before = i == 0 ? null : all.get(i - 1);
			// The sequence is built up front and runs later, so each lambda uses the per-iteration
			// locals c and before; i itself can't be captured because it is not effectively final.
			seq = seq.m_177562_(() -> {
				// Jobs without a tool are chosen directly, with empty hands.
				if (c.tool() != null) {
					work(player, allay, new ItemStack(c.tool()));
				} else {
					allay.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
					allay.chooseJob(c.job(), player);
				}
			}).m_177552_(() -> {
				helper.m_246336_(
						allay.getOutfit() == c.outfit(),
						"a " + c.job() + " isn't in its clothes (outfit " + allay.getOutfit() + ")");
				helper.m_246336_(
						c.drawn().getAsBoolean() != halloween,
						"the " + c.job() + "'s clothes aren't drawn");
				// Two entries with the same outfit number would wear the same clothes, so the
				// "previous clothes gone" check is skipped when the outfits match.
				if (before != null && before.outfit() != c.outfit()) {
					helper.m_277053_(
							before.drawn().getAsBoolean(),
							"the " + before.job() + "'s clothes are still drawn on a " + c.job());
				}
			}).m_177562_(() -> {
				// Save and load the allay again.
				allay.m_20258_(allay.m_20240_(new CompoundTag()));
				helper.m_246336_(
						allay.getOutfit() == c.outfit(),
						"the " + c.job() + "'s clothes were lost on a reload");
				allay.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
				helper.m_277053_(c.drawn().getAsBoolean(),
						"the " + c.job() + "'s clothes show through a chestplate");
				allay.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
				helper.m_246336_(c.drawn().getAsBoolean() != halloween,
						"the " + c.job() + "'s clothes didn't come back with the chestplate off");
			});
		}
		seq.m_177543_();
	}

	// Two cows and feed in the chest: both are fed, they breed, and nothing
	// drops on the ground.
	@GameTest(template = "platform", timeoutTicks = 1000)
	public static void rancherBreedsAPair(GameTestHelper helper) {
		setDay(helper);
		AbstractModAllay allay = rancher(helper, player(helper));
		BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
		fill(helper, chest, new ItemStack(Items.f_42405_, 4));
		Cow first = cow(helper, new BlockPos(11, 2, 9));
		Cow second = cow(helper, new BlockPos(13, 2, 9));

		helper.m_177361_(() -> {
			helper.m_246336_(first.m_27593_() && second.m_27593_(), "the cows weren't both fed");
			helper.m_246336_(!itemOnGround(helper, Items.f_42405_), "wheat ended up on the ground");
			helper.m_246336_(unlockCount(helper, allay, "animals_bred") == 1, "a pair bred, counted "
					+ unlockCount(helper, allay, "animals_bred"));
		});
	}

	// Cows that can't breed yet are not fed, and no feed is used up.
	@GameTest(template = "platform", timeoutTicks = 400)
	public static void rancherLeavesAnimalsInCooldown(GameTestHelper helper) {
		setDay(helper);
		AbstractModAllay allay = rancher(helper, player(helper));
		BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
		fill(helper, chest, new ItemStack(Items.f_42405_, 4));
		Cow first = cow(helper, new BlockPos(11, 2, 9));
		Cow second = cow(helper, new BlockPos(13, 2, 9));
		first.m_146762_(6000);
		second.m_146762_(6000);

		helper.m_177306_(300L, () -> {
			helper.m_246336_(!first.m_27593_() && !second.m_27593_(), "it fed cows that can't breed yet");
			// Wheat may move from the chest into the backpack, but the two together must still
			// hold all 4, so none was fed or dropped.
			helper.m_246336_(((Container) helper.m_177100_().m_7702_(chest)).m_18947_(Items.f_42405_)
					+ allay.getBackpack().m_18947_(Items.f_42405_) == 4, "it used wheat it can't use");
			helper.m_177412_();
		});
	}

	@GameTest(template = "platform", timeoutTicks = 1000)
	public static void rancherMilksACow(GameTestHelper helper) {
		setDay(helper);
		AbstractModAllay allay = rancher(helper, player(helper));
		BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
		fill(helper, chest, new ItemStack(Items.f_42446_, 2));
		cow(helper, new BlockPos(11, 2, 9));

		helper.m_177361_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42455_), "no milk in its inventory yet"));
	}

	// Livestock is told apart by what the animals are, and working that out
	// must leave nothing behind in the world.
	@GameTest(template = "platform", timeoutTicks = 100)
	public static void rancherKnowsFarmAnimalsByWhatTheyAre(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		AABB area = new AABB(level.m_220360_()).m_82377_(4, 400, 4);
		// Counted before detection runs, so anything left behind by the dry runs shows up as a
		// difference below.
		int before = level.m_6249_((Entity) null, area, e -> true).size();
		// Clears what was worked out before, so kinds(level) does its detection here, where the
		// entity count can catch leftovers.
		LivestockDetection.forget();

		Set<EntityType<?>> kinds = LivestockDetection.kinds(level);
		for (EntityType<? extends Animal> type : List.<EntityType<? extends Animal>>of(
				EntityType.f_20557_, EntityType.f_147035_, EntityType.f_20520_, EntityType.f_20510_, EntityType.f_20555_,
				EntityType.f_20504_)) {
			helper.m_246336_(kinds.contains(type), type + " isn't livestock");
		}
		for (EntityType<? extends PathfinderMob> type : List.<EntityType<? extends PathfinderMob>>of(
				EntityType.f_20499_, EntityType.f_20457_, EntityType.f_20553_, EntityType.f_20501_, EntityType.f_20456_,
				EntityType.f_217014_)) {
			helper.m_246336_(!kinds.contains(type), type + " was taken for livestock");
		}
		helper.m_246336_(level.m_6249_((Entity) null, area, e -> true).size() == before,
				"the dry runs left something in the world");

		// Real animals are spawned only after the count check, so they aren't mistaken for
		// leftovers.
		Cow cow = cow(helper, new BlockPos(4, 2, 4));
		Sheep sheep = helper.m_177176_(EntityType.f_20520_, new BlockPos(6, 2, 4));
		helper.m_246336_(LivestockDetection.milkOf(cow).m_150930_(Items.f_42455_), "a cow gives no milk");
		helper.m_246336_(LivestockDetection.milkOf(sheep).m_41619_(), "a sheep gives milk");

		helper.m_177412_();
	}

	// A cow sealed in glass is passed over for one it can reach.
	@GameTest(template = "platform", timeoutTicks = 800)
	public static void rancherPassesOverACowItCantReach(GameTestHelper helper) {
		setDay(helper);
		AbstractModAllay allay = rancher(helper, player(helper));
		BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
		fill(helper, chest, new ItemStack(Items.f_42446_, 2));

		// The sealed cow sits inside the glass; the second cow, outside it, is the only one the
		// allay can reach, so milk proves it moved on.
		sealInGlass(helper, new BlockPos(5, 2, 6), 2);
		cow(helper, new BlockPos(5, 2, 6));

		cow(helper, new BlockPos(12, 2, 12));

		helper.m_177361_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42455_), "no milk in its inventory yet"));
	}

	// Of five cows, only the one past half the herd is culled; the sword goes
	// back and the beef is picked up.
	@GameTest(template = "platform", timeoutTicks = 1000, batch = "rancher_cull")
	public static void rancherCullsPastHalfTheHerd(GameTestHelper helper) {
		setDay(helper);
		AbstractModAllay allay = rancher(helper, player(helper));
		BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
		fill(helper, chest, new ItemStack(Items.f_42383_));

		for (int i = 0; i < 5; i++) {
			cow(helper, new BlockPos(10 + i, 2, 10));
		}
		AABB area = new AABB(helper.m_177449_(BlockPos.f_121853_)).m_82400_(24);

		helper.m_177361_(() -> {
			helper.m_246336_(inventoryHas(allay, Items.f_42579_), "no beef in its inventory yet");
			helper.m_246336_(chestHas(helper, chest, Items.f_42383_)
					|| inventoryHas(allay, Items.f_42383_), "the sword didn't come back");
			helper.m_246336_(!itemOnGround(helper, Items.f_42579_), "beef was left on the ground");

			int cows = helper.m_177100_().m_45976_(Cow.class, area).size();
			// Five cows in, four left means exactly one was culled.
			helper.m_246336_(cows == 4,
					"it should cull just the one cow past half the herd, there are " + cows + " left");
		});
	}

	// An egg lying on the ground is picked up.
	@GameTest(template = "platform", timeoutTicks = 1000)
	public static void rancherGathersEggs(GameTestHelper helper) {
		setDay(helper);
		AbstractModAllay allay = rancher(helper, player(helper));
		placeWorkChest(helper, allay, new BlockPos(8, 1, 2));

		helper.m_177189_(Items.f_42521_, 12.5f, 1.2f, 11.5f);

		helper.m_177361_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42521_), "no egg in its inventory yet"));
	}

	// With the key held, a lead is handed to the allay instead of leashing it;
	// without the key it neither leashes it nor is used up.
	@GameTest(template = "platform", timeoutTicks = 20)
	public static void leadWithKeyIsGiven(GameTestHelper helper) {
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, true);
		hold(player, new ItemStack(Items.f_42655_));
		// The last argument says whether the key is held; with it, the lead is handed over rather
		// than leashing.
		click(player, allay, true);
		helper.m_246336_(inventoryHas(allay, Items.f_42655_), "the allay didn't take the lead");
		helper.m_246336_(!allay.m_21523_(), "the lead leashed it instead");

		AbstractModAllay other = allay(helper);
		hold(player, new ItemStack(Items.f_42655_));
		click(player, other, false);
		helper.m_246336_(!other.m_21523_(), "a lead without the key leashed it");
		helper.m_246336_(has(player, Items.f_42655_), "the lead was used up");
		helper.m_177412_();
	}

	// A bucket taken out for work survives a reload and is not lost when its
	// work is taken away.
	@GameTest(template = "platform", timeoutTicks = 600)
	public static void suppliesAreNeverLost(GameTestHelper helper) {
		setDay(helper);
		ServerPlayer player = player(helper);
		AbstractModAllay allay = rancher(helper, player);
		BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
		fill(helper, chest, new ItemStack(Items.f_42446_, 1));

		cow(helper, new BlockPos(13, 2, 12));

		RancherJob job = allay.getJob(RancherJob.class);
		// A one-element array, because a lambda can't assign a captured local.
		boolean[] tookItBack = { false };
		helper.m_177423_(() -> {
			// Once the bucket has left the chest and is carried: reload, then take the work away.
			if (!tookItBack[0] && !chestHas(helper, chest, Items.f_42446_) && job.hasLoad()) {
				tookItBack[0] = true;
				allay.m_20258_(allay.m_20240_(new CompoundTag()));
				// Checked straight after the reload, while the bucket can only be in the job's
				// load.
				helper.m_246336_(job.hasLoad(), "the bucket was lost on saving");
				// Taking the rancher's item away ends the work while the bucket is still carried.
				takeAway(allay, Items.f_42655_);
			}
		});

		helper.m_177361_(() -> {
			helper.m_246336_(tookItBack[0], "it never took the bucket out");
			// The bucket may end up on the ground, with the player, back in the chest or in the
			// allay's inventory, but the job must no longer count it as a load.
			helper.m_246336_(
					!job.hasLoad() && (itemOnGround(helper, Items.f_42446_) || has(player, Items.f_42446_)
							|| chestHas(helper, chest, Items.f_42446_) || inventoryHas(allay, Items.f_42446_)),
					"the bucket vanished");
		});
	}

	// The chef job needs the Cookbook, there is no frying pan item, and
	// ordinary items are not chef's tools.
	@GameTest(template = "platform", timeoutTicks = 20)
	public static void chefToolsAreRecognised(GameTestHelper helper) {
		helper.m_246336_(!ChefJob.available(), "the chef job should need the Cookbook");
		helper.m_246336_(!ForgeRegistries.ITEMS.containsKey(AllayFolks.id("frying_pan")), "the frying pan item is still there"
		);
		helper.m_246336_(!ChefJob.isChefTool(new ItemStack(Items.f_42399_)), "a bowl is a chef's tool");
		helper.m_246336_(!ChefJob.isChefTool(new ItemStack(Items.f_42627_)), "a panda egg is a chef's tool");
		helper.m_246336_(!ChefJob.isChefTool(new ItemStack(Items.f_42383_)), "a sword is a chef's tool");
		helper.m_177412_();
	}

	// Puts the stacks into the container at the given position, one per slot.
	static void fill(GameTestHelper helper, BlockPos chest, net.minecraft.world.item.ItemStack... stacks) {
		Container container = (Container) helper.m_177100_().m_7702_(chest);
		for (int i = 0; i < stacks.length; i++) {
			// Slots are filled from 0 in argument order, replacing what was there.
			container.m_6836_(i, stacks[i]);
		}
	}

	private static final ResourceLocation COOKED_BEEF_RECIPE = ResourceLocation.withDefaultNamespace("cooked_beef");

	/**
	 * Tickets of this type are keyed by the chunk itself and ordered by its packed long.
	 */
	private static final TicketType<ChunkPos> TEST_AREA =
			TicketType.m_9465_(
					"allayfolks:test_area",
					Comparator.comparingLong(ChunkPos::m_45588_),
					15000);

	private static final int ALLAY_TRADES = 2;

	// Keeps the chunks around the test area loaded and ticking.
	static void keepAreaRunning(GameTestHelper helper) {
		ChunkPos at = new ChunkPos(helper.m_177449_(new BlockPos(8, 1, 8)));
		// Centred on the chunk holding the test area's middle block (8, 1, 8).
		helper.m_177100_().m_7726_().m_8387_(TEST_AREA, at, 3, at);
	}

	// A chef kept to the test area, with a work chest, a second container and
	// a fuelled cooker.
	static AbstractModAllay chefWithLarder(GameTestHelper helper, ServerPlayer player) {
		keepAreaRunning(helper);
		AbstractModAllay allay = pet(helper, player, true);
		// The chef job is otherwise unavailable (chefToolsAreRecognised checks that), so it is
		// switched on here with this item as its tool.
		ChefJob.enableForTests(Items.f_271356_);

		allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_271356_));

		// Keeps the chef inside the box between the relative corners (0, 0, 0) and (17, 0, 17).
		allay.getJob(ChefJob.class)
				.keepToForTests(new AABB(
						helper.m_177449_(BlockPos.f_121853_),
						helper.m_177449_(new BlockPos(17, 0, 17))));

		placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
		helper.m_177245_(new BlockPos(3, 1, 2), Blocks.f_50087_);
		helper.m_177245_(new BlockPos(11, 1, 2), Blocks.f_50094_);

		// The cooker placed at (11, 1, 2) is the one fuelled, and it is the furnace
		// chefStaysByItsStations expects as home.
		fuelUp(helper, new BlockPos(11, 1, 2));
		return allay;
	}

	// Puts fuel into slot 1 of the container at the given position.
	private static void fuelUp(GameTestHelper helper, BlockPos relative) {
		// Takes a position relative to the test structure.
		BlockPos cooker = helper.m_177449_(relative);
		((Container) helper.m_177100_().m_7702_(cooker)).m_6836_(1, new ItemStack(Items.f_42413_, 8));
	}

	// The chef's home is the furnace, and it stays close to it.
	@GameTest(template = "platform", timeoutTicks = 500)
	public static void chefStaysByItsStations(GameTestHelper helper) {
		setDay(helper);

		ServerPlayer player = player(helper);
		AbstractModAllay allay = chefWithLarder(helper, player);

		BlockPos furnace = helper.m_177449_(new BlockPos(11, 1, 2));

		// By tick 300 the home must be the furnace, with a radius of at most 3.
		helper.m_177127_(300, () -> helper.m_246336_(
				furnace.equals(allay.m_21534_()) && allay.m_21535_() <= 3f,
				"it hangs about " + allay.m_21534_() + " within " + allay.m_21535_()
		));

		// Nine checks, every 20 ticks from 320 to 480; 5.5 blocks from the furnace block's centre
		// leaves room beyond the radius of 3.
		for (int tick = 320; tick <= 480; tick += 20) {
			helper.m_177127_(tick, () -> {
				double off = Math.sqrt(allay.m_20238_(Vec3.m_82512_(furnace)));
				helper.m_246336_(
						off <= 5.5,
						"it strayed " + (int) off + " blocks from the furnace"
				);
			});
		}

		// Passes at tick 490, just inside the 500-tick timeout.
		helper.m_177127_(490, helper::m_177412_);
	}

	// A stranger has no say over the allay; a friend may manage it but not use
	// the owner's buttons or put it in a jar, and loses that once removed.
	@GameTest(template = "platform", timeoutTicks = 20)
	public static void friendLooksAfterItButItStaysItsOwners(GameTestHelper helper) {
		ServerPlayer owner = player(helper);
		ServerPlayer friend = player(helper);
		AbstractModAllay allay = pet(helper, owner, true);
		AllayFriends friends = AllayFriends.get(helper.m_177100_().m_7654_());

		helper.m_277053_(allay.mayManage(friend), "a stranger looks after it");
		helper.m_246336_(allay.mayManage(owner), "its owner doesn't look after it");

		// The menu is made before the friend is added, so the later checks show access is worked
		// out on each call, not fixed when the menu opens.
		AllayMenu menu = new AllayMenu(0, friend.m_150109_(), allay);
		helper.m_277053_(menu.m_6875_(friend), "a stranger keeps its screen");
		// Button 3 picks the job, which a friend may press but a stranger may not.
		helper.m_277053_(menu.m_6366_(friend, 3), "a stranger pressed its buttons");

		// add reports true only for a new pair; the same pair again, or an owner with themself,
		// gives false.
		helper.m_246336_(friends.add(owner.m_20148_(), friend.m_20148_(), "Friend"), "not added");
		helper.m_277053_(friends.add(owner.m_20148_(), friend.m_20148_(), "Friend"), "added twice");
		helper.m_277053_(friends.add(owner.m_20148_(), owner.m_20148_(), "Owner"),
				"a player made friends with themself");

		// Friendship goes one way only.
		helper.m_277053_(friends.has(friend.m_20148_(), owner.m_20148_()), "it went both ways");

		helper.m_246336_(allay.mayManage(friend), "a friend can't look after it");

		helper.m_246336_(menu.m_6875_(friend), "a friend's screen closed");
		helper.m_246336_(menu.m_6366_(friend, 3), "a friend can't pick its job");
		// These buttons stay the owner's even for a friend.
		for (int ownerOnly : new int[] { 0, 12, 4 }) {
			helper.m_277053_(menu.m_6366_(friend, ownerOnly), "a friend pressed its owner's button " + ownerOnly);
		}

		hold(friend, new ItemStack(ModItems.ALLAY_JAR.get()));
		click(friend, allay, false);
		// The allay must still be alive and not removed from the world after the jar is used.
		helper.m_246336_(allay.m_6084_() && !allay.m_213877_(), "a friend put it in a jar");

		helper.m_246336_(friends.remove(owner.m_20148_(), friend.m_20148_()), "not removed");
		helper.m_277053_(allay.mayManage(friend), "still looking after it once removed");
		helper.m_277053_(menu.m_6875_(friend), "its screen stayed open once removed");
		helper.m_177412_();
	}

}
