package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.AllayFolks;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Miner vein marks sent from the server to an allay's owner.
 *
 * Server side, {@link #send} and {@link #sendSpotted} hand a player the marks of one allay; client side,
 * {@link #CLIENT} and {@link #SPOTTED} hold what was received.
 */
public final class MinerVeinMarks {
    /** What the client draws for each allay, by the allay's entity id. */
    public static final Map<Integer, Marks> CLIENT = new ConcurrentHashMap<>();

    /** Entity id to the id of the allay that spotted it, as received on the client. */
    public static final Map<Integer, Integer> SPOTTED = new ConcurrentHashMap<>();

    private MinerVeinMarks() {}

    /** The marks held for one allay: the vein's blocks, the current one, the toretoise value and the colour. */
    public record Marks(List<BlockPos> vein, Optional<BlockPos> current, int toretoise, int colour) {}

    /**
     * One allay's marks. An empty vein, no current block and a negative toretoise clear the allay's
     * marks on the client.
     */
    public record Payload(int allay, List<BlockPos> vein, Optional<BlockPos> current, int toretoise, int colour) implements CustomPacketPayload {
        /**
         * Client and server must register the payload under this same id, or the client has no
         * handler for it.
         */
        public static final Type<Payload> TYPE = new Type<>(AllayFolks.id("miner_vein"));
        /**
         * Fields go on the wire in this order, so both sides must share this codec. Colour is a
         * fixed four-byte INT because a colour with its high bits set is negative, and VAR_INT
         * would spend five bytes on it.
         */
        public static final StreamCodec<ByteBuf, Payload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Payload::allay,
                BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()), Payload::vein,
                ByteBufCodecs.optional(BlockPos.STREAM_CODEC), Payload::current,
                ByteBufCodecs.VAR_INT, Payload::toretoise,
                ByteBufCodecs.INT, Payload::colour, Payload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A spotted entity and the allay that spotted it. */
    public record Spotted(int entity, int allay) implements CustomPacketPayload {
        public static final Type<Spotted> TYPE = new Type<>(AllayFolks.id("miner_spotted"));
        public static final StreamCodec<ByteBuf, Spotted> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Spotted::entity,
                ByteBufCodecs.VAR_INT, Spotted::allay, Spotted::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    static void send(ServerPlayer player, int allay, List<BlockPos> vein,
                     Optional<BlockPos> current, int toretoise, int colour) {
        // Players with no connection, or whose client never registered this payload, are skipped.
        // They are never sent a packet they cannot decode.
        if (player.connection != null && player.connection.hasChannel(Payload.TYPE)) {
            PacketDistributor.sendToPlayer(player, new Payload(allay, vein, current, toretoise, colour));
        }
    }

    static void sendSpotted(ServerPlayer player, int entity, int allay) {
        if (player.connection != null && player.connection.hasChannel(Spotted.TYPE)) {
            PacketDistributor.sendToPlayer(player, new Spotted(entity, allay));
        }
    }

    public static void registerPayloads(final RegisterPayloadHandlersEvent event) {
        // Both sides must agree on this version string, so change it whenever either codec's
        // layout changes.
        final PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(Spotted.TYPE, Spotted.CODEC, (payload, context) ->
                context.enqueueWork(() -> SPOTTED.put(payload.entity(), payload.allay())));
        registrar.playToClient(Payload.TYPE, Payload.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // Marks are cleared only when all three hold. A negative toretoise with a non-empty
            // vein or a current block is still stored.
            if (payload.vein().isEmpty() && payload.current().isEmpty() && payload.toretoise() < 0) {
                CLIENT.remove(payload.allay());
            } else {
                CLIENT.put(payload.allay(), new Marks(payload.vein(), payload.current(),
                        payload.toretoise(), payload.colour()));
            }
        }));
    }
}
