/*
 * Lets players join one another's pocket map. A client packet or command creates an invite, held
 * in a static map keyed by the invited player's UUID together with the server tick it was made.
 * The invited player answers through clickable chat commands that call answer within 2400 ticks.
 * Accepting passes the pair to AllayMaps.share and notifies the members, while leave and the
 * remove command go through AllayMaps.leave. Every tenth server tick, each online player in a
 * share who carries a pocket map gets a Mates packet listing the other online members, which the
 * client hands to MapMates.
 */
package com.renronix.allayfolks.colony;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.MapMates;
import com.renronix.allayfolks.item.PocketMapItem;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Shares a pocket map between players: invites, answers and leaving, and the
 * positions of online members sent to every carrier of a pocket map twice a
 * second.
 */
@EventBusSubscriber(modid = "allayfolks")
public final class MapSharing {
	private MapSharing() {}

	/// Pending invites, keyed by the invited player
	private static final Map<UUID, Invite> INVITES = new HashMap<>();

	/// An invite lapses after two minutes
	private static final long INVITE_TICKS = 2400L;

	/// Presence twice a second
	private static final int MATES_EVERY = 10;

	/**
	 * Both handlers defer to the server thread through enqueueWork, so the player list and the
	 * static INVITES map are touched there as in the command and tick handlers. An invite ask
	 * naming a player who is not online is dropped without any reply.
	 */
	public static void register(PayloadRegistrar registrar) {
		registrar.playToServer(
			InviteAsk.TYPE, InviteAsk.CODEC,
			(payload, ctx) -> ctx.enqueueWork(() -> {
				if (ctx.player() instanceof ServerPlayer from
					&& from.level().getServer().getPlayerList()
						.getPlayerByName(payload.name()) instanceof ServerPlayer to)
					invite(from, to);
			}));
		registrar.playToClient(
			Mates.TYPE, Mates.CODEC,
			(payload, ctx) -> ctx.enqueueWork(
				() -> MapMates.receive(payload.data())));
	}

	/**
	 * Self-invites and players already on the same map (equal mapOf) are ignored, and a target who
	 * already has a shared map produces a busy notice instead. A new invite to the same player
	 * replaces any earlier one, so only the latest inviter can be answered. The buttons run the
	 * commands below with the inviter's profile name, and answer then checks that player's UUID
	 * against the stored invite.
	 */
	public static void invite(ServerPlayer from, ServerPlayer to) {
		final var maps = AllayMaps.get(from.level().getServer());

		if (to == from
			|| maps.mapOf(to.getUUID()).equals(maps.mapOf(from.getUUID())))
			return;
		if (maps.sharedMap(to.getUUID()) != null) {
			from.sendSystemMessage(
				Component.translatable("message.allayfolks.map_share_busy",
					to.getDisplayName()).withStyle(ChatFormatting.GRAY));
			return;
		}

		INVITES.put(to.getUUID(), new Invite(
			from.getUUID(), from.level().getServer().getTickCount()));

		final var name = from.getGameProfile().name();
		final var accept =
			Component.translatable("message.allayfolks.map_share_accept")
				.withStyle(s -> s.withColor(ChatFormatting.GREEN)
					.withClickEvent(new ClickEvent.RunCommand(
						"/allayfolks map accept " + name))
					.withHoverEvent(new HoverEvent.ShowText(Component.translatable(
						"message.allayfolks.map_share_accept_hint"))));
		final var decline =
			Component.translatable("message.allayfolks.map_share_decline")
				.withStyle(s -> s.withColor(ChatFormatting.RED)
					.withClickEvent(new ClickEvent.RunCommand(
						"/allayfolks map decline " + name)));
		to.sendSystemMessage(
			Component.translatable("message.allayfolks.map_share_invite",
					from.getDisplayName())
				.append(" ")
				.append(accept)
				.append(" ")
				.append(decline));
		from.sendSystemMessage(
			Component.translatable("message.allayfolks.map_share_sent",
					to.getDisplayName())
				.withStyle(ChatFormatting.GRAY));
	}

