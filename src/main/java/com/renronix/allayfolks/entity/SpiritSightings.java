package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.client.SpiritVision;
import com.renronix.allayfolks.entity.variant.SpiritAllay;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.registry.ModEntityTypes;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Per-player spirit sightings through a camera lens. The photo counts and the last counted night
 * live in a player attachment; the current roll and the pending hearts and reports live only in
 * memory, keyed by player UUID.
 */
public final class SpiritSightings {

    /** Haunted photos a player must catch to befriend a Spirit Allay. */
    public static final int PHOTOS = 3;

    /** A new roll is haunted about one time in this many (before finds lower the odds). */
    static final int ONE_IN = 3;
    static final int MAX_LIGHT = 5;
    /** Highest block light a spot may have at night. */
    static final int MAX_LAMP_LIGHT = 9;
    static final double NEAR = 3.0;
    static final double FAR = 6.0;
    /** Depth range for a spirit standing at the edge of the frame. */
    static final double EDGE_NEAR = 3.5;
    static final double EDGE_FAR = 6.0;
    /**
     * Frame half-width per block of depth: tan 30 degrees times 0.86, about 0.50.
     */
    public static final double FRAME_HALF = Math.tan(Math.toRadians(30.0)) * 0.86;
    /** Body sample points (sideways offset, height) that must all be in view. */
    private static final double[][] BODY = {{0, 0.1}, {0, 0.45}, {0, 0.9}, {-0.3, 0.45}, {0.3, 0.45}};
    /** Keep the sightable body slightly inside the edge of the frame. */
    private static final double INSIDE = 0.85;

