/*
 * Tells nearby clients to animate a crop that an allay harvested or set back in the ground. Server
 * code calls send or sendPlanting, and each packs the allay's entity id, the position and the
 * block state (as its numeric id) into a record. The record goes to a static test hook, then
 * toNear delivers it to players close to the allay. On the client, the handlers added in
 * registerPayloads turn the id back into a block state and start the matching HarvestedCrops
 * animation. Both payloads are registered as optional, and toNear only sends to players whose
 * connection has the channel.
 */
package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.renderer.HarvestedCrops;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class FlyingCrops {

    /** A harvested crop for clients to animate: which allay, where, which block state, and timing. */
    public record Payload(int allay, BlockPos pos, int state, boolean cut, float grab, int finish)
            implements CustomPacketPayload {

        public static final Type<Payload> TYPE = new Type<>(AllayFolks.id("flying_crop"));
        /**
         * The field order here fixes the wire layout, and the constructor reference receives the
         * values in that same order. A new record component needs its codec pair added at the
         * matching position.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Payload::allay,
                BlockPos.STREAM_CODEC, Payload::pos,
                ByteBufCodecs.VAR_INT, Payload::state,
                ByteBufCodecs.BOOL, Payload::cut,
                ByteBufCodecs.FLOAT, Payload::grab,
                ByteBufCodecs.VAR_INT, Payload::finish,
                Payload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * This is a distance in blocks from the allay. It is compared squared, so a player exactly 64
     * blocks away still qualifies (distanceToSqr 4096 <= 64*64).
     */
    private static final double RANGE = 64.0;

    /** Test hook: sees every harvest payload before it is sent. */
    public static java.util.function.Consumer<Payload> sentForTests = p -> {};

    private FlyingCrops() {}

    public static void send(ServerLevel level, AbstractModAllay allay, BlockPos pos,
                            BlockState state, boolean cut, double grab, int finish) {
        // The state travels as its registry id and is read back with Block.stateById on the
        // client. Grab is narrowed to float to match the FLOAT codec.
        Payload payload = new Payload(allay.getId(), pos, Block.getId(state), cut, (float) grab,
                finish);
        // The hook runs before any range check, so it sees the payload even when no player is near
        // enough to receive it.
        sentForTests.accept(payload);
        toNear(level, allay, payload);
    }

    /** A crop set back in the ground: the where and the what, not a stack. */
    public record Planting(int allay, BlockPos pos, int seedling, int finish)
            implements CustomPacketPayload {

        public static final Type<Planting> TYPE = new Type<>(AllayFolks.id("planting_crop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Planting> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Planting::allay,
                BlockPos.STREAM_CODEC, Planting::pos,
                ByteBufCodecs.VAR_INT, Planting::seedling,
                ByteBufCodecs.VAR_INT, Planting::finish,
                Planting::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Test hook: sees every planting payload before it is sent. */
    public static java.util.function.Consumer<Planting> plantedForTests = p -> {};

    public static void sendPlanting(ServerLevel level, AbstractModAllay allay, BlockPos pos,
                                    BlockState seedling, int finish) {
        // The seedling state is packed the same way as in send: its numeric id, decoded on the
        // client.
        Planting planting = new Planting(allay.getId(), pos, Block.getId(seedling), finish);
        plantedForTests.accept(planting);
        toNear(level, allay, planting);
    }

    private static void toNear(ServerLevel level, AbstractModAllay allay,
                               net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        // The squared distance avoids a square root for each player. The null check skips a player
        // with no connection before hasChannel would be called on it.
        for (ServerPlayer player : level.players()) {
            // Only players within range whose client has the payload's channel.
            if (player.distanceToSqr(allay) <= RANGE * RANGE
                    && player.connection != null
                    && player.connection.hasChannel(payload.type())) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /** Registers both payloads as optional, client-bound, with handlers that start the client animations. */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads share protocol version "1". enqueueWork moves the animation start off the
        // network thread onto the client's main thread.
        event.registrar("1").optional().playToClient(Payload.TYPE, Payload.CODEC, (payload, ctx) -> ctx.enqueueWork(() ->
                HarvestedCrops.start(payload.allay(), payload.pos(), Block.stateById(payload.state()),
                        payload.cut(), payload.grab(), payload.finish())));
        event.registrar("1").optional().playToClient(Planting.TYPE, Planting.CODEC, (payload, ctx) -> ctx.enqueueWork(() ->
                HarvestedCrops.planting(payload.allay(), payload.pos(), Block.stateById(payload.seedling()),
                        payload.finish())));
    }
}