	/// @return whether the answer counted — the invite may have lapsed
	public static boolean answer(ServerPlayer who, ServerPlayer from, boolean accept) {
		// An invite counts only if it exists, came from this inviter and is at most 2400 ticks
		// old. For example, one made at tick 1000 still counts at tick 3400 (difference 2400) but
		// not at 3401 (difference 2401).
		final var invite = INVITES.get(who.getUUID());

		if (invite == null
			|| !invite.by().equals(from.getUUID())
			|| who.level().getServer().getTickCount() - invite.at()
				> INVITE_TICKS) {
			who.sendSystemMessage(Component.translatable("message.allayfolks.map_share_none")
				.withStyle(ChatFormatting.GRAY));
			return false;
		}
		// The invite is removed before the share is tried, so a share that fails still uses up the
		// invite and returns false with no message here.
		INVITES.remove(who.getUUID());

		if (!accept) {
			from.sendSystemMessage(
				Component.translatable("message.allayfolks.map_share_declined",
					who.getDisplayName()).withStyle(ChatFormatting.GRAY));
			return true;
		}

		final var maps = AllayMaps.get(who.level().getServer());
		if (!maps.share(from.getUUID(), who.getUUID()))
			return false;
		// sharing is read after the share has been made, so every member it now lists who is
		// online gets the joined notice.
		for (final var member : maps.sharing(who.getUUID())) {
			if (who.level().getServer().getPlayerList().getPlayer(member)
				instanceof ServerPlayer online)
				online.sendSystemMessage(Component.translatable(
					"message.allayfolks.map_share_joined", who.getDisplayName())
					.withStyle(ChatFormatting.GOLD));
		}
		return true;
	}

	/// The founder leaving ends the share for everyone
	public static void leave(ServerPlayer who) {
		final var maps = AllayMaps.get(who.level().getServer());
		// This is read before maps.leave runs, so the check sees the share as it was. A founder is
		// a player whose sharedMap equals their own UUID.
		final var founder = who.getUUID().equals(maps.sharedMap(who.getUUID()));

		// Members that maps.leave returns and who are online get the ended message if the founder
		// left, otherwise the left message.
		for (final var member : maps.leave(who.getUUID())) {
			if (who.level().getServer().getPlayerList().getPlayer(member)
				instanceof ServerPlayer online)
				online.sendSystemMessage(Component.translatable(
					founder
						? "message.allayfolks.map_share_ended"
						: "message.allayfolks.map_share_left",
					who.getDisplayName()).withStyle(ChatFormatting.GOLD));
		}
	}

	/**
	 * Each subcommand returns 1 on success and 0 otherwise. Accept and decline look up the inviter
	 * by name, so an inviter who has gone offline can no longer be answered.
	 */
	@SubscribeEvent
	static void onRegisterCommands(RegisterCommandsEvent event) {
		event.getDispatcher().register(
			Commands.literal("allayfolks")
				.then(Commands.literal("map")
					.then(Commands.literal("accept")
						.then(Commands.argument("player", StringArgumentType.word())
							.executes(cmd -> {
								final var who = cmd.getSource().getPlayerOrException();
								final var from = who.level().getServer().getPlayerList()
									.getPlayerByName(StringArgumentType.getString(cmd, "player"));
								return from != null && answer(who, from, true) ? 1 : 0;
							})))
					.then(Commands.literal("decline")
						.then(Commands.argument("player", StringArgumentType.word())
							.executes(cmd -> {
								final var who = cmd.getSource().getPlayerOrException();
								final var from = who.level().getServer().getPlayerList()
									.getPlayerByName(StringArgumentType.getString(cmd, "player"));
								return from != null && answer(who, from, false) ? 1 : 0;
							})))
					.then(Commands.literal("leave")
						.executes(cmd -> {
							leave(cmd.getSource().getPlayerOrException());
							return 1;
						}))
					.then(Commands.literal("remove")
						.then(Commands.argument("player", StringArgumentType.word())
							.executes(cmd -> {
								// The caller must be founder of their share, and the named
								// player's sharedMap must be that same founder. The removed player
								// then goes through leave as if by their own command; since they
								// are not the founder, the others see the left message.
								final var who = cmd.getSource().getPlayerOrException();
								final var maps = AllayMaps.get(who.level().getServer());
								final var other = who.level().getServer().getPlayerList()
									.getPlayerByName(StringArgumentType.getString(cmd, "player"));
								// Only a founder strikes a member from the list
								if (other == null
									|| other == who
									|| !who.getUUID().equals(maps.sharedMap(who.getUUID()))
									|| !who.getUUID().equals(maps.sharedMap(other.getUUID())))
									return 0;
								leave(other);
								return 1;
							})))));
	}

