/*
 * Builds a scene payload on the server and sends it to nearby players; on the client, the
 * registered handler passes it to one of three renderers according to the animation name. The
 * payload carries the allay's entity id, the block position, the animation name, where the held
 * item is drawn and a yaw. send hands every payload to the test consumer before any player
 * filtering, so tests see each scene even with no players present. The codec writes and reads the
 * fields in the same order, so a change on one side must be matched on the other.
 */
package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.renderer.BlockMoves;
import com.renronix.allayfolks.client.renderer.FarmProps;
import com.renronix.allayfolks.client.renderer.GardenPlant;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Tells nearby clients which farm animation an allay plays at a block, and
 * where her held item is drawn.
 *
 * <p>Sent only to players within range whose client has the channel.
 */
public final class FarmScenes {

    /** How far away a player still receives a scene. */
    private static final double RANGE = 64.0;

    /** Sees every scene sent. A seam for tests, which have no client to hear them. */
    public static java.util.function.Consumer<Payload> sentForTests = p -> {};

    private FarmScenes() {}

    /**
     * Fans one payload out to each player in the level who passes both checks. held gives only the
     * three coordinates the client uses to draw the held item.
     */
    public static void send(ServerLevel level, AbstractModAllay allay, BlockPos pos, String anim,
                            Vec3 held, float yaw) {
        var payload = new Payload(allay.getId(), pos, anim, held.x, held.y, held.z, yaw);
        sentForTests.accept(payload);
        for (ServerPlayer player : level.players()) {
            // The squared distance is compared with RANGE squared (4096), which avoids a square
            // root. A player exactly 64 blocks away still receives the scene.
            if (player.distanceToSqr(allay) > RANGE * RANGE) continue;
            // Only clients that registered the channel.
            if (player.connection == null || !player.connection.hasChannel(payload.type())) continue;
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, payload);
        }
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // optional() lets clients without this channel connect, which is why send checks
        // hasChannel for each player.
        event.registrar("1").optional().playToClient(Payload.TYPE, Payload.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                        // enqueueWork runs this on the client's main thread. BlockMoves is checked
                        // first, so an animation it knows goes there even if its name starts with
                        // "garden_". Only FarmProps receives the held position.
                        if (BlockMoves.has(payload.anim()))
                                BlockMoves.start(payload.allay(), payload.pos(), payload.anim(),
                                        payload.yaw());
                        // Garden scenes have their own renderer.
                        else if (payload.anim().startsWith("garden_"))
                                GardenPlant.start(payload.allay(), payload.pos(), payload.anim(),
                                        payload.yaw());
                        else
                                FarmProps.start(payload.allay(), payload.pos(), payload.anim(),
                                        new Vec3(payload.x(), payload.y(), payload.z()),
                                        payload.yaw());
                }));
    }

    /**
     * allay is the entity id from getId, not a UUID, so it only means something to clients
     * tracking that entity.
     */
    public record Payload(int allay, BlockPos pos, String anim, double x, double y, double z,
                          float yaw) implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(AllayFolks.id("farm_scene"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC =
                StreamCodec.of((buf, p) -> {
                    // The id is written as a VarInt. The decoder below reads the fields back in
                    // exactly this order.
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT.encode(buf, p.allay());
                    BlockPos.STREAM_CODEC.encode(buf, p.pos());
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8.encode(buf, p.anim());
                    buf.writeDouble(p.x()); buf.writeDouble(p.y()); buf.writeDouble(p.z());
                    buf.writeFloat(p.yaw());
                }, buf -> new Payload(net.minecraft.network.codec.ByteBufCodecs.VAR_INT.decode(buf),
                        BlockPos.STREAM_CODEC.decode(buf),
                        net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8.decode(buf),
                        buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
