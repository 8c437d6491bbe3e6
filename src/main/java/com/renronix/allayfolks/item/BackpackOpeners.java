package com.renronix.allayfolks.item;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.BackpackLifts;
import com.renronix.allayfolks.menu.AllayBackpackMenu;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Who is carrying their backpack open. The server counts the menus open on each wearer's
 * backpack; when the count goes from zero to one or back, a packet tells nearby clients to
 * raise or lower the lid.
 */
public final class BackpackOpeners {

    /**
     * Server side: open backpack menus per wearer UUID. Entries exist only while the count is at
     * least one.
     */
    private static final Map<UUID, Integer> OPEN = new HashMap<>();
    /**
     * Client side: entity network ids, not UUIDs, of players whose lid is shown raised.
     */
    private static final Set<Integer> CLIENT_OPEN = new HashSet<>();

    private BackpackOpeners() {}

    /** One menu on {@code wearer}'s backpack opened; the first one raises the lid. */
    public static void opened(Player wearer) {
        // An absent entry merges to 1. A second menu on the same backpack gives 2 and sends
        // nothing.
        int count = OPEN.merge(wearer.getUUID(), 1, Integer::sum);
        if (count == 1) {
            send(wearer, true);
        }
    }

    /** One such menu closed; the last one closes the lid. */
    public static void closed(Player wearer) {
        Integer count = OPEN.get(wearer.getUUID());
        // A close with no matching open is ignored, so the count never goes negative.
        if (count == null) return;
        // The entry is removed instead of stored as zero, so a later open counts from 1 again.
        if (count <= 1) {
            OPEN.remove(wearer.getUUID());
            send(wearer, false);
        } else {
            OPEN.put(wearer.getUUID(), count - 1);
        }
    }

    /** How many menus are open on {@code wearer}'s backpack. */
    public static int openers(Player wearer) {
        return OPEN.getOrDefault(wearer.getUUID(), 0);
    }

    /** Whether this client believes {@code player}'s backpack lid is up — drives the animation. */
    public static boolean isOpen(Player player) {
        return CLIENT_OPEN.contains(player.getId());
    }

    private static void send(Player wearer, boolean open) {
        // Does nothing when called on a client.
        if (!(wearer.level() instanceof ServerLevel level)) return;
        OpenPayload packet = new OpenPayload(wearer.getId(), open);
        for (ServerPlayer player : level.players()) {
            // Only players within 128 blocks of the wearer.
            if (player.distanceToSqr(wearer) < 128.0 * 128.0) {
                sendTo(player, packet);
            }
        }
    }

    /** Sends a packet to a client that installed Allay Folks, and to no other. */
    public static void sendTo(ServerPlayer player, CustomPacketPayload packet) {
        // Clients without this payload channel are skipped, so they never receive a payload they
        // can't decode.
        if (player.connection != null && player.connection.hasChannel(packet.type())) {
            PacketDistributor.sendToPlayer(player, packet);
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Payload protocol version. Change it whenever a payload layout changes.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(OpenPayload.TYPE, OpenPayload.CODEC, (packet, context) ->
                context.enqueueWork(() -> {
                    if (packet.open()) CLIENT_OPEN.add(packet.player());
                    else CLIENT_OPEN.remove(packet.player());
                }));
        registrar.playToClient(LiftPayload.TYPE, LiftPayload.CODEC, (packet, context) ->
                context.enqueueWork(() -> BackpackLifts.start(packet)));
        registrar.playToServer(AllayBackpackMenu.RenamePayload.TYPE, AllayBackpackMenu.RenamePayload.CODEC,
                (packet, context) -> context.enqueueWork(() ->
                        AllayBackpackMenu.rename(context.player(), packet.name())));
    }

    /** Forgets every open lid on the client. */
    public static void clearClient() {
        // Entity ids are only meaningful within one world session, so stale entries must not carry
        // over.
        CLIENT_OPEN.clear();
    }

    /** One player's backpack changed whether it is open. Sent only to clients that have the mod. */
    public record OpenPayload(int player, boolean open) implements CustomPacketPayload {

        public static final Type<OpenPayload> TYPE = new Type<>(AllayFolks.id("backpack_lid"));

        /**
         * Field order here is the wire order, and it must match on both sides.
         */
        public static final StreamCodec<ByteBuf, OpenPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenPayload::player,
                ByteBufCodecs.BOOL, OpenPayload::open,
                OpenPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A backpack lift for clients to play, handed to {@link BackpackLifts}. */
    public record LiftPayload(BlockPos pos, int facing, String look, int player, boolean onBack)
            implements CustomPacketPayload {

        public static final Type<LiftPayload> TYPE = new Type<>(AllayFolks.id("backpack_lift"));

        /**
         * Wire order: pos, facing, look, player, onBack.
         */
        public static final StreamCodec<ByteBuf, LiftPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, LiftPayload::pos,
                ByteBufCodecs.VAR_INT, LiftPayload::facing,
                ByteBufCodecs.STRING_UTF8, LiftPayload::look,
                ByteBufCodecs.VAR_INT, LiftPayload::player,
                ByteBufCodecs.BOOL, LiftPayload::onBack,
                LiftPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
