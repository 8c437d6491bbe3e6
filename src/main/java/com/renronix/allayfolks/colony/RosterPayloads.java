/*
 * Defines each roster packet as a record with its own TYPE and StreamCodec, then registers them
 * all under one version with their handlers. Handlers for client packets run their work on the
 * main thread via enqueueWork, act only when the sender is a ServerPlayer, and pass the request on
 * to AllayRoster, CompanionRescue, AllayFriends or openAllay. Server-to-client packets go to
 * RosterClient or AllayFinder. openAllay tries canOpen first and only falls back to homeItsInside
 * when no reachable live allay is found. onLogin pushes the allay count to each player as they
 * join.
 */
package com.renronix.allayfolks.colony;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.client.AllayFinder;
import com.renronix.allayfolks.client.RosterClient;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.event.AllayMilestones;
import com.renronix.allayfolks.event.CompanionRescue;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The roster's packets. The client asks to open the roster or an allay, to
 * respawn or remove a lost one, to set a favourite, or to manage friends; the
 * server sends the roster, the places asked for, and the allay count.
 */
public final class RosterPayloads {

    /** Longest player name a friend request may carry. */
    public static final int MAX_PLAYER_NAME = 16;

    /** Client asks to open its roster. */
    public record Open() implements CustomPacketPayload {
        /**
         * The TYPE is the packet's identity on the wire; register pairs it with this CODEC, and
         * each record follows the same pattern.
         */
        public static final CustomPacketPayload.Type<Open> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("roster_open"));
        /**
         * A unit codec writes no bytes and always decodes to this one shared instance, since Open
         * carries no fields.
         */
        public static final StreamCodec<ByteBuf, Open> CODEC = StreamCodec.unit(new Open());
        @Override
        public CustomPacketPayload.Type<Open> type() {
            return TYPE;
        }
    }

    /** Open that allay's menu. */
    public record OpenAllay(UUID id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenAllay> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("roster_open_allay"));
        /**
         * Only the UUID is written, so the packet is the id alone.
         */
        public static final StreamCodec<ByteBuf, OpenAllay> CODEC =
                UUIDUtil.STREAM_CODEC.map(OpenAllay::new, OpenAllay::id);
        @Override
        public CustomPacketPayload.Type<OpenAllay> type() {
            return TYPE;
        }
    }

    /** Bring a lost allay back. */
    public record Respawn(UUID id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Respawn> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("roster_respawn"));
        public static final StreamCodec<ByteBuf, Respawn> CODEC =
                UUIDUtil.STREAM_CODEC.map(Respawn::new, Respawn::id);
        @Override
        public CustomPacketPayload.Type<Respawn> type() {
            return TYPE;
        }
    }

    /** Take a lost allay off the roster. */
    public record RemoveLost(UUID id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RemoveLost> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("roster_remove_lost"));
        public static final StreamCodec<ByteBuf, RemoveLost> CODEC =
                UUIDUtil.STREAM_CODEC.map(RemoveLost::new, RemoveLost::id);
        @Override
        public CustomPacketPayload.Type<RemoveLost> type() {
            return TYPE;
        }
    }

    /** Marks or unmarks one of this player's allays as a favourite. */
    public record SetFavourite(UUID id, boolean favourite) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetFavourite> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("roster_favourite"));
        /**
         * The UUID is written first, then the boolean, and the reader decodes them in that same
         * order.
         */
        public static final StreamCodec<ByteBuf, SetFavourite> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, SetFavourite::id,
                ByteBufCodecs.BOOL, SetFavourite::favourite,
                SetFavourite::new
        );
        @Override
        public CustomPacketPayload.Type<SetFavourite> type() {
            return TYPE;
        }
    }

    /** Befriend a player by name. */
    public record AddFriend(String name) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AddFriend> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("roster_add_friend"));
        /**
         * The name is bounded at MAX_PLAYER_NAME characters, and the codec rejects a longer string
         * instead of sending it.
         */
        public static final StreamCodec<ByteBuf, AddFriend> CODEC =
                ByteBufCodecs.stringUtf8(MAX_PLAYER_NAME).map(AddFriend::new, AddFriend::name);
        @Override
        public CustomPacketPayload.Type<AddFriend> type() {
            return TYPE;
        }
    }

    /** Drop that friend. */
    public record RemoveFriend(UUID id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RemoveFriend> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("roster_remove_friend"));
        public static final StreamCodec<ByteBuf, RemoveFriend> CODEC =
                UUIDUtil.STREAM_CODEC.map(RemoveFriend::new, RemoveFriend::id);
        @Override
        public CustomPacketPayload.Type<RemoveFriend> type() {
            return TYPE;
        }
    }

    /** The roster, server to client. */
    public record Data(CompoundTag roster) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Data> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("roster_data"));
        /**
         * The whole roster travels as one compound tag, and the client reads its layout in
         * RosterClient.show.
         */
        public static final StreamCodec<ByteBuf, Data> CODEC =
                ByteBufCodecs.COMPOUND_TAG.map(Data::new, Data::roster);
        @Override
        public CustomPacketPayload.Type<Data> type() {
            return TYPE;
        }
    }

    /** Client asks where these allays are (at most 64 ids). */
    public record Where(List<UUID> ids) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Where> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("roster_where"));
        /**
         * A request with more than 64 ids fails to decode, which caps how many lookups one packet
         * can trigger.
         */
        public static final StreamCodec<ByteBuf, Where> CODEC = UUIDUtil.STREAM_CODEC
                .apply(ByteBufCodecs.list(64))
                .map(Where::new, Where::ids);
        @Override
        public CustomPacketPayload.Type<Where> type() {
            return TYPE;
        }
    }

    /** The places found for a {@link Where} request. */
    public record Places(CompoundTag places) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Places> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("roster_places"));
        public static final StreamCodec<ByteBuf, Places> CODEC =
                ByteBufCodecs.COMPOUND_TAG.map(Places::new, Places::places);
        @Override
        public CustomPacketPayload.Type<Places> type() {
            return TYPE;
        }
    }

    /** Server to client: how many allays this player has. */
    public record Count(int count) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Count> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("roster_count"));
        /**
         * VAR_INT keeps small counts short; a count under 128 takes a single byte.
         */
        public static final StreamCodec<ByteBuf, Count> CODEC =
                ByteBufCodecs.VAR_INT.map(Count::new, Count::count);
        @Override
        public CustomPacketPayload.Type<Count> type() {
            return TYPE;
        }
    }

    /** Registers the payloads and their handlers. */
    public static void register(RegisterPayloadHandlersEvent event) {
        // All payloads below are registered under the version string "1", so both sides must agree
        // on it.
        PayloadRegistrar registrar = event.registrar("1");
        // After the roster is opened, the sender also gets the "roster" milestone on every open.
        registrar.playToServer(Open.TYPE, Open.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            if (sender instanceof ServerPlayer player) {
                AllayRoster.open(player);
                AllayMilestones.award(player, "roster");
            }
        }));
        registrar.playToServer(OpenAllay.TYPE, OpenAllay.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            if (sender instanceof ServerPlayer player) {
                RosterPayloads.openAllay(player, payload.id());
            }
        }));
        registrar.playToServer(Respawn.TYPE, Respawn.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            if (sender instanceof ServerPlayer player) {
                CompanionRescue.respawn(player, payload.id());
            }
        }));
        registrar.playToServer(RemoveLost.TYPE, RemoveLost.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            if (sender instanceof ServerPlayer player) {
                CompanionRescue.remove(player, payload.id());
            }
        }));
        registrar.playToServer(SetFavourite.TYPE, SetFavourite.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            if (sender instanceof ServerPlayer player) {
                // The favourite is stored under the sender's own UUID, so a player can only mark
                // entries in their own roster.
                AllayRoster.get(player.level().getServer())
                        .setFavourite(player.getUUID(), payload.id(), payload.favourite());
                AllayRoster.open(player); // reopen to show the change
            }
        }));
        registrar.playToServer(AddFriend.TYPE, AddFriend.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            if (sender instanceof ServerPlayer player) {
                AllayFriends.addByName(player, payload.name());
            }
        }));
        registrar.playToServer(RemoveFriend.TYPE, RemoveFriend.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            if (sender instanceof ServerPlayer player) {
                AllayFriends.removeFriend(player, payload.id());
            }
        }));
        // A client-bound handler, so no sender check is needed; it only hands the tag to the
        // client screen.
        registrar.playToClient(Data.TYPE, Data.CODEC, (payload, context) -> context.enqueueWork(() -> {
            RosterClient.show(payload.roster());
        }));
        registrar.playToServer(Where.TYPE, Where.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            // The reply is sent only when the client has the Places channel, so a client without
            // it is never sent a packet it cannot read.
            if (sender instanceof ServerPlayer player && player.connection.hasChannel(Places.TYPE)) {
                PacketDistributor.sendToPlayer(player, new Places(
                        AllayRoster.get(player.level().getServer()).places(player, payload.ids())));
            }
        }));
        registrar.playToClient(Places.TYPE, Places.CODEC, (payload, context) -> context.enqueueWork(() -> {
            AllayFinder.placed(payload.places());
        }));
        // The count is stored in a static field on the client and read from there later.
        registrar.playToClient(Count.TYPE, Count.CODEC, (payload, context) -> context.enqueueWork(
                () -> RosterClient.count = payload.count()));
    }

    /** Opens one of the player's allays: her menu when she can be managed, or
     * her home's screen when {@link #homeItsInside} finds her there. */
    public static void openAllay(ServerPlayer player, UUID id) {
        // A null here means the allay is not loaded in this level, not alive, not the player's, or
        // out of reach.
        AbstractModAllay allay = canOpen(player, id);
        // If the allay is found but comeToBeManaged refuses, nothing opens; the home fallback runs
        // only when canOpen found nothing.
        if (allay != null && allay.comeToBeManaged(player)) {
            allay.openAllayMenu(player);
        } else if (allay == null) {
            // An allay inside her home is not loaded as an entity, so canOpen misses her and the
            // home is looked up from the roster instead.
            AllayHomeBlockEntity home = homeItsInside(player, id);
            if (home != null) {
                home.comeOutForScreen(player, id);
            }
        }
    }

    /** The home she is inside, if the player owns her, the home is in the
     * player's dimension, loaded and within reach, and it really holds her. */
    @Nullable
    public static AllayHomeBlockEntity homeItsInside(ServerPlayer player, UUID id) {
        // Every check below reads the roster's stored info, and the block itself is only consulted
        // at the end.
        AllayRoster roster = AllayRoster.get(player.level().getServer());
        CompoundTag info = roster.infoOf(id);
        // An unknown id, or one owned by someone else, stops here, so players cannot open other
        // players' homes.
        if (info == null || !player.getUUID().equals(roster.ownerOf(id))) {
            return null;
        }
        // A missing Place reads as the empty string and so fails this check.
        if (!"inside".equals(info.getStringOr("Place", ""))) {
            return null;
        }
        // The stored dimension must match the player's current one as a full identifier string.
        if (!player.level().dimension().identifier().toString()
                .equals(info.getStringOr("HomeDimension", ""))) {
            return null;
        }
        // A missing Home array becomes an empty array, which the length check rejects along with
        // any malformed entry.
        int[] at = info.getIntArray("Home").orElse(new int[0]);
        if (at.length != 3) {
            return null;
        }
        BlockPos pos = new BlockPos(at[0], at[1], at[2]);
        // Distance is measured to the block's centre and compared squared: 22 squared is 484, so a
        // player 22 blocks away or farther is refused.
        double reach = 22.0;
        // The position is checked for being loaded before the block entity is read, so an unloaded
        // position is never looked up.
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) >= reach * reach
                || !player.level().isLoaded(pos)) {
            return null;
        }
        // The roster may be stale; check the block itself.
        return player.level().getBlockEntity(pos) instanceof AllayHomeBlockEntity home
                && home.hasOccupant(id) ? home : null;
    }

    /** The allay, if she is alive, owned by the player, and with the player or
     * close enough to reach. */
    @Nullable
    public static AbstractModAllay canOpen(ServerPlayer player, UUID id) {
        // Compared squared, 24 gives 576; since the test is strict, exactly 24 blocks away is out
        // of reach unless the allay is with the player.
        double reach = 24.0;
        // getEntity only finds entities loaded in the player's current level, so an allay in
        // another dimension or an unloaded chunk yields null.
        return player.level().getEntity(id) instanceof AbstractModAllay allay
                && allay.isAlive() && allay.isOwnedBy(player)
                && (allay.isWithPlayer(player) || allay.distanceToSqr(player) < reach * reach)
                ? allay : null;
    }

    /** Sends the allay count to a player who logs in. */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The count is sent only for server-side players.
        if (event.getEntity() instanceof ServerPlayer player) {
            AllayRoster.sendCount(player.level().getServer(), player.getUUID());
        }
    }
}
