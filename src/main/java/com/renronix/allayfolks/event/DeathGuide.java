package com.renronix.allayfolks.event;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Death guide — the companion Allay remembers where the player died and comes back after the respawn; toggleable via {@link Config#deathGuide()}. */
public class DeathGuide {

    /**
     * Keyed by player UUID, so each player has at most one entry. A second death before respawning
     * replaces the first entry, and the respawn handler is the only place that removes entries.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();
    private record Pending(UUID allay, boolean perched) {}

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!Config.deathGuide()) return;
        UUID id = AllayCompanions.get(player);
        // The companion is only looked up in the player's own level, so a companion in another
        // level is not remembered.
        if (id == null || !(player.level().getEntity(id) instanceof AbstractModAllay allay)) return;
        if (!allay.isWithPlayer(player)) return;   // only a companion that is with the player at death
        // remember the death, and whether it was perched, for the respawn
        allay.rememberDeath(player);
        pending.put(player.getUUID(), new Pending(id, allay.isPerchedOn(player)));
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Returning from the End is skipped, and the entry is left in place for a later respawn.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isEndConquered()) return;
        Pending entry = pending.remove(player.getUUID());
        if (entry == null) return;
        // After respawning, the player may be in a different level from the companion, so every
        // level is searched and the first live match is used.
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            if (level.getEntity(entry.allay) instanceof AbstractModAllay allay && !allay.isRemoved()) {
                allay.comeBackAfterDeath(player, entry.perched);
                return;
            }
        }
    }

    /** The guide-back packet: only Allays perched on the sender react, and the first one that accepts handles it. */
    public record GuidePayload() implements CustomPacketPayload {
        public static final GuidePayload INSTANCE = new GuidePayload();
        public static final CustomPacketPayload.Type<GuidePayload> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("guide_back"));
        /**
         * A unit codec writes no bytes and always decodes to INSTANCE.
         */
        public static final StreamCodec<ByteBuf, GuidePayload> CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The work is queued onto the main thread before the world is touched.
        event.registrar("1").playToServer(GuidePayload.TYPE, GuidePayload.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player player = context.player();
            // ask the Allays perched on the player, stopping at the first one that starts guiding
            for (AbstractModAllay allay : player.level().getEntitiesOfClass(AbstractModAllay.class,
                    player.getBoundingBox().inflate(4.0), a -> a.isPerchedOn(player))) {
                if (allay.guideBack(player)) return;
            }
        }));
    }
}
