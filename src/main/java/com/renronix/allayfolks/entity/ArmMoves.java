package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.client.ArmMovesClient;
import com.renronix.allayfolks.client.ArmMovesThirdPerson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The pat / feed / give arm gestures. The server sends a move to the player who made it
 * and tells nearby players who can show it in third person; clients say whether they want
 * the moves at all.
 */
public final class ArmMoves {
    /** The pat move. */
    public static final String PAT = "pat";
    /** The feed move. */
    public static final String FEED = "feed";
    /** The give move. */
    public static final String GIVE = "give";

    /** The byte used for the hearts a pat brings. */
    public static final byte PAT_HEARTS = 101;

    /** Shift applied to an allay's picture; replaceable, zero by default. */
    public static BiFunction<Entity, Boolean, Vec3> pictureShift = (allay, lead) -> Vec3.ZERO;

    /** Players who have turned the moves off. */
    private static final Set<UUID> TURNED_OFF = ConcurrentHashMap.newKeySet();

    /** Distance within which other players are told about a move. */
    public static final double SEEN_FROM = 64.0;

    private ArmMoves() {
    }

    /** Whether this player has the synced reactions on and the channel to take a move. */
    public static boolean synced(Player player) {
        // True only on the server side, with the config switch on, the client holding the channel
        // and the player not in the turned-off set. Both packets in play() depend on this.
        return Config.syncedReactions() && player instanceof ServerPlayer sp
                && sp.connection != null && sp.connection.hasChannel(Payload.TYPE)
                && !TURNED_OFF.contains(player.getUUID());
    }

    /**
     * Play a pat / feed / give on one player's arm. No-op off the server, when the
     * reactions are off, or when the player has no channel or has turned the moves off.
     */
    public static void play(Player player, AbstractModAllay allay, String move, ItemStack item) {
        if (!synced(player)) {
            return;
        }
        // This cast cannot fail, because synced() already required a ServerPlayer.
        ServerPlayer server = (ServerPlayer) player;
        // The allay is addressed by its entity id.
        PacketDistributor.sendToPlayer(server,
                new Payload(move, allay.getId(), item.copyWithCount(1)));
        // Everyone near enough who can show the move is told too.
        Seen seen = new Seen(move, server.getId(), allay.getId());
        // The registrar is optional, so players without the mod lack the Seen channel. Such
        // players are filtered out here instead of being sent a packet they cannot read.
        for (ServerPlayer near : viewers(server, p -> p.connection != null && p.connection.hasChannel(Seen.TYPE))) {
            PacketDistributor.sendToPlayer(near, seen);
        }
    }

    /**
     * Other players close enough to see a move that pass {@code hasArms}; none while the
     * player has a container open.
     */
    public static List<ServerPlayer> viewers(ServerPlayer player, Predicate<ServerPlayer> hasArms) {
        List<ServerPlayer> out = new ArrayList<>();
        // An open container means the player is not in the inventory menu. In that case the move
        // is shown to nobody else, and the empty list is returned.
        if (player.containerMenu != player.inventoryMenu) {
            return out;
        }
        // Only players in the same level are considered.
        for (ServerPlayer near : player.level().players()) {
            // Squared distances avoid a square root; 64 blocks compares against 4096. The player
            // making the move is never included.
            if (near != player && near.distanceToSqr(player) < SEEN_FROM * SEEN_FROM && hasArms.test(near)) {
                out.add(near);
            }
        }
        return out;
    }

    /** Set when a player turns the moves off, so moves stop being sent to them. */
    public static void setTurnedOff(UUID player, boolean off) {
        // The set is concurrent, so calls from different threads need no extra locking.
        if (off) {
            TURNED_OFF.add(player);
        } else {
            TURNED_OFF.remove(player);
        }
    }

    /** Register the payloads. */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Version "1" and optional() let clients without these payloads still connect. That is why
        // every send first checks hasChannel.
        PayloadRegistrar registrar = event.registrar("1").optional();
        // registry-aware codec so the held stack can be written with its components
        registrar.playToClient(Payload.TYPE, Payload.CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> ArmMovesClient.start(payload.move(), payload.allay(), payload.item())));
        // Handlers run their work through enqueueWork rather than directly on the network thread.
        registrar.playToClient(Seen.TYPE, Seen.CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> ArmMovesThirdPerson.start(payload.move(), payload.player(), payload.allay())));
        // The client says whether it wants the moves; the set stores the opposite, so on=false
        // adds the player.
        registrar.playToServer(Wanted.TYPE, Wanted.CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> setTurnedOff(ctx.player().getUUID(), !payload.on())));
    }

    /**
     * A move for the receiving player's own arm: the move, the allay's entity id and a
     * one-item copy of the stack the player offered.
     */
    public record Payload(String move, int allay, ItemStack item) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Payload> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("arm_move"));
        /**
         * Field order in the composite fixes the wire order: move, allay id, stack. Reordering
         * breaks older peers. The registry-aware buffer is needed to write the stack's components.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, Payload::move,
                        ByteBufCodecs.VAR_INT, Payload::allay,
                        ItemStack.OPTIONAL_STREAM_CODEC, Payload::item,
                        Payload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A move played by a nearby player, for the third-person view: the move, that player's
     * entity id and the allay's entity id, as {@link Payload} carries it.
     */
    public record Seen(String move, int player, int allay) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Seen> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("arm_move_seen"));
        /**
         * A plain FriendlyByteBuf is enough here because Seen carries no item stack.
         */
        public static final StreamCodec<FriendlyByteBuf, Seen> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, Seen::move,
                        ByteBufCodecs.VAR_INT, Seen::player,
                        ByteBufCodecs.VAR_INT, Seen::allay,
                        Seen::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: whether the player wants the moves on. */
    public record Wanted(boolean on) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Wanted> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("arm_moves_wanted"));
        public static final StreamCodec<FriendlyByteBuf, Wanted> CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, Wanted::on, Wanted::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
