package com.renronix.allayfolks.block;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;
import com.renronix.allayfolks.entity.AllayAnimController;
import com.renronix.allayfolks.entity.AllayPosing;
import com.renronix.allayfolks.entity.SpiritSightings;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.photo.PhotoFlash;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;
import com.renronix.allayfolks.registry.ModItems;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The camera's state. It tracks the yaw/pitch it's pointed (stored as a
 * body-local offset; the world direction adds the block's facing), the player
 * at the eyepiece, the self-timer, and the busy window a setup or a pack-up
 * costs. Its per-tick work is checking the user and looking through the lens.
 */
public class CameraBlockEntity extends BlockEntity implements GeoBlockEntity
{
   /**
    * Name of the one animation controller; triggerAnim calls and registerControllers must use the
    * same string.
    */
   public static final String CONTROLLER = "camera";
   /** Largest tilt up or down, in degrees. */
   public static final float MAX_PITCH = 30f;
   /**
    * 52 ticks is 2.6 seconds at 20 ticks per second; stored as an absolute end time in busyUntil.
    */
   public static final int SETUP_TICKS = 52;
   /**
    * 44 ticks is 2.2 seconds at 20 ticks per second; when this window ends, the pack completes in
    * serverTick.
    */
   public static final int PACK_TICKS = 44;
   /** Distance, in blocks, a player may stand from the camera to use it. */
   public static final double REACH = 6.0;
   /** Height of the pivot above the block's base. */
   public static final double PIVOT_UP = 1.1875;
   /**
    * At pitch 0 the lens sits at y + 1.5 (1.1875 + 0.3125), 0.475 ahead of the block centre.
    */
   public static final double LENS_UP = 0.3125;          // 5/16 above the pivot
   public static final double LENS_FORWARD = 0.475;      // forward of the pivot
   private float yaw, pitch;
   /**
    * Absolute game time; 0 on a fresh camera, so it is never busy until set up or packed.
    */
   private long busyUntil;
   /**
    * Non-null only while a pack is in progress; serverTick finishes the pack once busyUntil
    * passes.
    */
   @Nullable private UUID packer;
   /** Who's at the eyepiece: the player's UUID, checked against their live
       entity id so a stale claim is dropped. */
   @Nullable private UUID user;
   /**
    * -1 means nobody. Entity ids change on respawn or relog, so a UUID match alone does not keep a
    * claim.
    */
   private int userId = -1;
   /** Self-timer mode, switched by the user. While it is on the user may stay
       at any distance. */
   private boolean timing;
   @Nullable private UUID timerTaker;
   /**
    * Game time of the last timer shot; neither this nor timerTaker is saved.
    */
   private long timerTakenAt;
   /**
    * 6000 ticks is five minutes at 20 ticks per second.
    */
   public static final int TIMER_KEEP_TICKS = 6000;
   private float drawnYaw, drawnPitch;
   /**
    * 0 means never drawn, so the first drawnAim call eases with a full second.
    */
   private long drawnAt;

   public CameraBlockEntity(BlockPos pos, BlockState state)
   {
      super(ModBlockEntityTypes.CAMERA.get(), pos, state);
   }

   /** The tripod's body — set by block placement, never by aiming. */
   public Direction facing()
   {
      return getBlockState().getValue(CameraBlock.FACING);
   }

   /** Yaw relative to the block's facing. */
   public float yaw()
   {
      return yaw;
   }

   public float pitch()
   {
      return pitch;
   }

   /** Degrees, where it is actually pointing. */
   public float worldYaw()
   {
      return facing().toYRot() + yaw;
   }

   /** Where it's looking from: the lens, out past the casing. */
   public static Vec3 lens(BlockPos pos, float worldYaw, float pitch)
   {
      // Pitch is in Minecraft's convention, where negative pitch looks up.
      Vec3 facing = Vec3.directionFromRotation(pitch, worldYaw);
      // Tilting a further 90 degrees up gives the camera's own "up", perpendicular to the view in
      // the same vertical plane.
      Vec3 up = Vec3.directionFromRotation(pitch - 90f, worldYaw);
      return new Vec3(pos.getX() + 0.5, pos.getY() + PIVOT_UP, pos.getZ() + 0.5)
         .add(up.scale(LENS_UP)).add(facing.scale(LENS_FORWARD));
   }

   /** Offsets from the pivot for the spot on top of the camera; the forward
       offset is negative, so the spot sits behind the pivot. */
   public static final double TOP_UP = 0.6875;
   /**
    * At pitch 0 the spot is at y + 1.875 (1.1875 + 0.6875), 0.35 behind centre.
    */
   public static final double ON_TOP_FORWARD = -0.35;

   /** The spot on top of the camera, turned with its aim. */
   public static Vec3 onTop(BlockPos pos, float worldYaw, float pitch)
   {
      Vec3 facing = Vec3.directionFromRotation(pitch, worldYaw);
      Vec3 up = Vec3.directionFromRotation(pitch - 90f, worldYaw);
      return new Vec3(pos.getX() + 0.5, pos.getY() + PIVOT_UP, pos.getZ() + 0.5)
         .add(up.scale(TOP_UP)).add(facing.scale(ON_TOP_FORWARD));
   }

   /**
    * Not written to disk or to the update tag, so after a reload it is back to
    * SpiritSightings.FRAME_HALF.
    */
   private double frameHalf = SpiritSightings.FRAME_HALF;

   /** Half the frame's size, in blocks from center — the zoom. */
   public double frameHalf()
   {
      return frameHalf;
   }

   public void setFrameHalf(float half)
   {
      // Both bounds are exclusive; a value outside (0.01, 2) is ignored without any error.
      if (half > 0.01f && half < 2f) frameHalf = half;
   }

   /** Set the aim (degrees, world-space) and send it to clients when it moved
       noticeably. The angles are stored locally, relative to the body. */
   public void aim(float worldYaw, float pitch)
   {
      // Wrapped into [-180, 180). For example, world yaw 350 on a body facing 0 is stored as -10.
      float yaw = Mth.wrapDegrees(worldYaw - facing().toYRot());
      float tilt = Mth.clamp(pitch, -MAX_PITCH, MAX_PITCH);
      // Moves under half a degree on both axes send nothing, so small hand jitter does not flood
      // block updates.
      if (Math.abs(yaw - this.yaw) < 0.5f && Math.abs(tilt - this.pitch) < 0.5f) return;
      this.yaw = yaw;
      this.pitch = tilt;
      setChanged();
      if (level != null && !level.isClientSide())
      {
         // Flag 2 sends the change to clients.
         level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
      }
   }

   /** Set the aim locally without saving or syncing it. */
   public void aimHere(float worldYaw, float pitch)
   {
      this.yaw = Mth.wrapDegrees(worldYaw - facing().toYRot());
      this.pitch = Mth.clamp(pitch, -MAX_PITCH, MAX_PITCH);
   }

   /** The eased view as last drawn, without advancing it. */
   public float[] lastDrawnAim()
   {
      return new float[]{ drawnYaw, drawnPitch };
   }

   /** The eased view: the drawn aim follows the real aim a beat behind, eased
       by wall-clock time rather than ticks. Only rendering touches this. */
   public float[] drawnAim()
   {
      long now = System.nanoTime();
      // The step is capped at one second, so a long gap between frames cannot overshoot the
      // target.
      float dt = drawnAt == 0 ? 1f : Math.min(1f, (now - drawnAt) / 1e9f);
      drawnAt = now;
      // This is frame-rate independent. At 50 ms, k = 1 - e^-0.7 ≈ 0.50. At 1 second, k is about
      // 1, so the view snaps.
      float k = 1f - (float) Math.exp(-dt * 14f);
      // The shortest way round: drawn 170 toward -170 moves +20, not -340.
      drawnYaw += Mth.wrapDegrees(yaw - drawnYaw) * k;
      drawnPitch += (pitch - drawnPitch) * k;
      return new float[]{ drawnYaw, drawnPitch };
   }

   /** Entity id of the player at the eyepiece, or -1. The client reads it out
       of the block update. */
   public int userId()
   {
      return userId;
   }

   /** Somebody else's eye is at the lens. */
   public boolean usedByOther(Player player)
   {
      return userId != -1 && userId != player.getId();
   }

   /** Step up to the eyepiece. True when the camera is free or already this
       player's. */
   public boolean startUsing(ServerPlayer player)
   {
      // A same-UUID player with a new entity id is let back in; the check below updates the id.
      if (isBusy() || (user != null && !user.equals(player.getUUID())))
      {
         return false;
      }
      // Syncs only when the id changes, so repeated calls from the same player send nothing.
      if (userId != player.getId())
      {
         user = player.getUUID();
         userId = player.getId();
         synced();
      }
      return true;
   }

   /** Leave the eyepiece. Idempotent. */
   public void stopUsing(ServerPlayer player)
   {
      if (player.getUUID().equals(user))
      {
         clearUser();
      }
   }

   /** The self-timer's switch — only the user moves it. */
   public void setTiming(ServerPlayer player, boolean on)
   {
      if (!player.getUUID().equals(user) || timing == on)
      {
         return;
      }
      timing = on;
      synced();
   }

   public boolean isTiming()
   {
      return timing;
   }

   /** May this player aim, zoom, and take the click? Within reach always; the
       user with the timer on from anywhere; and after a timer shot its taker
       for TIMER_KEEP_TICKS. */
   public boolean mayReach(Player player)
   {
      // 36 is REACH squared, compared against the squared distance.
      if (player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 36.0)
      {
         return true;
      }
      if (timing && player.getUUID().equals(user))
      {
         return true;
      }
      return level != null
         && player.getUUID().equals(timerTaker)
         && level.getGameTime() - timerTakenAt < TIMER_KEEP_TICKS;
   }

   /** Drop the claim (and the timer), and tell the sightings the player left
       the camera if they are still online. */
   private void clearUser()
   {
      timing = false;
      // Runs before the fields are cleared, because it needs the UUID to find the player.
      if (user != null && level instanceof ServerLevel server
         && server.getPlayerByUUID(user) instanceof ServerPlayer sp)
      {
         SpiritSightings.leftCamera(sp, worldPosition);
      }
      // timing is reset unconditionally; it can only be on while there is a user, so this sync
      // also carries it.
      if (user != null || userId != -1)
      {
         user = null;
         userId = -1;
         synced();
      }
   }

   public boolean isBusy()
   {
      return level != null && level.getGameTime() < busyUntil;
   }

   /** Unfold: busy for SETUP_TICKS while the setup animation plays. */
   public void setUp()
   {
      if (!(level instanceof ServerLevel server)) return;
      // The end time is synced, so clients see isBusy for the same window.
      busyUntil = server.getGameTime() + SETUP_TICKS;
      synced();
      triggerAnim(CONTROLLER, "setup");
      server.playSound(null, worldPosition, SoundEvents.CHEST_OPEN,
         SoundSource.BLOCKS, 0.5f, 1.4f);
      server.playSound(null, worldPosition, SoundEvents.ARMOR_EQUIP_LEATHER.value(),
         SoundSource.BLOCKS, 0.8f, 1.0f);
   }

   /** The shutter trips: the flash captures everything standing in view. */
   public void snap(ServerPlayer player)
   {
      snap(player, 0);
   }

   /** @param haunt victim entity id when haunting, else 0. */
   public void snap(ServerPlayer player, int haunt)
   {
      // No shots during setup or pack.
      if (!(level instanceof ServerLevel server) || isBusy()) return;
      // a timer shot ends timing and lets its taker keep reaching the camera
      // for a while
      if (timing && player.getUUID().equals(user))
      {
         timing = false;
         timerTaker = player.getUUID();
         timerTakenAt = server.getGameTime();
         synced();
      }
      triggerAnim(CONTROLLER, "snap");
      SpiritSightings.snapped(
         server, player, lens(worldPosition, worldYaw(), pitch()), worldYaw(), pitch(), frameHalf, haunt, worldPosition);
      PhotoFlash.go(server, this, player);
      server.playSound(null, worldPosition, SoundEvents.UI_LOOM_TAKE_RESULT,
         SoundSource.BLOCKS, 0.9f, 1.6f);
      server.playSound(null, worldPosition, SoundEvents.DISPENSER_DISPENSE,
         SoundSource.BLOCKS, 0.3f, 2.0f);
   }

   /** Pack up: the legs fold and, once PACK_TICKS pass, the camera comes back
       to the packer as the plain item. */
   public void pack(ServerPlayer player)
   {
      if (!(level instanceof ServerLevel server) || isBusy()) return;
      packer = player.getUUID();
      busyUntil = server.getGameTime() + PACK_TICKS;
      // Aim returns to the body's facing, and the eyepiece is freed directly, without going
      // through clearUser.
      yaw = 0;
      pitch = 0;
      user = null;
      userId = -1;
      synced();
      triggerAnim(CONTROLLER, "pack");
      server.playSound(null, worldPosition, SoundEvents.ARMOR_EQUIP_LEATHER.value(),
         SoundSource.BLOCKS, 0.8f, 0.9f);
   }

   public static void serverTick(Level level, BlockPos pos, BlockState state, CameraBlockEntity camera)
   {
      if (camera.packer != null && level instanceof ServerLevel server)
      {
         // Returns right away because the block entity is gone after packedAway.
         if (server.getGameTime() >= camera.busyUntil)
         {
            camera.packedAway(server);
            return;
         }
      }
      // check the user is still there: an id can outlive its player's login
      if (camera.user != null && level.getGameTime() % 10 == 0)
      {
         var eye = level.getPlayerByUUID(camera.user);
         // Because && binds tighter than ||, the distance test applies only without the timer;
         // otherwise any distance is kept.
         if (eye == null || !eye.isAlive() || eye.isSpectator()
            || eye.getId() != camera.userId
            || (!camera.timing || !eye.getUUID().equals(camera.user))
               && eye.distanceToSqr(Vec3.atCenterOf(pos)) > 36.0)
         {
            // gone, dead, spectating, out of reach without the timer, or back
            // with a new id — the lens is empty again
            camera.clearUser();
         }
      }
      // while someone is at the lens, let the allays see where it points
      if (camera.user != null && !camera.isBusy() && level instanceof ServerLevel sl
         && level.getGameTime() % 5 == 0)
      {
         AllayPosing.lookThrough(
            sl, lens(pos, camera.worldYaw(), camera.pitch()),
            camera.worldYaw(), camera.pitch());
         // without the timer, the user also gets what the lens sees, every
         // 5 ticks
         if (!camera.timing && sl.getPlayerByUUID(camera.user)
            instanceof ServerPlayer live)
         {
            SpiritSightings.lookThrough(
               sl, live, lens(pos, camera.worldYaw(), camera.pitch()),
               camera.worldYaw(), camera.pitch(), camera.frameHalf(), 5);
         }
      }
   }

   /** The fold: the camera vanishes in a puff and lands in the packer's hand —
       or on the ground, if they walked off. */
   private void packedAway(ServerLevel server)
   {
      // The player is looked up before packer is cleared.
      Player who = packer == null ? null : server.getPlayerByUUID(packer);
      packer = null;
      BlockPos pos = worldPosition;
      // Flags 35 = 1 | 2 | 32: notify neighbours, send to clients, and suppress drops. The item is
      // handed back by hand below.
      server.setBlock(pos, Blocks.AIR.defaultBlockState(), 35);
      // a camera block above goes as well
      if (server.getBlockState(pos.above()).getBlock() instanceof CameraBlock)
      {
         server.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), 35);
      }
      server.sendParticles(ParticleTypes.POOF,
         pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5, 6, 0.2, 0.1, 0.2, 0.01);
      server.playSound(null, pos, SoundEvents.CHEST_CLOSE,
         SoundSource.BLOCKS, 0.5f, 1.4f);
      ItemStack back = new ItemStack(ModItems.CAMERA.get());
      // 256 is 16 blocks squared. A dead or farther packer gets the drop at the camera.
      if (who != null && who.isAlive() && who.distanceToSqr(Vec3.atCenterOf(pos)) < 256.0)
      {
         // An empty main hand takes the camera directly; otherwise it goes to the inventory, and
         // if that is full it drops at the player.
         if (who.getMainHandItem().isEmpty())
         {
            who.setItemInHand(InteractionHand.MAIN_HAND, back);
         }
         else if (!who.getInventory().add(back))
         {
            who.drop(back, false, Prediction.SERVER_ONLY);
         }
      }
      else
      {
         // the packer is gone or far away: the camera drops where it stood
         Block.popResource(server, pos, back);
      }
   }

   private void synced()
   {
      setChanged();
      if (level != null)
      {
         level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
      }
   }

   @Override
   protected void saveAdditional(ValueOutput output)
   {
      super.saveAdditional(output);
      CompoundTag tag = new CompoundTag();
      tag.putFloat("Yaw", yaw);
      tag.putFloat("Pitch", pitch);
      tag.putLong("BusyUntil", busyUntil);
      // Saved with BusyUntil, so a pack in progress still completes after a reload.
      if (packer != null) tag.store("Packer", UUIDUtil.CODEC, packer);
      output.store(tag);
   }

   @Override
   protected void loadAdditional(ValueInput input)
   {
      super.loadAdditional(input);
      CompoundTag tag = ItemNbt.all(input);
      this.yaw = tag.getFloatOr("Yaw", 0f);
      // Pitch is clamped on load; yaw is taken as stored.
      this.pitch = Mth.clamp(tag.getFloatOr("Pitch", 0f), -MAX_PITCH, MAX_PITCH);
      this.busyUntil = tag.getLongOr("BusyUntil", 0L);
      this.packer = tag.read("Packer", UUIDUtil.CODEC).isPresent() ? tag.read("Packer", UUIDUtil.CODEC).orElse(null) : null;
      // the eyepiece presence only comes with the update tag
      if (tag.contains("UserId"))
      {
         this.userId = tag.getIntOr("UserId", 0);
         this.timing = tag.getBooleanOr("Timing", false);
         // Keeps the client-side lookup of who looks through which camera in step with each
         // update.
         CameraUsers.set(worldPosition, userId);
      }
   }

   @Override
   public CompoundTag getUpdateTag(HolderLookup.Provider registries)
   {
      // aim and busy state plus the eyepiece presence, for the client
      CompoundTag tag = new CompoundTag();
      tag.putFloat("Yaw", yaw);
      tag.putFloat("Pitch", pitch);
      tag.putLong("BusyUntil", busyUntil);
      // -1 tells clients the eyepiece is free.
      tag.putInt("UserId", userId);
      tag.putBoolean("Timing", timing);
      return tag;
   }

   @Override
   public void setRemoved()
   {
      super.setRemoved();
      // Only clients register presence in CameraUsers, so only they clear it here.
      if (level != null && level.isClientSide())
      {
         CameraUsers.set(worldPosition, -1);
      }
   }

   @Override
   public Packet<ClientGamePacketListener> getUpdatePacket()
   {
      // The packet carries getUpdateTag, which loadAdditional reads on the client.
      return ClientboundBlockEntityDataPacket.create(this);
   }

   @Override
   public void registerControllers(AnimatableManager.ControllerRegistrar controllers)
   {
      // Loops "open" by default. Setup and pack hold their last frame; snap plays once and returns
      // to the loop.
      controllers.add(new AllayAnimController(CONTROLLER, 0, state -> state.setAndContinue(OPEN))
         .triggerableAnim("setup", RawAnimation.begin().thenPlayAndHold("animation.camera.setup"))
         .triggerableAnim("pack", RawAnimation.begin().thenPlayAndHold("animation.camera.pack"))
         .triggerableAnim("snap", RawAnimation.begin().thenPlay("animation.camera.snap")));
   }

   private static final RawAnimation OPEN = RawAnimation.begin()
      .thenLoop("animation.camera.open");

   private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

   @Override
   public AnimatableInstanceCache getAnimatableInstanceCache()
   {
      return cache;
   }
}
