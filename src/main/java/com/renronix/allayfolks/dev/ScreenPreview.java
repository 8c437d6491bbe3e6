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

/**
 * Sets up the scenes that preview screenshots are taken of: allays, homes, buildings and the
 * timed sequences that play out in front of the camera.
 */
public final class ScreenPreview {
  /**
   * Scoreboard tag added to every allay this class spawns.
   */
  public static final String TAG = "allayfolks_preview";
  private static final int DELAY_TICKS = 60;

  /**
   * Spawns one owned, staying allay of the given type at a spot, facing the player, with one
   * extra NBT key set: "WitherHeads" as a count of three, any other key as a true flag.
   */
  @Nullable
  private static void extra(ServerLevel level, ServerPlayer p, EntityType<? extends AbstractModAllay> type, Vec3 at,
      String key) {
    // A null from create spawns nothing and skips the rest.
    AbstractModAllay extra = type.create(level, null, BlockPos.containing(at), EntitySpawnReason.COMMAND, false, false);
    if (extra == null) {
      return;
    }
    extra.snapTo(at.x, at.y, at.z, p.getYRot() + 180.0F, 0.0F);
    extra.addTag(TAG);
    extra.skipSpawnAnimation();
    level.addFreshEntity(extra);

    // The entity is added to the level first. Then its saved data is edited and loaded back, so
    // keys not set here keep their values.
    CompoundTag tag = EntityNbt.saveWithoutId(extra);
    tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
    tag.putBoolean("OrderedToStay", true);
    if (key.equals("WitherHeads")) {
      tag.putInt(key, 3);
    } else {
      tag.putBoolean(key, true);
    }
    EntityNbt.load(extra, tag);
    extra.updateRoster(level, "world");
  }

  private void tickWalk() {
    ServerPlayer p = walker;
    if (p == null || p.isRemoved() || walkFrom == null || walkWay == null) {
      return;
    }
    // One lap is 160 ticks. Forward is held for ticks 5 to 139 and jump for ticks 70 to 72.
    int u = walkTicks++ % 160;
    // Walk forward for most of a lap and jump once per lap.
    walkForward = u >= 5 && u < 140;
    walkJump = u >= 70 && u < 73;
    // Fill in the cloud pad under the start spot before the walk resets.
    if (u == 158) {
      BlockPos pad = BlockPos.containing(walkFrom).below();
      // Only empty spots in the 3 by 3 square under the start are filled, so cloud blocks already
      // there are left as they are.
      for (BlockPos prev : BlockPos.betweenClosed(pad.offset(-1, 0, -1), pad.offset(1, 0, 1))) {
        if (p.level().isEmptyBlock(prev)) {
          p.level().setBlock(prev, CloudBlock.joined(p.level(), prev,
              ModBlocks.CLOUD.get().defaultBlockState()), Block.UPDATE_CLIENTS);
        }
      }
    }
    // walkTicks is 1 only on the first call, so the player also starts at the spot on the very
    // first tick. Tick 159 moves the player back just before the next lap.
    if (u == 159 || walkTicks == 1) {
      p.connection.teleport(walkFrom.x, walkFrom.y, walkFrom.z, walkWay.toYRot(), 30.0F);
      p.resetFallDistance();
    }
    // Refill the walking allay's cloud puffs at the start of every lap.
    if (u == 0 && walkAllay != null) {
      // The refill edits a saved copy of the allay's data and loads it back. Keys not set here
      // keep their saved values.
      CompoundTag full = EntityNbt.saveWithoutId(walkAllay);
      full.putInt("CloudPuff", 32);
      full.putBoolean("CloudTired", false);
      full.putInt("CloudExhausted", 0);
      EntityNbt.load(walkAllay, full);
    }
  }

  /** The spots the inside viewer is moved through in turn. */
  private final List<Vec3> insideSpots = new ArrayList<>();
  @Nullable private ServerPlayer insideViewer;
  @Nullable private Direction insideWay;
  private int insideTicks;
  private boolean insideKnocks;
  /** The home blocks knocked in turn while {@code insideKnocks} is set. */
  private final List<BlockPos> insideLanterns = new ArrayList<>();