	/**
	 * This runs after every server tick but only does work when the tick count is a multiple of
	 * 10, for example ticks 0, 10 and 20. That gives two updates a second at 20 ticks per second.
	 */
	@SubscribeEvent
	static void onServerTick(ServerTickEvent.Post event) {
		final var server = event.getServer();

		if (server.getTickCount() % MATES_EVERY != 0)
			return;
		final var maps = AllayMaps.get(server);

		for (final var who : server.getPlayerList().getPlayers()) {
			// Players not in a share, or not carrying a pocket map, are sent no packet.
			if (maps.sharedMap(who.getUUID()) == null
				|| !PocketMapItem.carried(who))
				continue;

			final var list = new ListTag();
			for (final var member : maps.sharing(who.getUUID())) {
				// The receiving player and offline members are skipped, so a member with no other
				// online mates still gets a packet with an empty Mates list.
				final var mate = member.equals(who.getUUID())
					? null : server.getPlayerList().getPlayer(member);
				if (mate == null) continue;

				// X and Z only
				final var entry = new CompoundTag();
				entry.store("Id", UUIDUtil.CODEC, member);
				entry.putString("Name", mate.getGameProfile().name());
				entry.putString("Dim", mate.level().dimension().identifier().toString());
				entry.putDouble("X", mate.getX());
				entry.putDouble("Z", mate.getZ());
				entry.putFloat("Yaw", mate.getYRot());
				list.add(entry);
			}

			final var data = new CompoundTag();
			data.put("Mates", list);
			// The tag is built separately for each recipient because each list leaves out its own
			// receiver.
			PacketDistributor.sendToPlayer(who, new Mates(data));
		}
	}

	/**
	 * Holds the inviter's UUID and the server tick count when the invite was made.
	 */
	private record Invite(UUID by, long at) {}

	public record InviteAsk(String name) implements CustomPacketPayload {
		public static final Type<InviteAsk> TYPE =
			new Type<>(AllayFolks.id("map_share_invite"));

		/**
		 * The name is encoded as a UTF-8 string capped at 64 characters by the codec.
		 */
		public static final StreamCodec<ByteBuf, InviteAsk> CODEC = StreamCodec.composite(
			ByteBufCodecs.stringUtf8(64), InviteAsk::name,
			InviteAsk::new);

		@Override
		public Type<InviteAsk> type() { return TYPE; }
	}

	/**
	 * Carries the whole compound built in onServerTick, whose Mates list holds one entry per
	 * online mate.
	 */
	public record Mates(CompoundTag data) implements CustomPacketPayload {
		public static final Type<Mates> TYPE =
			new Type<>(AllayFolks.id("map_mates"));

		public static final StreamCodec<ByteBuf, Mates> CODEC = StreamCodec.composite(
			ByteBufCodecs.COMPOUND_TAG, Mates::data, Mates::new);

		@Override
		public Type<Mates> type() { return TYPE; }
	}
}
