package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.block.BackpackBlock;
import com.renronix.allayfolks.block.BackpackBlockEntity;
import com.renronix.allayfolks.client.renderer.AllayLanternRenderer;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.item.AllayBackpacks;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModItems;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Dev-only preview staging: sets up showcase scenes for screenshots and steps
 * through the pages of a preview tour.
 */
public final class ScreenPreview {
	/**
	 * Index of the current tour page; only tickTour advances it, and page() reads it on every
	 * call.
	 */
	private static int tourAt;

	/**
	 * These flags are volatile so a write from another thread is seen by the server tick.
	 */
	public static volatile boolean tourPageUp;

	public static volatile boolean tourShotTaken;

	public static volatile boolean tourDone;

	/** The camera's standing spot, remembered when the tour starts. */
	@Nullable
	private Vec3 tourSpot;

	/** The direction the player was facing when the tour started. */
	private float tourYRot;

	private float tourXRot;

	@Nullable
	private ServerPlayer player;

	private int ticks;

	@Nullable
	private ServerPlayer walker;

	@Nullable
	private BlockPos knockDoor;

	@Nullable
	private BlockPos knockChest;

	@Nullable
	private ServerPlayer insideViewer;

	/** The outfit showcase's cases, one label per spot. */
	private static final String[] OUTFIT_CASES = {"chestplate", "chestplate + helmet", "fisher +"
			+ " chestplate", "lumberjack + chestplate + helmet", "miner + chestplate", "costume (trader)"
			+ " + chestplate + helmet", "pajamas + chestplate", "pajamas + chestplate + helmet",
			"farmer + dyed leather", "farmer + fur chestplate"};