  private void tickInside() {
    ServerPlayer p = insideViewer;
    if (p == null || p.isRemoved() || insideWay == null || insideSpots.isEmpty()) {
      return;
    }
    int t = insideTicks++;
    // A negative insideTicks holds off the first stop until the count reaches zero.
    if (t < 0) {
      return;
    }
    // Move the viewer to the next spot every 80 ticks, turned aside when knocking.
    if (t % 80 == 0) {
      // Stops cycle through insideSpots by index and wrap after the last one.
      int k = (t / 80) % insideSpots.size();
      Vec3 at = insideSpots.get(k);
      p.connection.teleport(at.x, at.y, at.z, insideWay.toYRot() - (insideKnocks ? 42.0F : 0.0F), 16.0F);
      p.resetFallDistance();
      AllayFolks.LOGGER.info("allayfolks preview: inside {}", k);
    }
    // Knock one home 10 ticks into each stop, once per home.
    if (insideKnocks && t % 80 == 10 && t < 80 * insideLanterns.size()
        && p.level().getBlockEntity(insideLanterns.get((t / 80) % insideLanterns.size()))
        instanceof AllayHomeBlockEntity home) {
      // The bound t < 80 * size limits knocks to the first pass over the stops, and it also keeps
      // the modulo from running when insideLanterns is empty. Stop k knocks lantern k.
      home.knock();
    }
  }

  private void tickKnock(MinecraftServer server) {
    if (knockDoor == null || knockChest == null) {
      return;
    }
    int t = knockTicks++;
    // The knock film: 40 ticks of waiting, then shots on a fixed schedule while the chest is filmed.
    if ("knock_film".equals(page())) {
      // Shot names use t + 10 with three digits: the shot at t = -10 is knockfilm_000 and the
      // last, at t = 540, is knockfilm_550. That is 76 shots every 4 ticks up to 300, 41 every 2
      // ticks from 320 to 400, and 31 every 4 ticks from 420 to 540.
      t -= 40;
      if (t == -10 || (t >= 0 && t <= 300 && t % 4 == 0) || (t >= 320 && t <= 400 && t % 2 == 0)
          || (t >= 420 && t <= 540 && t % 4 == 0)) {
        SkillTour.SHOT.set(String.format("knockfilm_%03d", t + 10));
      }
      // filmChest runs on every film tick, negative ones included, so filmPunching is false
      // outside 420 to 423.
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
    // Within the film, this knocks the door at 0 and 160 and the chest at 80 and 240, before the
    // cutoff at 310.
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
    if (server.getPlayerList().getPlayers().isEmpty()) {
      return;
    }
    ServerPlayer p = server.getPlayerList().getPlayers().get(0);
    ServerLevel level = server.overworld();
    if (t == 320 && level.getBlockEntity(knockChest) instanceof AllayChestBlockEntity chest) {
      p.openMenu(chest);
    } else if (t == 360) {
      p.closeContainer();
    } else if (t == 410) {
      p.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(knockChest));
    } else if (t == 480) {
      level.getBlockState(knockChest).attack(level, knockChest, p);
    }
    // True for ticks 420 through 423 only.
    filmPunching = t >= 420 && t < 424;
  }

  /** Queued block animations: position, controller, block name and animation name. */
  private final List<Object[]> blockAnims = new ArrayList<>();
  private int blockAnimTicks;
  /** Queues one entry per animation name. */
  private void addBlockAnims(BlockPos at, String controller, String block, String... names) {
    for (String name : names) {
      blockAnims.add(new Object[]{at, controller, block, name});
    }
  }

  private void tickBlockAnims(MinecraftServer server) {
    if (blockAnims.isEmpty()) {
      return;
    }
    // Entries start 40 ticks after the first call. Counting from a blockAnimTicks of 0, three
    // entries end with a quit on the 221st call, at t = 180.
    int t = blockAnimTicks++ - 40;
    if (t < 0) {
      return;
    }
    // Each entry gets 60 ticks; after the last one the run quits.
    int step = t / 60;
    int at = t % 60;
    if (step >= blockAnims.size()) {
      SkillTour.SHOT.set("quit");
      blockAnims.clear();
      return;
    }
    // Entries are read by index in the layout addBlockAnims writes (position, controller, block,
    // name). The casts fail on any other layout.
    Object[] anim = blockAnims.get(step);
    String name = (String) anim[3];
    if (at == 0) {
      AllayFolks.LOGGER.info("allayfolks block anim: {} {}", anim[2], name);
      BlockEntity home = server.overworld().getBlockEntity((BlockPos) anim[0]);
      if ("lid_open".equals(name) || "lid_close".equals(name)) {
        // The lid is moved through the chest itself rather than a triggered animation.
        if (home instanceof AllayChestBlockEntity chest) {
          chest.setOpenedByAllay("lid_open".equals(name));
        }
      } else if (home instanceof GeoBlockEntity geo) {
        geo.triggerAnim((String) anim[1], name);
      }
    }
    // Four shots per entry.
    if (at == 10 || at == 25 || at == 40 || at == 55) {
      SkillTour.SHOT.set(String.format("blockanim_%s_%s_%02d", anim[2], name, at));
    }
  }