    /** Forces whether a new roll is haunted, for tests. */
    @Nullable public static Boolean sightForTests;
    /** Fixed pose index for every roll from now on. */
    @Nullable public static Integer poseForTests;

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "allayfolks");

    private static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> DATA =
            ATTACHMENT_TYPES.register("spirit_sightings",
                    () -> AttachmentType.builder(() -> new CompoundTag())
                            .serialize(CompoundTag.CODEC.fieldOf("value")).copyOnDeath().build());

    /** A player's current roll: whether a spirit haunts the view, where it
     *  stands, and when it was last looked at. */
    static final class Roll {
        final boolean haunted;
        final int id;
        /** Pose the ghost is shown in. */
        final int pose;
        @Nullable Vec3 spot;
        float yaw;
        /**
         * Half of Long.MIN_VALUE so that now - seen cannot overflow, which makes the first look
         * always count as looking back. With Long.MIN_VALUE itself the subtraction would wrap
         * negative and the ghost would never be sent.
         */
        long seen = Long.MIN_VALUE / 2;

        Roll(boolean haunted, int id, int pose) {
            this.haunted = haunted;
            this.id = id;
            this.pose = pose;
        }
    }

    /**
     * Not saved; every roll is lost when the server stops.
     */
    private static final Map<UUID, Roll> ROLLS = new HashMap<>();
    private static int nextId;

    private SpiritSightings() {}

    /** Haunted photos caught since the last friendly spirit. */
    public static int photos(ServerPlayer player) {
        // 0 when nothing has been saved yet.
        return player.getData(DATA).getIntOr("Photos", 0);
    }

    /** Spirits befriended through photos, ever. */
    public static int found(ServerPlayer player) {
        return player.getData(DATA).getIntOr("Found", 0);
    }

    /** The id of the ghost currently shown, 0 when none is shown. */
    public static int waiting(ServerPlayer player) {
        Roll roll = ROLLS.get(player.getUUID());
        // Nonzero only while a haunted roll has a ghost placed.
        return roll != null && roll.haunted && roll.spot != null ? roll.id : 0;
    }

    /** The pending roll's spot, for the photo test, null when there is none. */
    @Nullable public static Vec3 spotForTests(ServerPlayer player) {
        Roll roll = ROLLS.get(player.getUUID());
        return roll != null && roll.haunted ? roll.spot : null;
    }

    /** Clear a test player's roll and saved sighting data. */
    public static void resetForTests(ServerPlayer player) {
        ROLLS.remove(player.getUUID());
        player.setData(DATA, new CompoundTag());
    }

    /** Drop the current roll so the next look rolls again, in a test. */
    public static void rerollForTests(ServerPlayer player) {
        Roll roll = ROLLS.remove(player.getUUID());
        if (roll != null) {
            drop(player, roll);
        }
    }

    /** Which day it is; a full day is 24000 ticks. */
    private static long night(ServerLevel level) {
        // Always uses the overworld clock, so every dimension shares the same night.
        return AllayTime.dayTime(level.getServer().overworld()) / 24000L;
    }

    /** Whether a haunted photo already counted tonight. */
    public static boolean hauntedTonight(ServerPlayer player) {
        return player.level() instanceof ServerLevel level
                && player.getData(DATA).getLongOr("Night", 0L) == night(level) + 1L;
    }

    /**
     * The player looks through a camera lens. Rolls whether a spirit haunts
     * the view the first time, then shows, moves or hides its ghost for the
     * lens's frame via a payload, resending it when the player looks back
     * after a gap.
     */
    public static void lookThrough(ServerLevel level, ServerPlayer player, Vec3 lens, float yaw, float pitch, double half, int everyTicks) {
        long now = level.getGameTime();
        UUID id = player.getUUID();
        Roll roll = ROLLS.get(id);
        // Once a photo has counted tonight the roll is discarded, so a fresh roll happens on a
        // later night.
        if (hauntedTonight(player)) { // already counted tonight - no ghost under a lens
            if (roll != null) {
                drop(player, roll);
                ROLLS.remove(id);
            }
            return;
        }
        if (roll == null) {
            boolean haunted;
            if (sightForTests != null) {
                haunted = sightForTests;
            } else {
                // one in three at first; the odds halve for each find
                haunted = level.getRandom().nextDouble()
                        < (1.0 / ONE_IN) / Math.pow(2.0, Math.min(found(player), 10));
            }
            // Poses run from 7 to 13; pose 12 is the one placed at the edge of the frame.
            int pose = poseForTests != null
                    ? poseForTests
                    : AllayPosing.SPOOK_STARE + level.getRandom().nextInt(7);
            // Ids start at 1 because 0 means no ghost is shown.
            roll = new Roll(haunted, ++nextId, pose);
            ROLLS.put(id, roll);
        }
        if (!roll.haunted) {
            return;
        }
        // A gap of more than three look intervals counts as looking back; with everyTicks 5, more
        // than 15 ticks.
        boolean back = now - roll.seen > (long) everyTicks * 3;
        roll.seen = now;
        // A spot that is still valid is kept, and it is only resent after a gap, not on every
        // look.
        if (roll.spot != null && stillThere(level, lens, yaw, pitch, half, roll.spot)) {
            if (back) { // looking back after a gap -> show the ghost again
                send(player, new SightingPayload(roll.id, roll.spot.x, roll.spot.y, roll.spot.z, roll.yaw, roll.pose, 1));
            }
            return;
        }
        Vec3 spot = findSpot(level, lens, yaw, pitch, half, roll.pose == AllayPosing.SPOOK_LURK);
        if (spot == null) {
            // The roll stays in ROLLS with no spot, so the next look searches again without
            // rolling again.
            drop(player, roll); // nowhere dark in frame -> no ghost this view
            return;
        }
        roll.spot = spot;
        // Faces the spirit toward the lens. atan2 gives the angle from +X in radians; the factor
        // turns it into degrees and -90 shifts it to yaw, where 0 faces +Z. With the lens straight
        // +Z of the spot, atan2 gives 90 degrees and the yaw is 0.
        roll.yaw = (float) (Mth.atan2(lens.z - spot.z, lens.x - spot.x) * Mth.RAD_TO_DEG) - 90.0F;
        send(player, new SightingPayload(roll.id, spot.x, spot.y, spot.z, roll.yaw, roll.pose, 1));
    }

    /** Take the ghost out of the player's view, if it was ever shown. */
    private static void drop(ServerPlayer player, Roll roll) {
        if (roll.haunted && roll.spot != null) {
            // Zero ticks hides the ghost; the zero position and yaw are ignored.
            send(player, new SightingPayload(roll.id, 0, 0, 0, 0, roll.pose, 0));
        }
        roll.spot = null;
    }

    /**
     * The spirit's spot is still dark enough and its body is still in the
     * frame, unblocked.
     */
    private static boolean stillThere(ServerLevel level, Vec3 lens, float yaw, float pitch, double half, Vec3 spot) {
        // Light is checked first because it is cheaper than the line-of-sight clips.
        if (!darkEnough(level, BlockPos.containing(spot))) {
            return false;
        }
        Vec3[] axes = axes(yaw, pitch);
        return inView(level, lens, axes[0], axes[1], axes[2], half, spot);
    }

    /**
     * At night only block light counts; by day the full local brightness
     * must be low.
     */
    static boolean darkEnough(ServerLevel level, BlockPos pos) {
        if (AbstractModAllay.isNightTime(level)) {
            return level.getBrightness(LightLayer.BLOCK, pos) <= MAX_LAMP_LIGHT;
        }
        // By day, the combined sky and block brightness must be 5 or less.
        return level.getMaxLocalRawBrightness(pos) <= MAX_LIGHT;
    }

    /** The view frame's axes: straight ahead; left; and the frame's actual up. */
    private static Vec3[] axes(float yaw, float pitch) {
        Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
        Vec3 flat = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 left = new Vec3(flat.z, 0, -flat.x);
        // Flipped if needed so up always points skyward.
        Vec3 up = forward.cross(left).scale(-1.0);
        if (up.y < 0) {
            up = up.scale(-1.0);
        }
        return new Vec3[]{forward, left, up};
    }

    /**
     * Somewhere for the spirit to stand, seen from the lens: on solid ground
     * with room for its head, dark enough, and with its whole body in view.
     * An edge pose stands at the side of the frame, lifted toward the lens's
     * height where there is room. Tries a few random aims; null if none fits.
     */
    @Nullable static Vec3 findSpot(ServerLevel level, Vec3 lens, float yaw, float pitch, double half, boolean edge) {
        Vec3[] axes = axes(yaw, pitch);
        Vec3 forward = axes[0];
        Vec3 left = axes[1];
        Vec3 up = axes[2];
        // Twelve random aims at most, then give up for this look.
        for (int i = 0; i < 12; i++) {
            double depth = edge
                    ? EDGE_NEAR + level.getRandom().nextDouble() * (EDGE_FAR - EDGE_NEAR)
                    : NEAR + level.getRandom().nextDouble() * (FAR - NEAR);
            double across = edge
                    ? depth * half * 0.55
                    : (level.getRandom().nextDouble() * 2.0 - 1.0) * depth * half * 0.55;
            Vec3 aim = lens.add(forward.scale(depth)).add(left.scale(across));
            BlockPos ground = groundUnder(level, BlockPos.containing(aim));
            if (ground == null) {
                continue;
            }
            Vec3 spot = new Vec3(aim.x, ground.getY(), aim.z);
            if (edge) {
                double lift = 0.0;
                // Lifts by at most 1.5 blocks, aiming for 1.3 below the lens height.
                double cliffEdge = Math.max(0, Math.min(1.5, lens.y - 1.3 - spot.y));
                // Tries from the highest lift down in half-block steps and stops at the first
                // where feet and head are both clear. If nothing fits, lift ends at zero or below
                // (1.2, 0.7, 0.2, then -0.3), hence the clamp below.
                for (lift = cliffEdge; lift > 0.0; lift -= 0.5) {
                    BlockPos head = BlockPos.containing(spot.add(0.0, lift + 1.0, 0.0));
                    if (level.getBlockState(head).getCollisionShape(level, head).isEmpty()
                            && level.getBlockState(BlockPos.containing(spot.add(0.0, lift, 0.0)))
                            .getCollisionShape(level, BlockPos.containing(spot.add(0.0, lift, 0.0))).isEmpty()) {
                        break;
                    }
                }
                spot = spot.add(0.0, Math.max(0.0, lift), 0.0);
            }
            BlockPos feet = BlockPos.containing(spot);
            if (darkEnough(level, feet) && inView(level, lens, forward, left, up, half, spot)) {
                return spot;
            }
        }
        return null;
    }

    /** The open, dry block above sturdy ground nearest the top of the column
     *  around the aim point, or null when there is none or a chunk is unloaded. */
    @Nullable private static BlockPos groundUnder(ServerLevel level, BlockPos from) {
        // Scans from 3 above to 8 below, top first, so the highest fitting block wins.
        for (int dy = 3; dy >= -8; dy--) {
            BlockPos at = from.offset(0, dy, 0);
            if (!level.isLoaded(at)) {
                return null; // unloaded chunk -> trust no ground beyond
            }
            BlockState below = level.getBlockState(at.below());
            if (level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                    && level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty()
                    && level.getFluidState(at).isEmpty()
                    && below.isFaceSturdy(level, at.below(), Direction.UP)) {
                return at;
            }
        }
        return null;
    }

    /** Every body point lies within range, inside the frame, and with a clear
     *  line from the lens. */
    private static boolean inView(ServerLevel level, Vec3 lens, Vec3 forward, Vec3 left, Vec3 up, double half, Vec3 spot) {
        Vec3 side = new Vec3(left.x, 0.0, left.z).normalize(); // horizontal sideways axis
        for (double[] point : BODY) {
            Vec3 at = spot.add(side.scale(point[0])).add(0.0, point[1], 0.0);
            Vec3 to = at.subtract(lens);
            double depth = to.dot(forward);
            // Body points nearer than 1 or farther than 24 blocks along the view are out of view.
            if (depth < 1.0 || depth > 24.0) {
                return false;
            }
            // Each point must lie within 85% of the half-width, both sideways and vertically.
            if (Math.abs(to.dot(left)) > depth * half * INSIDE
                    || Math.abs(to.dot(up)) > depth * half * INSIDE) {
                return false;
            }
            if (level.clip(new ClipContext(lens, at, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE,
                    CollisionContext.empty())).getType() != HitResult.Type.MISS) {
                return false; // a wall hides the ghost just as it hides the world
            }
        }
        return true;
    }

    // Owner -> befriended spirit whose heart burst waits until the owner
    // leaves the camera.
    private static final Map<UUID, UUID> HEARTS = new HashMap<>();

    /** Show the heart burst now and stop waiting for it. */
    static void heartsNow(AbstractModAllay allay) {
        // An allay with no owner has no pending hearts to clear.
        if (allay.getOwner() != null) {
            HEARTS.remove(allay.getOwner().getUUID());
        }
        allay.level().broadcastEntityEvent(allay, (byte) 7); // heart particles
    }

    public static boolean heartsWaitForTests(ServerPlayer player) {
        return HEARTS.containsKey(player.getUUID());
    }

    // Haunted photo counts taken at the camera, reported when the player
    // leaves it.
    private static final Map<UUID, Integer> SPOTTED = new HashMap<>();

    /** The player left the camera: fire any pending hearts and report the
     *  haunted photo count above the camera. */
    public static void leftCamera(ServerPlayer player, BlockPos camera) {
        UUID tamed = HEARTS.remove(player.getUUID());
        // The allay may be gone or in another level by now, and then no hearts are shown.
        if (tamed != null && player.level() instanceof ServerLevel level
                && level.getEntity(tamed) instanceof AbstractModAllay allay) {
            heartsNow(allay);
        }
        Integer photos = SPOTTED.remove(player.getUUID());
        if (photos != null) {
            ActionBar.ghostSay(player,
                    Component.translatable("speech.allayfolks.spirit_sighting", photos, PHOTOS),
                    new Vec3(camera.getX() + 0.5, camera.getY() + 2.2, camera.getZ() + 0.5));
        }
    }

    public static int spottedForTests(ServerPlayer player) {
        return SPOTTED.getOrDefault(player.getUUID(), 0);
    }

    /**
     * The shutter opened. The photo counts if the caught ghost is the shown
     * one, nothing counted yet tonight, and the spirit is still there. The
     * third count befriends it. Whatever the photo, the roll ends here.
     */
    public static void snapped(ServerLevel level, ServerPlayer player, Vec3 lens, float yaw, float pitch, double half, int caught, BlockPos camera) {
        // The roll is removed before any check, so every shutter ends it, counted or not.
        Roll roll = ROLLS.remove(player.getUUID());
        if (roll == null || !roll.haunted || roll.spot == null) {
            return; // no ghost shown this roll
        }
        Vec3 spot = roll.spot;
        boolean counts = caught == roll.id
                && !hauntedTonight(player)
                && stillThere(level, lens, yaw, pitch, half, spot);
        // The ghost is hidden whether or not the photo counts.
        drop(player, roll);
        if (!counts) {
            return;
        }
        CompoundTag data = player.getData(DATA);
        int photos = data.getIntOr("Photos", 0) + 1;
        // Set on every counted photo, the befriending one included.
        data.putLong("Night", night(level) + 1L); // caught tonight - no second count
        // Photos 1 and 2 are saved; the third resets to 0 and adds a find, which lowers future
        // odds.
        if (photos < PHOTOS) {
            data.putInt("Photos", photos);
            // Stores the changed tag back on the player.
            player.setData(DATA, data);
            // The latest count is reported when the player leaves the camera; befriending does not
            // set it.
            SPOTTED.put(player.getUUID(), photos);
            AllayFolks.LOGGER.info("allayfolks spirit: {} took a haunted photo ({}/{})",
                    player.getGameProfile().name(), photos, PHOTOS);
        } else {
            data.putInt("Photos", 0);
            data.putInt("Found", data.getIntOr("Found", 0) + 1);
            player.setData(DATA, data);
            befriend(level, player, camera, yaw, pitch);
        }
    }

    /** Spawn a Spirit Allay on the camera facing the photographer, tame it
     *  to the player and lay it on the camera. */
    public static SpiritAllay befriend(ServerLevel level, ServerPlayer player, BlockPos camera, float lensYaw, float pitch) {
        SpiritAllay allay = ModEntityTypes.ALLAY_SPIRIT.get().create(level, EntitySpawnReason.EVENT);
        // The entity type may fail to create an entity; callers get null.
        if (allay == null) {
            return null;
        }
        Vec3 spot = CameraBlockEntity.onTop(camera, lensYaw, pitch);
        // Turned half round to face the photographer.
        float yaw = lensYaw + 180.0F;
        allay.snapTo(spot.x, spot.y, spot.z, yaw, 0.0F);
        allay.yHeadRot = yaw;
        allay.yBodyRot = yaw;
        EventHooks.finalizeMobSpawn(allay, level,
                level.getCurrentDifficultyAt(BlockPos.containing(spot)), EntitySpawnReason.TRIGGERED, null);
        level.addFreshEntity(allay);
        ((AbstractModAllay) allay).tameBy(player);
        ((AbstractModAllay) allay).posing.lieOnCamera(camera);
        // hearts wait until the player leaves the camera
        HEARTS.put(player.getUUID(), allay.getUUID());
        level.sendParticles(ParticleTypes.SOUL, spot.x, spot.y + 0.4, spot.z, 14, 0.25, 0.3, 0.25, 0.02);
        level.sendParticles(ParticleTypes.END_ROD, spot.x, spot.y + 0.5, spot.z, 8, 0.3, 0.3, 0.3, 0.01);
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.NEUTRAL, 1.0F, 1.4F);
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.ALLAY_AMBIENT_WITH_ITEM, SoundSource.NEUTRAL, 1.0F, 0.8F);
        ActionBar.say(player, allay, Component.translatable("speech.allayfolks.spirit_found"));
        AllayFolks.LOGGER.info("allayfolks spirit: {} befriended a Spirit Allay by photos",
                player.getGameProfile().name());
        return allay;
    }

    /** Lay the spirit on the camera. */
    public static void lieOnCameraForTour(SpiritAllay allay, BlockPos camera) {
        ((AbstractModAllay) allay).posing.lieOnCamera(camera);
    }

    /** Send a sighting only to a player who has the channel. */
    private static void send(ServerPlayer player, SightingPayload payload) {
        // Players with no connection, or whose client lacks the channel, get nothing.
        if (player.connection != null && player.connection.hasChannel(SightingPayload.TYPE)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    // Ghost id, position, yaw and pose, handled by SpiritVision on the client.
    // Zero ticks hides the ghost.
    public record SightingPayload(int id, double x, double y, double z, float yaw, int pose, int ticks)
            implements CustomPacketPayload {
        public static final Type<SightingPayload> TYPE =
                new Type<>(AllayFolks.id("spirit_sighting"));
        /**
         * Encode and decode must keep the same field order.
         */
        static final StreamCodec<ByteBuf, SightingPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    ByteBufCodecs.VAR_INT.encode(buf, p.id);
                    buf.writeDouble(p.x);
                    buf.writeDouble(p.y);
                    buf.writeDouble(p.z);
                    buf.writeFloat(p.yaw);
                    ByteBufCodecs.VAR_INT.encode(buf, p.pose);
                    ByteBufCodecs.VAR_INT.encode(buf, p.ticks);
                },
                buf -> new SightingPayload(ByteBufCodecs.VAR_INT.decode(buf), buf.readDouble(),
                        buf.readDouble(), buf.readDouble(), buf.readFloat(), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Version string for this payload set; change it when the wire layout changes. The handler
        // runs its work through enqueueWork.
        event.registrar("1").playToClient(SightingPayload.TYPE, SightingPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> SpiritVision.seen(payload)));
    }
}
