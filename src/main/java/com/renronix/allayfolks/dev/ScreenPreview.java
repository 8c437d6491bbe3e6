/*
 * Stages preview scenes and timed film sequences for screenshot runs, keyed by the
 * allayfolks.preview system property that page() reads. registerIfPreviewing puts one instance on
 * the NeoForge event bus; onLogin records the joining player and onTick, after DELAY_TICKS, calls
 * open, which clears tagged entities from earlier runs and dispatches on the page name. Scene
 * pages place a still arrangement; film pages fill static or instance fields that the tickers
 * called from onTick step through, naming frames and finally quitting through SkillTour.SHOT. A
 * tour: value lists pages joined by +, and tickTour advances through them when tourShotTaken is
 * set.
 */
package com.renronix.allayfolks.dev;

import com.geckolib.animatable.GeoBlockEntity;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.AllayChestBlockEntity;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.block.CloudBlock;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.variant.BasicAllay;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.phys.Vec3;
import com.renronix.allayfolks.entity.job.LumberjackJob;
import com.renronix.allayfolks.event.AllayInteractKey;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import com.renronix.allayfolks.AllayTime;
import java.util.Set;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.compat.QuarkStonelings;
import com.renronix.allayfolks.compat.QuarkToretoises;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.job.MinerJob;
import com.renronix.allayfolks.entity.job.Ores;
import com.renronix.allayfolks.item.ItemNbt;
import java.util.function.IntFunction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.ChestBlock;
import com.renronix.allayfolks.block.BackpackBlock;
import com.renronix.allayfolks.block.BackpackBlockEntity;
import com.renronix.allayfolks.client.renderer.AllayLanternRenderer;
import com.renronix.allayfolks.item.AllayBackpacks;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModItems;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import com.renronix.allayfolks.block.AllayChestBlock;
import com.renronix.allayfolks.block.AllayLanternBlock;
import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.block.CameraBlock;
import com.renronix.allayfolks.build.Blueprint;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.colony.AllayFriends;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.GhostForm;
import com.renronix.allayfolks.entity.SpiritSightings;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.entity.job.CartographerPayloads;
import com.renronix.allayfolks.entity.job.ChefOrders;
import com.renronix.allayfolks.entity.job.JobSettings;
import com.renronix.allayfolks.entity.job.MinerSettings;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.ThankYouGreeting;
import com.renronix.allayfolks.gametest.BuilderGameTests;
import com.renronix.allayfolks.item.PanFluteSongbook;
import com.renronix.allayfolks.item.PanFluteSongs;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sets up the scenes that preview screenshots are taken of: allays, homes, buildings and the
 * timed sequences that play out in front of the camera.
 */
public final class ScreenPreview {
  /**
   * Tag put on staged entities; open() discards every entity carrying the same literal before
   * staging a page, so a rerun starts from an empty scene. Several methods here write the literal
   * directly instead of using this constant.
   */
  public static final String TAG = "allayfolks_preview";
  /**
   * Ticks onTick counts after a login before the page is staged. tickTour restarts the count at
   * 20, so later tour pages wait 40 ticks instead of 60.
   */
  private static final int DELAY_TICKS = 60;

  /**
   * Spawns one owned, staying allay of the given type at a spot, facing the player, with one
   * extra NBT key set: "WitherHeads" as a count of three, any other key as a true flag.
   */
  @Nullable
  private static void extra(ServerLevel level, ServerPlayer p, EntityType<? extends AbstractModAllay> type, Vec3 at,
      String key) {
    // The entity is created from the type with COMMAND as the spawn reason; when the type yields
    // no entity the method returns without placing anything.
    AbstractModAllay extra = type.create(level, null, BlockPos.containing(at), EntitySpawnReason.COMMAND, false, false);
    if (extra == null) {
      return;
    }
    // Adding 180 degrees to the player's yaw turns the allay to face back at the player.
    extra.snapTo(at.x, at.y, at.z, p.getYRot() + 180.0F, 0.0F);
    extra.addTag(TAG);
    extra.skipSpawnAnimation();
    // The allay is added to the level before its NBT is edited; the edit saves the entity, changes
    // keys in the saved tag and loads it back, so the owner and stay flag go through the entity's
    // own load code.
    level.addFreshEntity(extra);

    CompoundTag tag = EntityNbt.saveWithoutId(extra);
    tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
    tag.putBoolean("OrderedToStay", true);
    // WitherHeads is stored as a count, so it gets the value three; every other key is treated as
    // an on flag.
    if (key.equals("WitherHeads")) {
      tag.putInt(key, 3);
    } else {
      tag.putBoolean(key, true);
    }
    EntityNbt.load(extra, tag);
    // The roster update runs after loading, so it sees the owner written just above.
    extra.updateRoster(level, "world");
  }

  /**
   * Drives the cloudwalk shoot once per server tick: it does nothing until open() sets walker,
   * walkFrom and walkWay, then repeats a 160-tick lap of held keys, a pad refill, a reset teleport
   * and a puff refill.
   */
  private void tickWalk() {
    ServerPlayer p = walker;
    if (p == null || p.isRemoved() || walkFrom == null || walkWay == null) {
      return;
    }
    // u is the position inside the current lap, 0 to 159. The post-increment means the first call
    // sees u 0 and leaves walkTicks at 1, which the teleport check below relies on to place the
    // player on the very first tick.
    int u = walkTicks++ % 160;
    // Walk forward for most of a lap and jump once per lap.
    walkForward = u >= 5 && u < 140;
    // Jump is held for three ticks, u 70 to 72, in the middle of the forward stretch of u 5 to
    // 139; both flags are public volatile fields read outside this method as held movement keys.
    walkJump = u >= 70 && u < 73;
    // Fill in the cloud pad under the start spot before the walk resets.
    if (u == 158) {
      // The pad is the 3 by 3 layer one block below the lap's start spot; only empty cells are
      // filled, so cloud blocks still standing are left as they are, and each new cell takes the
      // state CloudBlock.joined returns for its position.
      BlockPos pad = BlockPos.containing(walkFrom).below();
      for (BlockPos prev : BlockPos.betweenClosed(pad.offset(-1, 0, -1), pad.offset(1, 0, 1))) {
        if (p.level().isEmptyBlock(prev)) {
          p.level().setBlock(prev, CloudBlock.joined(p.level(), prev,
              ModBlocks.CLOUD.get().defaultBlockState()), Block.UPDATE_CLIENTS);
        }
      }
    }
    // The teleport runs on the last tick of each lap and on the first call; e.g. walkTicks 159
    // gives u 159 and sends the player back with yaw from walkWay and a 30 degree downward pitch.
    // Clearing the fall distance keeps the drop from the pad edge from counting after the move.
    if (u == 159 || walkTicks == 1) {
      p.connection.teleport(walkFrom.x, walkFrom.y, walkFrom.z, walkWay.toYRot(), 30.0F);
      p.resetFallDistance();
    }
    // Refill the walking allay's cloud puffs at the start of every lap.
    if (u == 0 && walkAllay != null) {
      // This runs at u 0, so at walkTicks 0, 160, 320 and so on. The saved tag is edited and
      // loaded back to set the puff count to 32 and clear the tired and exhausted keys, so the
      // allay starts every lap fresh.
      CompoundTag full = EntityNbt.saveWithoutId(walkAllay);
      full.putInt("CloudPuff", 32);
      full.putBoolean("CloudTired", false);
      full.putInt("CloudExhausted", 0);
      EntityNbt.load(walkAllay, full);
    }
  }

  /** The spots the inside viewer is moved through in turn. */
  private final List<Vec3> insideSpots = new ArrayList<>();
  /**
   * The lantern_inside and lantern_peek pages set this; while it is null or removed tickInside
   * does nothing.
   */
  @Nullable private ServerPlayer insideViewer;
  /**
   * Direction the viewer's yaw is taken from at each stop.
   */
  @Nullable private Direction insideWay;
  /**
   * Starts at -200, so the tour of spots waits 200 ticks after staging; it counts up every tick.
   */
  private int insideTicks;
  /**
   * True on the lantern_peek page: the viewer is turned aside and each home is knocked once.
   */
  private boolean insideKnocks;
  /** The home blocks knocked in turn while {@code insideKnocks} is set. */
  private final List<BlockPos> insideLanterns = new ArrayList<>();

  /**
   * Moves the inside viewer through insideSpots one stop per 80 ticks, wrapping back to the first
   * spot after the last, and on the peek page knocks the home at the current stop.
   */
  private void tickInside() {
    ServerPlayer p = insideViewer;
    if (p == null || p.isRemoved() || insideWay == null || insideSpots.isEmpty()) {
      return;
    }
    // Negative values are the warm-up left from the -200 start.
    int t = insideTicks++;
    if (t < 0) {
      return;
    }
    // Move the viewer to the next spot every 80 ticks, turned aside when knocking.
    if (t % 80 == 0) {
      // k wraps around the list; e.g. with eleven spots, t 880 gives 880 / 80 = 11 and 11 % 11 =
      // 0, the first spot again.
      int k = (t / 80) % insideSpots.size();
      Vec3 at = insideSpots.get(k);
      // Pitch 16 looks slightly down; knocking turns the yaw 42 degrees off the facing direction.
      // The log line marks which stop is showing.
      p.connection.teleport(at.x, at.y, at.z, insideWay.toYRot() - (insideKnocks ? 42.0F : 0.0F), 16.0F);
      p.resetFallDistance();
      AllayFolks.LOGGER.info("allayfolks preview: inside {}", k);
    }
    // Knock one home 10 ticks into each stop, once per home.
    if (insideKnocks && t % 80 == 10 && t < 80 * insideLanterns.size()
        && p.level().getBlockEntity(insideLanterns.get((t / 80) % insideLanterns.size()))
        instanceof AllayHomeBlockEntity home) {
      // The knock fires at t 10, 90, 170 and so on, and t below 80 times the home count stops it
      // after the first pass; e.g. eleven homes are knocked at t 10 through 810. Stops whose block
      // entity is not an AllayHomeBlockEntity are passed over.
      home.knock();
    }
  }

  /**
   * Knocks the two saved homes 80 ticks apart in a 160-tick cycle, with no end on the plain pages;
   * on the knock_film page it also requests shots, drives the chest sequence and quits at a fixed
   * tick.
   */
  private void tickKnock(MinecraftServer server) {
    if (knockDoor == null || knockChest == null) {
      return;
    }
    // knockTicks counts from the 0 set by the staging page, so t starts at 0 here.
    int t = knockTicks++;
    // The knock film: 40 ticks of waiting, then shots on a fixed schedule while the chest is filmed.
    if ("knock_film".equals(page())) {
      // Shifting by 40 gives a lead-in of negative ticks before the film's own tick 0.
      t -= 40;
      // Frames are taken at film tick -10, every 4 ticks from 0 to 300, every 2 from 320 to 400
      // while the chest menu is open, and every 4 from 420 to 540. The name adds 10, so tick -10
      // becomes knockfilm_000 and tick 540 knockfilm_550.
      if (t == -10 || (t >= 0 && t <= 300 && t % 4 == 0) || (t >= 320 && t <= 400 && t % 2 == 0)
          || (t >= 420 && t <= 540 && t % 4 == 0)) {
        SkillTour.SHOT.set(String.format("knockfilm_%03d", t + 10));
      }
      // Runs every tick, the lead-in included, because filmChest checks the exact ticks it acts on
      // and sets filmPunching on each call.
      filmChest(server, t);
      if (t == 560) {
        SkillTour.SHOT.set("quit");
      }
      // Knocks only run in the first part of the film.
      if (t < 0 || t >= 310) {
        return;
      }
    }
    // Knock the door, then the chest, 80 ticks apart.
    int u = t % 160;
    // On the film only ticks 0 to 309 get here, which knocks the door at 0 and 160 and the chest
    // at 80 and 240. Homes are read from the overworld, whatever level the player is in.
    if (u == 0 || u == 80) {
      BlockPos at = u == 0 ? knockDoor : knockChest;
      if (server.overworld().getBlockEntity(at) instanceof AllayHomeBlockEntity home) {
        home.knock();
      }
    }
  }

