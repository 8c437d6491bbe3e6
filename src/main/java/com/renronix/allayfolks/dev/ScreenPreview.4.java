package com.renronix.allayfolks.dev;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.compat.QuarkStonelings;
import com.renronix.allayfolks.compat.QuarkToretoises;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.MinerJob;
import com.renronix.allayfolks.entity.job.Ores;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Preview scenes built in front of a player. Each scene keeps its state in static fields, so only
 * one run of each scene is tracked at a time.
 */
public final class ScreenPreview {
	private static final List<Entity> SHELLS = new ArrayList<>();
	private static final List<Entity> STONELINGS = new ArrayList<>();
	private static @Nullable AbstractModAllay toretoiseMiner;
	private static @Nullable ServerPlayer toretoisePlayer;
	private static int toretoiseTicks;

	private static void toretoises(ServerLevel level, ServerPlayer p, Vec3 look) {
		p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), 30.0F);
		// Horizontal perpendicular to look. A look of (0,0,1) gives a side of (-1,0,0).
		Vec3 side = new Vec3(-look.z, 0.0, look.x);
		int floor = p.blockPosition().getY() - 1;
		// clear a stone-floored pen in front of the player
		for (int ahead = 2; ahead <= 10; ahead++)
			for (int across = -6; across <= 6; across++) {
				Vec3 col = p.position().add(look.scale(ahead)).add(side.scale(across));
				// The floor block and the two below become stone; six blocks of air are cleared
				// above them.
				for (int y = floor - 2; y <= floor + 6; y++) {
					BlockPos spot = BlockPos.containing(col.x, y, col.z);
					level.setBlockAndUpdate(spot,
							y <= floor ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
				}
			}
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(
				Identifier.fromNamespaceAndPath("quark", "toretoise"));
		for (int i = 0; i < 2; i++) {
			Entity shell = type.create(level, EntitySpawnReason.COMMAND);
			// The created entity itself is checked, because the looked-up type is not a toretoise
			// when Quark is absent.
			if (shell == null || !QuarkToretoises.isOne(shell)) {
				AllayFolks.LOGGER.info("allayfolks toretoise: no toretoise - is Quark in run/mods?");
				SkillTour.SHOT.set("quit");
				return;
			}
			Vec3 at = p.position().add(look.scale(6.0)).add(side.scale(i == 0 ? -2.0 : 2.0));
			shell.snapTo(at.x, floor + 1, at.z, p.getYRot() + 180.0F, 0.0F);
			// Quark's oreType and NoAI are set by a save/edit/load round trip. Shell 0 carries ore
			// type 1 and stays still; shell 1 carries ore type 2 and moves.
			CompoundTag tag = EntityNbt.saveWithoutId(shell);
			tag.putInt("oreType", i == 0 ? 1 : 2);
			tag.putBoolean("NoAI", i == 0);
			EntityNbt.load(shell, tag);
			shell.addTag("allayfolks_preview");
			level.addFreshEntity(shell);
			SHELLS.add(shell);
		}
		EntityType<?> stonelingType = BuiltInRegistries.ENTITY_TYPE.getValue(
				Identifier.fromNamespaceAndPath("quark", "stoneling"));
		for (int i = 0; i < 2; i++) {
			Vec3 spot = p.position().add(look.scale(i == 0 ? 3.5 : 8.0)).add(side.scale(i == 0 ? -4.0 : 4.0));
			BlockPos base = BlockPos.containing(spot.x, floor + 1, spot.z);
			// the second stoneling sits walled in by stone
			if (i == 1)
				for (BlockPos pos : BlockPos.betweenClosed(base.offset(-1, 0, -1), base.offset(1, 2, 1)))
					if (!pos.equals(base))
						level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
			if (stonelingType.create(level, EntitySpawnReason.COMMAND) instanceof Mob stone) {
				stone.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, p.getYRot() + 180.0F, 0.0F);
				CompoundTag stoneTag = EntityNbt.saveWithoutId(stone);
				stoneTag.put("carryingItem", ItemNbt.save(new ItemStack(Items.DIAMOND), level.registryAccess()));
				stoneTag.putBoolean("NoAI", true);
				EntityNbt.load(stone, stoneTag);
				stone.addTag("allayfolks_preview");
				level.addFreshEntity(stone);
				STONELINGS.add(stone);
			}
		}
		Vec3 at = p.getEyePosition().add(look.scale(1.5));
		AbstractModAllay allay = (AbstractModAllay) ModEntityTypes.ALLAY_BASIC.get()
				.create(level, null, BlockPos.containing(at), EntitySpawnReason.COMMAND, false, false);
		if (allay == null) return;
		allay.snapTo(at.x, at.y, at.z, p.getYRot() + 180.0F, 0.0F);
		allay.addTag("allayfolks_preview");
		allay.skipSpawnAnimation();
		level.addFreshEntity(allay);
		CompoundTag tag = EntityNbt.saveWithoutId(allay);
		tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
		EntityNbt.load(allay, tag);
		AllayCompanions.claim(p, allay);
		allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
		toretoiseMiner = allay;
		toretoisePlayer = p;
		toretoiseTicks = 0;
	}

	private static void tickToretoises() {
		if (toretoisePlayer == null || toretoiseMiner == null) return;
		int t = ++toretoiseTicks;
		// Every 10 ticks a shot is named, e.g. toretoise_010 up to toretoise_900.
		if (t % 10 == 0) {
			SkillTour.SHOT.set("toretoise_%03d".formatted(t));
			StringBuilder backs = new StringBuilder();
			for (Entity shell : SHELLS) backs.append(' ')
					.append(shell.isAlive() ? EntityNbt.saveWithoutId(shell).getIntOr("oreType", 0) : -1)
					.append("(%.0f hp)".formatted(((LivingEntity) shell).getHealth()));
			StringBuilder got = new StringBuilder();
			for (int i = 0; i < toretoiseMiner.getBackpack().getContainerSize(); i++)
				if (!toretoiseMiner.getBackpack().getItem(i).isEmpty())
					got.append(' ').append(toretoiseMiner.getBackpack().getItem(i));
			for (int i = 0; i < toretoisePlayer.getInventory().getContainerSize(); i++) {
				ItemStack stack = toretoisePlayer.getInventory().getItem(i);
				if (stack.is(Items.COAL) || stack.is(Items.RAW_IRON))
					got.append(" player:").append(stack);
			}
			int pointed = toretoiseMiner.currentJob() instanceof MinerJob miner
					? miner.stonelingsPointedOut() : -1;
			StringBuilder stones = new StringBuilder();
			for (Entity stone : STONELINGS)
				stones.append(' ').append(stone.isAlive()
						? QuarkStonelings.carrying((net.minecraft.world.entity.Mob) stone) : "gone");
			AllayFolks.LOGGER.info("allayfolks toretoise: t {} ores on backs{} | load {} | hand {} | got{} | animation {} | stonelings pointed out {}, holding{}",
					t, backs, toretoiseMiner.getJobLoad(), toretoiseMiner.getMainHandItem(),
					got, toretoiseMiner.getPouring(), pointed, stones);
		}
		// After 900 ticks (45 s at 20 ticks per second) the scene ends. Nulling the player stops
		// further ticks through the guard above.
		if (t == 900) {
			SkillTour.SHOT.set("quit");
			toretoisePlayer = null;
			SHELLS.clear();
			STONELINGS.clear();
		}
	}

	private static final List<BlockPos> MINE_FILM_ORES = new ArrayList<>();

	private static @Nullable BlockPos mineFilmChest;
	private static int mineChestShots;

	private static @Nullable AbstractModAllay mineFilmMiner;
	private static @Nullable ServerPlayer mineFilmPlayer;
	private static int mineTicks;
	private static int mineStories;
	/**
	 * -1 while no story is running, otherwise the tick count within the current story.
	 */
	private static int mineAt = -1;
	private static int mineIdle;
	private static @Nullable String mineLast;

	/**
	 * 7200 ticks is 6 minutes at 20 ticks per second.
	 */
	private static final int MINE_FILM_END = 7200;

	private static void mineFilm(ServerLevel level, ServerPlayer p) {
		Direction ahead = Direction.fromYRot(p.getYRot());
		Direction right = ahead.getClockWise();
		BlockPos feet = p.blockPosition();
		// position relative to the player's feet: across (to the right), up, forward
		IntFunction<IntFunction<IntFunction<BlockPos>>> at = across -> up -> forward -> feet.relative(right, across)
				.above(up - 1).relative(ahead, forward);
		// a hollow stone room around and ahead of the player
		for (int across = -6; across <= 6; across++)
			for (int up = -1; up <= 6; up++)
				for (int forward = -3; forward <= 10; forward++) {
					// Two-block-thick stone shell. Air is left only for across -4..4, up 1..4 (up
					// 1 is the player's feet level) and forward -1..8.
					boolean shell = Math.abs(across) >= 5 || up <= 0 || up >= 5 || forward <= -2 || forward >= 9;
					// Flag 2 sends the change to clients without neighbour updates. The door and
					// chest below use 3, which also updates neighbours.
					level.setBlock(at.apply(across).apply(up).apply(forward),
							shell ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
				}
		MINE_FILM_ORES.clear();
		// Each entry is {across, up, forward, block} for the at() helper. Every ore replaces a
		// shell block, so the ores sit in the far wall, the left wall, the floor and the ceiling,
		// facing into the room.
		Object[][] ores = {{0, 2, 9, Blocks.DIAMOND_ORE}, {-5, 1, 4, Blocks.IRON_ORE}, {-5, 1, 5, Blocks.IRON_ORE},
				{2, 0, 5, Blocks.COAL_ORE}, {-1, 5, 3, Blocks.COPPER_ORE}};
		for (Object[] ore : ores) {
			BlockPos pos = at.apply((Integer) ore[0]).apply((Integer) ore[1]).apply((Integer) ore[2]);
			level.setBlock(pos, ((Block) ore[3]).defaultBlockState(), 2);
			MINE_FILM_ORES.add(pos.immutable());
		}
		p.setGameMode(GameType.CREATIVE);
		// Stands the player at feet level just inside the back wall, centre of the room.
		Vec3 stand = Vec3.atBottomCenterOf(at.apply(0).apply(1).apply(-1));
		p.connection.teleport(stand.x, stand.y, stand.z, ahead.toYRot(), 15.0F);
		// 12000 ticks outlasts MINE_FILM_END.
		p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 12000, 0, false, false));
		Vec3 from = stand.add(0.0, 1.2, 0.0).add(Vec3.atLowerCornerOf(ahead.getUnitVec3i()).scale(1.5));
		AbstractModAllay allay = (AbstractModAllay) ModEntityTypes.ALLAY_BASIC.get()
				.create(level, null, BlockPos.containing(from), EntitySpawnReason.COMMAND, false, false);
		if (allay == null) {
			SkillTour.SHOT.set("quit");
			return;
		}
		// Door three blocks left of the player, chest three blocks right, both on the player's
		// row.
		BlockPos door = at.apply(-3).apply(1).apply(-1);
		level.setBlock(door,
				ModBlocks.ALLAY_DOOR.get().defaultBlockState().setValue(AllayDoorBlock.FACING, ahead), 3);
		mineFilmChest = at.apply(3).apply(1).apply(-1).immutable();
		level.setBlock(mineFilmChest, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, ahead), 3);
		allay.snapTo(from.x, from.y, from.z, ahead.toYRot(), 0.0F);
		allay.addTag("allayfolks_preview");
		allay.skipSpawnAnimation();
		level.addFreshEntity(allay);
		CompoundTag tag = EntityNbt.saveWithoutId(allay);
		tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
		// These keys are written into the saved tag before loading it back, and the job is chosen
		// only after the load.
		tag.putBoolean("OrderedToStay", true);
		tag.store("HomePos", BlockPos.CODEC, door);
		tag.store("WorkChest", BlockPos.CODEC, mineFilmChest);
		EntityNbt.load(allay, tag);
		allay.chooseJob("miner", p);
		allay.setWorkTool(new ItemStack(Items.IRON_PICKAXE));
		mineFilmMiner = allay;
		mineFilmPlayer = p;
		mineTicks = 0;
		mineStories = 0;
		mineAt = -1;
		mineIdle = 0;
		mineLast = null;
		mineChestShots = 0;
		// Forced finish and done animations start from the first entry.
		MinerJob.finishForTests = 0;
		MinerJob.doneForTests = 0;
		AllayFolks.LOGGER.info("allayfolks minefilm: room facing {}, ores {}", ahead, MINE_FILM_ORES);
	}

	private static void tickMineFilm() {
		if (mineFilmPlayer == null || mineFilmMiner == null) return;
		int t = ++mineTicks;
		AbstractModAllay miner = mineFilmMiner;
		MinerJob job = miner.getJob(MinerJob.class);
		String story = job.story();
		// A new story is counted only when it differs from the previous tick's story. Two
		// identical stories back to back are counted as one.
		if (story != null && !story.equals(mineLast)) {
			mineStories++;
			mineAt = 0;
			AllayFolks.LOGGER.info("allayfolks minefilm: story {} at t {}: {} - allay {} yaw {}, ore {}, catch {}",
					mineStories, t, story, miner.position(), miner.getYRot(),
					job.finishingOre(), miner.getCatch());
		}
		if (story == null && mineLast != null) {
			AllayFolks.LOGGER.info("allayfolks minefilm: story {} ({}) done after {} ticks, load {}",
					mineStories, mineLast, mineAt, miner.getJobLoad());
			// Finish animations are matched without their _up/_down suffix, while done animations
			// must match the full name.
			String base = mineLast.replace("_up", "").replace("_down", "");
			if (java.util.Arrays.asList(MinerJob.FINISH_ANIMS).contains(base))
				MinerJob.finishForTests = (MinerJob.finishForTests + 1) % MinerJob.FINISH_ANIMS.length;
			else if (java.util.Arrays.asList(MinerJob.DONE_ANIMS).contains(mineLast))
				MinerJob.doneForTests = (MinerJob.doneForTests + 1) % MinerJob.DONE_ANIMS.length;
			mineAt = -1;
		}
		if (story != null) {
			// One shot every other tick of a story. Frame 4 of the first story "mine_x" is named
			// minefilm_01_x_004.
			if (mineAt % 2 == 0)
				SkillTour.SHOT.set("minefilm_%02d_%s_%03d".formatted(mineStories,
						story.replace("mine_", ""), mineAt));
			mineAt++;
		} else if (mineFilmChest != null
				&& miner.position().distanceTo(net.minecraft.world.phys.Vec3.atCenterOf(mineFilmChest)) < 1.6) {
			if (mineChestShots % 2 == 0)
				SkillTour.SHOT.set("minefilm_chest_%04d".formatted(mineChestShots));
			if (mineChestShots == 0)
				AllayFolks.LOGGER.info("allayfolks minefilm: at its chest at t {}, load {}, gathered {}",
						t, miner.getJobLoad(), miner.hasGathered());
			mineChestShots++;
		}
		mineLast = story;
		ServerPlayer player = mineFilmPlayer;
		net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
		net.minecraft.world.phys.Vec3 d = miner.position().add(0, 0.3, 0)
				.subtract(eye);
		// 57.2957763671875 converts radians to degrees. Minecraft yaw 0 faces +z while atan2
		// measures from +x, hence the -90. Pitch is negated because a positive pitch looks down.
		// The aim point is 0.3 above the allay's feet.
		float yRot = (float) (Mth.atan2(d.z, d.x)
				* 57.2957763671875) - 90.0F;
		float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance())
				* 57.2957763671875);
		// Keeps the player in place and only turns the camera to follow the allay each tick.
		player.connection.teleport(player.getX(), player.getY(), player.getZ(),
				yRot, xRot);
		boolean oresLeft = MINE_FILM_ORES.stream().anyMatch(pos -> Ores.isOre(player.level().getBlockState(pos)));
		// Counts consecutive ticks with no ore left, no story, empty load and nothing gathered.
		// Any other tick resets it to 0, so the film ends after 201 idle ticks in a row.
		mineIdle = !oresLeft && story == null && miner.getJobLoad().isEmpty() && !miner.hasGathered()
				? mineIdle + 1 : 0;
		if (t % 200 == 0) {
			AllayFolks.LOGGER.info("allayfolks minefilm: t {} at {}, story {}, ores left {}, load {}, hand {}",
					t, miner.position(), story, oresLeft, miner.getJobLoad(),
					miner.getMainHandItem());
			// A single state dump at t 200, without Brain and Attributes, cut to 1500 characters.
			if (t == 200) {
				CompoundTag saved = EntityNbt.saveWithoutId(miner);
				saved.remove("Brain");
				saved.remove("Attributes");
				String text = saved.toString();
				AllayFolks.LOGGER.info("allayfolks minefilm: job {}, owner {}, player {} {}, saved {}",
						miner.currentJob(), miner.getOwner(),
						player.gameMode.getGameModeForPlayer(),
						player.level().getDifficulty(),
						text.substring(0, Math.min(1500, text.length())));
			}
		}
		// Ends at MINE_FILM_END or after a long idle stretch; clearing both fields stops later
		// ticks.
		if (t >= MINE_FILM_END || mineIdle > 200) {
			StringBuilder got = new StringBuilder();
			for (int i = 0; i < player.getInventory().getContainerSize(); i++)
				if (!player.getInventory().getItem(i).isEmpty())
					got.append(' ').append(player.getInventory().getItem(i));
			if (mineFilmChest != null
					&& player.level().getBlockEntity(mineFilmChest)
							instanceof net.minecraft.world.Container chest) {
				got.append(" | chest:");
				for (int i = 0; i < chest.getContainerSize(); i++)
					if (!chest.getItem(i).isEmpty())
						got.append(' ').append(chest.getItem(i));
			}
			AllayFolks.LOGGER.info("allayfolks minefilm: done at t {}, {} stories, ores left {}, player has{}",
					t, mineStories, oresLeft, got);
			MinerJob.finishForTests = -1;
			MinerJob.doneForTests = -1;
			SkillTour.SHOT.set("quit");
			mineFilmPlayer = null;
			mineFilmMiner = null;
		}
	}

	private static final String[] OUTFIT_CASES = {
			"chestplate", "chestplate + helmet", "fisher + chestplate",
			"lumberjack + chestplate + helmet", "miner + chestplate",
			"costume (trader) + chestplate + helmet", "pajamas + chestplate",
			"pajamas + chestplate + helmet", "farmer + dyed leather",
			"farmer + fur chestplate"};
}
