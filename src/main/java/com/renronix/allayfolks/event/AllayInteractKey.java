/*
 * Keeps two server-side sets of player UUIDs, one for the interact key and one for the movement
 * keys. Each set is filled by a client-to-server payload that carries a single boolean. Payload
 * handlers queue the change as work on the main thread instead of applying it where the packet is
 * handled. Logging out removes the player from both sets. On the client, isHeld reads the local
 * flag instead of a set.
 */
package com.renronix.allayfolks.event;

import com.renronix.allayfolks.AllayFolks;

import io.netty.buffer.ByteBuf;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tracks, per player, whether the interact key and the movement keys are held, as reported by the
 * client through its own payloads.
 */
public class AllayInteractKey {
    /**
     * UUIDs of players whose last HeldPayload said true; an entry leaves on a false payload or on
     * logout.
     */
    private static final Set<UUID> HELD = ConcurrentHashMap.newKeySet();

    /** Players whose movement keys are held. */
    private static final Set<UUID> MOVING = ConcurrentHashMap.newKeySet();

    /**
     * On the client only the local player's key is known, so every player passed in gets
     * clientHeld.
     */
    public static boolean isHeld(Player player) {
        return player.level().isClientSide() ? clientHeld : HELD.contains(player.getUUID());
    }

    /**
     * No client branch here: on either side this only reads MOVING.
     */
    public static boolean isMoving(Player player) {
        return MOVING.contains(player.getUUID());
    }

    public static void setMoving(Player player, boolean moving) {
        if (moving) {
            MOVING.add(player.getUUID());
        } else {
            MOVING.remove(player.getUUID());
        }
    }

    public static void setHeld(Player player, boolean held) {
        if (held) {
            HELD.add(player.getUUID());
        } else {
            HELD.remove(player.getUUID());
        }
    }

    /** Whether the local player holds the interact key, on the client. */
    public static volatile boolean clientHeld;

    /**
     * Both payloads go client to server only, under registrar version "1"; each handler defers the
     * set update through enqueueWork.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToServer(HeldPayload.TYPE, HeldPayload.CODEC, (payload, context) -> {
                    context.enqueueWork(() -> setHeld(context.player(), payload.held()));
                })
                .playToServer(MovingPayload.TYPE, MovingPayload.CODEC, (payload, context) -> {
                    context.enqueueWork(() -> setMoving(context.player(), payload.moving()));
                });
    }

    @SubscribeEvent
    public void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        HELD.remove(event.getEntity().getUUID());
        MOVING.remove(event.getEntity().getUUID());
    }

    /**
     * Encoded as one boolean via ByteBufCodecs.BOOL; true adds the sender to HELD, false removes
     * it.
     */
    public record HeldPayload(boolean held) implements CustomPacketPayload {
        public static final Type<HeldPayload> TYPE = new Type<>(AllayFolks.id("interact_key"));
        public static final StreamCodec<ByteBuf, HeldPayload> CODEC = ByteBufCodecs.BOOL
                .map(HeldPayload::new, HeldPayload::held);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record MovingPayload(boolean moving) implements CustomPacketPayload {
        public static final Type<MovingPayload> TYPE = new Type<>(AllayFolks.id("move_keys"));
        public static final StreamCodec<ByteBuf, MovingPayload> CODEC = ByteBufCodecs.BOOL
                .map(MovingPayload::new, MovingPayload::moving);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