  /**
   * Drives the first player through the chest part of the knock film: opens the chest menu at
   * tick 320, closes it at 360, looks at the chest at 410 and attacks it at 480, with
   * {@code filmPunching} set from 420 to 424.
   */
  private void filmChest(MinecraftServer server, int t) {
    // Acts on the first player in the server's player list; with no players the chest sequence is
    // skipped for this tick.
    if (server.getPlayerList().getPlayers().isEmpty()) {
      return;
    }
    ServerPlayer p = server.getPlayerList().getPlayers().get(0);
    ServerLevel level = server.overworld();
    // The menu opens only when the block at knockChest has an AllayChestBlockEntity; with another
    // kind of home this tick passes without an action.
    if (t == 320 && level.getBlockEntity(knockChest) instanceof AllayChestBlockEntity chest) {
      p.openMenu(chest);
    } else if (t == 360) {
      p.closeContainer();
    } else if (t == 410) {
      // Eyes are turned to the block centre ahead of the punch at 480.
      p.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(knockChest));
    } else if (t == 480) {
      // The attack is applied to the block state as if this player had left-clicked it.
      level.getBlockState(knockChest).attack(level, knockChest, p);
    }
    // Assigned on every call, so the flag is true for ticks 420 to 423 and false again afterwards;
    // it is a public volatile field read outside this method.
    filmPunching = t >= 420 && t < 424;
  }

  /** Queued block animations: position, controller, block name and animation name. */
  private final List<Object[]> blockAnims = new ArrayList<>();
  /**
   * Ticks since the queue was filled; reset to 0 by the block_anims pages.
   */
  private int blockAnimTicks;
  /** Queues one entry per animation name. */
  private void addBlockAnims(BlockPos at, String controller, String block, String... names) {
    // Each entry is an array of position, controller, block label and animation name, read back by
    // index and cast in tickBlockAnims.
    for (String name : names) {
      blockAnims.add(new Object[]{at, controller, block, name});
    }
  }

  /**
   * Plays the queued block animations one per 60-tick slot after a 40-tick lead-in, taking four
   * shots in each slot, then clears the queue and quits.
   */
  private void tickBlockAnims(MinecraftServer server) {
    if (blockAnims.isEmpty()) {
      return;
    }
    // Ticks 0 to 39 of the counter are the lead-in, giving negative t.
    int t = blockAnimTicks++ - 40;
    if (t < 0) {
      return;
    }
    // Each entry gets 60 ticks; after the last one the run quits.
    int step = t / 60;
    // e.g. t 130 is step 2, tick 10 of that slot; with 39 queued entries the quit comes at t 2340.
    int at = t % 60;
    // Clearing the queue makes later ticks return at the empty check.
    if (step >= blockAnims.size()) {
      SkillTour.SHOT.set("quit");
      blockAnims.clear();
      return;
    }
    Object[] anim = blockAnims.get(step);
    String name = (String) anim[3];
    // The animation starts on the slot's first tick only; the remaining ticks just film it.
    if (at == 0) {
      AllayFolks.LOGGER.info("allayfolks block anim: {} {}", anim[2], name);
      // Block entities are looked up in the overworld.
      BlockEntity home = server.overworld().getBlockEntity((BlockPos) anim[0]);
      if ("lid_open".equals(name) || "lid_close".equals(name)) {
        // The lid is moved through the chest itself rather than a triggered animation.
        if (home instanceof AllayChestBlockEntity chest) {
          chest.setOpenedByAllay("lid_open".equals(name));
        }
      } else if (home instanceof GeoBlockEntity geo) {
        // Other block entities are sent the controller and animation names through GeckoLib's
        // triggerAnim; a block entity that is neither a chest nor a GeoBlockEntity is left alone.
        geo.triggerAnim((String) anim[1], name);
      }
    }
    // Four shots per entry.
    if (at == 10 || at == 25 || at == 40 || at == 55) {
      // e.g. blockanim_door_knock_25 for the door label, the knock animation and slot tick 25.
      SkillTour.SHOT.set(String.format("blockanim_%s_%s_%02d", anim[2], name, at));
    }
  }

  /**
   * Marks a tour value; page() and touring() compare against the same literal rather than this
   * constant.
   */
  private static final String TOUR_PREFIX = "tour:";
  private static final int TOUR_SETTLE_TICKS = 40;
  /**
   * Index of the tour page now showing. It is static and read by page(), so every caller of page()
   * sees the current tour page; tickTour advances it.
   */
  private static int tourAt;
  /**
   * Set by onTick once a tour page is staged and cleared by tickTour when it moves on.
   */
  public static volatile boolean tourPageUp;
  /**
   * tickTour moves to the next page only while this is set, then clears it; this class never sets
   * it to true.
   */
  public static volatile boolean tourShotTaken;
  /**
   * Set when advancing finds no pages left.
   */
  public static volatile boolean tourDone;
  /**
   * Where the player stood when the first tour page was staged, with the angles below; each later
   * page returns the player here.
   */
  @Nullable private Vec3 tourSpot;
  private float tourYRot;
  private float tourXRot;
  /**
   * The player waiting to be staged: set by onLogin and tickTour, cleared by onTick just before
   * open() runs.
   */
  @Nullable private ServerPlayer player;
  /**
   * Ticks counted towards DELAY_TICKS for the waiting player.
   */
  private int ticks;

  /** The walking shoot: the player, where each lap starts and the way it faces. */
  @Nullable private ServerPlayer walker;
  /**
   * Feet position at the top centre of the cloud pad; the player is teleported back here each lap.
   */
  @Nullable private Vec3 walkFrom;
  @Nullable private Direction walkWay;
  private int walkTicks;
  /**
   * Null when the cloudwalk allay is not a BasicAllay, which skips the puff refill.
   */
  @Nullable private BasicAllay walkAllay;
  /** Movement keys held for the walking shoot. */
  public static volatile boolean walkForward;
  /**
   * Held on three ticks of each lap by tickWalk.
   */
  public static volatile boolean walkJump;
  /**
   * Set by filmChest for ticks 420 to 423 of the knock film.
   */
  public static volatile boolean filmPunching;
  /** The knock preview's two homes. */
  @Nullable private BlockPos knockDoor;
  /**
   * Besides being knocked, this is the block the knock film opens and attacks.
   */
  @Nullable private BlockPos knockChest;
  /**
   * Counts ticks since a knock page was staged.
   */
  private int knockTicks;
  /** Where the building shoot builds, at y 100 ahead of the player; chosen once. */
  @Nullable private static BlockPos buildingSpot;

  /**
   * Places a structure template on a fresh patch of ground at the building spot and moves the
   * player to a camera spot picked by the name's suffix.
   */
  private static void building(ServerLevel level, ServerPlayer p, Vec3 look, String spec) {
    // A trailing view suffix picks the camera and is cut off the template name.
    String view = "_front";
    // Every suffix is tested in turn; e.g. a spec x_above matches _above, sets the view and leaves
    // x as the template path. With no suffix the view stays _front and the spec is used whole.
    for (String v : new String[]{"_front", "_side", "_back", "_above", "_inside"}) {
      if (spec.endsWith(v)) {
        view = v;
        spec = spec.substring(0, spec.length() - v.length());
      }
    }
    // The first time, clear the air above the spot.
    if (buildingSpot == null) {
      // 14 blocks along the look direction, then pinned to y 100, so the ground level is the same
      // on every run.
      BlockPos ahead = BlockPos.containing(p.position().add(look.scale(14.0)));
      buildingSpot = new BlockPos(ahead.getX(), 100, ahead.getZ());
      // A 97 by 97 column from y 101 up to the level's top is cleared once; later calls reuse the
      // static buildingSpot and skip this.
      for (BlockPos prev : BlockPos.betweenClosed(buildingSpot.offset(-48, 1, -48),
          new BlockPos(buildingSpot.getX() + 48, level.getMaxY() + 1 - 1, buildingSpot.getZ() + 48))) {
        if (!level.isEmptyBlock(prev)) {
          level.setBlock(prev, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
      }
    }
    // Reset the patch: dirt below, grass at ground level, air above.
    BlockPos centre = buildingSpot;
    int groundY = centre.getY();
    // The 25 by 25 patch from three below to 24 above the spot is rewritten on every call so an
    // earlier template never shows through: e.g. with ground y 100, y 97 to 99 become dirt, 100
    // grass and 101 to 124 air.
    for (BlockPos prev : BlockPos.betweenClosed(centre.offset(-12, -3, -12), centre.offset(12, 24, 12))) {
      int dy = prev.getY() - groundY;
      level.setBlock(prev, dy > 0 ? Blocks.AIR.defaultBlockState()
          : dy == 0 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
    }
    // The template path is the page suffix under the allayfolks namespace; when no such template
    // exists nothing is placed and the camera still moves. The placement corner is eight blocks
    // west and north of the centre.
    level.getStructureTemplateManager().get(Identifier.fromNamespaceAndPath("allayfolks", spec))
        .ifPresent(t -> t.placeInWorld(level, centre.offset(-8, 0, -8), centre.offset(-8, 0, -8),
            new StructurePlaceSettings(), level.getRandom(), Block.UPDATE_CLIENTS));
    Vec3 middle = Vec3.atBottomCenterOf(centre);
    // Camera offsets from the bottom centre of the spot, picked by view; _front is the default
    // case.
    Vec3 eye = switch (view) {
      case "_side" -> middle.add(18.0, 6.0, 4.0);
      case "_back" -> middle.add(-12.0, 9.0, -14.0);
      case "_inside" -> middle.add(0.5, 1.0, 3.2);
      case "_above" -> middle.add(15.0, 20.0, 15.0);
      default -> middle.add(-4.0, 4.0, 18.0);
    };
    // Aim height above ground: 6 for the inside and above views, 7.5 otherwise.
    Vec3 target = middle.add(0.0, "_inside".equals(view) ? 6.0
        : "_above".equals(view) ? 6.0 : 7.5, 0.0);
    // The teleport puts the player's feet at eye, so the real eye sits one eye height higher; the
    // aim vector is measured from there.
    Vec3 to = target.subtract(eye.add(0.0, p.getEyeHeight(), 0.0));
    // Yaw from atan2(-x, z) matches the game's rule that yaw 0 faces +z: a vector (0, 0, 1) gives
    // 0 and (-1, 0, 0) gives 90. Pitch is the negated elevation angle, since a positive pitch
    // looks down.
    float yRot = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
    float xRot = (float) -Math.toDegrees(Math.atan2(to.y, Math.hypot(to.x, to.z)));
    // Fly so the player stays at the camera spot.
    p.getAbilities().mayfly = true;
    p.getAbilities().flying = true;
    p.onUpdateAbilities();
    p.connection.teleport(eye.x, eye.y, eye.z, yRot, xRot);
  }

  /**
   * Places one home block and an owned, staying allay of the given type living in it. The home
   * is placed first so the allay's home position points at it.
   */
  private static void knockHome(ServerLevel level, ServerPlayer p, BlockPos at, BlockState home,
      EntityType<? extends AbstractModAllay> type) {
    // setBlockAndUpdate also notifies neighbours, unlike the UPDATE_CLIENTS placements used for
    // scenery elsewhere here.
    level.setBlockAndUpdate(at, home);
    AbstractModAllay resident = type.create(level, null, at, EntitySpawnReason.COMMAND, false, false);
    if (resident == null) {
      return;
    }
    // The allay starts on top of the home block, centred, facing yaw 0.
    resident.snapTo(at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5, 0.0F, 0.0F);
    resident.addTag(TAG);
    resident.skipSpawnAnimation();
    level.addFreshEntity(resident);
    CompoundTag tag = EntityNbt.saveWithoutId(resident);
    tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
    tag.putBoolean("OrderedToStay", true);
    // Owner, stay flag and home position are written in one save, edit and load round trip after
    // the allay is in the level.
    tag.store("HomePos", BlockPos.CODEC, at);
    EntityNbt.load(resident, tag);
    // Only a block with an AllayHomeBlockEntity takes the allay in as occupant; with any other
    // block the allay stays outside on top.
    if (level.getBlockEntity(at) instanceof AllayHomeBlockEntity entrance) {
      entrance.tryAddOccupant(resident);
    }
  }

  /**
   * Lines up eleven allays of the different kinds, the undead kind twice, in two floating rows
   * close to the player, each wearing a helmet; the second undead gets three wither heads.
   */
  private static void helmets(ServerLevel level, ServerPlayer p, Vec3 look) {
    List<EntityType<? extends AbstractModAllay>> types = List.of(ModEntityTypes.ALLAY_AXOLOTL.get(),
        ModEntityTypes.ALLAY_BASIC.get(), ModEntityTypes.ALLAY_MUSHROOM.get(), ModEntityTypes.ALLAY_SCULK.get(),
        ModEntityTypes.ALLAY_SLIME.get(), ModEntityTypes.ALLAY_UNDEAD.get(), ModEntityTypes.ALLAY_UNDEAD.get(),
        ModEntityTypes.ALLAY_BEE.get(), ModEntityTypes.ALLAY_ENDER.get(), ModEntityTypes.ALLAY_BLAZE.get(),
        ModEntityTypes.ALLAY_GOLEM.get());
    // With seven helmets and eleven allays, i % 7 wraps, so allays 7 to 10 repeat leather,
    // chainmail, iron and gold.
    List<net.minecraft.world.item.Item> helmets = List.of(Items.LEATHER_HELMET, Items.CHAINMAIL_HELMET,
        Items.IRON_HELMET, Items.GOLDEN_HELMET, Items.DIAMOND_HELMET, Items.NETHERITE_HELMET, Items.TURTLE_HELMET);
    // "helmets_<id>" puts only that helmet on every allay.
    String only = page().startsWith("helmets_") ? page().substring("helmets_".length()) : null;
    // Two rows in front of the player: the first six above, the rest below.
    p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), 15.0F);
    // side is the look vector turned a quarter turn in the horizontal plane; e.g. look (0, 0, 1)
    // gives side (-1, 0, 0). look is expected flat and normalised, as open() passes it.
    Vec3 side = new Vec3(-look.z, 0.0, look.x);
    Vec3 eye = p.getEyePosition();
    for (int i = 0; i < types.size(); i++) {
      // Row 0 holds allays 0 to 5 and row 1 the remaining five. across centres each row on the
      // look line: row 0 runs from -2.5 to 2.5 and row 1 from -2 to 2, half a block apart.
      int row = i < 6 ? 0 : 1;
      int inRow = row == 0 ? 6 : types.size() - 6;
      double across = (row == 0 ? i : i - 6) - (inRow - 1) / 2.0;
      // 1.6 blocks ahead of the eyes, the top row half a block below eye height and the bottom row
      // 1.2 below.
      Vec3 at = eye.add(look.scale(1.6)).add(side.scale(across * 0.5)).add(0.0, row == 0 ? -0.5 : -1.2, 0.0);
      AbstractModAllay a = types.get(i).create(level, null, BlockPos.containing(at), EntitySpawnReason.COMMAND, false, false);
      if (a == null) {
        continue;
      }
      a.snapTo(at.x, at.y, at.z, p.getYRot() + 180.0F, 0.0F);
      a.addTag(TAG);
      a.skipSpawnAnimation();
      // No AI and no gravity keep the allays floating still in their slots for the shot.
      a.setNoAi(true);
      a.setNoGravity(true);
      level.addFreshEntity(a);
      CompoundTag tag = EntityNbt.saveWithoutId(a);
      tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
      tag.putBoolean("OrderedToStay", true);
      // The second undead allay gets all three wither heads.
      if (i == 6) {
        tag.putInt("WitherHeads", 3);
      }
      EntityNbt.load(a, tag);
      // A page such as helmets_iron_helmet looks the suffix up as a minecraft item id and gives
      // that one helmet to every allay.
      net.minecraft.world.item.Item helmet = only != null
          ? BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(only)) : helmets.get(i % helmets.size());
      a.setItemSlot(EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(helmet));
      // Head yaw is set apart from the body yaw so the faces point at the player too.
      a.setYHeadRot(p.getYRot() + 180.0F);
    }
  }

  /**
   * Lines up one basic allay per entry of TAG_COLOURS, five blocks ahead in two floating rows,
   * each named after its colour and given that colour.
   */
  private static void tagColours(ServerLevel level, ServerPlayer p, Vec3 look) {
    List<String> colours = AbstractModAllay.TAG_COLOURS;
    p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), 5.0F);
    Vec3 side = new Vec3(-look.z, 0.0, look.x);
    Vec3 eye = p.getEyePosition();
    // Two rows: the first seven colours above, the rest below.
    for (int i = 0; i < colours.size(); i++) {
      // Row 0 takes the first seven, 1.1 blocks apart and 0.2 above eye height; the rest go in row
      // 1, 1.5 apart and 1.1 below.
      int row = i < 7 ? 0 : 1;
      int inRow = row == 0 ? 7 : colours.size() - 7;
      double across = (row == 0 ? i : i - 7) - (inRow - 1) / 2.0;
      Vec3 at = eye.add(look.scale(5.0)).add(side.scale(across * (row == 0 ? 1.1 : 1.5))).add(0.0, row == 0 ? 0.2 : -1.1, 0.0);
      AbstractModAllay a = ModEntityTypes.ALLAY_BASIC.get().create(level, null,
          BlockPos.containing(at), EntitySpawnReason.COMMAND, false, false);
      if (a == null) {
        continue;
      }
      a.snapTo(at.x, at.y, at.z, p.getYRot() + 180.0F, 0.0F);
      a.addTag(TAG);
      a.skipSpawnAnimation();
      a.setNoAi(true);
      a.setNoGravity(true);
      level.addFreshEntity(a);
      CompoundTag tag = EntityNbt.saveWithoutId(a);
      tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
      tag.putBoolean("OrderedToStay", true);
      EntityNbt.load(a, tag);
      // Name each allay after its colour ("own" for the empty one), then set the colour.
      a.setCustomName(net.minecraft.network.chat.Component.literal(
          colours.get(i).isEmpty() ? "own" : colours.get(i)));
      a.setCustomNameVisible(true);
      // menuSetTagColour receives the raw list value, the empty string included.
      a.menuSetTagColour(colours.get(i));
      a.setYHeadRot(p.getYRot() + 180.0F);
      // Logs what getTagColour reports back, so the log can be checked against the requested
      // colour for each index.
      AllayFolks.LOGGER.info("allayfolks probe: tag {} = {}", i, a.getTagColour());
    }
  }

  /** The undead allays placed by the undeads shoot. */
  private static final List<AbstractModAllay> UNDEADS = new ArrayList<>();
  /**
   * Tick at which tickUndeads hands the skulls over on the plain undeads page.
   */
  private static final int UNDEADS_GIVE_AT = 60;
  /**
   * Tick at which the plain undeads page quits.
   */
  private static final int UNDEADS_END = 680;
  /**
   * Non-null while an undeads sequence runs; both sequences clear it at their end.
   */
  @Nullable private static ServerPlayer undeadsPlayer;
  private static int undeadsTicks;

  /**
   * Places four undead allays in a row with zero to three wither heads and starts the undeads
   * ticker from zero.
   */
  private static void undeads(ServerLevel level, ServerPlayer p, Vec3 look) {
    UNDEADS.clear();
    p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), 15.0F);
    Vec3 side = new Vec3(-look.z, 0.0, look.x);
    Vec3 eye = p.getEyePosition();
    // Four undead allays in a row with zero to three wither heads.
    for (int i = 0; i < 4; i++) {
      // Pages ending in "_armor" place them closer together and nearer the player.
      boolean close = page().endsWith("_armor");
      // (i - 1.5) spreads the four across -1.5 to 1.5 around the look line, one block apart or 0.8
      // on armor pages; they sit 2.6 or 1.9 blocks ahead.
      Vec3 at = eye.add(look.scale(close ? 1.9 : 2.6)).add(side.scale((i - 1.5) * (close ? 0.8 : 1.0)))
          .add(0.0, close ? -0.5 : -0.7, 0.0);
      AbstractModAllay a = ModEntityTypes.ALLAY_UNDEAD.get().create(level, null,
          BlockPos.containing(at), EntitySpawnReason.COMMAND, false, false);
      if (a == null) {
        continue;
      }
      a.snapTo(at.x, at.y, at.z, p.getYRot() + 180.0F, 0.0F);
      a.addTag(TAG);
      a.skipSpawnAnimation();
      a.setNoAi(true);
      a.setNoGravity(true);
      level.addFreshEntity(a);
      CompoundTag tag = EntityNbt.saveWithoutId(a);
      tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
      tag.putBoolean("OrderedToStay", true);
      // Allay i gets i wither heads, so the row reads 0, 1, 2, 3 from one end.
      tag.putInt("WitherHeads", i);
      EntityNbt.load(a, tag);
      a.setYHeadRot(p.getYRot() + 180.0F);
      // UNDEADS is static and cleared at the top, so it holds this call's allays only.
      UNDEADS.add(a);
    }
    // Setting the player arms tickUndeads; the counter is pre-incremented there, so the first tick
    // it sees is 1.
    undeadsPlayer = p;
    undeadsTicks = 0;
  }



    /*-------------------------------------------------------------------------------
                                        undeads_armor page

    Every 30 ticks the allays put on the next helmet and chestplate below. Once
    dressed they turn around, and the first three are offered wither skulls.
    -------------------------------------------------------------------------------*/

    // Helmet and chestplate per step; null leaves the slot empty.
    private static final Item[][] UNDEAD_ARMOR = {
        {Items.IRON_HELMET, null}, {null, Items.IRON_CHESTPLATE},
        {Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE},
        {Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE},
        {Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE}, {Items.TURTLE_HELMET, Items.IRON_CHESTPLATE},
        {Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE}, {Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE}
    };

    /**
     * Turns every undead allay by the given angle and copies the new yaw to body and head, since
     * with no AI nothing else brings them into line.
     */
    private static void turnUndeads(float by) {
        for (AbstractModAllay allay : UNDEADS) {
            allay.setYRot(allay.getYRot() + by);
            allay.setYBodyRot(allay.getYRot());
            allay.setYHeadRot(allay.getYRot());
        }
    }

    private static void tickUndeadArmor(int t) {
        // One 30-tick step per armour set plus a leading step: with eight sets, dressed is 9 times
        // 30 = 270.
        int dressed = (UNDEAD_ARMOR.length + 1) * 30;
        boolean shot = false;
        if (t < dressed) {
            // Every 30 ticks all allays put on the next set; the shot comes
            // twenty ticks later.
            if (t % 30 == 0) {
                // t counts from 1, so the first match is t 30, which reads set 0; t 240 reads set
                // 7, the last, and t 270 is no longer below dressed.
                Item[] set = UNDEAD_ARMOR[t / 30 - 1];
                for (AbstractModAllay allay : UNDEADS) {
                    allay.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,
                        set[0] == null ? ItemStack.EMPTY : new ItemStack(set[0]));
                    // The helmet goes in the head equipment slot while the body piece goes through
                    // menuSetChestplate; an empty stack clears a slot.
                    allay.menuSetChestplate(set[1] == null ? ItemStack.EMPTY : new ItemStack(set[1]));
                }
            }
            // Shots at t 50, 80 and so on to 260, one per set, twenty ticks after each change.
            shot = t >= 30 && t % 30 == 20;
        } else if (t == dressed || t == dressed + 30) {
            // At t 270 and 300 they turn 90 degrees each, showing the side and then the back; at
            // 330 a half turn brings them facing the player again.
            turnUndeads(90f);
        } else if (t == dressed + 60) {
            turnUndeads(180f);
        } else if (t == dressed + 70) {
            // At t 340 the skulls are offered.
            giveUndeadsSkulls();
        }
        // Extra shots at 290 and 320 for the side and back views, then every 20 ticks from 360 to
        // 500 while the skulls take effect.
        shot |= (t == dressed + 20 || t == dressed + 50
            || (t > dressed + 70 && t <= dressed + 230 && (t - dressed - 70) % 20 == 0));
        if (shot) {
            // Each shot also logs every allay's skin id, with * marking one that is mid-transform.
            SkillTour.SHOT.set(String.format("undarmor_%03d", t));
            StringBuilder looks = new StringBuilder();
            UNDEADS.forEach(a -> looks.append(' ').append(a.getSkinId()).append(a.isTransforming() ? "*" : ""));
            AllayFolks.LOGGER.info("allayfolks undeads: armor t {}{}", t, looks);
        }
        // Quits at t 510 and clears undeadsPlayer, which stops the ticker.
        if (t == dressed + 240) {
            SkillTour.SHOT.set("quit");
            undeadsPlayer = null;
        }
    }

    /**
     * For each allay the player's main hand is set to a skull and the allay's interact is called,
     * as if the player had right-clicked it holding that skull; the hand is emptied afterwards. In
     * the four-allay row the last allay, which already has three heads, is not offered one.
     */
    private static void giveUndeadsSkulls() {
        // The first three allays are each offered a wither skull.
        for (int i = 0; i < 3 && i < UNDEADS.size(); i++) {
            undeadsPlayer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WITHER_SKELETON_SKULL));
            UNDEADS.get(i).interact(undeadsPlayer, InteractionHand.MAIN_HAND, UNDEADS.get(i).position());
        }
        undeadsPlayer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /**
     * Runs every tick and returns unless an undeads sequence is armed; the armor page hands over
     * to tickUndeadArmor, the plain page gives skulls at 60, takes shots on a schedule and quits
     * at 680.
     */
    private static void tickUndeads() {
        if (undeadsPlayer == null) return;
        int t = ++undeadsTicks;
        if ("undeads_armor".equals(page())) { tickUndeadArmor(t); return; }
        if (t == UNDEADS_GIVE_AT) giveUndeadsSkulls();
        // Shots at t 40 before the skulls, every ten ticks from 70 to 200 while the heads change,
        // then at 260, 400 and 660.
        if (t == 40 || (t >= 70 && t <= 200 && (t - 60) % 10 == 0)
            || t == 260 || t == 400 || t == 660) {
            SkillTour.SHOT.set(String.format("undeads_%03d", t));
            StringBuilder looks = new StringBuilder();
            UNDEADS.forEach(a -> looks.append(' ').append(a.getSkinId()).append(a.isTransforming() ? "*" : ""));
            AllayFolks.LOGGER.info("allayfolks undeads: t {}{}", t, looks);
        }
        if (t == UNDEADS_END) {
            SkillTour.SHOT.set("quit");
            undeadsPlayer = null;
        }
    }

    /*
        armmoves - a tamed allay hovers in front of the player, who pats it,
        feeds it, pats it holding a sword, pats it from the side and gives it
        shards, one gesture at each tick of ARM_CLICKS. Every second tick after
        a click is shot, up to ARM_FILM ticks. The armloop page takes no shots
        and starts the run over every ARM_LOOP ticks.
    */
    private static Vec3 armSpot = Vec3.ZERO;
    /**
     * Ticks since armTamed, pre-incremented each tick; set back to 1 when armloop restarts.
     */
    private static int armTicks;
    /**
     * Name of the last gesture clicked; empty until the first click, which keeps shots from
     * starting early.
     */
    private static String armShot = "";
    /**
     * Tick of the last click; since is measured from it.
     */
    private static int armFrom;
    private static final int[] ARM_CLICKS = {90, 230, 370, 510, 650}; // pat, feed, sword, side, give
    private static Vec3 armAt = Vec3.ZERO; // Where the allay is held each tick.
    /**
     * Same order as ARM_CLICKS: entry i names the gesture clicked at ARM_CLICKS[i].
     */
    private static final String[] ARM_NAMES = {"pat", "feed", "pat_sword", "pat_side", "give"};

    private static final int ARM_FILM = 96; // Frames kept from the click (tickArmMoves).

    // Set on the armloop page: repeat the run without shots.
    private static boolean armLoop;

    private static final int ARM_LOOP = 750; // Ticks until the armloop page starts over.

    /**
     * Stages the arm-moves shoot: fixes the allay's spot from the player's horizontal look, notes
     * whether the page loops, spawns the tamed allay and restarts the tick count.
     */
    private static void armMoves(ServerLevel level, ServerPlayer p, net.minecraft.world.phys.Vec3 look) {
        // Pitch the player slightly down and place the allay 2.3 blocks ahead
        // on the horizontal look direction, below eye height.
        net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(look.x, 0, look.z).normalize();
        p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), 12f);
        // 2.3 blocks ahead along the flattened look and 0.9 below the eyes.
        armSpot = p.getEyePosition().add(flat.scale(2.3)).add(0, -0.9, 0);
        armLoop = "armloop".equals(page());
        // armTamed stores the allay and player that tickArmMoves checks, so the ticker starts on
        // the next tick.
        armTamed(level, p);
        armTicks = 0;
    }

    /**
     * Spawns the tamed allay at armSpot facing the player, resets the held spot and dresses the
     * player with an empty main hand and a glinting diamond chestplate. It runs at staging and
     * again at each armloop restart.
     */
    private static void armTamed(ServerLevel level, ServerPlayer p) {
        AbstractModAllay allay = ModEntityTypes.ALLAY_BASIC.get().create(
            level, null, BlockPos.containing(armSpot), EntitySpawnReason.COMMAND, false, false);
        if (allay == null) return;
        allay.snapTo(armSpot.x, armSpot.y, armSpot.z, p.getYRot() + 180f, 0f);
        allay.setYHeadRot(p.getYRot() + 180f);
        allay.setYBodyRot(p.getYRot() + 180f);
        allay.addTag("allayfolks_preview");
        allay.skipSpawnAnimation();
        // Here the NBT is edited before the allay is added to the level, unlike the other staging
        // code in this class.
        CompoundTag tag = EntityNbt.saveWithoutId(allay);
        tag.store("Owner", net.minecraft.core.UUIDUtil.CODEC, p.getUUID());
        tag.putBoolean("OrderedToStay", true); // Stays put: it only moves for pats.
        tag.putBoolean("NoGravity", true); // Holds its height.
        EntityNbt.load(allay, tag);
        level.addFreshEntity(allay);
        // Resetting armAt drops the side-pat offset left from a previous loop.
        armAt = armSpot;
        // Empty hand and a glinting chestplate for the player.

        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ItemStack chest = new ItemStack(Items.DIAMOND_CHESTPLATE);
        // The glint override forces the enchantment shine on an unenchanted chestplate.
        chest.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        p.setItemSlot(EquipmentSlot.CHEST, chest);
        armAllay = allay;
        armPlayer = p;
    }
    private static @Nullable AbstractModAllay armAllay;
    private static @Nullable ServerPlayer armPlayer;

    /**
     * Steps the arm-moves run each tick: holds the allay at armAt, prepares each gesture 40 ticks
     * before its click, clicks it, and films every second tick for 96 ticks after each click.
     */
    private static void tickArmMoves() {
        if (armPlayer == null || armAllay == null) return;
        int t = ++armTicks;

        // ARM_LOOP of 750 lies past the last click at 650, so each loop runs the full set of
        // gestures before the allay is replaced and the count set back to 1.
        if (armLoop && t > ARM_LOOP) {
            armAllay.discard();
            armTicks = t = 1; // Start the run over.
            armFrom = 0;
            armTamed(armPlayer.level(), armPlayer);
        }
        // Hold the allay in place every tick.

        armAllay.setPos(armAt.x, armAt.y, armAt.z);
        // Zeroing the motion as well stops the allay drifting away from the set position between
        // ticks.
        armAllay.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        for (int i = 0; i < ARM_CLICKS.length; i++) {
            // 40 ticks before each click: hand the player the gesture's item
            // and move the allay to where the click happens.
            if (t == ARM_CLICKS[i] - 40) {
                // Items handed out: nothing for the pats at 50 and 470, eight apples at 190, an
                // iron sword at 330 and four amethyst shards at 610.
                armPlayer.setItemInHand(InteractionHand.MAIN_HAND, switch (ARM_NAMES[i]) {
                    case "feed" -> new ItemStack(Items.APPLE, 8);
                    case "pat_sword" -> new ItemStack(Items.IRON_SWORD);
                    case "give" -> new ItemStack(Items.AMETHYST_SHARD, 4);
                    default -> ItemStack.EMPTY;
                });
                // Taking the chestplate off at the sword step leaves it off for the rest of the
                // run.
                if ("pat_sword".equals(ARM_NAMES[i])) armPlayer.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                if ("give".equals(ARM_NAMES[i])) {
                    // Replace the tamed allay with a fresh untamed one that
                    // trusts the player, and hold the interact key down.
                    ServerLevel level = (ServerLevel) armAllay.level();
                    // The new allay gets NoGravity through its setter rather than through NBT and
                    // is not ordered to stay, unlike the tamed one.
                    armAllay.discard();
                    AbstractModAllay wild = ModEntityTypes.ALLAY_BASIC.get().create(
                            level, null, BlockPos.containing(armSpot), EntitySpawnReason.COMMAND, false, false);
                    if (wild != null) {
                        wild.snapTo(armSpot.x, armSpot.y, armSpot.z, armPlayer.getYRot() + 180f, 0f);
                        wild.setYHeadRot(armPlayer.getYRot() + 180f);
                        wild.setYBodyRot(armPlayer.getYRot() + 180f);
                        wild.addTag("allayfolks_preview");
                        wild.skipSpawnAnimation();
                        wild.setNoGravity(true);
                        wild.trustPlayer(armPlayer);
                        level.addFreshEntity(wild);
                        armAllay = wild;
                    }
                    // The key stays held until the give click at 650, where it is released.
                    AllayInteractKey.setHeld(armPlayer, true);
                }
                // For the side pat the allay sits 0.7 blocks to the player's
                // side and a little higher.
                net.minecraft.world.phys.Vec3 at = "pat_side".equals(ARM_NAMES[i])
                    ? armSpot.add(new net.minecraft.world.phys.Vec3(
                        -armPlayer.getLookAngle().z, 0, armPlayer.getLookAngle().x).normalize().scale(0.7))
                    .add(0, 0.35, 0) : armSpot;
                // armAt moves only on these preparation ticks, so the allay holds this spot until
                // the next gesture is prepared.
                armAt = at;
            }
            if (t == ARM_CLICKS[i]) {
                // The click is a direct interact call with the player's current main hand; its
                // result is logged next to the gesture name.
                InteractionResult result = armAllay.interact(armPlayer, InteractionHand.MAIN_HAND,
                    armAllay.position());
                AllayFolks.LOGGER.info("allayfolks armmoves: {} -> {}", ARM_NAMES[i], result);
                // The key is released after every click, though it is only pressed before the give
                // click.
                AllayInteractKey.setHeld(armPlayer, false);
                armShot = ARM_NAMES[i];
                armFrom = t;
            }
        }
        int since = t - armFrom;
        if (armLoop) return; // The armloop page takes no shots.
        // since runs 0 to 96 in even steps, 49 frames per gesture, named e.g. arm_feed_00 to
        // arm_feed_96.
        if (!armShot.isEmpty() && since >= 0 && since <= ARM_FILM && since % 2 == 0) {
            SkillTour.SHOT.set(String.format("arm_%s_%02d", armShot, since));
        }
        // Ends at 650 + 96 + 10 = 756. The armloop page never gets here: it returns above and
        // restarts at 751.
        if (t == ARM_CLICKS[ARM_CLICKS.length - 1] + ARM_FILM + 10) {
            AllayFolks.LOGGER.info("allayfolks armmoves: done");
            SkillTour.SHOT.set("quit");
            armPlayer = null;
        }
    }

    /*
        farmfilm - the player flies while a farmer allay works; every crop
        flight the farmer sends is counted and logged.
    */
    private static @Nullable AbstractModAllay farmer;
    /**
     * Shared by the farm, ranch, fish and chop films as their camera player; each film's ticker
     * checks it together with its own allay.
     */
    private static @Nullable ServerPlayer farmPlayer;
    private static int farmTicks; // Server ticks of film.

    private static int farmFlights; // Crop flights sent by the farmer so far.

    /**
     * Starts the farm film: the player flies, JobPlayground builds the farmer, and a hook counts
     * this farmer's crop flights and opens a shot burst for each. With no farmer the run quits at
     * once.
     */
    private static void farmFilm(ServerPlayer p) {
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        farmer = com.renronix.allayfolks.dev.JobPlayground.buildFarmer(p);
        if (farmer == null) { SkillTour.SHOT.set("quit"); return; }
        farmer.addTag("allayfolks_preview");
        farmPlayer = p;
        farmTicks = 0;
        farmFlights = 0;
        farmBurst = -1;
        farmCamera = null;
        // Count and log every crop flight this farmer sends.
        com.renronix.allayfolks.entity.job.FlyingCrops.sentForTests = payload -> {
            // Payloads from other allays are ignored by comparing entity ids; setting farmBurst to
            // 0 starts a 23-frame burst in tickFarmFilm.
            if (farmer != null && payload.allay() == farmer.getId()) {
                farmFlights++;
                farmBurst = 0;
                AllayFolks.LOGGER.info("allayfolks farmfilm: flight {} {} {} grab {} at t {}",
                    farmFlights, payload.cut() ? "cut" : "pulled",
                    Block.stateById(payload.state()), payload.grab(), farmTicks);
            }
        };
    }
    private static int farmBurst = -1; // Ticks past the last crop flight.

    /**
     * Camera spot for the farm film and the farm scenes; null until first placed.
     */
    private static @Nullable net.minecraft.world.phys.Vec3 farmCamera;
    /**
     * The film ends after the burst that follows the eighth flight.
     */
    private static final int FARM_FILM_CROPS = 8;

    /**
     * Tick limit for the farm film when fewer flights come.
     */
    private static final int FARM_FILM_END = 4800;
    private static @Nullable AbstractModAllay rancher;

    /**
     * Ticks of the ranch film.
     */
    private static int ranchTicks;
    private static int ranchVisits; // Stall visits so far.

    /**
     * Starts the ranch film like the farm film, with the rancher from JobPlayground and no hook;
     * visits are found by polling in tickRanchFilm.
     */
    private static void ranchFilm(ServerPlayer p) {
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        rancher = com.renronix.allayfolks.dev.JobPlayground.buildRancher(p);
        if (rancher == null) { SkillTour.SHOT.set("quit"); return; }
        rancher.addTag("allayfolks_preview");
        farmPlayer = p;
        ranchTicks = 0;
        ranchVisits = 0;
        ranchAt = -1;
        ranchCamera = null;
    }
    private static int ranchAt = -1; // Ticks past the last stall visit.

    /**
     * Camera spot for the ranch film; reset to null at start so the first tick places it.
     */
    private static @Nullable net.minecraft.world.phys.Vec3 ranchCamera;
    /**
     * The film ends when the eighth visit finishes.
     */
    private static final int RANCH_FILM_VISITS = 8;

    private static final int RANCH_FILM_END = 9600;
    private static @Nullable AbstractModAllay fisher;
    /**
     * Ticks of the fish film.
     */
    private static int fishTicks;

    /**
     * Catches seen so far; also picks the next finish style.
     */
    private static int fishCatches;

    /**
     * Starts the fish film with the fisher from JobPlayground and sets the fisher job's test
     * finish to 0 for the first catch.
     */
    private static void fishFilm(ServerPlayer p) {
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        fisher = com.renronix.allayfolks.dev.JobPlayground.buildFisher(p);
        if (fisher == null) { SkillTour.SHOT.set("quit"); return; }
        fisher.addTag("allayfolks_preview");
        farmPlayer = p;
        fishTicks = 0;
        fishCatches = 0;
        fishAt = -1;
        fishCamera = null;
        com.renronix.allayfolks.entity.job.FisherJob.finishForTests = 0;
    }
    private static int fishAt = -1; // Ticks past the last catch.

    private static @Nullable net.minecraft.world.phys.Vec3 fishCamera;
    /**
     * The chop film reuses this and fishCamera for its own camera.
     */
    private static @Nullable net.minecraft.world.phys.Vec3 fishLook; // Where the camera looks.

    /**
     * The film ends after the fourth catch finishes.
     */
    private static final int FISH_FILM_CATCHES = 4;
    private static final int FISH_FILM_END = 12000;
    private static @Nullable AbstractModAllay lumberjack;
    /**
     * Ticks of the chop film.
     */
    private static int chopTicks;

    /**
     * Stories counted so far; part of each shot name.
     */
    private static int chopStories;

    /**
     * Starts the chop film: marks probing, lets the player fly, builds the lumberjack, then
     * switches the player to spectator, in which the camera spot may sit inside blocks. The
     * spectator switch happens even when no lumberjack was built.
     */
    private static void chopFilm(ServerPlayer p) {
        probing = true;
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        lumberjack = JobPlayground.buildLumberjack(p);
        p.setGameMode(GameType.SPECTATOR);
        if (lumberjack == null) { SkillTour.SHOT.set("quit"); return; }
        lumberjack.addTag("allayfolks_preview");
        farmPlayer = p;
        chopTicks = 0;
        chopStories = 0;
        chopAt = -1;
        chopLast = "";
        // The chop film drives the fish film's camera fields, so they are reset here too.
        fishCamera = null;
        LumberjackJob.finishForTests = 0;
    }
    private static int chopAt = -1; // Ticks past the last story start.

    /**
     * Story kind seen on the previous tick; empty when none.
     */
    private static String chopLast = "";
    private static final int CHOP_FILM_END = 9000;

    /** Set once the chop film starts. */
    public static volatile boolean probing;

    /**
     * Follows the lumberjack's story word each tick: counts and films each story, moves the camera
     * to a side view 8 ticks in and clears leaves from the view, cycles the finish style after
     * finish stories, and ends after a plant story or at CHOP_FILM_END.
     */
    private static void tickChopFilm() {
        if (farmPlayer == null || lumberjack == null) return;
        int t = ++chopTicks;
        Vec3 at = lumberjack.position();
        // An empty story means the job is between stories.
        String story = lumberjack.getJob(LumberjackJob.class).story();
        // All finish variants count as one kind of story.
        String kind = story.startsWith("finish") ? "finish" : story;
        if (!kind.isEmpty()) {
            // A new story starts when none is running, or when a start or
            // plant word newly appears.
            if (chopAt < 0
                || (kind.equals("start") && !chopLast.equals("start"))
                || (kind.equals("plant") && !chopLast.equals("plant"))) {
                // A running story does not count again while its words change to others; e.g. the
                // words start, chop, finish in a row count as one story, and a plant word after
                // them starts a second.
                chopStories++;
                chopAt = 0;
                AllayFolks.LOGGER.info("allayfolks chopfilm: story {} at t {}: {} (finish {})",
                    chopStories, t, kind, LumberjackJob.finishForTests);
            }
            if (chopAt == 8) { // 0.4 seconds in: look from the side at the trunk.
                // forward is the unit vector for the lumberjack's yaw at zero pitch; right is it
                // turned a quarter turn in the horizontal plane.
                net.minecraft.world.phys.Vec3 forward = net.minecraft.world.phys.Vec3.directionFromRotation(0, lumberjack.getYRot());
                net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(-forward.z, 0, forward.x);
                fishLook = at.add(forward.scale(0.4)).add(0, 0.3, 0);
                // The camera sits 2.2 blocks to the allay's right, 1.2 behind and 0.6 up, looking
                // at a point 0.4 ahead and 0.3 up.
                fishCamera = at.add(right.scale(2.2)).add(forward.scale(-1.2)).add(0, 0.6, 0);
                // Clear the leaves along the sightline from the camera to the allay.
                for (double k = 0; k <= 1.0; k += 0.05) {
                    // Twenty-one samples along the line, k from 0 to 1 in steps of 0.05; around
                    // each, a 3 by 3 by 3 cube of leaves is set to air.
                    net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(fishCamera.lerp(at.add(0, 0.3, 0), k));
                    for (net.minecraft.core.BlockPos near : net.minecraft.core.BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
                        if (farmPlayer.level().getBlockState(near).is(net.minecraft.tags.BlockTags.LEAVES)) {
                            farmPlayer.level().setBlock(near, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        }
                    }
                }
                AllayFolks.LOGGER.info("allayfolks chopfilm: camera {} looking at {}, allay {} yaw {}, player {}",
                    fishCamera, fishLook, at, lumberjack.getYRot(), farmPlayer.position());
            }
            // A shot every second tick of a story.
            if (chopAt % 2 == 0) SkillTour.SHOT.set(String.format("chopfilm_%d_%03d", chopStories, chopAt));
            // chopAt counts ticks into the story; shots fall on even values.
            chopAt++;
        } else if (chopAt >= 0) {
            // The first tick with no story after one was running ends it and logs its length.
            AllayFolks.LOGGER.info("allayfolks chopfilm: story {} ({}) done after {} ticks", chopStories, chopLast, chopAt);
            chopAt = -1;
            // Cycle through the three finish styles.
            if (chopLast.equals("finish")) LumberjackJob.finishForTests = (LumberjackJob.finishForTests + 1) % 3;
            // A finished plant story ends the film.
            if (chopLast.equals("plant")) t = CHOP_FILM_END;
        }
        // Remember the last story word.
        if (!kind.isEmpty() || !chopLast.isEmpty()) chopLast = kind;
        // Between stories the camera moves only when it is more than 8 blocks from the allay; it
        // goes 3 east, 1.5 up and 3 north of the allay and stays put while the allay works within
        // that distance.
        if (chopAt < 0 && (fishCamera == null || fishCamera.distanceTo(at) > 8.0)) {
            // Between stories, watch the allay from a corner.
            fishLook = at;
            fishCamera = at.add(3.0, 1.5, -3.0);
        }
        if (fishCamera != null && fishLook != null) {
            net.minecraft.world.phys.Vec3 eye = fishCamera;
            net.minecraft.world.phys.Vec3 d = fishLook.subtract(eye);
            // Yaw from atan2(z, x) minus 90 follows the game's yaw, which is 0 facing +z: d (0, 0,
            // 1) gives 90 - 90 = 0. Pitch is the negated elevation, as a positive pitch looks
            // down.
            float yRot = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
            float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
            // Subtracting the eye height puts the player's eyes, not feet, at the camera spot. The
            // teleport repeats every tick, so the view follows any change of the camera spot.
            farmPlayer.connection.teleport(eye.x, eye.y - farmPlayer.getEyeHeight(), eye.z, yRot, xRot);
        }
        if (t % 200 == 0) {
            AllayFolks.LOGGER.info("allayfolks chopfilm: t {} at {}, story '{}'", t, lumberjack.blockPosition(), story);
        }
        // t is set to CHOP_FILM_END above when a plant story finishes, so that also lands here.
        // The test finish is set back to -1 on the way out.
        if (t >= CHOP_FILM_END) {
            AllayFolks.LOGGER.info("allayfolks chopfilm: done, {} stories", chopStories);
            LumberjackJob.finishForTests = -1;
            SkillTour.SHOT.set("quit");
            farmPlayer = null;
            lumberjack = null;
        }
    }

    /**
     * Scenes filmed so far by the farm scenes run; part of each shot name.
     */
    private static int sceneCount;








    /**
     * Films the fisher each tick: a wide shot of allay and bobber as a catch begins, a close shot
     * after the fight ticks, shots every second tick while a catch is held, and the end after
     * FISH_FILM_CATCHES or at FISH_FILM_END.
     */
    private static void tickFishFilm() {
        if (farmPlayer == null || fisher == null) return;
        int t = ++fishTicks;
        Vec3 at = fisher.position();
        // A non-empty catch marks a catch in progress; fishAt below zero means it has just begun.
        if (!fisher.getCatch().isEmpty()) {
            if (fishAt < 0) {
                fishCatches++;
                fishAt = 0;
                // Without a bobber position the water spot falls back to one block down and three
                // along +z from the allay.
                Vec3 water = fisher.getBobber()
                    .map(net.minecraft.world.phys.Vec3::atBottomCenterOf)
                    .orElse(at.add(0, -1, 3));
                // out is the flat direction from allay to water; right is it turned a quarter
                // turn.
                Vec3 out = water.subtract(at).multiply(1, 0, 1).normalize();
                Vec3 right = new Vec3(-out.z, 0, out.x);
                fishLook = at.lerp(water, 0.4);
                // The look point is 40% of the way from the allay to the water; the camera sits
                // 4.5 blocks to the side of it, one block back towards the allay and 1.2 up.
                fishCamera = fishLook.add(right.scale(4.5)).add(out.scale(-1.0)).add(0, 1.2, 0);
                AllayFolks.LOGGER.info("allayfolks fishfilm: catch {} at t {}: {} (finish {}), bobber {} blocks out",
                    fishCatches, t, fisher.getCatch(),
                    com.renronix.allayfolks.entity.job.FisherJob.finishForTests,
                    String.format("%.1f", water.subtract(at).horizontalDistance()));
            }
            // After FIGHT_TICKS + 4 ticks of the catch the camera cuts to a close view: 1.7 to the
            // side, 0.9 towards the water and 0.35 above a look point just above the allay.
            if (fishAt == com.renronix.allayfolks.entity.job.FisherJob.FIGHT_TICKS + 4) {
                Vec3 water = fisher.getBobber()
                    .map(net.minecraft.world.phys.Vec3::atBottomCenterOf)
                    .orElse(at.add(0, -1, 3));
                Vec3 out = water.subtract(at).multiply(1, 0, 1).normalize();
                Vec3 right = new Vec3(-out.z, 0, out.x);
                fishLook = at.add(0, 0.3, 0);
                fishCamera = fishLook.add(right.scale(1.7)).add(out.scale(0.9)).add(0, 0.35, 0);
            }
            if (fishAt % 2 == 0) {
                com.renronix.allayfolks.dev.SkillTour.SHOT.set(
                    String.format("fishfilm_%d_%03d", fishCatches, fishAt));
            }
            fishAt++;
        } else if (fishAt >= 0) {
            AllayFolks.LOGGER.info("allayfolks fishfilm: catch {} done after {} ticks", fishCatches, fishAt);
            fishAt = -1;
            // The next catch's finish style is catches % 4: after catches 1, 2, 3 and 4 it is 1,
            // 2, 3 and 0.
            com.renronix.allayfolks.entity.job.FisherJob.finishForTests = fishCatches % 4;
            // Setting t to the end value triggers the shutdown below on this same tick.
            if (fishCatches >= FISH_FILM_CATCHES) t = FISH_FILM_END;
        }
        // Between catches, the corner view is placed again only when the camera is more than 8
        // blocks from the fisher.
        if (fishAt < 0 && (fishCamera == null || fishCamera.distanceTo(at) > 8.0)) {
            fishLook = at;
            fishCamera = at.add(3.0, 1.5, -3.0);
        }
        // Aim the player's view from the camera spot at the look target.
        if (fishCamera != null && fishLook != null) {
            Vec3 eye = fishCamera;
            Vec3 d = fishLook.subtract(eye);
            float yRot = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0f;
            float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
            farmPlayer.connection.teleport(eye.x, eye.y - farmPlayer.getEyeHeight(), eye.z, yRot, xRot);
        }
        // A progress log every 200 ticks.
        if (t % 200 == 0) {
            AllayFolks.LOGGER.info("allayfolks fishfilm: t {} at {}, bobber {}", t, fisher.blockPosition(), fisher.getBobber());
        }
        // Resets the fisher job's test finish to -1 and clears the film's player and allay, which
        // stops the ticker.
        if (t >= FISH_FILM_END) {
            AllayFolks.LOGGER.info("allayfolks fishfilm: done, {} catches", fishCatches);
            com.renronix.allayfolks.entity.job.FisherJob.finishForTests = -1;
            com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
            farmPlayer = null;
            fisher = null;
        }
    }


    /**
     * Films the rancher each tick: a new visit is counted when isRanching turns true, the camera
     * is fixed beside the allay for the visit, shots come every third tick and a nearby-animal log
     * every 15, and the run ends after RANCH_FILM_VISITS or at RANCH_FILM_END.
     */
    private static void tickRanchFilm() {
        if (farmPlayer == null || rancher == null) return;
        int t = ++ranchTicks;
        Vec3 at = rancher.position();
        if (rancher.isRanching()) {
            if (ranchAt < 0) {
                ranchVisits++;
                ranchAt = 0;
                // forward (-sin, 0, cos) is the game's facing vector for a yaw; right (-cos, 0,
                // -sin) is its right-hand side: at yaw 0, facing +z, right is -x.
                float yaw = rancher.getYRot() * Mth.DEG_TO_RAD;
                Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
                // The camera sits 0.4 ahead, 1.9 to the right and 0.55 up, placed once when the
                // visit begins.
                ranchCamera = at.add(forward.scale(0.4)).add(right.scale(1.9)).add(0, 0.55, 0);
                AllayFolks.LOGGER.info("allayfolks ranchfilm: visit {} at t {}, holding {}, pouring {}",
                    ranchVisits, t, rancher.getSmeltItem(), rancher.isMilking());
            }
            // Every third visit tick gives a frame; e.g. ranchfilm_2_015 is tick 15 of visit 2.
            if (ranchAt % 3 == 0) {
                com.renronix.allayfolks.dev.SkillTour.SHOT.set(
                    String.format("ranchfilm_%d_%03d", ranchVisits, ranchAt));
            }
            // The animal nearest the rancher within 3 blocks of its box is chosen by squared
            // distance, and its horizontal offset, height difference and yaw are logged; with none
            // in range those fields log as placeholders.
            if (ranchAt % 15 == 0) {
                net.minecraft.world.entity.animal.Animal near = null;
                for (net.minecraft.world.entity.animal.Animal a : rancher.level().getEntitiesOfClass(
                        net.minecraft.world.entity.animal.Animal.class, rancher.getBoundingBox().inflate(3.0))) {
                    if (near == null || a.distanceToSqr(rancher) < near.distanceToSqr(rancher)) near = a;
                }
                AllayFolks.LOGGER.info("allayfolks ranchfilm: visit {} tick {} milking {} {} out {} up {} yaw {} its yaw {}",
                    ranchVisits, ranchAt, rancher.isMilking(),
                    near == null ? "-" : near.getType().toShortString(),
                    near == null ? 0 : String.format("%.2f", Math.hypot(rancher.getX() - near.getX(), rancher.getZ() - near.getZ())),
                    near == null ? 0 : String.format("%.2f", rancher.getY() - near.getY()),
                    near == null ? 0f : near.getYRot(), rancher.getYRot());
            }
            ranchAt++;
        } else if (ranchAt >= 0) {
            AllayFolks.LOGGER.info("allayfolks ranchfilm: visit {} done after {} ticks", ranchVisits, ranchAt);
            ranchAt = -1;
            if (ranchVisits >= RANCH_FILM_VISITS) t = RANCH_FILM_END;
        }
        // Outside visits the camera moves to 3 east, 1.5 up and 3 south of the rancher only once
        // it is more than 5 blocks away.
        if (ranchAt < 0 && (ranchCamera == null || ranchCamera.distanceTo(at) > 5.0)) {
            ranchCamera = at.add(3.0, 1.5, 3.0);
        }
        if (ranchCamera != null) {
            Vec3 eye = ranchCamera;
            // Aims 0.1 above the rancher's feet.
            Vec3 d = at.add(0, 0.1, 0).subtract(eye);
            float yRot = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0f;
            float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
            farmPlayer.connection.teleport(eye.x, eye.y - farmPlayer.getEyeHeight(), eye.z, yRot, xRot);
        }
        if (t % 200 == 0) {
            AllayFolks.LOGGER.info("allayfolks ranchfilm: t {} at {}", t, rancher.blockPosition());
        }
        if (t >= RANCH_FILM_END) {
            AllayFolks.LOGGER.info("allayfolks ranchfilm: done, {} visits", ranchVisits);
            com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
            farmPlayer = null;
            rancher = null;
        }
    }

    /**
     * Ticks into the current farm scene; -1 while none is being filmed.
     */
    private static int sceneAt = -1;
    /**
     * Frames to take for the scene: the line-up ticks, plus the finish ticks once a finish
     * animation is announced.
     */
    private static int sceneLength;
    /**
     * Last animation name the farmer announced; used in shot names and to pick the frame step.
     */
    @Nullable private static String sceneAnim;

    /**
     * How many times each scene's line-up has started, keyed by line-up name, so finishes can
     * cycle.
     */
    private static final java.util.Map<String, Integer> SCENE_FINISHES = new java.util.HashMap<>();

    /**
     * True on the two pages filmed by farmScenes and tickFarmScenes.
     */
    private static boolean sceneFilm() {
        return "farmscenes".equals(page()) || "megascenes".equals(page());
    }

    /**
     * The farmscenes page ends after this many scenes, the megascenes page after
     * MEGA_SCENES_TO_FILM.
     */
    private static final int SCENES_TO_FILM = 11;
    private static final int SCENES_END = 9000;

    /**
     * Starts the farm scenes run: builds the farmer with the mega layout on the megascenes page
     * and installs a hook that receives the farmer's scene announcements, counting scenes,
     * choosing the next finish and placing the camera.
     */
    private static void farmScenes(ServerPlayer p) {
        probing = true;
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        farmer = JobPlayground.buildFarmScenes(p, "megascenes".equals(page()));
        if (farmer == null) {
            com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
            return;
        }
        farmer.addTag("allayfolks_preview");
        farmPlayer = p;
        farmTicks = 0;
        sceneCount = 0;
        sceneAt = -1;
        farmCamera = null;
        SCENE_FINISHES.clear();
        // The farmer job's test finish starts at 0 and is changed by the hook each time a scene
        // starts.
        com.renronix.allayfolks.entity.job.FarmerJob.sceneFinishForTests = 0;
        // Frame each scene as the farmer announces its animation.
        com.renronix.allayfolks.entity.job.FarmScenes.sentForTests = nuke -> {
            if (farmer == null || nuke.allay() != farmer.getId()) return;
            com.renronix.allayfolks.entity.job.FarmerJob.Scene scene = null;
            // Each scene whose line-up name prefixes the announced animation matches, and the last
            // match in enum order is kept; unmatched names are ignored.
            for (var s : com.renronix.allayfolks.entity.job.FarmerJob.Scene.values()) {
                if (nuke.anim().startsWith(s.lineUp)) scene = s;
            }
            if (scene == null) return;
            // An exact line-up name starts a new scene; a longer name under the same prefix is
            // treated as a finish of the current one.
            if (nuke.anim().equals(scene.lineUp)) {
                sceneCount++;
                sceneAt = 0;
                sceneLength = scene.lineUpTicks;
                // Cycle through the scene's finishes, one per repeat.
                int next = SCENE_FINISHES.merge(scene.lineUp, 1, Integer::sum) - 1;
                com.renronix.allayfolks.entity.job.FarmerJob.sceneFinishForTests = next % scene.finishes.length;
                float yaw = nuke.yaw() * Mth.DEG_TO_RAD;
                Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                // left (cos, 0, sin) is the left-hand side of the announced yaw: at yaw 0, facing
                // +z, left is +x.
                Vec3 left = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
                Vec3 spot = new Vec3(nuke.x(), nuke.y(), nuke.z());
                boolean cocoa = scene == com.renronix.allayfolks.entity.job.FarmerJob.Scene.COCOA;
                boolean mega = scene == com.renronix.allayfolks.entity.job.FarmerJob.Scene.MEGA;
                // Camera offsets ahead, to the left and up differ by scene: cocoa 0.1, 2.2 and
                // 0.5; mega 2.6, 3.4 and 1.5; others 1.6, 2.4 and 0.9.
                farmCamera = spot.add(forward.scale(cocoa ? 0.1 : mega ? 2.6 : 1.6))
                    .add(left.scale(cocoa ? 2.2 : mega ? 3.4 : 2.4))
                    .add(0, cocoa ? 0.5 : mega ? 1.5 : 0.9, 0);
                Vec3 look = spot.add(forward.scale(0.45)).add(0, 0.25, 0);
                Vec3 d = look.subtract(farmCamera);
                float yRot = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0f;
                float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
                // The camera is set once per scene here rather than every tick.
                farmPlayer.connection.teleport(farmCamera.x, farmCamera.y - farmPlayer.getEyeHeight(),
                    farmCamera.z, yRot, xRot);
            } else {
                for (int i = 0; i < scene.finishes.length; i++) {
                    if (nuke.anim().equals(scene.finishes[i])) {
                        // A matching finish lengthens the scene to line-up plus that finish's
                        // ticks; names that match no finish leave the length as it was.
                        sceneLength = scene.lineUpTicks + scene.finishTicks[i];
                    }
                }
            }
            sceneAnim = nuke.anim();
            AllayFolks.LOGGER.info("allayfolks farmscenes: scene {} {} at {} yaw {} t {}",
                sceneCount, nuke.anim(), nuke.pos(), nuke.yaw(), farmTicks);
        };
    }

    /**
     * Scene count that ends the megascenes page.
     */
    private static final int MEGA_SCENES_TO_FILM = 6;

    /**
     * Last animation step seen by the smelt film; -1 before the first.
     */
    private static int smeltStep = -1;
    /**
     * Ticks into the current step, used for frame numbers.
     */
    private static int smeltFrame;

    @Nullable private static ServerPlayer smeltPlayer;
    private static int smeltTicks;

    /**
     * Starts the smelt film: flying at noon, 200 blocks up with yaw 0, then
     * AnimationLine.blockMoves is given the player; the ticker below finds the smelter through
     * AnimationLine.
     */
    private static void smeltFilm(ServerPlayer p) {
        probing = true;
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        AllayTime.setDayTime(p.level(), 6000L);
        p.teleportTo(p.level(), p.getX(), 200.0, p.getZ(), Set.of(), 0.0f, 0.0f, true);
        p.setYRot(0.0f);
        AnimationLine.blockMoves(p);
        smeltPlayer = p;
        smeltTicks = 0;
        smeltStep = -1;
    }

    private static void tickSmeltFilm() {
        if (!"smeltfilm".equals(page()) || smeltPlayer == null) return;
        // smelter() is read as allay, furnace position, step and label; until it returns a usable
        // array the film only waits, and quits after 4800 ticks.
        Object[] s = com.renronix.allayfolks.dev.AnimationLine.smelter();
        int t = ++smeltTicks;
        if (s == null || !(s[0] instanceof AbstractModAllay allay) || !(s[1] instanceof BlockPos furnace)) {
            if (t > 4800) {
                com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
                smeltPlayer = null;
            }
            return;
        }
        int step = (int) s[2];
        Vec3 block = net.minecraft.world.phys.Vec3.atBottomCenterOf(furnace);
        // out is the flat direction from the furnace to the allay.
        Vec3 out = allay.position().subtract(block).multiply(1, 0, 1).normalize();
        Vec3 left = new Vec3(-out.z, 0, out.x);
        // The camera stands 2.1 blocks out on the allay's side, 1.5 to the left and 1.05 up, aimed
        // at a point 0.45 out and 0.45 up from the furnace's bottom centre; it is placed every
        // tick.
        Vec3 eye = block.add(out.scale(2.1)).add(left.scale(1.5)).add(0, 1.05, 0);
        Vec3 d = block.add(out.scale(0.45)).add(0, 0.45, 0).subtract(eye);
        float yRot = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0f;
        float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
        smeltPlayer.connection.teleport(eye.x, eye.y - smeltPlayer.getEyeHeight(), eye.z, yRot, xRot);
        if (step != smeltStep) {
            // A step going backwards means the smelting run has ended.
            if (step < smeltStep || (step < 0 && smeltStep >= 0)) {
                AllayFolks.LOGGER.info("allayfolks smeltfilm: done");
                com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
                smeltPlayer = null;
                return;
            }
            // A new step restarts the frame count at 0.
            smeltStep = step;
            smeltFrame = 0;
            if (step >= 0) AllayFolks.LOGGER.info("allayfolks animfilm: af_00_{} {} = {}",
                String.format("%02d", step), s[3], step);
        }
        // smeltFrame is post-incremented, so frames 0, 2, 4 and so on of each step are shot, and
        // the name shows the frame before the increment.
        if (step >= 0 && smeltFrame++ % 2 == 0) {
            com.renronix.allayfolks.dev.SkillTour.SHOT.set(
                String.format("af_00_%02d_%03d", step, smeltFrame - 1));
        }
        // A hard stop after 4800 ticks whatever the step.
        if (t > 4800) {
            com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
            smeltPlayer = null;
        }
    }

    /**
     * Films the farm scenes each tick once the hook has started one: shots every 2 ticks during
     * finishes and every 3 during line-ups, a status log every 10, and the end after enough scenes
     * or at SCENES_END.
     */
    private static void tickFarmScenes() {
        if (!sceneFilm() || farmPlayer == null || farmer == null) return;
        int t = ++farmTicks;
        if (sceneAt >= 0) {
            // A finish is recognised by an underscore at index 5 or later in the animation name;
            // other names count as line-ups.
            boolean finish = sceneAnim != null && sceneAnim.contains("_") && sceneAnim.indexOf('_', 5) > 0;
            if (sceneAt % (finish ? 2 : 3) == 0) {
                com.renronix.allayfolks.dev.SkillTour.SHOT.set(
                    String.format("scene_%02d_%s_%03d", sceneCount, sceneAnim, sceneAt));
            }
            if (sceneAt % 10 == 0) {
                AllayFolks.LOGGER.info("allayfolks farmscenes: scene {} tick {} work {} load {} at {}",
                    sceneCount, sceneAt, farmer.getFarmWork(), farmer.getJobLoad(), farmer.position());
            }
            // The scene is filmed four ticks past its length: e.g. a length of 40 takes sceneAt 0
            // to 44 and closes when it reaches 45.
            if (++sceneAt > sceneLength + 4) {
                sceneAt = -1;
                // Forcing t to SCENES_END makes the shutdown below run on this tick.
                if (sceneCount >= ("megascenes".equals(page()) ? MEGA_SCENES_TO_FILM : SCENES_TO_FILM)) t = SCENES_END;
            }
        } else if (t % 100 == 0) {
            AllayFolks.LOGGER.info("allayfolks farmscenes: t {} work {} load {} at {}",
                t, farmer.getFarmWork(), farmer.getJobLoad(), farmer.blockPosition());
        }
        if (t >= SCENES_END) {
            AllayFolks.LOGGER.info("allayfolks farmscenes: done, {} scenes", sceneCount);
            // The hook is replaced with one that does nothing, so later announcements leave the
            // cleared fields alone; the test finish goes back to -1.
            com.renronix.allayfolks.entity.job.FarmScenes.sentForTests =
                nuke -> {
                };
            com.renronix.allayfolks.entity.job.FarmerJob.sceneFinishForTests = -1;
            com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
            farmPlayer = null;
            farmer = null;
        }
    }

    /**
     * Films the farmer each tick on the farmfilm page: between flights the camera follows from the
     * farmer's front-left, and each crop flight the hook reports gets 23 consecutive frames with
     * the camera held still.
     */
    private static void tickFarmFilm() {
        if (!"farmfilm".equals(page())) return;
        if (farmPlayer == null || farmer == null) return;
        int t = ++farmTicks;
        Vec3 at = farmer.position();
        // The camera moves only between bursts, and only once it is more than 4 blocks from the
        // farmer; it goes 2.2 ahead, 2.6 to the left and 1.1 up from the body yaw.
        if (farmBurst < 0 && (farmCamera == null || farmCamera.distanceTo(at) > 4.0)) {
            float yaw = farmer.yBodyRot * Mth.DEG_TO_RAD;
            Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
            Vec3 left = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
            farmCamera = at.add(forward.scale(2.2)).add(left.scale(2.6)).add(0, 1.1, 0);
        }
        if (farmCamera != null && farmBurst < 0) {
            Vec3 eye = farmCamera;
            Vec3 d = at.add(0, 0.15, 0).subtract(eye);
            float yRot = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0f;
            float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
            farmPlayer.connection.teleport(eye.x, eye.y - farmPlayer.getEyeHeight(), eye.z, yRot, xRot);
        }
        // farmBurst 0 to 22 gives one frame per tick, e.g. farmfilm_3_00 to farmfilm_3_22 for the
        // third flight.
        if (farmBurst >= 0) {
            com.renronix.allayfolks.dev.SkillTour.SHOT.set(
                String.format("farmfilm_%d_%02d", farmFlights, farmBurst));
            if (++farmBurst > 22) {
                farmBurst = -1;
                // The end is checked as each burst closes, so the eighth flight's burst is
                // completed first.
                if (farmFlights >= FARM_FILM_CROPS) t = FARM_FILM_END;
            }
        } else if (t % 100 == 0) {
            AllayFolks.LOGGER.info("allayfolks farmfilm: t {} work {} load {} at {}",
                t, farmer.getFarmWork(), farmer.getJobLoad(), farmer.blockPosition());
        }
        if (t >= FARM_FILM_END) {
            AllayFolks.LOGGER.info("allayfolks farmfilm: done, {} flights", farmFlights);
            // The crop flight hook is replaced with a do-nothing consumer.
            com.renronix.allayfolks.entity.job.FlyingCrops.sentForTests =
                nuke -> {
                };
            com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
            farmPlayer = null;
            farmer = null;
        }
    }

    /**
     * Toretoise shells spawned by the toretoise page, reported every ten ticks and cleared at the
     * end.
     */
    private static final java.util.List<net.minecraft.world.entity.Entity> SHELLS = new java.util.ArrayList<>();
    /**
     * Stonelings spawned by the toretoise page.
     */
    private static final java.util.List<net.minecraft.world.entity.Entity> STONELINGS = new java.util.ArrayList<>();

    /**
     * The allay given a pickaxe in the toretoise scene; the ticker logs what it gathers.
     */
    @Nullable private static com.renronix.allayfolks.entity.AbstractModAllay toretoiseMiner;
    @Nullable private static ServerPlayer toretoisePlayer;
    /**
     * Ticks of the toretoise scene; it quits at TORETOISE_END.
     */
    private static int toretoiseTicks;
    private static final int TORETOISE_END = 900;

    /**
     * The miner allay of the mine film; cleared when the film ends.
     */
    @Nullable private static com.renronix.allayfolks.entity.AbstractModAllay mineFilmMiner;
    @Nullable private static ServerPlayer mineFilmPlayer;


	/**
	 * Builds a stone pen ahead of the player, spawns two toretoise shells carrying ore types 1 and
	 * 2, two stonelings holding diamonds with the second walled in, and an owned allay holding an
	 * iron pickaxe; the ticker then films and logs the scene.
	 */
	private static void toretoises(ServerLevel level, ServerPlayer p, Vec3 look) {
		p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), 30.0F);
		Vec3 side = new Vec3(-look.z, 0.0, look.x);
		int floor = p.blockPosition().getY() - 1;
		// clear a stone-floored pen in front of the player
		for (int ahead = 2; ahead <= 10; ahead++)
			for (int across = -6; across <= 6; across++) {
				// The pen is 9 blocks deep (2 to 10 ahead) and 13 wide; each column gets stone
				// from three below the floor up to it and six air blocks above.
				Vec3 col = p.position().add(look.scale(ahead)).add(side.scale(across));
				for (int y = floor - 2; y <= floor + 6; y++) {
					BlockPos spot = BlockPos.containing(col.x, y, col.z);
					level.setBlockAndUpdate(spot,
							y <= floor ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
				}
			}
		// The shell type comes from the entity registry by id; if creating it fails or the helper
		// does not recognise the result, the scene logs the problem and quits before spawning
		// anything else.
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(
				Identifier.fromNamespaceAndPath("quark", "toretoise"));
		for (int i = 0; i < 2; i++) {
			Entity shell = type.create(level, EntitySpawnReason.COMMAND);
			if (shell == null || !QuarkToretoises.isOne(shell)) {
				AllayFolks.LOGGER.info("allayfolks toretoise: no toretoise - is Quark in run/mods?");
				SkillTour.SHOT.set("quit");
				return;
			}
			Vec3 at = p.position().add(look.scale(6.0)).add(side.scale(i == 0 ? -2.0 : 2.0));
			shell.snapTo(at.x, floor + 1, at.z, p.getYRot() + 180.0F, 0.0F);
			CompoundTag tag = EntityNbt.saveWithoutId(shell);
			// The first shell gets ore type 1 and no AI, so it stays still; the second gets ore
			// type 2 and keeps its AI.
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
			// The first stoneling stands 3.5 ahead and 4 to one side, the second 8 ahead and 4 to
			// the other.
			Vec3 spot = p.position().add(look.scale(i == 0 ? 3.5 : 8.0)).add(side.scale(i == 0 ? -4.0 : 4.0));
			BlockPos base = BlockPos.containing(spot.x, floor + 1, spot.z);
			// the second stoneling sits walled in by stone
			if (i == 1)
				for (BlockPos pos : BlockPos.betweenClosed(base.offset(-1, 0, -1), base.offset(1, 2, 1)))
					if (!pos.equals(base))
						level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
			// A stoneling is placed only when the created entity is a Mob; otherwise it is skipped
			// without quitting.
			if (stonelingType.create(level, EntitySpawnReason.COMMAND) instanceof Mob stone) {
				stone.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, p.getYRot() + 180.0F, 0.0F);
				CompoundTag stoneTag = EntityNbt.saveWithoutId(stone);
				// carryingItem holds a diamond saved with the level's registry access, and no AI
				// keeps the stoneling still.
				stoneTag.put("carryingItem", ItemNbt.save(new ItemStack(Items.DIAMOND), level.registryAccess()));
				stoneTag.putBoolean("NoAI", true);
				EntityNbt.load(stone, stoneTag);
				stone.addTag("allayfolks_preview");
				level.addFreshEntity(stone);
				STONELINGS.add(stone);
			}
		}
		// The allay hovers 1.5 blocks in front of the eyes. It is owned and claimed as a companion
		// but not ordered to stay.
		Vec3 at = p.getEyePosition().add(look.scale(1.5));
		AbstractModAllay allay = ModEntityTypes.ALLAY_BASIC.get()
				.create(level, null, BlockPos.containing(at), EntitySpawnReason.COMMAND, false, false);
		if (allay == null) return;
		allay.snapTo(at.x, at.y, at.z, p.getYRot() + 180.0F, 0.0F);
		allay.addTag("allayfolks_preview");
		allay.skipSpawnAnimation();
		level.addFreshEntity(allay);
		CompoundTag tag = EntityNbt.saveWithoutId(allay);
		tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
		EntityNbt.load(allay, tag);
		// claim is called after the owner NBT is loaded.
		AllayCompanions.claim(p, allay);
		allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
		toretoiseMiner = allay;
		toretoisePlayer = p;
		toretoiseTicks = 0;
	}

	/**
	 * Every ten ticks takes a shot and logs the ore type and health of each shell (-1 for a dead
	 * one), the allay's load, hand and backpack, coal or raw iron in the player's inventory, the
	 * stonelings the miner job has pointed out and what each stoneling still carries; quits at
	 * TORETOISE_END.
	 */
	private static void tickToretoises() {
		if (toretoisePlayer == null || toretoiseMiner == null) return;
		int t = ++toretoiseTicks;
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
			// -1 when the allay's current job is not a MinerJob.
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
		// Clearing the player stops the ticker; the entity lists are emptied for a later run.
		if (t == TORETOISE_END) {
			SkillTour.SHOT.set("quit");
			toretoisePlayer = null;
			SHELLS.clear();
			STONELINGS.clear();
		}
	}

	/**
	 * Positions of the ores placed by mineFilm; the ticker checks them each tick to see whether
	 * any ore is left.
	 */
	private static final List<BlockPos> MINE_FILM_ORES = new ArrayList<>();

	/**
	 * The work chest of the mine film; the allay is filmed when it comes within 1.6 blocks of its
	 * centre.
	 */
	private static @Nullable BlockPos mineFilmChest;
	/**
	 * Ticks the allay has spent at its chest with no story; shots fall on even counts.
	 */
	private static int mineChestShots;

	/**
	 * Ticks of the mine film.
	 */
	private static int mineTicks;
	/**
	 * Stories counted so far; each change of story name adds one.
	 */
	private static int mineStories;
	/**
	 * Ticks into the current story; -1 between stories.
	 */
	private static int mineAt = -1;
	/**
	 * Consecutive ticks with nothing left to do; over 200 ends the film.
	 */
	private static int mineIdle;
	/**
	 * Story name seen on the previous tick; null when none.
	 */
	private static @Nullable String mineLast;

	private static final int MINE_FILM_END = 7200;

	/**
	 * Builds a hollow stone room around the player with five ores set in its walls, floor and
	 * ceiling, a door as the allay's home and a chest as its work chest, then spawns an owned
	 * miner allay holding an iron pickaxe and resets the film state.
	 */
	private static void mineFilm(ServerLevel level, ServerPlayer p) {
		// ahead is the nearest horizontal direction to the player's yaw and right its clockwise
		// neighbour; the at function below builds positions in that frame.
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
					// Cells at the outer layer become stone: across beyond ±4, up 0 or below and 5
					// or above, forward -2 or less and 9 or more. The inside, across -4 to 4, up 1
					// to 4 and forward -1 to 8, becomes air; up 1 is feet level because at uses
					// above(up - 1).
					boolean shell = Math.abs(across) >= 5 || up <= 0 || up >= 5 || forward <= -2 || forward >= 9;
					level.setBlock(at.apply(across).apply(up).apply(forward),
							shell ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
				}
		MINE_FILM_ORES.clear();
		// Each entry is across, up, forward and block: diamond in the front wall at forward 9, two
		// iron ores in the left wall at across -5, coal in the floor at up 0 and copper in the
		// ceiling at up 5.
		Object[][] ores = {{0, 2, 9, Blocks.DIAMOND_ORE}, {-5, 1, 4, Blocks.IRON_ORE}, {-5, 1, 5, Blocks.IRON_ORE},
				{2, 0, 5, Blocks.COAL_ORE}, {-1, 5, 3, Blocks.COPPER_ORE}};
		for (Object[] ore : ores) {
			BlockPos pos = at.apply((Integer) ore[0]).apply((Integer) ore[1]).apply((Integer) ore[2]);
			level.setBlock(pos, ((Block) ore[3]).defaultBlockState(), Block.UPDATE_CLIENTS);
			MINE_FILM_ORES.add(pos.immutable());
		}
		// Creative mode, then the player stands at across 0, feet level, one block behind the
		// starting spot, looking ahead 15 degrees down; night vision lasts 12000 ticks with its
		// particles hidden.
		p.setGameMode(GameType.CREATIVE);
		Vec3 stand = Vec3.atBottomCenterOf(at.apply(0).apply(1).apply(-1));
		p.connection.teleport(stand.x, stand.y, stand.z, ahead.toYRot(), 15.0F);
		p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 12000, 0, false, false));
		// The allay starts 1.5 blocks ahead of the stand spot and 1.2 up.
		Vec3 from = stand.add(0.0, 1.2, 0.0).add(Vec3.atLowerCornerOf(ahead.getUnitVec3i()).scale(1.5));
		AbstractModAllay allay = ModEntityTypes.ALLAY_BASIC.get()
				.create(level, null, BlockPos.containing(from), EntitySpawnReason.COMMAND, false, false);
		if (allay == null) {
			SkillTour.SHOT.set("quit");
			return;
		}
		// The door at across -3 and the chest at across 3 sit on either side of the stand spot,
		// both facing ahead.
		BlockPos door = at.apply(-3).apply(1).apply(-1);
		level.setBlock(door,
				ModBlocks.ALLAY_DOOR.get().defaultBlockState().setValue(AllayDoorBlock.FACING, ahead), Block.UPDATE_ALL);
		mineFilmChest = at.apply(3).apply(1).apply(-1).immutable();
		level.setBlock(mineFilmChest, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, ahead), Block.UPDATE_ALL);
		allay.snapTo(from.x, from.y, from.z, ahead.toYRot(), 0.0F);
		allay.addTag("allayfolks_preview");
		allay.skipSpawnAnimation();
		level.addFreshEntity(allay);
		// Owner, stay flag, home and work chest all go into one saved tag that is loaded back
		// after the allay is in the level; the job and tool are set after that.
		CompoundTag tag = EntityNbt.saveWithoutId(allay);
		tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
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
		// Finish and done test picks start at the first entry; the ticker cycles them after each
		// story.
		MinerJob.finishForTests = 0;
		MinerJob.doneForTests = 0;
		AllayFolks.LOGGER.info("allayfolks minefilm: room facing {}, ores {}", ahead, MINE_FILM_ORES);
	}

	/**
	 * Follows the miner's story name each tick: counts new stories, cycles the finish and done
	 * animations when one ends, films stories and chest visits, turns the player to face the
	 * allay, and ends after over 200 idle ticks or at MINE_FILM_END.
	 */
	private static void tickMineFilm() {
		if (mineFilmPlayer == null || mineFilmMiner == null) return;
		int t = ++mineTicks;
		AbstractModAllay miner = mineFilmMiner;
		MinerJob job = miner.getJob(MinerJob.class);
		String story = job.story();
		// Any change of story name, one story following another directly included, counts as a new
		// story and restarts its tick count.
		if (story != null && !story.equals(mineLast)) {
			mineStories++;
			mineAt = 0;
			AllayFolks.LOGGER.info("allayfolks minefilm: story {} at t {}: {} - allay {} yaw {}, ore {}, catch {}",
					mineStories, t, story, miner.position(), miner.getYRot(),
					job.finishingOre(), miner.getCatch());
		}
		// A story ends when the name goes from a value to null.
		if (story == null && mineLast != null) {
			AllayFolks.LOGGER.info("allayfolks minefilm: story {} ({}) done after {} ticks, load {}",
					mineStories, mineLast, mineAt, miner.getJobLoad());
			// Finish names are compared with _up and _down removed, done names as they are; the
			// matching test index advances by one and wraps at its list length.
			String base = mineLast.replace("_up", "").replace("_down", "");
			if (java.util.Arrays.asList(MinerJob.FINISH_ANIMS).contains(base))
				MinerJob.finishForTests = (MinerJob.finishForTests + 1) % MinerJob.FINISH_ANIMS.length;
			else if (java.util.Arrays.asList(MinerJob.DONE_ANIMS).contains(mineLast))
				MinerJob.doneForTests = (MinerJob.doneForTests + 1) % MinerJob.DONE_ANIMS.length;
			mineAt = -1;
		}
		if (story != null) {
			// Even story ticks are shot, with the mine_ prefix dropped from the name; e.g. story 3
			// named mine_x at tick 12 gives minefilm_03_x_012.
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
		// The player stays where they are; only the view angles change, every tick, to follow the
		// allay.
		net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
		net.minecraft.world.phys.Vec3 d = miner.position().add(0, 0.3, 0)
				.subtract(eye);
		// Mth.RAD_TO_DEG converts radians to degrees. Minecraft yaw 0 faces +z while atan2
		// measures from +x, hence the -90. Pitch is negated because a positive pitch looks down.
		// The aim point is 0.3 above the allay's feet.
		float yRot = (float) (Mth.atan2(d.z, d.x)
				* Mth.RAD_TO_DEG) - 90.0F;
		float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance())
				* Mth.RAD_TO_DEG);
		player.connection.teleport(player.getX(), player.getY(), player.getZ(),
				yRot, xRot);
		// True while any of the placed ore positions still holds an ore block.
		boolean oresLeft = MINE_FILM_ORES.stream().anyMatch(pos -> Ores.isOre(player.level().getBlockState(pos)));
		// The idle count grows only on ticks with no ore left, no story, an empty job load and
		// nothing gathered; any other tick resets it to 0.
		mineIdle = !oresLeft && story == null && miner.getJobLoad().isEmpty() && !miner.hasGathered()
				? mineIdle + 1 : 0;
		if (t % 200 == 0) {
			AllayFolks.LOGGER.info("allayfolks minefilm: t {} at {}, story {}, ores left {}, load {}, hand {}",
					t, miner.position(), story, oresLeft, miner.getJobLoad(),
					miner.getMainHandItem());
			// At t 200 only, the miner's saved NBT is logged without the Brain and Attributes keys
			// and cut to its first 1500 characters.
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
		// On the way out the player's inventory and the work chest's items are listed in the log,
		// and the test picks go back to -1.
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

	/**
	 * Labels for the ten outfit spots, logged with each; index i matches case i in the switch
	 * statements of outfits.
	 */
	private static final String[] OUTFIT_CASES = {
			"chestplate", "chestplate + helmet", "fisher + chestplate",
			"lumberjack + chestplate + helmet", "miner + chestplate",
			"costume (trader) + chestplate + helmet", "pajamas + chestplate",
			"pajamas + chestplate + helmet", "farmer + dyed leather",
			"farmer + fur chestplate"};

/**
 * Dev-only preview staging: sets up showcase scenes for screenshots and steps
 * through the pages of a preview tour.
 */














	/**
	 * Stages the outfit showcase: ten allays in two rows in front of the player,
	 * each wearing a different outfit and armour combination.
	 */
	private static void outfits(ServerLevel level, ServerPlayer p, Vec3 look) {
		// Pages are outfits, outfits_<id>, or either with _side; e.g. outfits_bee_side gives id
		// bee and a side view, and plain outfits gives basic.
		boolean sideView = page().endsWith("_side");
		String id = page().startsWith("outfits_") ? page().substring("outfits_".length()).replace(
				"_side", "") : "basic";

		if (id.isEmpty()) id = "basic";

		// The entity type is looked up as allayfolks:allay_<id>.
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(
				Identifier.fromNamespaceAndPath("allayfolks", "allay_" + id));

		// Time is set to 18000, night.
		AllayTime.setDayTime(level, 18000L);

		// Negative pitch tilts the view slightly up.
		p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), -6.0F);

		Vec3 side = new Vec3(-look.z, 0.0D, look.x);
		Vec3 eye = p.getEyePosition();
		for (int i = 0; i < OUTFIT_CASES.length; i++) {
			// two rows of five
			int row = i / 5;
			// Columns i % 5 give across -1.1 to 1.1 in steps of 0.55; row 0 floats 0.55 above eye
			// height and row 1 0.25 below, 2.2 blocks ahead.
			double across = (i % 5 - 2) * 0.55D;
			Vec3 at = eye.add(look.scale(2.2D))
					.add(side.scale(across))
					.add(0.0D, row == 0 ? 0.55D : -0.25D, 0.0D);
			// If the type does not produce an AbstractModAllay the whole showcase stops, leaving
			// the allays placed so far.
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
			// Outfit ids per case: 3 for case 2, 2 for case 3, 8 for case 4, 1 for cases 8 and 9,
			// 0 for the rest.
			tag.putInt("Outfit", switch (i) {
				case 2 -> 3;
				case 3 -> 2;
				case 4 -> 8;
				case 8, 9 -> 1;
				default -> 0;
			});
			// Case 5 wears trader dress and cases 6 and 7 sleepwear, matching their labels.
			tag.putBoolean("Trader", i == 5);
			tag.putBoolean("Sleepwear", i == 6 || i == 7);
			EntityNbt.load(allay, tag);

			// Chestplates: netherite for case 3, gold for 4, diamond for 1 and 7, the fur
			// chestplate by id for 9, leather for 8 and iron otherwise.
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

			// Only the leather case is dyed.
			if (i == 8) chest.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3B7A57));

			// falls back to chainmail when the fur chestplate is not installed
			allay.menuSetChestplate(chest.isEmpty() ?
					new ItemStack(Items.CHAINMAIL_CHESTPLATE) : chest);
			// Cases 1, 3, 5 and 7 also get a helmet: iron for case 3, diamond for the others.
			if (i == 1 || i == 3 || i == 5 || i == 7) {
				allay.setItemSlot(EquipmentSlot.HEAD, new ItemStack(i == 3 ?
						Items.IRON_HELMET : Items.DIAMOND_HELMET));
			}

			// face the player, or turn aside in side view
			float facing = p.getYRot() + (sideView ? 120.0F : 180.0F);
			// Yaw, body and head are all set, since without AI nothing turns the body to match.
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

	/**
	 * When true, onLogin ignores logins, so a join does not stage the page again.
	 */
	public static boolean keepWorldOnLogin;

	/**
	 * Set true by onTick each time a page is staged; this class never sets it back.
	 */
	public static volatile boolean opened;

	/**
	 * Stages the job-clothes showcase: one allay per occupation outfit, in two
	 * rows in front of the player, who stands on a barrier high above the ground.
	 */
	private static void jobClothes(ServerLevel level, ServerPlayer p, Vec3 look) {
		// rest is the part after jobclothes_, e.g. bee_side gives id bee and a side view; a bare
		// side or back gives an empty id, which becomes basic.
		String rest = page().startsWith("jobclothes_") ? page().substring(
				"jobclothes_".length()) : "";
		boolean sideView = rest.endsWith("side");
		boolean backView = rest.endsWith("back");
		String id = rest.replace("_side", "").replace("_back", "")
				.replace("side", "").replace("back", "");

		if (id.isEmpty()) id = "basic";

		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(
				Identifier.fromNamespaceAndPath("allayfolks", "allay_" + id));

		// Time is set to noon.
		AllayTime.setDayTime(level, 6000L);

		// a barrier to stand on, high above the terrain
		BlockPos stand = BlockPos.containing(p.getX(), 220.0D, p.getZ());
		// The barrier sits under the stand spot at y 220, holding the player up there while
		// staying invisible in the shot.
		level.setBlockAndUpdate(stand.below(), Blocks.BARRIER.defaultBlockState());
		p.connection.teleport(stand.getX() + 0.5D, stand.getY(), stand.getZ() + 0.5D,
				p.getYRot(), 4.0F);

		// an empty selected slot, so nothing is held in the shot
		p.getInventory().setSelectedSlot(8);
		p.getInventory().setItem(8, ItemStack.EMPTY);

		Vec3 side = new Vec3(-look.z, 0.0D, look.x);
		// Built from the stand block and the eye height rather than the player's current position.
		Vec3 eye = new Vec3(stand.getX() + 0.5D, stand.getY() + p.getEyeHeight(),
				stand.getZ() + 0.5D);
		for (int i = 0; i < JOB_CLOTHES.length; i++) {
			// six in the first row, the rest below
			int row = i < 6 ? 0 : 1;
			// Row 0, allays 0 to 5, spans across -2.5 to 2.5 times 0.62; row 1, allays 6 to 10,
			// spans -2 to 2 times 0.62. Rows sit 0.45 and 1.45 below eye height, 3.4 blocks ahead.
			double across = row == 0 ? (i - 2.5D) * 0.62D : (i - 6 - 2) * 0.62D;
			Vec3 at = eye.add(look.scale(3.4D))
					.add(side.scale(across))
					.add(0.0D, row == 0 ? -0.45D : -1.45D, 0.0D);
			// The showcase stops at the first failed or wrongly typed creation.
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
			// Each allay gets the outfit id at its index in JOB_OUTFITS.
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
		// Ten allay types, one of each kind, in the order they are laid out.
		List<EntityType<? extends AbstractModAllay>> types = List.of(
				ModEntityTypes.ALLAY_BASIC.get(), ModEntityTypes.ALLAY_AXOLOTL.get(),
				ModEntityTypes.ALLAY_BEE.get(), ModEntityTypes.ALLAY_BLAZE.get(),
				ModEntityTypes.ALLAY_ENDER.get(), ModEntityTypes.ALLAY_GOLEM.get(),
				ModEntityTypes.ALLAY_MUSHROOM.get(), ModEntityTypes.ALLAY_SCULK.get(),
				ModEntityTypes.ALLAY_SLIME.get(), ModEntityTypes.ALLAY_UNDEAD.get());

		// turn nearby lava and lava crust into grass
		for (BlockPos spot : BlockPos.betweenClosed(p.blockPosition().offset(-8, -3, -8),
				p.blockPosition().offset(8, 3, 8))) {
			// Within 8 blocks sideways and 3 up or down, lava fluid and lava crust blocks become
			// grass.
			if (level.getFluidState(spot).is(FluidTags.LAVA)
					|| level.getBlockState(spot).is(ModBlocks.LAVA_CRUST.get()))
				level.setBlockAndUpdate(spot, Blocks.GRASS_BLOCK.defaultBlockState());
		}

		// A small upward pitch of 8 degrees.
		p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), -8.0F);
		Vec3 side = new Vec3(-look.z, 0.0D, look.x);
		Vec3 eye = p.getEyePosition();
		for (int i = 0; i < types.size(); i++) {
			// two rows of five
			int row = i / 5;
			// Five per row 0.62 apart, three blocks ahead; row 0 floats 0.55 above eye height and
			// row 1 0.45 below.
			double across = (i % 5 - 2) * 0.62D;
			Vec3 at = eye.add(look.scale(3.0D))
					.add(side.scale(across))
					.add(0.0D, row == 0 ? 0.55D : -0.45D, 0.0D);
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
				// These allays get only the Trader flag and no Owner or stay key, unlike the other
				// showcases.
				tag.putBoolean("Trader", true);
				EntityNbt.load(allay, tag);

				allay.setYHeadRot(p.getYRot() + 180.0F);
			}
		}
	}

	/**
	 * Stages the backpack showcase: four backpack looks placed on the ground in
	 * front of the flying player, the second one open.
	 */
	private static void bagsDown(ServerLevel level, ServerPlayer p, Vec3 look) {
		// Flying and invulnerable, so the player hovers over the bags without falling; the fall
		// distance is cleared too.
		p.getAbilities().mayfly = true;
		p.getAbilities().flying = true;
		p.getAbilities().invulnerable = true;
		p.onUpdateAbilities();
		p.resetFallDistance();
		p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), 30.0F);

		Vec3 side = new Vec3(-look.z, 0.0D, look.x);
		// Bags face the opposite of the player's facing, toward the player.
		Direction facing = Direction.fromYRot(p.getYRot()).getOpposite();
		String[] looks = {"plain", "basic", "bee", "sculk"};

		for (int i = 0; i < looks.length; i++) {
			// Four bags 1.05 blocks apart across -1.575 to 1.575, 2.6 blocks ahead of the player's
			// feet.
			Vec3 at = p.position().add(look.scale(2.6D))
					.add(side.scale((i - 1.5D) * 1.05D));

			// grass under each bag, at the surface of its column
			BlockPos column = BlockPos.containing(at);
			// The backpack goes at the first free height of its column from the MOTION_BLOCKING
			// heightmap, with grass put under it.
			BlockPos spot = new BlockPos(column.getX(), level.getHeight(
					Heightmap.Types.MOTION_BLOCKING, column.getX(), column.getZ()),
					column.getZ());
			level.setBlockAndUpdate(spot.below(), Blocks.GRASS_BLOCK.defaultBlockState());
			level.setBlockAndUpdate(spot, ModBlocks.BACKPACK.get().defaultBlockState()
					.setValue(BackpackBlock.FACING, facing));
			// The bag item is set only when the placed block has a BackpackBlockEntity.
			if (level.getBlockEntity(spot) instanceof BackpackBlockEntity bag) {
				ItemStack stack = new ItemStack(ModItems.ALLAY_BACKPACK.get());
				// The look id goes on the item stack as a data component: plain, basic, bee or
				// sculk in order.
				stack.set(ModDataComponents.BACKPACK_LOOK.get(), looks[i]);

				// the name-tag page names the bags and colours the bee bag's tag
				if ("bagnametag".equals(page())) {
					AllayBackpacks.rename(stack, i == 2
							? "Picnic Bag" : "Bag " + (i + 1));
					AllayBackpacks.setTagColour(stack,
							i == 2 ? "bee" : "");
				}
				bag.setBag(stack);
				// Only the second bag is opened.
				if (i == 1) bag.startOpen();

				// aim the camera at the named bee bag
				if (i == 2 && "bagnametag".equals(page())) {
					// The view turns to the bee bag's centre: yaw from atan2(-x, z), pitch from
					// the negated arcsine of the unit vector's height.
					Vec3 aim = Vec3.atCenterOf(spot).subtract(p.getEyePosition()).normalize();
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
		// The property is read afresh on every call, so every page() check sees the current tour
		// position.
		String page = System.getProperty("allayfolks.preview");
		// In production, or when the property is unset or blank, there is no preview and null is
		// returned.
		if (FMLEnvironment.isProduction() || page == null || page.isBlank()) return null;
		if (!page.startsWith("tour:")) return page;
		// a tour visits its named pages in turn, so one run shoots a whole set
		String[] pages = page.substring("tour:".length()).split("\\+");
		// e.g. tour:traders+helmets gives traders at tourAt 0, helmets at 1, and null from 2 on,
		// which ends the tour.
		return tourAt < pages.length ? pages[tourAt] : null;
	}

	/** Whether this run steps through a whole tour of pages. */
	public static boolean touring() {
		// Same property and production check as page(), but true for a tour even after its pages
		// run out.
		String page = System.getProperty("allayfolks.preview");
		return !FMLEnvironment.isProduction() && page != null && page.startsWith("tour:");
	}

	/** Registers the preview handler on the event bus when a preview page is set. */
	public static void registerIfPreviewing() {
		// The instance is registered only when a page is set, so no preview handler runs
		// otherwise.
		if (page() != null) NeoForge.EVENT_BUS.register(new ScreenPreview());
	}

	@SubscribeEvent
	public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Each login replaces the waiting player and restarts the delay.
		if (!keepWorldOnLogin && event.getEntity() instanceof ServerPlayer serverPlayer) {
			player = serverPlayer;
			ticks = 0;
		}
	}

	@SubscribeEvent
	public void onTick(ServerTickEvent.Post event) {
		// The tickers run every server tick in this order before the staging check; the ones in
		// this class return at once unless their sequence has been armed.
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
		// No player waiting means nothing to stage this tick.
		if (player == null) return;

		// wait a few seconds before staging the page
		if (++ticks < DELAY_TICKS) return;
		ServerPlayer p = player;
		// Clearing player before open() means staging happens once per wait; open() may set it
		// again itself.
		player = null;

		// remember where the camera returns to for each tour page
		if (touring() && tourSpot == null) {
			tourSpot = p.position();
			tourYRot = p.getYRot();
			tourXRot = p.getXRot();
		}

		open(p);
		// opened and tourPageUp are public volatile flags left for readers outside the server
		// tick.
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
		// Both flags are cleared and tourAt advanced before page() is read, so page() now returns
		// the next tour entry.
		tourPageUp = false;
		tourShotTaken = false;
		tourAt++;
		if (page() == null) {
			AllayFolks.LOGGER.info("allayfolks preview: tour done");
			tourDone = true;
			return;
		}

		// The tour works on the first player in the list.
		ServerPlayer p = server.getPlayerList().getPlayers().get(0);

		// A dead player is respawned first, and the respawned player object is used from then on.
		if (p.isDeadOrDying())
			p = server.getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
		// Menus, riding, flight and the off-hand item are cleared so the next page starts from a
		// plain state.
		p.closeContainer();
		p.stopRiding();
		p.getAbilities().flying = false;
		p.onUpdateAbilities();
		p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);

		// Returns to the spot captured when the first tour page was staged.
		if (tourSpot != null)
			p.connection.teleport(tourSpot.x, tourSpot.y, tourSpot.z, tourYRot, tourXRot);
		p.resetFallDistance();

		// clear the previous page's state
		walker = null;
		knockDoor = null;
		knockChest = null;
		insideViewer = null;
		// A static flag on the lantern renderer, set by the lantern_inside page, is reset too;
		// block animations and the static films are not touched here and run to their own end.
		AllayLanternRenderer.doorsHeldOpen = false;
		AllayFolks.LOGGER.info("allayfolks preview: page {}", page());
		player = p;
		// Starting at 20 shortens the wait before the next page to 40 ticks.
		ticks = 20;
	}



    /**
     * Stages the current page for the given player. Apart from the check and playground pages
     * handled first, each page resets the time and clears earlier preview entities, then places a
     * default owned allay and a chest and either discards them for a dedicated scene or uses them
     * directly; pages that match nothing open the allay's menu.
     */
    private void open(ServerPlayer who) {
        // Pages owned by CameraLanCheck are left to it entirely.
        if (CameraLanCheck.isPage(page())) return;
        if ("cropcheck".equals(page())) {
            // Difficulty is forced to peaceful before the crop check starts.
            who.level().getServer().setDifficulty(Difficulty.PEACEFUL, true);
            JobPlayground.startCropCheck(who);
            return;
        }
        if ("playground_crops".equals(page())) {
            // the playground is only built once per player
            if (!who.getPersistentData().getBooleanOr("AllayfolksPlayground", false)) {
                who.getPersistentData().putBoolean("AllayfolksPlayground", true);
                who.level().getServer().setDifficulty(Difficulty.PEACEFUL, true);
                JobPlayground.buildAtModCrops(who);
            }
            return;
        }
        if ("fluteground".equals(page())) {
            if (!who.getPersistentData().getBooleanOr("AllayfolksPlayground", false)) {
                who.getPersistentData().putBoolean("AllayfolksPlayground", true);
                FluteGround.build(who);
            }
            return;
        }
        if ("newstuff".equals(page())) {
            if (!who.getPersistentData().getBooleanOr("AllayfolksPlayground", false)) {
                who.getPersistentData().putBoolean("AllayfolksPlayground", true);
                NewStuffPlayground.build(who);
            }
            return;
        }
        if ("playground".equals(page())) {
            if (!who.getPersistentData().getBooleanOr("AllayfolksPlayground", false)) {
                who.getPersistentData().putBoolean("AllayfolksPlayground", true);
                who.level().getServer().setDifficulty(Difficulty.PEACEFUL, true);
                JobPlayground.build(who);
            }
            return;
        }
        // This page does not return here: after peaceful and a respawn when needed, it continues
        // into the default path below.
        if ("jobsettings_check".equals(page())) {
            who.level().getServer().setDifficulty(Difficulty.PEACEFUL, true);
            if (who.isDeadOrDying())
                who = who.level().getServer().getPlayerList().respawn(who, false,
                        Entity.RemovalReason.KILLED);
        }
        ServerLevel level = who.level();
        // Every page from here on is staged at noon.
        AllayTime.setDayTime(level, 6_000L);
        // clear out whatever an earlier preview left behind
        List<Entity> old = new ArrayList<>();
        // Tagged entities are collected first and discarded after the loop, so the level's entity
        // list is not changed while it is being iterated.
        for (Entity entity : level.getAllEntities()) {
            if (entity.entityTags().contains("allayfolks_preview")) old.add(entity);
        }
        for (Entity entity : old) {
            // Allays are also taken out of the server's roster so old entries do not linger on
            // roster pages.
            if (entity instanceof AbstractModAllay oldAllay) AllayRoster.get(level.getServer()).remove(oldAllay);
            entity.discard();
        }
        if ("losttour".equals(page()) || "lostback".equals(page())) {
            LostTour.start(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // look is the horizontal look direction, normalised; at is 2.5 blocks ahead and one up.
        Vec3 look = who.getLookAngle().multiply(1, 0, 1).normalize();
        Vec3 at = who.position().add(look.scale(2.5)).add(0, 1, 0);
        // The chest stands 1.5 blocks ahead and one block to the side given by (look.z, 0,
        // -look.x); e.g. look (0, 0, 1) puts it one block toward +x.
        BlockPos chest = BlockPos.containing(who.position().add(look.scale(1.5)).add(look.z, 0, -look.x));
        level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        // This default allay and chest serve the menu and job pages; the scene pages below discard
        // them before building their own.
        AbstractModAllay allay = ModEntityTypes.ALLAY_BASIC.get()
                .create(level, null, BlockPos.containing(at), EntitySpawnReason.COMMAND, false, false);
        if (allay == null) return;
        allay.snapTo(at.x, at.y, at.z, who.getYRot() + 180, 0);
        allay.addTag("allayfolks_preview");
        allay.skipSpawnAnimation();
        level.addFreshEntity(allay);
        CompoundTag tag = EntityNbt.saveWithoutId(allay);
        tag.store("Owner", UUIDUtil.CODEC, who.getUUID());
        tag.putBoolean("OrderedToStay", true);
        EntityNbt.load(allay, tag);
        if ("chefbook".equals(page())) {
            // The chef book is opened on the client by sending the allay's entity id.
            PacketDistributor.sendToPlayer(who, new ChefOrders.OpenBook(allay.getId()));
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("bagwindow".equals(page()) || "bagicons".equals(page()) || "baghand".equals(page())
                || "baglooks".equals(page()) || "baglocked".equals(page())
                || "bagnamed".equals(page()) || "bagnamehover".equals(page())
                || "bagtagpick".equals(page())) {
            // A dead player is respawned and also stored as the waiting player.
            if (who.isDeadOrDying()) {
                who = who.level().getServer().getPlayerList().respawn(who, false, Entity.RemovalReason.KILLED);
                player = who;
            }
            who.setHealth(who.getMaxHealth());
            who.getAbilities().mayfly = true;
            who.getAbilities().flying = true;
            who.getAbilities().invulnerable = true;
            who.onUpdateAbilities();
            who.resetFallDistance();
            // Unlock records for this player are cleared, then basic is marked tamed and pet
            // counts of 20 cats and 7 foxes are added through the allay.
            AllayUnlocks unlocks = AllayUnlocks.get(who.level().getServer());
            unlocks.clearForTests(who.getUUID());
            unlocks.tamed(who.getUUID(), "basic");
            AllayUnlocks.count(allay, AllayUnlocks.petted("cat"), 20);
            AllayUnlocks.count(allay, AllayUnlocks.petted("fox"), 7);
            // The inventory is emptied, a backpack is put in the chest slot and its contents set:
            // 13 slots, with empty stacks keeping the listed items in place.
            who.getInventory().clearContent();
            ItemStack bag = new ItemStack(ModItems.ALLAY_BACKPACK.get());
            who.setItemSlot(EquipmentSlot.CHEST, bag);
            bag.set(DataComponents.CONTAINER,
                    ItemContainerContents.fromItems(List.of(new ItemStack(Items.BREAD, 12),
                            new ItemStack(Items.TORCH, 48), new ItemStack(Items.IRON_PICKAXE), ItemStack.EMPTY,
                            new ItemStack(Items.AMETHYST_SHARD, 5), ItemStack.EMPTY, ItemStack.EMPTY,
                            new ItemStack(Items.MAP), ItemStack.EMPTY, ItemStack.EMPTY,
                            new ItemStack(Items.OAK_LOG, 32), ItemStack.EMPTY, new ItemStack(Items.COOKIE, 9))));
            // A few loose items plus fixed slots 12 and 20 give the inventory screen something to
            // show.
            who.getInventory().add(new ItemStack(Items.DIAMOND_SWORD));
            who.getInventory().add(new ItemStack(Items.COBBLESTONE, 64));
            who.getInventory().add(new ItemStack(Items.APPLE, 6));
            who.getInventory().setItem(12, new ItemStack(Items.COMPASS));
            who.getInventory().setItem(20, new ItemStack(Items.SWEET_BERRIES, 20));
            if ("bagicons".equals(page()) || "baghand".equals(page())) {
                String[] looks = { "plain", "basic", "bee", "mushroom", "sculk", "slime", "blaze", "spirit",
                        "onesie_cat", "onesie_fox", "onesie_sheep", "undead" };
                for (int i = 0; i < looks.length; i++) {
                    ItemStack icon = new ItemStack(ModItems.ALLAY_BACKPACK.get());
                    // Icons go to slots 3 to 8 for i 0 to 5 and to slots 27 to 32 for i 6 to 11.
                    icon.set(ModDataComponents.BACKPACK_LOOK.get(), looks[i]);
                    // the first six go on the hotbar, the rest into the lower inventory rows
                    who.getInventory().setItem(i < 6 ? 3 + i : 21 + i, icon);
                }
            }
            if ("baghand".equals(page())) {
                who.getInventory().setSelectedSlot(4);
                // The held-slot packet is sent alongside the server-side selection so the client
                // shows slot 4 held.
                who.connection.send(new ClientboundSetHeldSlotPacket(4));
                AllayFolks.LOGGER.info("allayfolks preview: screen open");
                return;
            }
            // The bag is locked to this player only on baglocked; null removes any lock.
            AllayBackpacks.setLock(bag, "baglocked".equals(page()) ? who.getUUID() : null);
            if ("bagnamed".equals(page()) || "bagnamehover".equals(page()) || "bagtagpick".equals(page())) {
                AllayBackpacks.rename(bag, "Picnic Bag");
            }
            AllayBackpacks.setTagColour(bag, "bagnamehover".equals(page()) ? "bee" : "");
            // The bag screen opens for the backpack worn in the chest slot.
            AllayBackpacks.open(who, bag);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // String.valueOf turns a null page into the text null, so this check cannot throw.
        if (String.valueOf(page()).startsWith("skills")) {
            allay.discard();
            level.removeBlock(chest, false);
            // skills_honey passes 10 to SkillTour.start, every other skills page -1.
            SkillTour.start(who, "skills_honey".equals(page()) ? 10 : -1);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("animfilm".equals(page()) || "lifefilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            AnimationLine.film(who, "lifefilm".equals(page()));
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("animline".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            AnimationLine.start(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // Prefix checks such as scenes, jobclothes, outfits, undeads and helmets also take
        // suffixed pages like undeads_armor; the order of the checks decides which one wins.
        if (page().startsWith("scenes")) {
            allay.discard();
            level.removeBlock(chest, false);
            SceneTour.start(who, page());
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("recipe_icons".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            return;
        }
        if ("bagdown".equals(page()) || "bagnametag".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            bagsDown(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("traders".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            traders(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (page().startsWith("jobclothes")) {
            allay.discard();
            level.removeBlock(chest, false);
            jobClothes(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (page().startsWith("outfits")) {
            allay.discard();
            level.removeBlock(chest, false);
            outfits(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (page().startsWith("undeads")) {
            allay.discard();
            level.removeBlock(chest, false);
            undeads(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("armmoves".equals(page()) || "armloop".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            armMoves(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("minefilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            mineFilm(level, who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("chopfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            chopFilm(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("fishfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            fishFilm(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("ranchfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            ranchFilm(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("smeltfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            smeltFilm(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // farmscenes and megascenes are both handled by farmScenes.
        if (sceneFilm()) {
            allay.discard();
            level.removeBlock(chest, false);
            farmScenes(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("farmfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            farmFilm(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("bagfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            BagFilm.start(level, who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("bagline".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            BagFilm.line(level, who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("bagtry".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            BagFilm.tryOut(level, who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("petting".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            PettingFilm.start(level, who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("toretoise".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            toretoises(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("builderfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            BuilderFilm.start(level, who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (page().startsWith("building_")) {
            allay.discard();
            level.removeBlock(chest, false);
            // The text after building_ goes to building, which splits off any view suffix.
            building(level, who, look, page().substring("building_".length()));
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("tag_colours".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            tagColours(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (page().startsWith("helmets")) {
            allay.discard();
            level.removeBlock(chest, false);
            helmets(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // miner and any miner_ page give the default allay a pickaxe; other pages give an iron
        // axe.
        boolean miner = "miner".equals(page()) || page().startsWith("miner_");
        if ("miner_ores".equals(page())) {
            // miner_ores sets four ore tags in the miner settings before the menu opens.
            MinerSettings ores = allay.getJob(MinerJob.class).settings();
            ores.set("c:ores/coal", 1);
            ores.set("c:ores/quartz", 1);
            ores.set("c:ores/diamond", 2);
            ores.set("c:ores/gold", 2);
        }
        // the cookbook is looked up by id, so the page works without that mod's classes
        allay.setItemInHand(InteractionHand.MAIN_HAND,
                "chefheld".equals(page())
                        ? new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("jordyscookbook:cookbook")))
                        : new ItemStack(miner ? Items.IRON_PICKAXE : Items.IRON_AXE));

        if ("chefheld".equals(page())) {
            // With no AI the allay keeps holding the cookbook still for the shot.
            allay.setNoAi(true);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }

        // Pages from here use the placed chest as the allay's work chest.
        allay.setWorkChest(chest);
        if (page().startsWith("builder_")) {
            allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            who.setGameMode(GameType.SURVIVAL);
            who.getAbilities().mayfly = true;
            who.getAbilities().invulnerable = true;
            // Water breathing with duration -1 lasts indefinitely, with its particles hidden.
            who.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, -1, 0, false, false));
            who.setHealth(who.getMaxHealth());
            who.onUpdateAbilities();
            if ("builder_file".equals(page())) {
                // builder_file writes the sample tower from BuilderGameTests as a compressed NBT
                // file under the server's schematics folder; a failure is only logged.
                try {
                    Path folder = who.level().getServer().getServerDirectory()
                            .resolve("schematics");
                    Files.createDirectories(folder);
                    NbtIo.writeCompressed(BuilderGameTests.litematic(),
                            folder.resolve("preview_tower.litematic"));
                } catch (IOException e) {
                    AllayFolks.LOGGER.warn("allayfolks preview: can't write the sample schematic: {}",
                            e.getMessage());
                }
            }
            who.getInventory().add(new ItemStack(Items.CHERRY_PLANKS, 40));
            who.getInventory().add(new ItemStack(Items.COBBLESTONE, 64));
            allay.chooseJob("builder", who);
            BuilderJob builder = allay.getJob(BuilderJob.class);
            // The builder job picks its blueprint by a template id string; needs lists what the
            // build still lacks.
            builder.pick(level, "t:allayfolks:bellflower_cherry");
            List<BuilderJob.Need> needs = builder.needs(level);
            // every other need goes into the work chest, some of them only half
            if (level.getBlockEntity(chest) instanceof Container container) {
                // Every other need, from index 0, fills the chest from slot 0: indices 0, 4, 8 get
                // the full count and 2, 6, 10 half, at least one, capped at the item's stack size;
                // e.g. a need of 30 at index 2 gives 15.
                for (int i = 0; i < needs.size() && i < container.getContainerSize(); i += 2) {
                    BuilderJob.Need n = needs.get(i);
                    container.setItem(i / 2, new ItemStack(n.item(), Math.min(n.item().getDefaultMaxStackSize(),
                            i % 4 == 0 ? n.need() : Math.max(1, n.need() / 2))));
                }
            }
            boolean stores = "builder_stores".equals(page());
            // The track pages place the build 12 blocks ahead and freeze the allay; the player
            // goes 6 blocks back, or 44 on builder_stores, and three blocks up.
            if ("builder_track".equals(page()) || "builder_list_track".equals(page()) || stores) {
                Vec3 flat = who.getLookAngle().multiply(1, 0, 1).normalize();
                Vec3 ahead = who.position().add(flat.scale(12));
                builder.place(level, new Placement(BlockPos.containing(ahead).below(), Rotation.NONE, Mirror.NONE,
                        level.dimension()));
                allay.setNoAi(true);
                double lane = stores ? 44 : 6;
                Vec3 back = who.position().subtract(flat.scale(lane));
                double y = who.getY() + 3;
                if (stores) {
                    // Main inventory slots 9 to 35 are emptied, leaving the hotbar.
                    for (int slot = 9; slot < 36; slot++)
                        who.getInventory().setItem(slot, ItemStack.EMPTY);
                    // the needs the work chest didn't get are spread over three chests on the way
                    List<Item> missing = new ArrayList<>();
                    // missing gets the needs at odd indices, the ones the work chest skipped.
                    for (int i = 1; i < needs.size(); i += 2)
                        missing.add(needs.get(i).item());
                    // Chest spots: 3 ahead and 2 to one side of back, 4 ahead and 2 to the other
                    // side, and 9 ahead on the line.
                    BlockPos[] spots = {
                            BlockPos.containing(back.add(flat.scale(3)).add(new Vec3(-flat.z, 0, flat.x).scale(-2))),
                            BlockPos.containing(back.add(flat.scale(4)).add(new Vec3(-flat.z, 0, flat.x).scale(2))),
                            BlockPos.containing(back.add(flat.scale(9)))
                    };
                    for (int s = 0; s < spots.length; s++) {
                        // Each spot is raised to the surface from the MOTION_BLOCKING_NO_LEAVES
                        // heightmap.
                        BlockPos spot = level.getHeightmapPos(
                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spots[s]);
                        // take away the chests an earlier run stacked here
                        while (level.getBlockState(spot.below()).is(Blocks.CHEST)) {
                            // Walks down through chests stacked by earlier runs, emptying each
                            // before removing it, so the new chest lands on the ground.
                            spot = spot.below();
                            if (level.getBlockEntity(spot) instanceof Container lastRun)
                                lastRun.clearContent();
                            level.removeBlock(spot, false);
                        }
                        // Chests face back toward the player's lane, the horizontal direction
                        // nearest to -flat.
                        level.setBlockAndUpdate(spot, Blocks.CHEST.defaultBlockState()
                                .setValue(ChestBlock.FACING, Direction.getApproximateNearest(-flat.x, 0, -flat.z)));
                        if (level.getBlockEntity(spot) instanceof Container crate) {
                            // The first chest gets missing items 0 and 1, the second 2 and 3, and
                            // the third starts at 2 and runs to the end; e.g. five missing items
                            // give 0, 1 then 2, 3 then 2, 3, 4. Each chest's last slot gets ten
                            // cobblestone.
                            int from = s == 2 ? 2 : s * 2;
                            int to = s == 2 ? missing.size() : from + 2;
                            for (int i = from, slot = 0; i < to && i < missing.size()
                                    && slot < crate.getContainerSize(); i++, slot++)
                                crate.setItem(slot, new ItemStack(missing.get(i)));
                            crate.setItem(crate.getContainerSize() - 1, new ItemStack(Items.COBBLESTONE, 10));
                        }
                        // y ends two above the highest chest spot.
                        y = s == 0 ? spot.getY() + 2 : Math.max(y, spot.getY() + 2);
                    }
                    Vec3 by = back.add(new Vec3(-flat.z, 0, flat.x).scale(3)).add(flat.scale(2));
                    // The allay is put 3 to the side and 2 ahead of the player's spot at that
                    // height.
                    allay.snapTo(by.x, y, by.z, allay.getYRot(), 0);
                }
                // Pitch is -22 on the track pages and -22 + 40 = 18 on builder_stores.
                who.connection.teleport(back.x, y, back.z,
                        who.getYRot(), -22 + (stores ? 40 : 0));
                who.getAbilities().flying = true;
                who.onUpdateAbilities();
            }
            // Crate pages place the build, freeze the main allay, and add four named helper allays
            // behind the player that share its home and take builder jobs.
            if (page().startsWith("builder_crate_")) {
                Vec3 flat = who.getLookAngle().multiply(1, 0, 1).normalize();
                builder.place(level, new Placement(BlockPos.containing(who.position().add(flat.scale(12))).below(),
                        Rotation.NONE, Mirror.NONE, level.dimension()));
                allay.setNoAi(true);
                BuilderCrateBlockEntity crate = builder.crateIn(level);
                CompoundTag mainSave = EntityNbt.saveWithoutId(allay);
                String[] names = { "Bramble", "Pip", "Maple", "Sorrel" };
                List<EntityType<? extends AbstractModAllay>> types = List.of(
                        ModEntityTypes.ALLAY_MUSHROOM.get(), ModEntityTypes.ALLAY_SLIME.get(),
                        ModEntityTypes.ALLAY_UNDEAD.get(), ModEntityTypes.ALLAY_AXOLOTL.get());
                for (int i = 0; i < names.length; i++) {
                    // Helpers stand 4 blocks behind the player, 1.5 apart along +x and one up.
                    Vec3 spot = who.position().add(flat.scale(-4)).add(i * 1.5, 1, 0);
                    AbstractModAllay other = types.get(i).create(level, null,
                            BlockPos.containing(spot), EntitySpawnReason.COMMAND, false, false);
                    if (other == null) continue;
                    other.snapTo(spot.x, spot.y, spot.z, 0, 0);
                    other.addTag("allayfolks_preview");
                    other.skipSpawnAnimation();
                    other.setNoAi(true);
                    level.addFreshEntity(other);
                    CompoundTag saved = EntityNbt.saveWithoutId(other);
                    saved.store("Owner", UUIDUtil.CODEC, who.getUUID());
                    saved.putBoolean("OrderedToStay", true);
                    // the helpers share the main allay's home
                    for (String key : new String[] { "HomePos", "HomeDimension", "HomeKind" })
                        if (mainSave.contains(key))
                            saved.put(key, mainSave.get(key).copy());
                    // The home keys are copied from the main allay's tag before loading, and only
                    // those present there.
                    EntityNbt.load(other, saved);
                    other.setCustomName(Component.literal(names[i]));
                    other.setWorkChest(chest);
                    other.chooseJob("builder", who);
                    BuilderJob job = other.getJob(BuilderJob.class);
                    // The second helper picks and places its own cottage 14 behind; the third
                    // helps the main allay unless the page ends in _take; the fourth is kept
                    // within radius 2.
                    if (i == 1) {
                        job.pick(level, "t:allayfolks:bellflower_cherry");
                        Placement.Check own = job.place(level,
                                new Placement(BlockPos.containing(who.position().add(flat.scale(-14))).below(),
                                        Rotation.NONE, Mirror.NONE, level.dimension()));
                        AllayFolks.LOGGER.info("allayfolks preview: Pip's own cottage {}", own);
                    } else if (i == 2 && !page().endsWith("_take")) {
                        AllayFolks.LOGGER.info("allayfolks preview: Maple helps {}",
                                job.helpWith(level, allay));
                    } else if (i == 3) {
                        job.keepToRadiusForTests(2);
                    }
                }
                // On _take pages the crate gets twelve cherry planks and the blueprint name and
                // variant in its header, and the main build is unplaced.
                if (crate != null && page().endsWith("_take")) {
                    crate.insert(new ItemStack(Items.CHERRY_PLANKS, 12));
                    Blueprint loaded = builder.blueprint(level);
                    crate.setHeader(loaded == null ? "" : loaded.name(), allay.getVariantId());
                    builder.unplace();
                }
                if (crate != null) {
                    // The player is moved 2.5 blocks from the crate toward their current position,
                    // at the crate's height, and the crate menu opens.
                    Vec3 crateAt = Vec3.atBottomCenterOf(crate.getBlockPos());
                    Vec3 crateBy = crateAt
                            .add(who.position().subtract(crateAt).multiply(1, 0, 1).normalize().scale(2.5));
                    who.connection.teleport(crateBy.x, crateAt.y, crateBy.z, who.getYRot(), who.getXRot());
                    who.openMenu(crate);
                }
                AllayFolks.LOGGER.info("allayfolks preview: screen open {}", crate != null);
                return;
            }
            // builder_place only lifts the player six up, flying, looking 35 degrees down; this
            // and the other builder pages except the crate ones then fall through to the default
            // menu below.
            if ("builder_place".equals(page())) {
                who.connection.teleport(who.getX(), who.getY() + 6, who.getZ(), who.getYRot(), 35);
                who.getAbilities().flying = true;
                who.onUpdateAbilities();
            }
        }
        if (page().startsWith("settings_")) {
            // e.g. settings_farmer_tab and settings_farmer_area both give farmer; _copy is
            // stripped too.
            String job = page().substring("settings_".length()).replace("_tab", "")
                    .replace("_area", "").replace("_copy", "");
            if (page().endsWith("_copy")) {
                String[] names = { "Bramble", "Pip", "Maple", "Sorrel" };
                List<EntityType<? extends AbstractModAllay>> types = List.of(
                        ModEntityTypes.ALLAY_MUSHROOM.get(), ModEntityTypes.ALLAY_SLIME.get(),
                        ModEntityTypes.ALLAY_UNDEAD.get(), ModEntityTypes.ALLAY_AXOLOTL.get());
                for (int i = 0; i < names.length; i++) {
                    // Helpers stand 6 blocks back along the full look vector, so a tilted look
                    // also moves them up or down.
                    Vec3 spot = who.position().add(who.getLookAngle().scale(-6)).add(i * 1.5, 1, 0);
                    AbstractModAllay other = types.get(i).create(level, null,
                            BlockPos.containing(spot), EntitySpawnReason.COMMAND, false, false);
                    if (other == null) continue;
                    other.snapTo(spot.x, spot.y, spot.z, 0, 0);
                    other.addTag("allayfolks_preview");
                    other.skipSpawnAnimation();
                    other.setNoAi(true);
                    level.addFreshEntity(other);
                    CompoundTag saved = EntityNbt.saveWithoutId(other);
                    saved.store("Owner", UUIDUtil.CODEC, who.getUUID());
                    saved.putBoolean("OrderedToStay", true);
                    EntityNbt.load(other, saved);
                    other.setCustomName(Component.literal(names[i]));
                    other.chooseJob(job, who);
                    // each helper turns off one more entry than the one before it
                    JobSettings mine = JobSettings.ofChosen(other);
                    if (mine != null) {
                        // Helper i turns off i + 1 entries at index r * 2 modulo the entry count;
                        // e.g. with five entries helper 0 turns off 0, helper 1 entries 0 and 2,
                        // helper 3 entries 0, 2, 4 and 1.
                        for (int r = 0; r < i + 1 && r < mine.entries().size(); r++)
                            mine.set(mine.entries().get(r * 2 % Math.max(1, mine.entries().size())).key(),
                                    mine.offValue());
                    }
                    // The last helper's job is cleared after its settings were changed, and every
                    // helper is pushed to the roster.
                    if (i == names.length - 1) other.chooseJob(null, who);
                    AllayRoster.get(level.getServer()).update(other, "world");
                }
            }
            allay.chooseJob(job, who);
            // The work tool follows the job; collector gets an air stack, which is empty, and
            // unknown jobs get an iron axe.
            allay.setWorkTool(new ItemStack(switch (job) {
                case "farmer" -> Items.IRON_HOE;
                case "shepherd" -> Items.SHEARS;
                case "rancher" -> Items.LEAD;
                case "fisher" -> Items.FISHING_ROD;
                case "smelter" -> Items.FLINT_AND_STEEL;
                case "beekeeper" -> Items.GLASS_BOTTLE;
                case "gardener" -> Items.BUCKET;
                case "collector" -> Items.AIR;
                default -> Items.IRON_AXE;
            }));
            JobSettings settings = JobSettings.ofChosen(allay);
            if (settings != null) {
                // rows are "key=value"
                List<String> rows = switch (job) {
                    case "farmer" -> List.of("minecraft:carrots=1", "#keep_seeds=1");
                    case "shepherd" -> List.of("black=1", "red=1");
                    case "rancher" -> List.of("minecraft:pig=0", "minecraft:cow=16", "#cull=1");
                    case "fisher" -> List.of("junk=1");
                    case "smelter" -> List.of("minecraft:raw_gold=1", "minecraft:potato=1");
                    case "beekeeper" -> List.of("comb=1");
                    case "gardener" -> List.of("flowers=1", "mushrooms=1");
                    case "collector" -> List.of("minecraft:dirt=1", "minecraft:cobblestone=1");
                    default -> List.of("minecraft:birch=1", "#replant=1");
                };
                // Each row is split at its first = into a settings key and an integer value.
                for (String row : rows)
                    settings.set(row.substring(0, row.indexOf('=')),
                            Integer.parseInt(row.substring(row.indexOf('=') + 1)));
            }
        }
        // carrier: lantern in hand and carrying started for the player before the menu opens
        // below.
        if ("carrier".equals(page())) {
            allay.chooseJob("carrier", who);
            allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LANTERN));
            allay.menuStartCarrying(who);
        }
        if ("porter".equals(page())) {
            allay.chooseJob("porter", who);
            allay.setWorkTool(new ItemStack(Items.CHEST));
        }
        // Cartographer and explore pages give a spyglass and four experience levels; explore pages
        // send the destination list and stop there.
        if ("cartographer".equals(page()) || page().startsWith("explore")) {
            allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SPYGLASS));
            allay.chooseJob("cartographer", who);
            who.setExperienceLevels(4);
            if (page().startsWith("explore")) {
                CartographerPayloads.sendDestinations(who, allay);
                AllayFolks.LOGGER.info("allayfolks preview: screen open");
                return;
            }
        }
        // Every page that reaches this point gives the allay's backpack a pickaxe, bread and
        // torches.
        allay.getBackpack().addItem(new ItemStack(Items.IRON_PICKAXE));
        allay.getBackpack().addItem(new ItemStack(Items.BREAD, 12));
        allay.getBackpack().addItem(new ItemStack(Items.TORCH, 32));
        // puff: the allay follows as a companion with 14 cloud puffs, and the player stands on a 3
        // by 3 cloud pad three blocks up.
        if ("puff".equals(page())) {
            CompoundTag puff = EntityNbt.saveWithoutId(allay);
            puff.putBoolean("OrderedToStay", false);
            puff.putInt("CloudPuff", 14);
            EntityNbt.load(allay, puff);
            AllayCompanions.claim(who, allay);
            BlockPos pad = who.blockPosition().above(3);
            for (BlockPos c : BlockPos.betweenClosed(pad.offset(-1, 0, -1), pad.offset(1, 0, 1)))
                if (level.isEmptyBlock(c)) level.setBlock(c, CloudBlock.joined(level, c,
                        ModBlocks.CLOUD.get().defaultBlockState()), Block.UPDATE_CLIENTS);
            who.connection.teleport(who.getX(), pad.getY() + 1, who.getZ(), who.getYRot(), 20);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // Builds a walled lane of lanterns, one per allay kind with that kind living in it plus an
        // empty one, and sets up the inside viewer to visit each in turn.
        if ("lantern_inside".equals(page()) || "lantern_peek".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            ServerPlayer viewer = who.isDeadOrDying()
                    ? level.getServer().getPlayerList().respawn(who, false, Entity.RemovalReason.KILLED) : who;
            viewer.stopRiding();
            ServerLevel kept = viewer.level();
            BlockPos ground = kept.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, viewer.blockPosition());
            Direction toward = viewer.getDirection();
            Direction step = toward.getClockWise();
            // gate is two blocks ahead of the ground under the viewer; the lane runs from there 23
            // blocks to the right.
            BlockPos gate = ground.relative(toward, 2);
            // Air from two blocks back and left of the ground spot to one beyond the gate, 23 to
            // the right and five up.
            for (BlockPos clearing : BlockPos.betweenClosed(
                    ground.relative(step, -2).relative(toward, -2),
                    gate.relative(toward).relative(step, 23).above(5)))
                kept.setBlockAndUpdate(clearing, Blocks.AIR.defaultBlockState());
            for (BlockPos floor : BlockPos.betweenClosed(
                    ground.relative(step, -2).relative(toward, -2).below(),
                    gate.relative(toward).relative(step, 23).below()))
                kept.setBlockAndUpdate(floor, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            // Allays within 30 blocks are removed, untagged ones included.
            for (Entity clutter : kept.getEntitiesOfClass(Entity.class,
                    new AABB(ground).inflate(30), e -> e instanceof AbstractModAllay))
                clutter.discard();
            // A 26-wide, four-high mossy wall stands one block past the gate.
            for (BlockPos wall : BlockPos.betweenClosed(gate.relative(toward).relative(step, -2),
                    gate.relative(toward).relative(step, 23).above(3)))
                kept.setBlockAndUpdate(wall, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            BlockState lantern = ModBlocks.ALLAY_LANTERN.get().defaultBlockState()
                    .setValue(AllayLanternBlock.FACING, toward.getOpposite());
            List<EntityType<? extends AbstractModAllay>> types = List.of(
                    ModEntityTypes.ALLAY_BASIC.get(),
                    ModEntityTypes.ALLAY_AXOLOTL.get(),
                    ModEntityTypes.ALLAY_BEE.get(),
                    ModEntityTypes.ALLAY_BLAZE.get(),
                    ModEntityTypes.ALLAY_ENDER.get(),
                    ModEntityTypes.ALLAY_GOLEM.get(),
                    ModEntityTypes.ALLAY_MUSHROOM.get(),
                    ModEntityTypes.ALLAY_SCULK.get(),
                    ModEntityTypes.ALLAY_SLIME.get(),
                    ModEntityTypes.ALLAY_UNDEAD.get());
            insideSpots.clear();
            insideLanterns.clear();
            // one lantern per variant along the wall, plus a last, empty one
            for (int i = 0; i <= types.size(); i++) {
                // Lantern i sits one up, 2i blocks along the lane on a spruce plank; eleven
                // lanterns for ten kinds.
                BlockPos gap = gate.relative(step, 2 * i).above();
                kept.setBlockAndUpdate(gap.below(), Blocks.SPRUCE_PLANKS.defaultBlockState());
                if (i < types.size()) knockHome(kept, viewer, gap, lantern, types.get(i));
                else kept.setBlockAndUpdate(gap, lantern);
                insideLanterns.add(gap.immutable());
                boolean peek = "lantern_peek".equals(page());
                // The inside view stands 1.4 blocks in front of the lantern; the peek view 1.1 in
                // front and 1 to the side. The spot's height is the ground level.
                Vec3 eye = Vec3.atBottomCenterOf(gap).relative(toward.getOpposite(), peek ? 1.1 : 1.4)
                        .relative(step, peek ? 1.0 : 0.0);
                insideSpots.add(new Vec3(eye.x, ground.getY(), eye.z));
            }
            insideViewer = viewer;
            insideWay = toward;
            insideTicks = -200;
            insideKnocks = "lantern_peek".equals(page());
            // Doors are held open for the inside page, and knocks run only for the peek page.
            AllayLanternRenderer.doorsHeldOpen = !insideKnocks;
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // Builds a small walled nook with kindled lanterns on a wall, the floor and hanging from a
        // vine, three of them with residents, and starts the knock cycle on two of them.
        if ("lantern".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            ServerPlayer viewer = who.isDeadOrDying()
                    ? level.getServer().getPlayerList().respawn(who, false, Entity.RemovalReason.KILLED) : who;
            viewer.stopRiding();
            ServerLevel kept = viewer.level();
            BlockPos terrainGround = kept.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, viewer.blockPosition());
            // The viewer first drops to the heightmap ground; the gate is three blocks ahead of
            // that spot.
            viewer.connection.teleport(terrainGround.getX() + 0.5, terrainGround.getY(),
                    terrainGround.getZ() + 0.5, viewer.getYRot(), 0);
            viewer.resetFallDistance();
            Direction toward = viewer.getDirection();
            Direction step = toward.getClockWise();
            BlockPos gate = viewer.blockPosition().relative(toward, 3);
            for (BlockPos clearing : BlockPos.betweenClosed(
                    viewer.blockPosition().relative(step, -4),
                    gate.relative(toward).relative(step, 4).above(5)))
                kept.setBlockAndUpdate(clearing, Blocks.AIR.defaultBlockState());
            for (Entity clutter : kept.getEntitiesOfClass(Entity.class,
                    new AABB(viewer.blockPosition()).inflate(12), e -> e instanceof AbstractModAllay))
                clutter.discard();
            for (BlockPos wall : BlockPos.betweenClosed(gate.relative(toward).relative(step, -3),
                    gate.relative(toward).relative(step, 3).above(3)))
                kept.setBlockAndUpdate(wall, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            for (BlockPos roof : BlockPos.betweenClosed(gate.relative(step, 1).above(3),
                    gate.relative(step, 3).above(3)))
                kept.setBlockAndUpdate(roof, Blocks.SPRUCE_PLANKS.defaultBlockState());
            BlockState lanterns = ModBlocks.ALLAY_LANTERN.get().defaultBlockState()
                    .setValue(AllayLanternBlock.FACING, toward.getOpposite())
                    .setValue(AllayLanternBlock.KINDLED, true);
            EnumProperty<AttachFace> face = AllayLanternBlock.FACE;
            // one lantern of each attachment: wall, floor and hanging from a vine
            knockHome(kept, viewer, gate.relative(step, -2).above(1),
                    lanterns.setValue(face, AttachFace.WALL), ModEntityTypes.ALLAY_BASIC.get());
            knockHome(kept, viewer, gate.relative(step, -1).relative(toward.getOpposite()),
                    lanterns.setValue(face, AttachFace.FLOOR), ModEntityTypes.ALLAY_BEE.get());
            kept.setBlockAndUpdate(gate.relative(step, 2).above(2),
                    ModBlocks.BRAIDED_VINE.get().defaultBlockState());
            knockHome(kept, viewer, gate.relative(step, 2).above(1),
                    lanterns.setValue(face, AttachFace.CEILING), ModEntityTypes.ALLAY_SLIME.get());
            kept.setBlockAndUpdate(gate.relative(step, 1).relative(toward.getOpposite()),
                    lanterns.setValue(face, AttachFace.FLOOR));
            // knockDoor is the floor lantern with the bee allay and knockChest the hanging one
            // with the slime allay, the two tickKnock alternates between.
            knockDoor = gate.relative(step, -1).relative(toward.getOpposite());
            knockChest = gate.relative(step, 2).above(1);
            knockTicks = 0;
            viewer.connection.teleport(viewer.getX(), viewer.getY(), viewer.getZ(), toward.toYRot(), 12);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // Builds a short wall with a door, a chest, a floor lantern and a hanging lantern, each
        // with a resident, and queues their animations for tickBlockAnims.
        if (String.valueOf(page()).startsWith("block_anims")) {
            allay.discard();
            level.removeBlock(chest, false);
            // Clears a 17 by 5 by 17 box around the player, then removes allays within 32 blocks.
            for (BlockPos clearing : BlockPos.betweenClosed(who.blockPosition().offset(-8, 0, -8),
                    who.blockPosition().offset(8, 4, 8)))
                level.setBlockAndUpdate(clearing, Blocks.AIR.defaultBlockState());
            level.getEntitiesOfClass(AbstractModAllay.class, who.getBoundingBox().inflate(32))
                    .forEach(Entity::discard);
            Direction toward = who.getDirection();
            Direction step = toward.getClockWise();
            BlockPos wingPocket = who.blockPosition().relative(toward, 4);
            for (BlockPos wall : BlockPos.betweenClosed(wingPocket.relative(toward).relative(step, -5),
                    wingPocket.relative(toward).relative(step, 5).above(3)))
                level.setBlockAndUpdate(wall, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            for (BlockPos ledge : BlockPos.betweenClosed(wingPocket.relative(step, 2).above(3),
                    wingPocket.relative(step, 4).above(3)))
                level.setBlockAndUpdate(ledge, Blocks.SPRUCE_PLANKS.defaultBlockState());
            // From the player's side: door three blocks left of the pocket, chest one left, floor
            // lantern one right, hanging lantern three right under a vine.
            BlockPos door = wingPocket.relative(step, -3).above();
            knockHome(level, who, door, ModBlocks.ALLAY_DOOR.get().defaultBlockState()
                    .setValue(AllayDoorBlock.FACING, toward.getOpposite()), ModEntityTypes.ALLAY_BASIC.get());
            BlockPos box = wingPocket.relative(step, -1);
            knockHome(level, who, box, ModBlocks.ALLAY_CHEST.get().defaultBlockState()
                    .setValue(AllayChestBlock.FACING, toward.getOpposite()), ModEntityTypes.ALLAY_MUSHROOM.get());
            BlockState lanterns = ModBlocks.ALLAY_LANTERN.get().defaultBlockState()
                    .setValue(AllayLanternBlock.FACING, toward.getOpposite());
            EnumProperty<AttachFace> face = AllayLanternBlock.FACE;
            BlockPos standing = wingPocket.relative(step, 1);
            knockHome(level, who, standing, lanterns.setValue(face, AttachFace.FLOOR),
                    ModEntityTypes.ALLAY_BEE.get());
            level.setBlockAndUpdate(wingPocket.relative(step, 3).above(2),
                    ModBlocks.BRAIDED_VINE.get().defaultBlockState());
            BlockPos hanging = wingPocket.relative(step, 3).above();
            knockHome(level, who, hanging, lanterns.setValue(face, AttachFace.CEILING),
                    ModEntityTypes.ALLAY_SLIME.get());
            // The queue and its timer are reset before filling.
            blockAnims.clear();
            blockAnimTicks = 0;
            // block_anims_chest adds a second, free-standing chest two blocks in front of the wall
            // and queues the same six animations for both chests, twelve slots.
            if ("block_anims_chest".equals(page())) {
                BlockPos open = wingPocket.relative(toward.getOpposite(), 2).relative(step, -3);
                knockHome(level, who, open, ModBlocks.ALLAY_CHEST.get().defaultBlockState()
                        .setValue(AllayChestBlock.FACING, toward.getOpposite()), ModEntityTypes.ALLAY_SLIME.get());
                addBlockAnims(box, "lid", "wall", "lid_open", "lid_close", "peek", "curious",
                        "pop_out", "slip_in");
                addBlockAnims(open, "lid", "open", "lid_open", "lid_close", "peek", "curious",
                        "pop_out", "slip_in");
                who.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(wingPocket.relative(step, -2)));
                AllayFolks.LOGGER.info("allayfolks preview: screen open");
                return;
            }
            // The main queue has 39 entries: 4 door, 9 chest, 13 floor and 13 hanging, so the run
            // quits 2340 ticks after its 40-tick lead-in.
            addBlockAnims(door, "door", "door", "enter", "knock", "peek", "curious");
            addBlockAnims(box, "lid", "chest", "slip_in", "shuffle", "peek", "curious",
                    "peek_capped", "curious_capped", "pop_out", "lid_open", "lid_close");
            addBlockAnims(standing, "act", "floor", "enter", "leave", "knock", "knock_empty",
                    "hop", "bump", "peek", "spin", "settle", "draft", "thunder", "shiver",
                    "morning");
            addBlockAnims(hanging, "act", "hanging", "enter", "leave", "knock", "knock_empty",
                    "bob", "bump", "peek", "twirl", "settle", "gust", "thunder", "shiver",
                    "morning");
            who.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(wingPocket.above()));
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // Builds a mossy wall with an allay door and an allay chest, each with a resident, and
        // hands both to tickKnock.
        if ("knock".equals(page()) || "knock_film".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            for (BlockPos clearing : BlockPos.betweenClosed(who.blockPosition().offset(-8, 0, -8),
                    who.blockPosition().offset(8, 4, 8)))
                level.setBlockAndUpdate(clearing, Blocks.AIR.defaultBlockState());
            for (Entity clutter : level.getEntitiesOfClass(AbstractModAllay.class,
                    who.getBoundingBox().inflate(32)))
                clutter.discard();
            Direction toward = who.getDirection();
            Direction step = toward.getClockWise();
            // The door sits three ahead, one left and one up with a 3 by 3 wall behind it; the
            // chest is three ahead and one right at ground level.
            BlockPos door = who.blockPosition().relative(toward, 3).relative(step, -1).above();
            for (BlockPos wall : BlockPos.betweenClosed(door.relative(toward).relative(step, -1).below(),
                    door.relative(toward).relative(step, 1).above()))
                level.setBlockAndUpdate(wall, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            knockHome(level, who, door, ModBlocks.ALLAY_DOOR.get().defaultBlockState()
                    .setValue(AllayDoorBlock.FACING, toward.getOpposite()), ModEntityTypes.ALLAY_BASIC.get());
            BlockPos chest2 = who.blockPosition().relative(toward, 3).relative(step, 1);
            knockHome(level, who, chest2, ModBlocks.ALLAY_CHEST.get().defaultBlockState()
                    .setValue(AllayChestBlock.FACING, toward.getOpposite()), ModEntityTypes.ALLAY_MUSHROOM.get());
            knockDoor = door;
            knockChest = chest2;
            knockTicks = 0;
            who.connection.teleport(who.getX(), who.getY(), who.getZ(), toward.toYRot(), 10);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // cloudwalk: the default allay becomes a following companion, the chest is removed, and a
        // 3 by 3 cloud pad six blocks up becomes the lap start for tickWalk.
        if ("cloudwalk".equals(page())) {
            CompoundTag out = EntityNbt.saveWithoutId(allay);
            out.putBoolean("OrderedToStay", false);
            EntityNbt.load(allay, out);
            AllayCompanions.claim(who, allay);
            level.removeBlock(chest, false);
            Direction facing = who.getDirection();
            BlockPos pad = who.blockPosition().above(6);
            for (BlockPos c : BlockPos.betweenClosed(pad.offset(-1, 0, -1), pad.offset(1, 0, 1)))
                if (level.isEmptyBlock(c)) level.setBlock(c, CloudBlock.joined(level, c,
                        ModBlocks.CLOUD.get().defaultBlockState()), Block.UPDATE_CLIENTS);
            walker = who;
            walkFrom = Vec3.atBottomCenterOf(pad.above());
            walkWay = facing;
            walkTicks = 0;
            // walkAllay is set only for a BasicAllay; otherwise the puffs are not refilled.
            walkAllay = allay instanceof BasicAllay basic ? basic : null;
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("cloud".equals(page())) {
            Direction facing = who.getDirection();
            Direction side = facing.getClockWise();
            // feet is four blocks above the player; clouds within 14 sideways and from 7 below to
            // 8 above are cleared first.
            BlockPos feet = who.blockPosition().above(4);
            // clouds from an earlier run go first
            BlockPos.betweenClosed(feet.offset(-14, -7, -14), feet.offset(14, 8, 14)).forEach(c -> {
                if (level.getBlockState(c).is(ModBlocks.CLOUD.get()))
                    level.setBlock(c, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            });
            level.removeBlock(chest, false);
            who.getAbilities().flying = true;
            who.onUpdateAbilities();
            // The player flies eight blocks up, looking 35 degrees down along facing.
            who.connection.teleport(who.getX(), who.getY() + 8, who.getZ(), facing.toYRot(), 35);
            BlockState cloud = ModBlocks.CLOUD.get().defaultBlockState();
            // A cloud floor from 3 to 7 ahead: three wide for rows 3 and 4, six wide (-1 to 4)
            // from row 5, filling only empty cells.
            for (int ahead = 3; ahead <= 7; ahead++) {
                for (int i = -1; i <= (ahead >= 5 ? 4 : 1); i++) {
                    BlockPos spot = feet.relative(facing, ahead).relative(side, i);
                    if (level.isEmptyBlock(spot))
                        level.setBlock(spot, CloudBlock.joined(level, spot, cloud), Block.UPDATE_CLIENTS);
                }
            }
            // a stair of half-height clouds, climbing half a block per step
            for (int k = 0; k < 6; k++) {
                // top is a height in half blocks: e.g. feet y 70 gives top 142 + k. An even top is
                // an upper half in block top / 2 - 1, an odd one a lower half in floorDiv(top, 2);
                // k 0 gives upper in 70, k 1 lower in 71, k 2 upper in 71.
                int top = 2 * (feet.getY() + 1) + k;
                boolean upper = Math.floorMod(top, 2) == 0;
                for (int i = -4; i <= -3; i++) {
                    BlockPos spot = feet.relative(facing, 3 + k).relative(side, i)
                            .atY(upper ? top / 2 - 1 : Math.floorDiv(top, 2));
                    if (level.isEmptyBlock(spot))
                        level.setBlock(spot, CloudBlock.joined(level, spot,
                                cloud.setValue(CloudBlock.UPPER, upper)), Block.UPDATE_CLIENTS);
                }
            }
            // A row of four clouds ten ahead, at side offsets -3, -1, 1 and 3, one per AGE value 0
            // to 3.
            for (int age = 0; age < 4; age++) {
                BlockPos spot = feet.relative(facing, 10).relative(side, age * 2 - 3);
                if (level.isEmptyBlock(spot))
                    level.setBlock(spot, CloudBlock.joined(level, spot,
                            cloud.setValue(CloudBlock.AGE, age)), Block.UPDATE_CLIENTS);
            }
            // The allay stands on the floor cloud five ahead and three to the side.
            Vec3 by = Vec3.atBottomCenterOf(feet.relative(facing, 5).relative(side, 3).above());
            allay.snapTo(by.x, by.y, by.z, who.getYRot() + 180, 0);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // wallmap: a plank three ahead and one up with an item frame holding the pocket map on its
        // face toward the player.
        if ("wallmap".equals(page())) {
            allay.discard();
            Direction facing = who.getDirection();
            BlockPos wall = who.blockPosition().relative(facing, 3).above();
            level.setBlockAndUpdate(wall, Blocks.SPRUCE_PLANKS.defaultBlockState());
            ItemFrame frame = new ItemFrame(level, wall.relative(facing.getOpposite()), facing.getOpposite());
            frame.setItem(new ItemStack(ModItems.POCKET_MAP.get()));
            level.addFreshEntity(frame);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("fluteplayer".equals(page())) {
            allay.discard();
            // A 17 by 17 grass floor at y 199 with air up to 203, on which the player lands; ghost
            // form and effects are removed first.
            BlockPos sky = new BlockPos(who.getBlockX(), 200, who.getBlockZ());
            for (BlockPos pos : BlockPos.betweenClosed(sky.offset(-8, -1, -8), sky.offset(8, 4, 8)))
                level.setBlockAndUpdate(pos, pos.getY() == sky.getY() - 1
                        ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState());
            if (GhostForm.isGhosting(who)) GhostForm.end(who);
            who.removeAllEffects();
            who.teleportTo(level, sky.getX() + 0.5, sky.getY(), sky.getZ() + 0.5, Set.of(),
                    who.getYRot(), 0, true);
            // Every non-player entity within 48 blocks is discarded, and the weather is set clear
            // for 6000 ticks.
            for (Entity other : level.getEntities(who, new AABB(sky).inflate(48)))
                if (!(other instanceof Player)) other.discard();
            AllayTime.setDayTime(level, 6_000L);
            level.getServer().setWeatherParameters(6000, 0, false, false);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // Camera pages share a sky platform, 41 wide for spiritsight and 17 otherwise, a two-block
        // camera three ahead, an empty item frame and the camera and photo book in hand.
        if ("camera".equals(page()) || "camerapose".equals(page())
                || "spiritsight".equals(page()) || "oncamera".equals(page())) {
            allay.discard();
            BlockPos sky = new BlockPos(who.getBlockX(), 200, who.getBlockZ());
            int across = "spiritsight".equals(page()) ? 20 : 8;
            for (BlockPos pos : BlockPos.betweenClosed(sky.offset(-across, -1, -across),
                    sky.offset(across, 4, across)))
                level.setBlockAndUpdate(pos, pos.getY() == sky.getY() - 1
                        ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState());
            who.teleportTo(level, sky.getX() + 0.5, sky.getY(), sky.getZ() + 0.5, Set.of(),
                    who.getYRot(), 0, true);
            AllayTime.setDayTime(level, 6_000L);
            level.getServer().setWeatherParameters(6000, 0, false, false);
            Direction facing = who.getDirection();
            BlockPos stand = sky.relative(facing, 3);
            level.setBlockAndUpdate(stand, ModBlocks.CAMERA.get().defaultBlockState()
                    .setValue(CameraBlock.FACING, facing));
            level.setBlockAndUpdate(stand.above(), ModBlocks.CAMERA.get().defaultBlockState()
                    .setValue(CameraBlock.FACING, facing).setValue(CameraBlock.HALF, DoubleBlockHalf.UPPER));
            BlockPos wall = sky.relative(facing, 4).relative(facing.getClockWise(), 2).above();
            level.setBlockAndUpdate(wall, Blocks.SPRUCE_PLANKS.defaultBlockState());
            ItemFrame frame = new ItemFrame(level, wall.relative(facing.getOpposite()), facing.getOpposite());
            level.addFreshEntity(frame);
            who.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CAMERA.get()));
            who.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.PHOTO_BOOK.get()));
            // spiritsight: allays within 64 removed, night time, off hand emptied and the
            // sightings reset for this player.
            if ("spiritsight".equals(page())) {
                for (AbstractModAllay leftover : level.getEntitiesOfClass(AbstractModAllay.class,
                        new AABB(sky).inflate(64)))
                    leftover.discard();
                AllayTime.setDayTime(level, 18_000L);
                who.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                SpiritSightings.resetForTests(who);
            }
            // camerapose: four allays holding cornflowers at fixed spots ahead and to the sides,
            // facing back toward the camera, with each spot recorded in CameraPoseTour.SPOTS under
            // the allay's UUID.
            if ("camerapose".equals(page())) {
                for (AbstractModAllay leftover : level.getEntitiesOfClass(AbstractModAllay.class,
                        new AABB(sky).inflate(64)))
                    leftover.discard();
                CameraPoseTour.SPOTS.clear();
                BlockPos[] spots = {
                        stand.relative(facing, 6),
                        stand.relative(facing, 8).relative(facing.getClockWise(), 2),
                        stand.relative(facing, 8).relative(facing.getCounterClockWise(), 2),
                        stand.relative(facing, 2).relative(facing.getCounterClockWise(), 7)
                };
                EntityType<?>[] kinds = {
                        ModEntityTypes.ALLAY_BASIC.get(),
                        ModEntityTypes.ALLAY_SLIME.get(),
                        ModEntityTypes.ALLAY_MUSHROOM.get(),
                        ModEntityTypes.ALLAY_AXOLOTL.get()
                };
                for (int i = 0; i < spots.length; i++) {
                    if (kinds[i].create(level, EntitySpawnReason.COMMAND) instanceof AbstractModAllay one) {
                        one.skipSpawnAnimation();
                        one.setPersistenceRequired();
                        one.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CORNFLOWER));
                        one.snapTo(spots[i].getX() + 0.5, spots[i].getY() + 0.5, spots[i].getZ() + 0.5,
                                facing.getOpposite().toYRot(), 0);
                        level.addFreshEntity(one);
                        CameraPoseTour.SPOTS.put(one.getUUID(), one.position());
                    }
                }
                who.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            }
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("panflute_book".equals(page())) {
            // The allay is given a five-note song, the roster updated and the songbook linked;
            // link returns null on success, otherwise a reason shown in the log.
            who.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAN_FLUTE.get()));
            allay.setSong(new int[] { 0, 2, 4, 3, 1 });
            allay.updateRoster(level, "world");
            Component why = PanFluteSongbook.link(who, allay);
            AllayFolks.LOGGER.info("allayfolks preview: songbook {}", why == null ? "linked" : why.getString());
            PanFluteSongs.open(who, null);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("panflute_ask".equals(page())) {
            who.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAN_FLUTE.get()));
            int[] song = { 0, 2, 4, 2, 0 };
            allay.setSong(song);
            allay.updateRoster(level, "world");
            PanFluteSongs.open(who, null);
            // ask is called with the same notes the allay knows; a returned ask is resent to the
            // client with a fixed leaving name when its own is empty.
            PanFluteSongs.Result asked = PanFluteSongs.ask(who, song);
            if (asked.ask() != null) {
                PanFluteSongs.Ask ask = asked.ask();
                PacketDistributor.sendToPlayer(who, new PanFluteSongs.Ask(ask.notes(), ask.id(), ask.name(),
                        ask.entity(), ask.look(),
                        ask.leaving().getString().isEmpty() ? Component.literal("Biscuit") : ask.leaving()));
            } else {
                AllayFolks.LOGGER.info("allayfolks preview: no ask - {}", asked.text().getString());
            }
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("panflute".equals(page()) || "panflute_teach".equals(page())) {
            who.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAN_FLUTE.get()));
            // panflute_teach passes the allay to open; plain panflute passes null.
            PanFluteSongs.open(who, "panflute_teach".equals(page()) ? allay : null);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (page().startsWith("pocketmap")) {
            who.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.POCKET_MAP.get()));
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // invbutton only updates the roster and opens nothing.
        if ("invbutton".equals(page())) {
            allay.updateRoster(level, "world");
            return;
        }
        if ("friends".equals(page())) {
            AllayFriends friends = AllayFriends.get(who.level().getServer());
            // Two friends are added with UUIDs made from fixed single bytes, so they are the same
            // on every run.
            friends.add(who.getUUID(), UUID.nameUUIDFromBytes(new byte[] { 1 }), "Alex");
            friends.add(who.getUUID(), UUID.nameUUIDFromBytes(new byte[] { 2 }), "Notch_the_Long_N");
            allay.updateRoster(level, "world");
            AllayRoster.open(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // Roster pages: the main allay reports two messages, a second named allay is added and
        // marked favourite, and two extra allays are placed with extra().
        if ("roster".equals(page()) || "roster_filter".equals(page())
                || "find".equals(page()) || "lost".equals(page())) {
            allay.report(Component.translatable("message.allayfolks.allay_tamed", allay.getDisplayName()));
            allay.report(Component.translatable("message.allayfolks.inventory_full", allay.getDisplayName()));
            AbstractModAllay other = ModEntityTypes.ALLAY_SLIME.get().create(level, null,
                    BlockPos.containing(at), EntitySpawnReason.COMMAND, false, false);
            if (other != null) {
                other.snapTo(at.x + 1.5, at.y, at.z, who.getYRot() + 180, 0);
                other.addTag("allayfolks_preview");
                other.skipSpawnAnimation();
                level.addFreshEntity(other);
                CompoundTag otherTag = EntityNbt.saveWithoutId(other);
                otherTag.store("Owner", UUIDUtil.CODEC, who.getUUID());
                otherTag.putBoolean("OrderedToStay", true);
                EntityNbt.load(other, otherTag);
                other.setCustomName(Component.literal("Pip"));
                other.report(Component.translatable("message.allayfolks.allay_tamed", other.getDisplayName()));
                other.updateRoster(level, "world");
                AllayRoster.get(level.getServer()).setFavourite(who.getUUID(), other.getUUID(), true);
                if ("lost".equals(page())) {
                    // recorded far away and long unseen, then taken out of the world
                    other.snapTo(at.x + 300, at.y, at.z);
                    other.updateRoster(level, "world");
                    // Seen is set to 0 directly in the roster record, after the update that
                    // recorded the far position.
                    AllayRoster.get(level.getServer()).infoOf(other.getUUID()).putLong("Seen", 0L);
                    other.discard();
                }
            }
            extra(level, who, ModEntityTypes.ALLAY_UNDEAD.get(), at.add(-1.5, 0, 0), "WitherHeads");
            // On find the costumed allay goes 24 blocks ahead, 14 to the side and 3 up; otherwise
            // 1.5 blocks along +z from the main spot.
            Vec3 costumed = "find".equals(page())
                    ? at.add(look.scale(24)).add(look.z * 14, 3, -look.x * 14)
                    : at.add(0, 0, 1.5);
            extra(level, who, ModEntityTypes.ALLAY_BASIC.get(), costumed, "CostumePumpkin");
            allay.updateRoster(level, "world");
            AllayRoster.open(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("notice".equals(page()) || "notice_system".equals(page()) || "notice_edge".equals(page())) {
            if ("notice_edge".equals(page())) {
                Vec3 side = who.getLookAngle();
                // notice_edge moves the allay 20 blocks to the player's side, one block up.
                allay.snapTo(who.getX() - side.z * 20, who.getY() + 1, who.getZ() + side.x * 20);
            }
            if (!"notice_system".equals(page())) {
                ActionBar.say(who, allay, Component.translatable("speech.allayfolks.following"));
            } else {
                ActionBar.show(who, Component.translatable("message.allayfolks.allay_not_yours"), allay);
            }
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("halloween".equals(page())) {
            // Both greeting flags are set before the halloween line is said.
            ThankYouGreeting.setThanked(who, true);
            ThankYouGreeting.setWished(who, true);
            ActionBar.say(who, allay, Component.translatable("speech.allayfolks.happy_halloween"));
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // Pages not matched above end here with the allay menu open.
        allay.openAllayMenu(who);
        AllayFolks.LOGGER.info("allayfolks preview: screen open");
    }
}