	/**
	 * Stages the outfit showcase: ten allays in two rows in front of the player,
	 * each wearing a different outfit and armour combination.
	 */
	private static void outfits(ServerLevel level, ServerPlayer p, Vec3 look) {
		boolean sideView = page().endsWith("_side");
		// For example "outfits_bee_side" gives id "bee" with sideView true, and any page without
		// the "outfits_" prefix gives "basic".
		String id = page().startsWith("outfits_") ? page().substring("outfits_".length()).replace(
				"_side", "") : "basic";

		if (id.isEmpty()) id = "basic";

		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(
				Identifier.fromNamespaceAndPath("allayfolks", "allay_" + id));

		AllayTime.setDayTime(level, 18000L);

		p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), -6.0F);

		// The look direction turned a quarter turn in the horizontal plane, used to spread the
		// allays sideways.
		Vec3 side = new Vec3(-look.z, 0.0D, look.x);
		Vec3 eye = p.getEyePosition();
		for (int i = 0; i < OUTFIT_CASES.length; i++) {
			// two rows of five
			int row = i / 5;
			// i % 5 runs 0..4, giving offsets from -1.1 to 1.1 blocks centred on the look line.
			double across = (i % 5 - 2) * 0.55D;
			Vec3 at = eye.add(look.scale(2.2D))
					.add(side.scale(across))
					.add(0.0D, row == 0 ? 0.55D : -0.25D, 0.0D);
			// The type is the same on every pass, so a failure here returns before any allay is
			// spawned.
			if (!(type.create(level, EntitySpawnReason.COMMAND)
					instanceof AbstractModAllay allay)) {
				return;
			}
			allay.snapTo(at.x, at.y, at.z, p.getYRot() + 180.0F, 0.0F);
			allay.addTag("allayfolks_preview");
			allay.skipSpawnAnimation();
			allay.setNoAi(true);
			allay.setNoGravity(true);
			level.addFreshEntity(allay);
			// Owner, stay order and outfit are set by editing the saved tag and loading it back
			// into the spawned allay.
			CompoundTag tag = EntityNbt.saveWithoutId(allay);
			tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
			tag.putBoolean("OrderedToStay", true);
			// These ids follow OUTFIT_CASES by index; index 2 ("fisher") gets 3 and index 4
			// ("miner") gets 8.
			tag.putInt("Outfit", switch (i) {
				case 2 -> 3;
				case 3 -> 2;
				case 4 -> 8;
				case 8, 9 -> 1;
				default -> 0;
			});
			tag.putBoolean("Trader", i == 5);
			tag.putBoolean("Sleepwear", i == 6 || i == 7);
			EntityNbt.load(allay, tag);

			Item chestplate = switch (i) {
				case 3 -> Items.NETHERITE_CHESTPLATE;
				case 4 -> Items.GOLDEN_CHESTPLATE;
				case 1, 7 -> Items.DIAMOND_CHESTPLATE;
				case 9 -> BuiltInRegistries.ITEM.getValue(
						Identifier.parse("meadow:fur_chestplate"));
				case 8 -> Items.LEATHER_CHESTPLATE;
				default -> Items.IRON_CHESTPLATE;
			};
			ItemStack chest = new ItemStack(chestplate);

			if (i == 8) chest.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3B7A57));

			// falls back to chainmail when the fur chestplate is not installed
			allay.menuSetChestplate(chest.isEmpty() ?
					new ItemStack(Items.CHAINMAIL_CHESTPLATE) : chest);
			// These are the indices whose labels include a helmet.
			if (i == 1 || i == 3 || i == 5 || i == 7) {
				allay.setItemSlot(EquipmentSlot.HEAD, new ItemStack(i == 3 ?
						Items.IRON_HELMET : Items.DIAMOND_HELMET));
			}

			// face the player, or turn aside in side view
			float facing = p.getYRot() + (sideView ? 120.0F : 180.0F);
			allay.setYRot(facing);
			allay.setYBodyRot(facing);
			allay.setYHeadRot(facing);
			AllayFolks.LOGGER.info("allayfolks preview: outfits {} spot {} = {}",
					id, i, OUTFIT_CASES[i]);
		}
	}

	/** The job-clothes showcase's cases, one label per occupation outfit. */
	private static final String[] JOB_CLOTHES = {"farmer", "miner", "repairer", "cartographer",
			"rancher", "gardener", "beekeeper", "carrier", "collector", "porter", "smelter"};

	/** The outfit id behind each case label, in the same order. */
	private static final int[] JOB_OUTFITS = {1, 8, 9, 10, 11, 5, 12, 13, 14, 15, 16};

	public static boolean keepWorldOnLogin;

	public static volatile boolean opened;

	/**
	 * Stages the job-clothes showcase: one allay per occupation outfit, in two
	 * rows in front of the player, who stands on a barrier high above the ground.
	 */
	private static void jobClothes(ServerLevel level, ServerPlayer p, Vec3 look) {
		String rest = page().startsWith("jobclothes_") ? page().substring(
				"jobclothes_".length()) : "";
		boolean sideView = rest.endsWith("side");
		boolean backView = rest.endsWith("back");
		// "_side" and "_back" are removed before the bare words so no underscore is left. For
		// example "bee_back" gives "bee", and "side" gives "" and then "basic".
		String id = rest.replace("_side", "").replace("_back", "")
				.replace("side", "").replace("back", "");

		if (id.isEmpty()) id = "basic";

		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(
				Identifier.fromNamespaceAndPath("allayfolks", "allay_" + id));

		AllayTime.setDayTime(level, 6000L);

		// a barrier to stand on, high above the terrain
		BlockPos stand = BlockPos.containing(p.getX(), 220.0D, p.getZ());
		level.setBlockAndUpdate(stand.below(), Blocks.BARRIER.defaultBlockState());
		p.connection.teleport(stand.getX() + 0.5D, stand.getY(), stand.getZ() + 0.5D,
				p.getYRot(), 4.0F);

		// an empty selected slot, so nothing is held in the shot
		p.getInventory().setSelectedSlot(8);
		p.getInventory().setItem(8, ItemStack.EMPTY);

		Vec3 side = new Vec3(-look.z, 0.0D, look.x);
		Vec3 eye = new Vec3(stand.getX() + 0.5D, stand.getY() + p.getEyeHeight(),
				stand.getZ() + 0.5D);
		for (int i = 0; i < JOB_CLOTHES.length; i++) {
			// six in the first row, the rest below
			int row = i < 6 ? 0 : 1;
			// Row 0 (i 0..5) spans -1.55 to 1.55 blocks; row 1 (i 6..10) uses (i - 8) * 0.62,
			// spanning -1.24 to 1.24.
			double across = row == 0 ? (i - 2.5D) * 0.62D : (i - 6 - 2) * 0.62D;
			Vec3 at = eye.add(look.scale(3.4D))
					.add(side.scale(across))
					.add(0.0D, row == 0 ? -0.45D : -1.45D, 0.0D);
			if (!(type.create(level, EntitySpawnReason.COMMAND)
					instanceof AbstractModAllay allay)) {
				return;
			}
			allay.snapTo(at.x, at.y, at.z, p.getYRot() + 180.0F, 0.0F);
			allay.addTag("allayfolks_preview");
			allay.skipSpawnAnimation();
			allay.setNoAi(true);
			allay.setNoGravity(true);
			level.addFreshEntity(allay);
			CompoundTag tag = EntityNbt.saveWithoutId(allay);
			tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
			tag.putBoolean("OrderedToStay", true);
			// JOB_OUTFITS is read with the same index, so it must be at least as long as
			// JOB_CLOTHES; both hold eleven entries.
			tag.putInt("Outfit", JOB_OUTFITS[i]);
			EntityNbt.load(allay, tag);

			// face the player, or show the side or the back
			float facing = p.getYRot() + (backView ? 0.0F : sideView ? 120.0F : 180.0F);
			allay.setYRot(facing);
			allay.setYBodyRot(facing);
			allay.setYHeadRot(facing);
			AllayFolks.LOGGER.info("allayfolks preview: jobclothes {} spot {} = {}",
					id, i, JOB_CLOTHES[i]);
		}
	}

	/**
	 * Stages the trader showcase: one allay of each kind in trader dress, in two
	 * rows in front of the player.
	 */
	private static void traders(ServerLevel level, ServerPlayer p, Vec3 look) {
		List<EntityType<? extends AbstractModAllay>> types = List.of(
				ModEntityTypes.ALLAY_BASIC.get(), ModEntityTypes.ALLAY_AXOLOTL.get(),
				ModEntityTypes.ALLAY_BEE.get(), ModEntityTypes.ALLAY_BLAZE.get(),
				ModEntityTypes.ALLAY_ENDER.get(), ModEntityTypes.ALLAY_GOLEM.get(),
				ModEntityTypes.ALLAY_MUSHROOM.get(), ModEntityTypes.ALLAY_SCULK.get(),
				ModEntityTypes.ALLAY_SLIME.get(), ModEntityTypes.ALLAY_UNDEAD.get());

		// turn nearby lava and lava crust into grass
		for (BlockPos spot : BlockPos.betweenClosed(p.blockPosition().offset(-8, -3, -8),
				p.blockPosition().offset(8, 3, 8))) {
			if (level.getFluidState(spot).is(FluidTags.LAVA)
					|| level.getBlockState(spot).is(ModBlocks.LAVA_CRUST.get()))
				level.setBlockAndUpdate(spot, Blocks.GRASS_BLOCK.defaultBlockState());
		}

		p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), -8.0F);
		Vec3 side = new Vec3(-look.z, 0.0D, look.x);
		Vec3 eye = p.getEyePosition();
		for (int i = 0; i < types.size(); i++) {
			// two rows of five
			int row = i / 5;
			double across = (i % 5 - 2) * 0.62D;
			Vec3 at = eye.add(look.scale(3.0D))
					.add(side.scale(across))
					.add(0.0D, row == 0 ? 0.55D : -0.45D, 0.0D);
			// Unlike the other showcases, a failed create skips only that spot.
			var allay = types.get(i).create(level, null, BlockPos.containing(at),
					EntitySpawnReason.COMMAND, false, false);
			if (allay != null) {
				allay.snapTo(at.x, at.y, at.z, p.getYRot() + 180.0F, 0.0F);
				allay.addTag("allayfolks_preview");
				allay.skipSpawnAnimation();
				allay.setNoAi(true);
				allay.setNoGravity(true);
				level.addFreshEntity(allay);
				CompoundTag tag = EntityNbt.saveWithoutId(allay);
				tag.putBoolean("Trader", true);
				EntityNbt.load(allay, tag);

				// The head turn is set after the tag is loaded back.
				allay.setYHeadRot(p.getYRot() + 180.0F);
			}
		}
	}

	/**
	 * Stages the backpack showcase: four backpack looks placed on the ground in
	 * front of the flying player, the second one open.
	 */
	private static void bagsDown(ServerLevel level, ServerPlayer p, Vec3 look) {
		// Flying and invulnerability keep the player up in the air while looking down at the bags.
		p.getAbilities().mayfly = true;
		p.getAbilities().flying = true;
		p.getAbilities().invulnerable = true;
		p.onUpdateAbilities();
		p.resetFallDistance();
		p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), 30.0F);

		Vec3 side = new Vec3(-look.z, 0.0D, look.x);
		// Opposite the player's facing, so each bag faces the camera.
		Direction facing = Direction.fromYRot(p.getYRot()).getOpposite();
		String[] looks = {"plain", "basic", "bee", "sculk"};

		for (int i = 0; i < looks.length; i++) {
			// Offsets of (i - 1.5) * 1.05 place the four bags at -1.575, -0.525, 0.525 and 1.575
			// blocks.
			Vec3 at = p.position().add(look.scale(2.6D))
					.add(side.scale((i - 1.5D) * 1.05D));

			// grass under each bag, at the surface of its column
			BlockPos column = BlockPos.containing(at);
			// The heightmap gives the first free block above the surface; grass goes beneath it
			// and the bag goes in it.
			BlockPos spot = new BlockPos(column.getX(), level.getHeight(
					Heightmap.Types.MOTION_BLOCKING, column.getX(), column.getZ()),
					column.getZ());
			level.setBlockAndUpdate(spot.below(), Blocks.GRASS_BLOCK.defaultBlockState());
			level.setBlockAndUpdate(spot, ModBlocks.BACKPACK.get().defaultBlockState()
					.setValue(BackpackBlock.FACING, facing));
			if (level.getBlockEntity(spot) instanceof BackpackBlockEntity bag) {
				ItemStack stack = new ItemStack(ModItems.ALLAY_BACKPACK.get());
				stack.set(ModDataComponents.BACKPACK_LOOK.get(), looks[i]);

				// the name-tag page names the bags and colours the bee bag's tag
				if ("bagnametag".equals(page())) {
					AllayBackpacks.rename(stack, i == 2
							? "Picnic Bag" : "Bag " + (i + 1));
					AllayBackpacks.setTagColour(stack,
							i == 2 ? "bee" : "");
				}
				bag.setBag(stack);
				if (i == 1) bag.startOpen();

				// aim the camera at the named bee bag
				if (i == 2 && "bagnametag".equals(page())) {
					Vec3 aim = Vec3.atCenterOf(spot).subtract(p.getEyePosition()).normalize();
					// Yaw 0 faces +Z in Minecraft. Pitch is positive when looking down, hence the
					// negated asin.
					float yaw = (float) Math.toDegrees(Math.atan2(-aim.x, aim.z));
					float pitch = (float) Math.toDegrees(-Math.asin(aim.y));
					p.connection.teleport(p.getX(), p.getY(), p.getZ(), yaw, pitch);
				}
			}
		}
	}

	/** The requested preview page, or null when the run is not a preview. */
	@Nullable
	public static String page() {
		String page = System.getProperty("allayfolks.preview");
		// Production runs always get null here, so no preview handler is ever registered there.
		if (FMLEnvironment.isProduction() || page == null || page.isBlank()) return null;
		if (!page.startsWith("tour:")) return page;
		// a tour visits its named pages in turn, so one run shoots a whole set
		String[] pages = page.substring("tour:".length()).split("\\+");
		// Past the last tour page this returns null, which tickTour reads as the tour being done.
		// For example "tour:outfits+bagsdown" splits into two pages, and tourAt 2 gives null.
		return tourAt < pages.length ? pages[tourAt] : null;
	}

	/** Whether this run steps through a whole tour of pages. */
	public static boolean touring() {
		String page = System.getProperty("allayfolks.preview");
		// Unlike page(), this does not treat a blank value specially; it checks only for the
		// "tour:" prefix.
		return !FMLEnvironment.isProduction() && page != null && page.startsWith("tour:");
	}

	/** Registers the preview handler on the event bus when a preview page is set. */
	public static void registerIfPreviewing() {
		// In tour mode this also stays unregistered when the tour lists no pages.
		if (page() != null) NeoForge.EVENT_BUS.register(new ScreenPreview());
	}

	@SubscribeEvent
	public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// With keepWorldOnLogin set, a login does not queue any staging.
		if (!keepWorldOnLogin && event.getEntity() instanceof ServerPlayer serverPlayer) {
			player = serverPlayer;
			ticks = 0;
		}
	}

	@SubscribeEvent
	public void onTick(ServerTickEvent.Post event) {
		// These handlers run on every server tick, even when no player is queued for staging.
		tickWalk();
		tickKnock(event.getServer());
		tickBlockAnims(event.getServer());
		tickInside();
		tickTour(event.getServer());
		tickUndeads();
		tickToretoises();
		PettingFilm.tick();
		BagFilm.tick();
		BagFilm.tickLine();
		BuilderFilm.tick();
		tickFarmFilm();
		tickFarmScenes();
		tickSmeltFilm();
		tickRanchFilm();
		tickFishFilm();
		tickChopFilm();
		tickMineFilm();
		tickArmMoves();
		JobPlayground.tickCropCheck();
		if (player == null) return;

		// wait a few seconds before staging the page
		if (++ticks < 60) return;
		ServerPlayer p = player;
		// Clearing the player makes each login or tour page stage only once.
		player = null;

		// remember where the camera returns to for each tour page
		if (touring() && tourSpot == null) {
			// tourSpot is set only on the first staging, so every later page returns to the spot
			// where the tour began.
			tourSpot = p.position();
			tourYRot = p.getYRot();
			tourXRot = p.getXRot();
		}

		open(p);
		opened = true;
		if (touring()) tourPageUp = true;
	}

	/**
	 * Moves the tour to its next page once the client reports the shot taken:
	 * resets the player to the tour spot and stages the next page, or marks the
	 * tour done when no pages are left.
	 */
	private void tickTour(MinecraftServer server) {
		if (!tourShotTaken || server.getPlayerList().getPlayers().isEmpty()) return;
		// Clear the handshake flags before advancing, so one reported shot moves the tour by
		// exactly one page.
		tourPageUp = false;
		tourShotTaken = false;
		tourAt++;
		// page() now reads the advanced tourAt, so null here means the list is used up.
		if (page() == null) {
			AllayFolks.LOGGER.info("allayfolks preview: tour done");
			tourDone = true;
			return;
		}

		// Only the first online player is driven through the tour.
		ServerPlayer p = server.getPlayerList().getPlayers().get(0);

		// respawn hands back a new player object, so p must be replaced before the resets below
		// touch it.
		if (p.isDeadOrDying())
			p = server.getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
		p.closeContainer();
		p.stopRiding();
		// Flight from the backpack page is turned off here, but mayfly and invulnerable stay as
		// that page left them.
		p.getAbilities().flying = false;
		p.onUpdateAbilities();
		p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);

		if (tourSpot != null)
			p.connection.teleport(tourSpot.x, tourSpot.y, tourSpot.z, tourYRot, tourXRot);
		p.resetFallDistance();

		// clear the previous page's state
		walker = null;
		knockDoor = null;
		knockChest = null;
		insideViewer = null;
		AllayLanternRenderer.doorsHeldOpen = false;
		AllayFolks.LOGGER.info("allayfolks preview: page {}", page());
		player = p;
		// Starting at 20 means later tour pages wait 40 ticks before staging, not 60.
		ticks = 20;
	}
}
