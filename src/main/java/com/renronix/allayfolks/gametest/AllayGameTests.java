package com.renronix.allayfolks.gametest;

import com.mojang.authlib.GameProfile;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.ArmMoves;
import com.renronix.allayfolks.event.AllayInteractKey;
import com.renronix.allayfolks.event.AllayMilestones;
import com.renronix.allayfolks.event.ThankYouGreeting;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

	/**
	 * With the prefix turned off above, this names the structure directly instead of behind the
	 * class name.
	 */
	private static final String PLATFORM = "platform";

	private static final BlockPos ALLAY = new BlockPos(8, 2, 6);
	private static final BlockPos DOOR = new BlockPos(3, 2, 3);

	private AllayGameTests() {}

	/** A survival test player inside the encased test structure, with greetings and tips already done. */
	static ServerPlayer player(GameTestHelper helper) {
		encase(helper);
		ServerPlayer player = mockPlayer(helper);
		// The .5 offsets put the player at the centre of a block, in line with the allay's x.
		Vec3 at = helper.m_177227_(new Vec3(8.5, 1, 9.5));
		player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
		player.m_143403_(GameType.SURVIVAL);
		ThankYouGreeting.setThanked(player, true); // no thank-you in any test unless it means to
		ThankYouGreeting.setWished(player, true); // nor any wish
		AllayMilestones.setTipsOff(player, true); // no milestone tips in any test that didn't mean them
		return player;
	}

	/** The flag is ignored; same as {@link #mockPlayer(GameTestHelper)}. */
	static ServerPlayer mockPlayer(GameTestHelper helper, boolean anyPackets) {
		return mockPlayer(helper);
	}

	/** A server player on an embedded channel, never a spectator and always creative. */
	static ServerPlayer mockPlayer(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
			@Override
			public boolean m_5833_() {
				return false;
			}

			@Override
			public boolean m_7500_() {
				return true;
			}
		};
		Connection connection = new Connection(PacketFlow.SERVERBOUND);
		// Building the channel attaches the connection to it, so packets sent to this player go
		// into a local channel rather than a socket. The channel object itself isn't kept.
		new EmbeddedChannel(new ChannelHandler[]{connection});
		level.m_7654_().m_6846_().m_11261_(connection, player);
		return player;
	}

	private static final Set<GameTestHelper> ENCASED = Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * Close the test structure's sides and top with barriers, once per test.
	 */
	static void encase(GameTestHelper helper) {
		// The guard builds the shell once per helper, even though player() and allay() both call
		// this. The weak set drops the helpers of finished tests.
		if (!ENCASED.add(helper))
			return;
		// An array lets the lambda grow the box. It stays null when the structure has no blocks.
		AABB[] bounds = {null};
		helper.m_177292_(rel -> {
			BlockPos pos = helper.m_177449_(rel);
			bounds[0] = bounds[0] == null ? new AABB(pos) : bounds[0].m_82367_(new AABB(pos));
		});
		// A structure with no blocks has nothing to encase.
		if (bounds[0] == null)
			return;
		// The box of a block runs from its position to position plus one, so its max is one past
		// the last block. The shell therefore sits one block outside every side and one block
		// above the top. For blocks at x 100 to 109 the box is 100 to 110, giving x0 = 99 and x1 =
		// 110.
		int x0 = (int) Math.floor(bounds[0].f_82288_) - 1, z0 = (int) Math.floor(bounds[0].f_82290_) - 1;
		int x1 = (int) Math.floor(bounds[0].f_82291_), z1 = (int) Math.floor(bounds[0].f_82293_);
		int y0 = (int) Math.floor(bounds[0].f_82289_) - 1, y1 = (int) Math.floor(bounds[0].f_82292_);
		ServerLevel level = helper.m_177100_();
		for (BlockPos pos : BlockPos.m_121976_(x0, y0, z0, x1, y1, z1)) {
			// The bottom layer y0 counts only where it meets a side wall, so the ground under the
			// structure is never covered. The top layer y1 is closed across its whole area.
			boolean edge = pos.m_123341_() == x0 || pos.m_123341_() == x1 || pos.m_123343_() == z0 || pos.m_123343_() == z1
					|| pos.m_123342_() == y1;
			// Only air is replaced, so blocks already standing in the shell stay. Flag 2 sends the
			// change to clients without neighbour updates.
			if (edge && level.m_8055_(pos).m_60795_())
				level.m_7731_(pos, Blocks.f_50375_.m_49966_(), 2);
		}
	}

	static AbstractModAllay allay(GameTestHelper helper) {
		// Encasing comes before spawning so the allay appears inside the closed shell.
		encase(helper);
		AbstractModAllay allay = (AbstractModAllay) helper.m_177176_((EntityType) ModEntityTypes.ALLAY_BASIC.get(), ALLAY);
		allay.skipSpawnAnimation(); // no spawn animation to wait out
		return allay;
	}

	/**
	 * Edit a test allay's saved data and load it back.
	 */
	static void edit(AbstractModAllay allay, Consumer<CompoundTag> change) {
		CompoundTag tag = allay.m_20240_(new CompoundTag());
		change.accept(tag);
		// The changes take effect only through this load, so only keys the load reads make a
		// difference.
		allay.m_20258_(tag);
	}

	/**
	 * A test allay owned by a player: owner and stay order (and, if it lives at home, a placed door as its home) set in its saved
	 * data. An allay that doesn't live at home is claimed as the owner's companion.
	 */
	static AbstractModAllay pet(GameTestHelper helper, ServerPlayer owner, boolean livesAtHome) {
		AbstractModAllay allay = allay(helper);
		// The door is placed before the edit so HomePos gets its absolute position.
		BlockPos door = livesAtHome ? placeDoor(helper) : null;
		edit(allay, tag -> {
			tag.m_128362_("Owner", owner.m_20148_());
			// Staying is ordered exactly when the allay lives at home.
			tag.m_128379_("OrderedToStay", livesAtHome);
			if (door != null)
				tag.m_128365_("HomePos", NbtUtils.m_129224_(door));
		});
		if (!livesAtHome)
			AllayCompanions.claim(owner, allay);
		return allay;
	}

	/** The Nether, with the 5x5 chunks around the origin loaded and the origin chunk force-loaded. */
	private static ServerLevel netherReady(GameTestHelper helper) {
		ServerLevel nether = helper.m_177100_().m_7654_().m_129880_(Level.f_46429_);
		for (int x = -2; x <= 2; x++)
			for (int z = -2; z <= 2; z++)
				nether.m_6325_(x, z);
		nether.m_8602_(0, 0, true);
		return nether;
	}

	/**
	 * At once, lets the server run up to 200 pending tasks, and each level's chunk source up to 200 pending tasks.
	 */
	private static void giveServerTime(GameTestHelper helper) {
		MinecraftServer server = helper.m_177100_().m_7654_();
		helper.m_177423_(() -> {
			for (int i = 0; i < 200 && server.m_7245_(); i++)
				;
			for (ServerLevel level : server.m_129785_())
				for (int i = 0; i < 200 && level.m_7726_().m_8466_(); i++)
					;
		});
	}

	/** An allay door facing north, set on a stone block; returns its absolute position. */
	private static BlockPos placeDoor(GameTestHelper helper) {
		helper.m_177245_(DOOR.m_122019_(), Blocks.f_50069_);
		helper.m_177252_(DOOR, (BlockState) ((AllayDoorBlock) ModBlocks.ALLAY_DOOR.get()).m_49966_()
				.m_61124_((Property) AllayDoorBlock.FACING, Direction.NORTH));
		return helper.m_177449_(DOOR);
	}

	/**
	 * Hold a stack for the next interaction.
	 */
	static void hold(ServerPlayer player, ItemStack stack) {
		player.m_21008_(InteractionHand.MAIN_HAND, stack);
	}

	/**
	 * One click on the allay. With the key held on an own tamed allay, an empty hand gives an order and a held stack is used as from
	 * its screen; otherwise the player interacts with it in the world.
	 */
	static void click(ServerPlayer player, AbstractModAllay allay, boolean key) {
		// The empty-hand test comes first, so the second branch only ever sees a held stack. A key
		// click on an untamed allay, or on another player's allay, falls through to a world
		// interaction with the key held.
		if (key && player.m_21205_().m_41619_() && allay.isTame() && allay.isOwnedBy(player)) {
			allay.emptyHandOrder(player);
		} else if (key && allay.isTame() && allay.isOwnedBy(player)) {
			// Whatever useFromScreen returns becomes the player's hand, such as the rest of a
			// stack after one item is taken.
			player.m_21008_(InteractionHand.MAIN_HAND, allay.useFromScreen(player, player.m_21205_()));
		} else {
			AllayInteractKey.setHeld(player, key);
			player.m_36157_(allay, InteractionHand.MAIN_HAND);
			AllayInteractKey.setHeld(player, false); // never leaks past an interaction
		}
	}

	/** The allay's hands. */
	static ItemStack held(AbstractModAllay allay) {
		return allay.m_21120_(InteractionHand.MAIN_HAND);
	}

	/** Make the allay a carrier and put a stack into its cargo slot through its screen. */
	static void carry(ServerPlayer player, AbstractModAllay allay, ItemStack stack) {
		allay.chooseJob("carrier", player);
		// This menu is never opened for the player; it only gives access to the allay's slots.
		AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);
		// The group must be set before the slot lookup below.
		menu.shownGroup = 1;
		menu.m_38853_(47).m_5852_(stack); // slot 47 with group 1 shown
	}

	/** Quick-move the cargo back out of the allay's screen. */
	private static void takeCarried(ServerPlayer player, AbstractModAllay allay) {
		// The group must be set before the quick-move so that 47 is the cargo slot.
		AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);
		menu.shownGroup = 1;
		menu.m_7648_(player, 47);
	}

	/** Take every copy of an item away from the allay's work tool, hands and backpack. */
	private static void takeAway(AbstractModAllay allay, Item item) {
		if (allay.getWorkTool().m_150930_(item))
			allay.setWorkTool(ItemStack.f_41583_);
		if (held(allay).m_150930_(item))
			allay.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		for (int i = 0; i < allay.getBackpack().m_6643_(); i++)
			if (allay.getBackpack().m_8020_(i).m_150930_(item))
				allay.getBackpack().m_6836_(i, ItemStack.f_41583_);
	}

	private static boolean hasTool(AbstractModAllay allay, Item item) {
		return allay.getWorkTool().m_150930_(item) || held(allay).m_150930_(item) || allay.getBackpack().m_18947_(item) > 0;
	}

	/** Whether an item of this kind lies on the ground within 24 blocks of the test origin. */
	private static boolean itemOnGround(GameTestHelper helper, Item item) {
		AABB area = new AABB(helper.m_177449_(BlockPos.f_121853_)).m_82400_(24);
		return !helper.m_177100_()
				.m_6443_(ItemEntity.class, area, e -> e.m_32055_().m_150930_(item))
				.isEmpty();
	}

	private static boolean has(ServerPlayer player, Item item) {
		return player.m_150109_().m_216874_(stack -> stack.m_150930_(item));
	}

	/** Set the time of day to noon. */
	static void setDay(GameTestHelper helper) {
		helper.m_177100_().m_8615_(6000L);
	}

	/** A pat neither takes the allay's item nor hands it over. */
	@GameTest(template = PLATFORM)
	public static void patNeverGivesOrTakes(GameTestHelper helper) {
		setDay(helper);
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, false);
		allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_)); // its axe
		hold(player, new ItemStack(Items.f_42415_));
		click(player, allay, false);
		hold(player, ItemStack.f_41583_);
		click(player, allay, false);
		helper.m_246336_(held(allay).m_150930_(Items.f_42386_), "a pat took its axe");
		helper.m_246336_(!has(player, Items.f_42386_), "a pat handed its axe over");
		helper.m_177412_();
	}

	/** A pat's arm move is seen by other players close by, not by far ones, and not while the patter has a screen open. */
	@GameTest(template = PLATFORM)
	public static void armMoveSeenByPlayersNearby(GameTestHelper helper) {
		ServerPlayer patter = player(helper);
		ServerPlayer near = player(helper);
		ServerPlayer far = player(helper);
		// The far player is moved 84 blocks along x. The near player stays where player() put it,
		// at the patter's own spot.
		far.m_6021_(far.m_20185_() + 64.0 + 20.0, far.m_20186_(), far.m_20189_());
		List<ServerPlayer> seen = ArmMoves.viewers(patter, p -> true);
		helper.m_246336_(seen.contains(near), "a player close by didn't see the pat");
		helper.m_246336_(!seen.contains(far), "a player far off saw the pat");
		helper.m_246336_(!seen.contains(patter), "the patter was sent their own pat twice");
		// a player left out by the filter isn't sent the move
		helper.m_246336_(!ArmMoves.viewers(patter, p -> p != near).contains(near), "a player whose game has no arm moves was sent one");
		// with a screen open, nobody sees the pat
		patter.m_5893_(new SimpleMenuProvider((id, inv, p) -> ChestMenu.m_39255_(id, inv), Component.m_237119_()));
		helper.m_246336_(ArmMoves.viewers(patter, p -> true).isEmpty(), "a pat on a screen was seen as an arm move");
		patter.m_6915_();
		helper.m_246336_(ArmMoves.viewers(patter, p -> true).contains(near), "screen closed: the pat wasn't seen again");
		helper.m_177412_();
	}

	@GameTest(template = PLATFORM, batch = "watches_player", timeoutTicks = 200)
	public static void watchesAPlayerCloseBy(GameTestHelper helper) {
		setDay(helper);
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, false);
		allay.m_20242_(true); // no gravity
		allay.m_146922_(150); // set looking away, so a head found turned towards the player was watched there
		allay.m_5618_(150);
		allay.m_5616_(150);
		helper.m_177423_(() -> {
			// 2.5 blocks off, eyes at the player's eye height
			allay.m_6021_(player.m_20185_() + 2.5, player.m_20188_() - allay.m_20192_(), player.m_20189_());
			allay.m_20256_(Vec3.f_82478_);
			allay.m_21573_().m_26573_();
			player.m_9240_();
			// The allay is left out by the first argument and players by the filter. That leaves
			// the player as the only thing to look at within 32 blocks.
			for (Entity other : helper.m_177100_().m_6249_(allay, allay.m_20191_().m_82400_(32), e -> !(e instanceof Player)))
				other.m_146870_(); // nothing else nearby to look at
		});
		helper.m_177361_(() -> {
			double dx = player.m_20185_() - allay.m_20185_(), dz = player.m_20189_() - allay.m_20189_();
			// This turns the player's direction into a yaw: the atan2 angle in degrees, minus 90.
			// The allay stands 2.5 blocks along +x from the player, so dx = -2.5 and dz = 0. atan2
			// then gives 180 and the target is 90.
			float towards = (float) (Mth.m_14136_(dz, dx) * (180D / Math.PI)) - 90F;
			// Wrapping keeps the difference within one turn, so a head of 450 against a target of
			// 90 is 0 off. 25 degrees is the allowed slack.
			float off = Math.abs(Mth.m_14177_(allay.m_6080_() - towards));
			helper.m_246336_(off < 25, "it didn't watch its player close by: head " + allay.m_6080_() + ", them at " + towards
					+ ", look target " + allay.m_6274_().m_21952_(MemoryModuleType.f_26371_).map(Object::toString).orElse("none"));
		});
	}

	/** An allay in sight thanks its player until clicked, then never again. */
	@GameTest(template = PLATFORM, timeoutTicks = 200)
	public static void thankYouUntilClickedThenNeverAgain(GameTestHelper helper) {
		setDay(helper);
		// This is a static flag. It stays on for every test running meanwhile, until the last
		// delayed check below turns it off.
		ThankYouGreeting.ignoreDates = true; // any date counts
		ServerPlayer player = player(helper);
		// player() marks every player as already thanked; this test undoes that so the thank-you
		// can happen.
		ThankYouGreeting.setThanked(player, false);
		AbstractModAllay allay = pet(helper, player, false);
		allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_)); // its axe
		allay.m_21557_(true); // no AI: it stays where it is put
		// The allay is raised four blocks; with no AI it stays there.
		allay.m_6021_(allay.m_20185_(), allay.m_20186_() + 4.0, allay.m_20189_());
		helper.m_177423_(() -> {
			// The player is three blocks along z and one block below the allay, looking at its
			// eyes, so the allay is in sight.
			player.m_6021_(allay.m_20185_(), allay.m_20186_() - 1.0, allay.m_20189_() + 3.0);
			player.m_7618_(EntityAnchorArgument.Anchor.EYES, allay.m_146892_());
			player.m_9240_();
		});
		// The thank-you gets 80 ticks, then the check below waits 40 more. That is 120 ticks in
		// all, inside the 200-tick timeout.
		helper.m_177306_(80, () -> {
			helper.m_246336_(allay.isThanking(), "its allay in sight didn't thank the player");
			// a click with the key and an item held closes the thank-you and does nothing more
			hold(player, new ItemStack(Items.f_42415_));
			// The key is set by hand rather than through click(). With the key held on its own
			// tamed allay, click() would use the stack as from the screen instead of interacting
			// in the world.
			AllayInteractKey.setHeld(player, true);
			player.m_36157_(allay, InteractionHand.MAIN_HAND);
			AllayInteractKey.setHeld(player, false);
			helper.m_246336_(!allay.isThanking(), "a click didn't close the thank-you");
			helper.m_246336_(held(allay).m_150930_(Items.f_42386_) && player.m_21205_().m_150930_(Items.f_42415_),
					"the closing click did more");
			helper.m_246336_(ThankYouGreeting.wasThanked(player), "the thank-you wasn't kept as said");
			helper.m_177306_(40, () -> {
				ThankYouGreeting.ignoreDates = false;
				helper.m_246336_(!allay.isThanking(), "it thanked the player twice");
				helper.m_177412_();
			});
		});
		// the thank-you time ends after November 3rd
		helper.m_246336_(ThankYouGreeting.isThankYouTime(LocalDate.of(2026, 11, 3)), "November 3rd isn't thank-you time");
		helper.m_246336_(!ThankYouGreeting.isThankYouTime(LocalDate.of(2026, 11, 4)), "November 4th is still thank-you time");
	}

	/** On October 31st, an allay in sight wishes its player a Happy Halloween, once. */
	@GameTest(template = PLATFORM, timeoutTicks = 200)
	public static void happyHalloweenOnceOnItsDay(GameTestHelper helper) {
		setDay(helper);
		// Like the thank-you flag, this static flag stays on until the last delayed check below
		// turns it off.
		ThankYouGreeting.ignoreHalloweenDate = true; // any date counts
		ServerPlayer player = player(helper);
		// player() marks every player as already wished; this test undoes that so the wish can
		// happen.
		ThankYouGreeting.setWished(player, false);
		AbstractModAllay allay = pet(helper, player, false);
		allay.m_21557_(true); // no AI: it stays where it is put
		allay.m_6021_(allay.m_20185_(), allay.m_20186_() + 4.0, allay.m_20189_());
		// The player is three blocks along z and one block below the allay, looking at its eyes,
		// so the allay is in sight.
		helper.m_177423_(() -> {
			player.m_6021_(allay.m_20185_(), allay.m_20186_() - 1.0, allay.m_20189_() + 3.0);
			player.m_7618_(EntityAnchorArgument.Anchor.EYES, allay.m_146892_());
			player.m_9240_();
		});
		helper.m_177306_(80, () -> {
			helper.m_246336_(allay.isThanking(), "its allay in sight didn't wish the player a Happy Halloween");
			player.m_36157_(allay, InteractionHand.MAIN_HAND);
			helper.m_246336_(!allay.isThanking(), "a click didn't close the wish");
			helper.m_246336_(ThankYouGreeting.wasWished(player), "the wish wasn't kept as said");
			helper.m_177306_(40, () -> {
				ThankYouGreeting.ignoreHalloweenDate = false;
				helper.m_246336_(!allay.isThanking(), "it wished the player twice");
				helper.m_177412_();
			});
		});
		helper.m_246336_(ThankYouGreeting.isHappyHalloween(LocalDate.of(2026, 10, 31)), "October 31st isn't its day");
		helper.m_246336_(!ThankYouGreeting.isHappyHalloween(LocalDate.of(2026, 11, 1)), "November 1st is still its day");
	}

	/** Halloween runs from October 20th to November 3rd. */
	@GameTest(template = PLATFORM)
	public static void halloweenFollowsVanillaDates(GameTestHelper helper) {
		// Both ends count: October 20th and November 3rd are in, and the days just outside them
		// are out.
		helper.m_246336_(AbstractModAllay.isHalloween(LocalDate.of(2026, 10, 20)), "October 20th isn't Halloween");
		helper.m_246336_(AbstractModAllay.isHalloween(LocalDate.of(2026, 10, 31)), "October 31st isn't Halloween");
		helper.m_246336_(AbstractModAllay.isHalloween(LocalDate.of(2026, 11, 3)), "November 3rd isn't Halloween");
		helper.m_246336_(!AbstractModAllay.isHalloween(LocalDate.of(2026, 10, 19)), "October 19th is Halloween");
		helper.m_246336_(!AbstractModAllay.isHalloween(LocalDate.of(2026, 11, 4)), "November 4th is Halloween");
		helper.m_246336_(!AbstractModAllay.isHalloween(LocalDate.of(2026, 3, 25)), "March is Halloween");
		helper.m_177412_();
	}

	/** A carved pumpkin given with the key puts on a costume; shears take the pumpkin back. */
	@GameTest(template = PLATFORM, timeoutTicks = 200)
	public static void carvedPumpkinPutsOnCostume(GameTestHelper helper) {
		setDay(helper);
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, false);
		// Two pumpkins are held so that one left in hand shows only one was taken.
		hold(player, new ItemStack(Items.f_42047_, 2)); // two carved pumpkins
		click(player, allay, true);
		helper.m_246336_(player.m_21205_().m_41613_() == 1, "the pumpkin wasn't taken");
		helper.m_246336_(held(allay).m_41619_(), "it took the pumpkin into its hands instead");
		helper.m_177306_(40, () -> {
			helper.m_246336_(allay.hasCostumePumpkin() && allay.wearsCostume(), "no costume after the twirl");
			CompoundTag saved = allay.m_20240_(new CompoundTag());
			helper.m_246336_(saved.m_128471_("CostumePumpkin"), "the costume isn't saved");
			hold(player, new ItemStack(Items.f_42574_)); // shears take it back
			click(player, allay, true);
			// hold() replaced the one pumpkin left in hand with the shears, so the single pumpkin
			// counted here is the one given back.
			helper.m_246336_(player.m_150109_().m_18947_(Items.f_42047_) == 1, "shears didn't give the pumpkin back");
			helper.m_177306_(40, () -> {
				helper.m_246336_(!allay.hasCostumePumpkin(), "still keeping the pumpkin");
				// without the pumpkin, it is in costume only through Halloween
				helper.m_246336_(AbstractModAllay.isHalloween() == AbstractModAllay.isHalloween(LocalDate.now()),
						"Halloween doesn't follow the date");
				helper.m_246336_(allay.wearsCostume() == AbstractModAllay.isHalloween(), "out of costume on Halloween, or in it after");
				helper.m_177412_();
			});
		});
	}

	/** The interact key opens the allay's screen; its helmet slot takes a carved pumpkin as a costume and gives it back. */
	@GameTest(template = PLATFORM, timeoutTicks = 200)
	public static void interactKeyOpensTheScreen(GameTestHelper helper) {
		setDay(helper);
		ServerPlayer player = player(helper);
		AbstractModAllay allay = pet(helper, player, false);
		// with the key held, a held pumpkin isn't handed over
		hold(player, new ItemStack(Items.f_42047_));
		AllayInteractKey.setHeld(player, true);
		boolean opened = false;
		try {
			player.m_36157_(allay, InteractionHand.MAIN_HAND);
		} catch (RuntimeException e) { // opening the screen may fail on the embedded connection
			// This counts as opened only when the failure comes from the open-screen packet. Any
			// other runtime failure is swallowed and leaves it false.
			opened = String.valueOf(e.getMessage()).contains("open_screen");
		} finally {
			AllayInteractKey.setHeld(player, false);
		}
		// It also counts as opened when the player's menu became the allay's screen without a
		// failure.
		opened |= player.f_36096_ instanceof AllayMenu;
		helper.m_246336_(opened, "the key didn't open its screen");
		helper.m_246336_(player.m_21205_().m_150930_(Items.f_42047_) && held(allay).m_41619_() && !allay.hasCostumePumpkin(),
				"the pumpkin was handed over in the world");
		// the helmet slot: a carved pumpkin puts on the costume and comes back out
		AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);
		Slot slot = menu.m_38853_(1); // the helmet slot
		helper.m_246336_(slot.m_5857_(player.m_21205_()), "the helmet slot doesn't take a carved pumpkin");
		// One pumpkin moves from the player's hand into the slot, which empties the hand.
		slot.m_5852_(player.m_21205_().m_41620_(1));
		helper.m_177306_(40, () -> {
			helper.m_246336_(allay.hasCostumePumpkin(), "no costume from the helmet slot");
			helper.m_246336_(slot.m_7993_().m_150930_(Items.f_42047_), "the slot doesn't show its pumpkin");
			// This takes the single pumpkin back out of the slot.
			ItemStack back = slot.m_6201_(1);
			helper.m_246336_(back.m_150930_(Items.f_42047_), "the pumpkin didn't come out");
			helper.m_177306_(40, () -> {
				helper.m_246336_(!allay.hasCostumePumpkin() && slot.m_7993_().m_41619_(), "still in its costume");
				helper.m_177412_();
			});
		});
	}

}
