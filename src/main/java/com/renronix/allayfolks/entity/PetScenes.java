package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.PettedAnimals;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Tells nearby clients that an allay pets an animal, so they play the animation. The playback
 * itself lives in {@link PettedAnimals}.
 */
public final class PetScenes {

    private PetScenes() {}

    /** How far from the animal players still get the scene. */
    private static final double RANGE = 64.0;

    /** @param allay the petter  @param animal the petted animal  @param anim the animation to play
     *  @param yaw the facing for the animation. */
    public record Payload(int allay, int animal, String anim, float yaw) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(AllayFolks.id("pet_scene"));
        /**
         * Wire order is allay id and animal id as VarInts, then the animation name as UTF-8, then
         * yaw as a float. Decode must read in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    ByteBufCodecs.VAR_INT.encode(buf, p.allay);
                    ByteBufCodecs.VAR_INT.encode(buf, p.animal);
                    ByteBufCodecs.STRING_UTF8.encode(buf, p.anim);
                    buf.writeFloat(p.yaw);
                },
                buf -> new Payload(
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        buf.readFloat()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Test hook: gets every payload before it is sent. */
    public static Consumer<Payload> sentForTests = p -> {};

    public static void send(ServerLevel level, Entity allay,
            Entity animal, String anim, float yaw) {
        Payload pkt = new Payload(allay.getId(), animal.getId(), anim, yaw);
        sentForTests.accept(pkt);
        for (ServerPlayer tracker : level.players()) {
            if (tracker.distanceToSqr(animal) > RANGE * RANGE) continue;
            // The channel is registered as optional, so clients without it are skipped rather than
            // sent an unknown payload.
            if (tracker.connection == null || !tracker.connection.hasChannel(pkt.type())) continue;
            PacketDistributor.sendToPlayer(tracker, pkt);
        }
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Playback is queued onto the client's main thread instead of running on the network
        // thread.
        event.registrar("1").optional().playToClient(Payload.TYPE, Payload.CODEC,
                (pkt, ctx) -> ctx.enqueueWork(() ->
                        PettedAnimals.start(pkt.animal, pkt.anim, pkt.yaw)));
    }
}
