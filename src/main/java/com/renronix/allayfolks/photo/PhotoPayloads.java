package com.renronix.allayfolks.photo;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.build.StructureFinds;
import com.renronix.allayfolks.client.CameraFlash;
import com.renronix.allayfolks.client.PhotoPictures;
import com.renronix.allayfolks.client.screen.PhotoReviewScreen;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The camera's traffic. Aiming is realtime; the rest are events. The shutter is kept on
 * the server, and the <em>server</em> works out what the photograph shows — so nobody can
 * tell the game what's in their own shot.
 *
 * <p>A kept photograph's <em>picture</em> is sent on its own, when a client asks for it.
 */
public final class PhotoPayloads {

    /** The size a kept picture must have, in pixels. */
    public static final int WIDTH = 1024;
    public static final int HEIGHT = 1024;

    /** The most bytes of a picture in one upload part, and the most parts one upload
     *  may have. */
    public static final int PIECE = 30_000;
    /**
     * 210 parts of 30,000 bytes come to 6,300,000 bytes, a little over the 6,291,456-byte cap in
     * received() and isPicture(). So an upload that uses every allowed part can still be refused
     * for its size.
     */
    public static final int MAX_PIECES = 210;

    /** The most bytes of a kept picture sent to a client in one part. */
    public static final int DOWN_PIECE = 512 * 1024;

    private PhotoPayloads() {}