  private static final String TOUR_PREFIX = "tour:";
  private static final int TOUR_SETTLE_TICKS = 40;
  private static int tourAt;
  /**
   * These flags are volatile so a write on one thread is seen by reads on another.
   */
  public static volatile boolean tourPageUp;
  public static volatile boolean tourShotTaken;
  public static volatile boolean tourDone;
  @Nullable private Vec3 tourSpot;
  private float tourYRot;
  private float tourXRot;
  @Nullable private ServerPlayer player;
  private int ticks;

  /** The walking shoot: the player, where each lap starts and the way it faces. */
  @Nullable private ServerPlayer walker;
  @Nullable private Vec3 walkFrom;
  @Nullable private Direction walkWay;
  private int walkTicks;
  @Nullable private BasicAllay walkAllay;
  /** Movement keys held for the walking shoot. */
  public static volatile boolean walkForward;
  public static volatile boolean walkJump;
  public static volatile boolean filmPunching;
  /** The knock preview's two homes. */
  @Nullable private BlockPos knockDoor;
  @Nullable private BlockPos knockChest;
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
    for (String v : new String[]{"_front", "_side", "_back", "_above", "_inside"}) {
      // Each suffix is tried once, in this order, and every match is cut off, so the last match
      // wins: "house_side_front" places "house" with the side view. With no suffix, the front view
      // is used.
      if (spec.endsWith(v)) {
        view = v;
        spec = spec.substring(0, spec.length() - v.length());
      }
    }
    // The first time, clear the air above the spot.
    if (buildingSpot == null) {
      // buildingSpot is static, so the spot and the one-time clearing carry over between shoots.
      // The spot is 14 blocks along the first caller's look, at y 100. The cleared box is 97 by 97
      // columns, from y 101 up to the level's top.
      BlockPos ahead = BlockPos.containing(p.position().add(look.scale(14.0)));
      buildingSpot = new BlockPos(ahead.getX(), 100, ahead.getZ());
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
    // Each call resets a 25 by 25 patch from y 97 to 124: three dirt layers, grass at y 100 and
    // air above.
    for (BlockPos prev : BlockPos.betweenClosed(centre.offset(-12, -3, -12), centre.offset(12, 24, 12))) {
      int dy = prev.getY() - groundY;
      level.setBlock(prev, dy > 0 ? Blocks.AIR.defaultBlockState()
          : dy == 0 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
    }
    // The template's corner sits 8 blocks back on x and z at ground level. If the template is
    // missing, nothing is placed, but the patch is still reset and the camera still moves.
    level.getStructureTemplateManager().get(Identifier.fromNamespaceAndPath("allayfolks", spec))
        .ifPresent(t -> t.placeInWorld(level, centre.offset(-8, 0, -8), centre.offset(-8, 0, -8),
            new StructurePlaceSettings(), level.getRandom(), Block.UPDATE_CLIENTS));
    Vec3 middle = Vec3.atBottomCenterOf(centre);
    Vec3 eye = switch (view) {
      case "_side" -> middle.add(18.0, 6.0, 4.0);
      case "_back" -> middle.add(-12.0, 9.0, -14.0);
      case "_inside" -> middle.add(0.5, 1.0, 3.2);
      case "_above" -> middle.add(15.0, 20.0, 15.0);
      default -> middle.add(-4.0, 4.0, 18.0);
    };
    Vec3 target = middle.add(0.0, "_inside".equals(view) ? 6.0
        : "_above".equals(view) ? 6.0 : 7.5, 0.0);
    Vec3 to = target.subtract(eye.add(0.0, p.getEyeHeight(), 0.0));
    // Minecraft yaw turns from +z toward -x, hence atan2(-x, z), and pitch is negative when
    // looking up. For the front view, with an eye height of 1.62, to = (4, 1.88, -18), which gives
    // a yaw of about -167.5 and a pitch of about -5.8.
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
    level.setBlockAndUpdate(at, home);
    AbstractModAllay resident = type.create(level, null, at, EntitySpawnReason.COMMAND, false, false);
    if (resident == null) {
      return;
    }
    // The resident is created at the home's position and then moved to the centre of its top face.
    resident.snapTo(at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5, 0.0F, 0.0F);
    resident.addTag(TAG);
    resident.skipSpawnAnimation();
    level.addFreshEntity(resident);
    CompoundTag tag = EntityNbt.saveWithoutId(resident);
    tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
    tag.putBoolean("OrderedToStay", true);
    tag.store("HomePos", BlockPos.CODEC, at);
    EntityNbt.load(resident, tag);
    // The allay joins the home only when the placed state has an AllayHomeBlockEntity.
    if (level.getBlockEntity(at) instanceof AllayHomeBlockEntity entrance) {
      entrance.tryAddOccupant(resident);
    }
  }

  private static void helmets(ServerLevel level, ServerPlayer p, Vec3 look) {
    // ALLAY_UNDEAD is listed twice, at indexes 5 and 6, and index 6 gets the wither heads. The 11
    // types fill rows of six and five.
    List<EntityType<? extends AbstractModAllay>> types = List.of(ModEntityTypes.ALLAY_AXOLOTL.get(),
        ModEntityTypes.ALLAY_BASIC.get(), ModEntityTypes.ALLAY_MUSHROOM.get(), ModEntityTypes.ALLAY_SCULK.get(),
        ModEntityTypes.ALLAY_SLIME.get(), ModEntityTypes.ALLAY_UNDEAD.get(), ModEntityTypes.ALLAY_UNDEAD.get(),
        ModEntityTypes.ALLAY_BEE.get(), ModEntityTypes.ALLAY_ENDER.get(), ModEntityTypes.ALLAY_BLAZE.get(),
        ModEntityTypes.ALLAY_GOLEM.get());
    List<net.minecraft.world.item.Item> helmets = List.of(Items.LEATHER_HELMET, Items.CHAINMAIL_HELMET,
        Items.IRON_HELMET, Items.GOLDEN_HELMET, Items.DIAMOND_HELMET, Items.NETHERITE_HELMET, Items.TURTLE_HELMET);
    // "helmets_<id>" puts only that helmet on every allay.
    String only = page().startsWith("helmets_") ? page().substring("helmets_".length()) : null;
    // Two rows in front of the player: the first six above, the rest below.
    p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), 15.0F);
    // Sideways is the look direction turned 90 degrees about the vertical axis.
    Vec3 side = new Vec3(-look.z, 0.0, look.x);
    Vec3 eye = p.getEyePosition();
    for (int i = 0; i < types.size(); i++) {
      int row = i < 6 ? 0 : 1;
      int inRow = row == 0 ? 6 : types.size() - 6;
      // Rows are centred: the first row gets offsets -2.5 to 2.5 and the second -2 to 2, each
      // times 0.5 blocks.
      double across = (row == 0 ? i : i - 6) - (inRow - 1) / 2.0;
      Vec3 at = eye.add(look.scale(1.6)).add(side.scale(across * 0.5)).add(0.0, row == 0 ? -0.5 : -1.2, 0.0);
      AbstractModAllay a = types.get(i).create(level, null, BlockPos.containing(at), EntitySpawnReason.COMMAND, false, false);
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
      // The second undead allay gets all three wither heads.
      if (i == 6) {
        tag.putInt("WitherHeads", 3);
      }
      EntityNbt.load(a, tag);
      // Without a page suffix, helmets cycle by i % 7, so allays 7 to 10 get leather, chainmail,
      // iron and golden again. With a suffix, the id is looked up in the minecraft namespace.
      net.minecraft.world.item.Item helmet = only != null
          ? BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(only)) : helmets.get(i % helmets.size());
      a.setItemSlot(EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(helmet));
      a.setYHeadRot(p.getYRot() + 180.0F);
    }
  }

  private static void tagColours(ServerLevel level, ServerPlayer p, Vec3 look) {
    List<String> colours = AbstractModAllay.TAG_COLOURS;
    p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), 5.0F);
    Vec3 side = new Vec3(-look.z, 0.0, look.x);
    Vec3 eye = p.getEyePosition();
    // Two rows: the first seven colours above, the rest below.
    for (int i = 0; i < colours.size(); i++) {
      int row = i < 7 ? 0 : 1;
      // With seven or fewer colours, only the first row is used, centred as if it held seven.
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
      a.menuSetTagColour(colours.get(i));
      a.setYHeadRot(p.getYRot() + 180.0F);
      AllayFolks.LOGGER.info("allayfolks probe: tag {} = {}", i, a.getTagColour());
    }
  }

  /** The undead allays placed by the undeads shoot. */
  private static final List<AbstractModAllay> UNDEADS = new ArrayList<>();
  private static final int UNDEADS_GIVE_AT = 60;
  private static final int UNDEADS_END = 680;
  @Nullable private static ServerPlayer undeadsPlayer;
  private static int undeadsTicks;

  private static void undeads(ServerLevel level, ServerPlayer p, Vec3 look) {
    p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), 15.0F);
    Vec3 side = new Vec3(-look.z, 0.0, look.x);
    Vec3 eye = p.getEyePosition();
    // Four undead allays in a row with zero to three wither heads.
    for (int i = 0; i < 4; i++) {
      // Pages ending in "_armor" place them closer together and nearer the player.
      boolean close = page().endsWith("_armor");
      // Offsets of i - 1.5 give -1.5, -0.5, 0.5 and 1.5, times 1.0, or times 0.8 on "_armor"
      // pages.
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
      tag.putInt("WitherHeads", i);
      EntityNbt.load(a, tag);
      a.setYHeadRot(p.getYRot() + 180.0F);
      // UNDEADS is static, and each call adds four more entries.
      UNDEADS.add(a);
    }
    undeadsPlayer = p;
  }
}
