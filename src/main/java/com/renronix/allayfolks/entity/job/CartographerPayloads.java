package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.client.screen.CartographerScreen;
import com.renronix.allayfolks.colony.AllayMaps;
import com.renronix.allayfolks.entity.AbstractModAllay;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network payloads of the Cartographer: the destination list sent to the
 * client's map screen, and the player's choice sent back to the server.
 */
public final class CartographerPayloads {

    private CartographerPayloads() {}

    /**
     * Kind sentinels of {@link Explore}: the map screen was closed, or the
     * player asked the allay to stop its expedition.
     */
    public static final int CLOSED = -2;
    /**
     * Checked before any start request in the handler, so these two values never begin an
     * expedition.
     */
    public static final int STOP = -1;

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // This version is shared by every payload registered on r, including the map payloads.
        // Client and server must register the same version.
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(Destinations.TYPE, Destinations.CODEC, (p, ctx) -> {
            // Runs on the main thread, not the network thread.
            ctx.enqueueWork(() -> CartographerScreen.show(p.allay(), p.data()));
        });
        CartographerMap.register(r);
        r.playToServer(Explore.TYPE, Explore.CODEC, (p, ctx) -> {
            ctx.enqueueWork(() -> {
                // The strings come from the client. tryParse yields null rather than throwing, and
                // a null id simply skips the start branch.
                Identifier id = Identifier.tryParse(p.id());
                Identifier dimension = Identifier.tryParse(p.dimension());
                AbstractModAllay allay = ctx.player() instanceof ServerPlayer sp
                        ? mine(sp, p.allay()) : null;
                // The map stops on close even when the allay is gone, out of reach or not owned.
                if (p.kind() == CLOSED && ctx.player() instanceof ServerPlayer player) {
                    CartographerMap.stop(player);
                }
                // The sentinels are tested first, so a CLOSED or STOP packet that carries valid
                // ids still never starts an expedition.
                if (allay != null && p.kind() == CLOSED) {
                    allay.screenClosed(ctx.player()); // give back what it took
                } else if (allay != null && p.kind() == STOP) {
                    allay.stopExpedition(ctx.player());
                } else if (allay != null && id != null && dimension != null) {
                    allay.startExpedition(ctx.player(),
                            ResourceKey.create(Registries.DIMENSION, dimension),
                            p.kind(), id);
                }
            });
        });
    }

    /**
     * The allay with the given entity id, if it is alive, owned by the
     * player, and either with the player or within reach; otherwise null.
     */
    @Nullable
    static AbstractModAllay mine(ServerPlayer player, int id) {
        // Compared squared: 24 blocks is 576.
        double reach = 24.0;
        // getEntity may return null; the instanceof test then fails and the result is null.
        return player.level().getEntity(id) instanceof AbstractModAllay allay
                && allay.isAlive() && allay.isOwnedBy(player)
                && (allay.isWithPlayer(player) || allay.distanceToSqr(player) < reach * reach)
                ? allay : null;
    }

    /**
     * Send the map screen its data: the destinations of every dimension with
     * the route origin in each, the allay's expedition state and finds, its
     * home, and the configured costs.
     */
    public static void sendDestinations(ServerPlayer player, AbstractModAllay allay) {
        CompoundTag data = new CompoundTag();
        ListTag dimensions = new ListTag();
        for (ServerLevel level : CartographerDestinations.dimensions(player.level().getServer())) {
            ListTag list = new ListTag();
            for (CartographerDestinations.Destination d : CartographerDestinations.list(level)) {
                CompoundTag e = new CompoundTag();
                // These short keys must match what the client screen reads.
                e.putInt("K", d.kind());
                e.putString("Id", d.id().toString());
                e.putInt("T", d.tier());
                // Costs are computed on the server so the screen shows the configured values.
                e.putInt("C", CartographerDestinations.cost(d.tier()));
                list.add(e);
            }
            CompoundTag dim = new CompoundTag();
            dim.putString("Id", level.dimension().identifier().toString());
            // The player's position is mapped into each listed level, so the route origin differs
            // per dimension.
            BlockPos origin = CartographerDestinations.origin(player.blockPosition(), player.level(), level);
            dim.putInt("X", origin.getX());
            dim.putInt("Z", origin.getZ());
            dim.put("List", list);
            dimensions.add(dim);
        }
        data.put("Dimensions", dimensions);
        data.putString("Here", allay.level().dimension().identifier().toString());
        data.putLong("Rest", allay.getExploreRestLeft());
        data.putString("Trip", allay.getExpedition());
        // Whether the allay is a cartographer that can currently work.
        data.putBoolean("Spyglass", allay.currentJob() instanceof CartographerJob cj && cj.canWork());
        data.put("Found", allay.getFoundPlaces());
        // Home keys are written only when both parts are known. A missing "HomeDim" means no home.
        if (allay.getHomePos() != null && allay.getHomeDimension() != null) {
            data.putString("HomeDim", allay.getHomeDimension().identifier().toString());
            data.putInt("HomeX", allay.getHomePos().getX());
            data.putInt("HomeZ", allay.getHomePos().getZ());
        }
        // Configured costs and trip limits.
        data.putInt("SpotBase", Config.CARTOGRAPHER_COST_BIOME.get());
        data.putInt("TripMaxChunks", AllayMaps.tripMaxChunks());
        data.putInt("SpotMost", Config.CARTOGRAPHER_COST_FARTHEST.get());
        data.putInt("FreeWithin", Config.CARTOGRAPHER_FREE_WITHIN.get());
        PacketDistributor.sendToPlayer(player, new Destinations(allay.getId(), data));
        // Holds the allay after the screen data is sent. The CLOSED packet's screenClosed releases
        // it.
        allay.holdForScreen(player);
    }

    public record Destinations(int allay, CompoundTag data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Destinations> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("cartographer_destinations"));
        /**
         * Field order here is the wire order; both sides must use this same codec.
         */
        public static final StreamCodec<ByteBuf, Destinations> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Destinations::allay,
                ByteBufCodecs.COMPOUND_TAG, Destinations::data,
                Destinations::new);
        @Override
        public CustomPacketPayload.Type<Destinations> type() { return TYPE; }
    }

    /**
     * Send an allay on an expedition to a destination of the given kind and
     * id in a dimension; a kind of {@link #STOP} stops it, {@link #CLOSED}
     * reports that the map screen was closed.
     */
    public record Explore(int allay, String dimension, int kind, String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Explore> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("cartographer_explore"));
        public static final StreamCodec<ByteBuf, Explore> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Explore::allay,
                ByteBufCodecs.stringUtf8(256), Explore::dimension,
                ByteBufCodecs.VAR_INT, Explore::kind,
                ByteBufCodecs.stringUtf8(256), Explore::id,
                Explore::new);
        @Override
        public CustomPacketPayload.Type<Explore> type() { return TYPE; }
    }
}