    /** Aim the camera. The eye's spread goes with it — the half-angle, in degrees. */
    public record AimPayload(BlockPos camera, float yaw, float pitch, float frame) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AimPayload> TYPE = new CustomPacketPayload.Type<>(AllayFolks.id("camera_aim"));
        static final StreamCodec<ByteBuf, AimPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, AimPayload::camera,
                ByteBufCodecs.FLOAT, AimPayload::yaw,
                ByteBufCodecs.FLOAT, AimPayload::pitch,
                ByteBufCodecs.FLOAT, AimPayload::frame,
                AimPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Turn the camera's timer on or off. */
    public record TimerPayload(BlockPos camera, boolean on) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TimerPayload> TYPE = new CustomPacketPayload.Type<>(AllayFolks.id("camera_timer"));
        static final StreamCodec<ByteBuf, TimerPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, TimerPayload::camera,
                ByteBufCodecs.BOOL, TimerPayload::on,
                TimerPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Take a photograph — whatever the camera is looking at. */
    public record SnapPayload(BlockPos camera, int haunt) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SnapPayload> TYPE = new CustomPacketPayload.Type<>(AllayFolks.id("camera_snap"));
        static final StreamCodec<ByteBuf, SnapPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, SnapPayload::camera,
                ByteBufCodecs.VAR_INT, SnapPayload::haunt,
                SnapPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Lift the lens, or lay it back down. */
    public record UsePayload(BlockPos camera, boolean on) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<UsePayload> TYPE = new CustomPacketPayload.Type<>(AllayFolks.id("camera_use"));
        static final StreamCodec<ByteBuf, UsePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, UsePayload::camera,
                ByteBufCodecs.BOOL, UsePayload::on,
                UsePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One part of a picture being uploaded to keep, with the camera's angle and field of
     *  view. The last part completes the upload; each part carries at most {@link #PIECE}
     *  bytes, and an upload has at most {@link #MAX_PIECES} parts. */
    public record KeepPayload(int upload, int part, int parts, BlockPos camera,
                              float yaw, float pitch, float fov, byte[] bytes) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<KeepPayload> TYPE = new CustomPacketPayload.Type<>(AllayFolks.id("photo_keep"));
        /**
         * decode must read the fields in the order encode writes them: upload, part, parts,
         * camera, yaw, pitch, fov, bytes. Java evaluates the constructor arguments left to right,
         * which keeps that order. The byte array is limited to PIECE bytes on both sides.
         */
        static final StreamCodec<ByteBuf, KeepPayload> CODEC = new StreamCodec<>() {
            public KeepPayload decode(ByteBuf buf) {
                return new KeepPayload(ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        BlockPos.STREAM_CODEC.decode(buf), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        ByteBufCodecs.byteArray(PIECE).decode(buf));
            }
            public void encode(ByteBuf buf, KeepPayload keep) {
                ByteBufCodecs.VAR_INT.encode(buf, keep.upload());
                ByteBufCodecs.VAR_INT.encode(buf, keep.part());
                ByteBufCodecs.VAR_INT.encode(buf, keep.parts());
                BlockPos.STREAM_CODEC.encode(buf, keep.camera());
                buf.writeFloat(keep.yaw()); buf.writeFloat(keep.pitch()); buf.writeFloat(keep.fov());
                ByteBufCodecs.byteArray(PIECE).encode(buf, keep.bytes());
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The server's answer to an upload: the kept photo's id or an error, and the
     *  buildings it unlocked. */
    public record KeptPayload(int upload, String photo, String error,
                              List<String> unlocked) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<KeptPayload> TYPE = new CustomPacketPayload.Type<>(AllayFolks.id("photo_kept"));
        static final StreamCodec<ByteBuf, KeptPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, KeptPayload::upload,
                ByteBufCodecs.STRING_UTF8, KeptPayload::photo,
                ByteBufCodecs.STRING_UTF8, KeptPayload::error,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(64)), KeptPayload::unlocked,
                KeptPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A client asking for a kept photograph's picture. */
    public record WantPayload(UUID photo) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WantPayload> TYPE = new CustomPacketPayload.Type<>(AllayFolks.id("photo_want"));
        static final StreamCodec<ByteBuf, WantPayload> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, WantPayload::photo, WantPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A kept photograph's picture, one part of it, with how many parts there are. */
    public record PicturePayload(UUID photo, int part, int parts,
                                 byte[] png) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PicturePayload> TYPE = new CustomPacketPayload.Type<>(AllayFolks.id("photo_picture"));
        static final StreamCodec<ByteBuf, PicturePayload> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, PicturePayload::photo,
                ByteBufCodecs.VAR_INT, PicturePayload::part,
                ByteBufCodecs.VAR_INT, PicturePayload::parts,
                ByteBufCodecs.byteArray(DOWN_PIECE), PicturePayload::png,
                PicturePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A shutter closing somewhere in view, and the lens's angle. */
    public record FlashPayload(BlockPos camera, float yaw, float pitch) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FlashPayload> TYPE = new CustomPacketPayload.Type<>(AllayFolks.id("camera_flash"));
        static final StreamCodec<ByteBuf, FlashPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, FlashPayload::camera,
                ByteBufCodecs.FLOAT, FlashPayload::yaw,
                ByteBufCodecs.FLOAT, FlashPayload::pitch,
                FlashPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Registers the camera and photo payloads, protocol version "1". Every handler runs
     *  on the main thread. */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string, so any change to a codec's layout
        // needs a new one.
        PayloadRegistrar registrar = event.registrar("1");

        // Realtime: whatever arrives is where the camera should now be pointed.
        registrar.playToServer(AimPayload.TYPE, AimPayload.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The camera is aimed and its frame set only when startUsing(player) returns true.
            if (camera(player, payload.camera()) instanceof CameraBlockEntity camera && camera.startUsing(player)) {
                camera.aim(payload.yaw(), payload.pitch());
                camera.setFrameHalf(payload.frame());
            }
        }));

        // Events: the lens going up or down, the shutter, and the timer.
        registrar.playToServer(UsePayload.TYPE, UsePayload.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) use(player, payload.camera(), payload.on());
        }));
        registrar.playToServer(SnapPayload.TYPE, SnapPayload.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                    && camera(player, payload.camera()) instanceof CameraBlockEntity camera)
                camera.snap(player, payload.haunt());
        }));
        registrar.playToServer(TimerPayload.TYPE, TimerPayload.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) timer(player, payload.camera(), payload.on());
        }));

        // Uploaded picture parts.
        registrar.playToServer(KeepPayload.TYPE, KeepPayload.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) received(player, payload);
        }));

        registrar.playToServer(WantPayload.TYPE, WantPayload.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Photos.picture may give null, which sendPicture answers with an empty payload.
            sendPicture(player, payload.photo(), Photos.picture(player.level().getServer(), payload.photo()));
        }));

        registrar.playToClient(KeptPayload.TYPE, KeptPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> PhotoReviewScreen.kept(payload)));

        registrar.playToClient(FlashPayload.TYPE, FlashPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> CameraFlash.seen(payload)));

        registrar.playToClient(PicturePayload.TYPE, PicturePayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> PhotoPictures.received(payload)));
    }

    /** A picture, bound for a player, in parts of at most {@link #DOWN_PIECE} bytes. A
     *  missing picture is sent as one empty payload with no parts. */
    static void sendPicture(ServerPlayer player, UUID photo, @Nullable byte[] png) {
        // A null picture and an empty one both go out as part 0 of 0 parts with no bytes, so a
        // request always gets an answer.
        if (png == null || png.length == 0) {
            PacketDistributor.sendToPlayer(player, new PicturePayload(photo, 0, 0, new byte[0]));
            return;
        }
        // This is a ceiling division. A 1,200,000-byte picture gives (1,200,000 + 524,287) /
        // 524,288 = 3 parts, of 524,288, 524,288 and 151,424 bytes.
        int parts = (png.length + DOWN_PIECE - 1) / DOWN_PIECE;
        for (int part = 0; part < parts; part++) {
            byte[] piece = Arrays.copyOfRange(png, part * DOWN_PIECE, Math.min(png.length, (part + 1) * DOWN_PIECE));
            PacketDistributor.sendToPlayer(player, new PicturePayload(photo, part, parts, piece));
        }
    }

    /** The camera at {@code pos}, if it is loaded, not busy and within this living,
     *  non-spectating player's reach; otherwise {@code null}. */
    @Nullable
    static CameraBlockEntity camera(ServerPlayer player, BlockPos pos) {
        if (!(player.level() instanceof ServerLevel level)) return null;
        // The chunk is checked for being loaded before its block entity is looked up.
        if (!level.isLoaded(pos) || !player.isAlive() || player.isSpectator()) return null;
        return level.getBlockEntity(pos) instanceof CameraBlockEntity camera
                && !camera.isBusy() && camera.mayReach(player) ? camera : null;
    }

    /** Turn the camera's timer on or off. */
    public static void timer(ServerPlayer player, BlockPos pos, boolean on) {
        CameraBlockEntity camera = camera(player, pos);
        if (camera != null) camera.setTiming(player, on);
    }

    /** Take a photograph — whatever the camera is looking at. */
    public static void snap(ServerPlayer player, BlockPos pos) {
        // Without a haunt value, 0 is passed on.
        snap(player, pos, 0);
    }

    public static void snap(ServerPlayer player, BlockPos pos, int haunt) {
        CameraBlockEntity camera = camera(player, pos);
        if (camera != null) camera.snap(player, haunt);
    }

    /** Lift or lay the lens. Lifting returns whether the camera could be used; laying it
     *  back down always returns {@code true}. */
    public static boolean use(ServerPlayer player, BlockPos pos, boolean on) {
        if (on) return camera(player, pos) instanceof CameraBlockEntity camera && camera.startUsing(player);
        // Laying the lens down skips the reach, busy and living checks, so a player can always let
        // go. It still returns true when no camera is found.
        if (player.level().isLoaded(pos) && player.level().getBlockEntity(pos) instanceof CameraBlockEntity camera) camera.stopUsing(player);
        return true;
    }

    /** Uploads in progress, one per player. */
    private static final Map<UUID, Incoming> INCOMING = new HashMap<>();
    private record Incoming(int upload, int parts, ByteArrayOutputStream bytes) {}

    /** Collects an upload one part at a time. A part that does not continue the current
     *  upload refuses it; the last part keeps the photo and answers for the whole upload. */
    private static void received(ServerPlayer player, KeepPayload payload) {
        UUID who = player.getUUID();
        // Parts must be 1..MAX_PIECES and part must be 0..parts-1. Any refusal here also drops the
        // player's upload in progress.
        if (payload.parts() < 1 || payload.parts() > MAX_PIECES
                || payload.part() < 0 || payload.part() >= payload.parts()) {
            INCOMING.remove(who); refuse(player, payload, "too_big"); return;
        }

        Incoming incoming = INCOMING.get(who);
        // A part 0 always starts a fresh upload and drops any unfinished one. A later part whose
        // upload id or part count differs from the stored upload ends it and is refused.
        if (payload.part() == 0 || incoming == null || incoming.upload() != payload.upload()
                || incoming.parts() != payload.parts()) {
            // Only a first part may start an upload.
            if (payload.part() != 0) { INCOMING.remove(who); refuse(player, payload, "broken"); return; }
            incoming = new Incoming(payload.upload(), payload.parts(), new ByteArrayOutputStream());
            INCOMING.put(who, incoming);
        }
        incoming.bytes().write(payload.bytes(), 0, payload.bytes().length);
        // Refuse as soon as the upload grows past the largest picture allowed.
        if (incoming.bytes().size() > 6_291_456) {
            INCOMING.remove(who); refuse(player, payload, "too_big"); return;
        }
        // Only the part numbered parts - 1 finishes the upload. The camera, angles and field of
        // view are taken from that last part alone.
        if (payload.part() < payload.parts() - 1) return;
        // The entry is removed before keep() runs, so the player starts clean whether the photo is
        // kept or refused.
        INCOMING.remove(who);

        Result result = keep(player, payload.camera(), payload.yaw(), payload.pitch(), payload.fov(), incoming.bytes().toByteArray());
        List<String> names = new ArrayList<>();
        result.unlocked().forEach(building -> names.add(building.toString()));
        // A missing photo is sent as an empty id, so the string codec never meets a null.
        PacketDistributor.sendToPlayer(player, new KeptPayload(payload.upload(),
                result.photo() == null ? "" : result.photo().id().toString(), result.error(), names));
        StructureFinds.tellUnlocked(player, result.unlocked());
    }

    private static void refuse(ServerPlayer player, KeepPayload payload, String error) {
        PacketDistributor.sendToPlayer(player,
                new KeptPayload(payload.upload(), "", error, List.of()));
    }

    /** What a kept photograph amounted to: the photo, or an error and nothing — and the
     *  buildings it unlocked for the player. */
    public record Result(@Nullable Photos.Photo photo, String error, List<Identifier> unlocked) {}

    /**
     * Keep a picture taken from the camera at {@code pos}. The server checks the reach
     * again, checks that the bytes are a picture of the right size, and works out itself
     * which buildings are in view rather than taking the client's word for it.
     */
    public static Result keep(ServerPlayer player, BlockPos pos, float yaw, float pitch, float fov, byte[] png) {
        // Reach and busy state are checked again here, since an upload arrives over many packets
        // and things may have changed since the first one.
        if (!(camera(player, pos) instanceof CameraBlockEntity camera)) return new Result(null, "too_far", List.of());
        if (!isPicture(png)) return new Result(null, "broken", List.of());

        Photos photos = Photos.get(player.level().getServer());
        if (photos.isFull(player.getUUID())) return new Result(null, "full", List.of());

        // Pitch is held to ±30 degrees before the camera is aimed and before the cone is built.
        // Yaw is passed through unchanged.
        pitch = Mth.clamp(pitch, -30.0F, 30.0F);
        // The camera is turned only when usedByOther(player) is false.
        if (!camera.usedByOther(player)) camera.aim(yaw, pitch);
        // What the shot shows: the subjects in the cone from the lens's eye, with the
        // field of view clamped.
        ServerLevel level = player.level();
        Vec3 eye = CameraBlockEntity.lens(pos, yaw, pitch);
        List<Identifier> seen = new ArrayList<>();
        PhotoSubjects.inView(level, eye, yaw, pitch, Mth.clamp(fov, 5.0F, 110.0F))
                .forEach(subject -> seen.add(subject.building()));

        // The photo's position is the block containing the lens's eye, which need not be the
        // camera's own block.
        Photos.Photo photo = new Photos.Photo(UUID.randomUUID(), player.getUUID(),
                System.currentTimeMillis(), level.dimension().identifier().toString(),
                BlockPos.containing(eye), List.copyOf(seen));
        // Buildings are unlocked only after the photo has been stored successfully.
        if (!photos.keep(player.level().getServer(), photo, png)) return new Result(null, "broken", List.of());

        List<Identifier> unlocked = photos.unlock(player.level().getServer(), player.getUUID(), seen);
        AllayFolks.LOGGER.info("allayfolks camera: {} kept a photo with {} in it ({} new)",
                player.getGameProfile().name(), seen, unlocked.size());
        return new Result(photo, "", unlocked);
    }

    /** Whether the bytes look like a PNG of exactly {@code WIDTH}×{@code HEIGHT}: enough
     *  bytes but not too many, PNG's signature, and the size in its header. */
    static boolean isPicture(byte[] png) {
        // 24 bytes is the least that holds the signature and the header's width and height. This
        // makes the indexing below stay in bounds.
        if (png.length < 24 || png.length > 6_291_456) return false;
        byte[] magic = {(byte) 0x89, 'P', 'N', 'G', 0xD, 0xA, 0x1A, 0xA};
        for (int i = 0; i < magic.length; i++) if (png[i] != magic[i]) return false;
        // Width and height from the IHDR chunk.
        int width = readInt(png, 16), height = readInt(png, 20);
        return width == WIDTH && height == HEIGHT;
    }

    /**
     * Reads four bytes big-endian. The & 0xFF stops negative bytes from spreading their sign. For
     * example, 00 00 04 00 reads as 1024.
     */
    private static int readInt(byte[] bytes, int at) {
        return ((bytes[at] & 0xFF) << 24) | ((bytes[at + 1] & 0xFF) << 16)
                | ((bytes[at + 2] & 0xFF) << 8) | (bytes[at + 3] & 0xFF);
    }

    /** For tests: bytes with a PNG signature and a header of the right size, and no
     *  pixels. */
    public static byte[] blankForTests() {
        // Only the first 24 bytes matter to isPicture(). The remaining bytes stay zero.
        byte[] png = new byte[64];
        byte[] magic = {(byte) 0x89, 'P', 'N', 'G', 0xD, 0xA, 0x1A, 0xA,
                0, 0, 0, 13, 'I', 'H', 'D', 'R'};
        System.arraycopy(magic, 0, png, 0, magic.length);
        // Width and height, 1024 each, big-endian where the IHDR chunk keeps them.
        png[16] = 0; png[17] = 0; png[18] = 0x04; png[19] = 0x00;
        png[20] = 0; png[21] = 0; png[22] = 0x04; png[23] = 0x00;
        return png;
    }
}
