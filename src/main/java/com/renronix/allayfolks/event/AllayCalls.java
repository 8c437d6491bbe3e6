package com.renronix.allayfolks.event;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.colony.ComponentJson;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.item.PanFluteSongs;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * "Call Allay": summons the player's companion if it isn't already with them.
 *
 * <p>Where the companion is comes from the colony roster. A call stays pending for a while, holding
 * the chunks of the companion's home and last known position, until the companion is found loaded,
 * comes out of its home, or the wait runs out.
 */
public final class AllayCalls {
    /** Cooldown after calling a companion in the player's dimension. */
    public static final int COOLDOWN_HERE = 100;
    /** Cooldown after calling a companion in another dimension. */
    public static final int COOLDOWN_AWAY = 600;
    /**
     * Cooldown charged when a call does nothing: not on the roster, not the player's, in a jar,
     * away, or already here.
     */
    public static final int COOLDOWN_NONE = 20;

    /** How long a call stays pending before the companion counts as lost. */
    private static final int WAIT_TICKS = 300;

    /** Distance within which a companion with the player counts as already here. */
    private static final double ALREADY_NEAR = 12.0;

    /**
     * The reason the call can't happen, or null if it can.
     */
    @Nullable
    public static Component whyNot(ServerPlayer player, UUID id) {
        AllayRoster roster = AllayRoster.get(player.level().getServer());
        CompoundTag info = roster.infoOf(id);
        if (info == null || !player.getUUID().equals(roster.ownerOf(id))) {
            return Component.translatable("message.allayfolks.pan_flute.no_song");
        }
        var name = nameOf(player, info);
        // Mirrors the checks in call() without acting; a missing or unknown Place falls through to
        // the loaded-companion check.
        return switch (info.getStringOr("Place", "")) {
            case "jar" -> Component.translatable("message.allayfolks.call_allay.jar", name);
            case "away" -> Component.translatable("message.allayfolks.call_allay.away", name);
            default -> {
                AbstractModAllay loaded = CompanionTeleports.findLoaded(player, id);
                if (loaded != null && loaded.level() == player.level()
                        && loaded.isWithPlayer(player) && loaded.distanceToSqr(player) < 12 * 12) {
                    yield Component.translatable("message.allayfolks.pan_flute.already_here", name);
                }
                yield null;
            }
        };
    }

    /**
     * The name of the player's current companion, other than {@code coming}, if it is still with the
     * player; null otherwise.
     */
    @Nullable
    public static Component goingHome(ServerPlayer player, UUID coming) {
        var companion = AllayCompanions.get(player);
        if (companion == null || companion.equals(coming)) {
            return null;
        }
        AllayRoster roster = AllayRoster.get(player.level().getServer());
        var info = roster.infoOf(companion);
        if (info == null || !player.getUUID().equals(roster.ownerOf(companion))) {
            return null;
        }
        var loaded = CompanionTeleports.findLoaded(player, companion);
        // A companion that isn't loaded counts as still with the player.
        if (loaded != null && !loaded.isWithPlayer(player)) {
            return null;
        }
        return nameOf(player, info);
    }

    /**
     * Acts on the call. Returns the cooldown to charge it.
     */
    public static int call(ServerPlayer player, UUID id) {
        var roster = AllayRoster.get(player.level().getServer());
        CompoundTag info = roster.infoOf(id);
        if (info == null || !player.getUUID().equals(roster.ownerOf(id))) {
            // not on the roster or not the player's: let it be asked again soon
            return COOLDOWN_NONE;
        }
        var name = nameOf(player, info);

        String place = info.getStringOr("Place", "");
        if ("jar".equals(place)) {
            ActionBar.show(player, Component.translatable("message.allayfolks.call_allay.jar", name));
            return COOLDOWN_NONE;
        }
        if ("away".equals(place)) {
            ActionBar.show(player, Component.translatable("message.allayfolks.call_allay.away", name));
            return COOLDOWN_NONE;
        }

        AbstractModAllay loaded = CompanionTeleports.findLoaded(player, id);
        if (loaded != null && loaded.level() == player.level() && loaded.isWithPlayer(player)
                && loaded.distanceToSqr(player) < ALREADY_NEAR * ALREADY_NEAR) {
            ActionBar.say(player, loaded, Component.translatable("speech.allayfolks.already_here"));
            return COOLDOWN_NONE;
        }

        // Longer cooldown when the companion is in another dimension.
        int cooldown = isElsewhere(player, info) ? COOLDOWN_AWAY : COOLDOWN_HERE;
        // Replaces any earlier pending call, so a player has at most one; with WAIT_TICKS of 300,
        // a call at tick 1000 waits until tick 1300.
        pending.put(player.getUUID(),
                new Pending(id, player.level().getServer().getTickCount() + WAIT_TICKS));
        ActionBar.show(player, Component.translatable("message.allayfolks.call_allay.calling", name));
        // Try to answer the call right away.
        tick(player);
        return cooldown;
    }

    public static boolean isCalling(ServerPlayer player) {
        return pending.containsKey(player.getUUID());
    }

    // Whether the companion's dimension (its home's, when inside) differs from the player's.
    public static boolean isElsewhere(ServerPlayer player, CompoundTag info) {
        // A missing dimension reads as "", which never equals the player's dimension id, so it
        // counts as elsewhere.
        String where = "inside".equals(info.getStringOr("Place", "")) ? info.getStringOr("HomeDimension", "")
                : info.getStringOr("Dimension", "");
        return !player.level().dimension().identifier().toString().equals(where);
    }

    /**
     * At most one entry per player UUID, removed on answer, loss, timeout, player death, missing
     * roster entry or logout.
     */
    private static final Map<UUID, Pending> pending = new HashMap<>();
    private record Pending(UUID id, int until) {}

    @SuppressWarnings("unused")
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Only players with a pending call are ticked; the ServerPlayer check skips client
        // players.
        if (event.getEntity() instanceof ServerPlayer player && pending.containsKey(player.getUUID())) {
            tick(player);
        }
    }

    @SuppressWarnings("unused")
    @SubscribeEvent
    public void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the call so it doesn't resume when the player joins again.
        pending.remove(event.getEntity().getUUID());
    }

    private static void tick(ServerPlayer player) {
        var call = pending.get(player.getUUID());
        if (call == null) {
            return;
        }
        var roster = AllayRoster.get(player.level().getServer());
        CompoundTag info = roster.infoOf(call.id());
        // Ends the call silently, with no "lost" message.
        if (info == null || player.isDeadOrDying()) {
            pending.remove(player.getUUID());
            return;
        }

        // Wait until the player's own chunk is loaded.
        BlockPos there = player.blockPosition();
        // Block to chunk coordinates, e.g. x = -1 gives chunk -1. Returning here also skips the
        // timeout check below, so the deadline isn't applied while this chunk isn't loaded.
        if (player.level().getChunkSource().getChunkNow(there.getX() >> 4, there.getZ() >> 4) == null) {
            return;
        }

        // Already loaded somewhere: have it answer.
        AbstractModAllay found = CompanionTeleports.findLoaded(player, call.id());
        // answerCall may yield null, which arrived() reports as lost.
        if (found != null && found.isAlive()) {
            pending.remove(player.getUUID());
            arrived(player, found.answerCall(player), info);
            return;
        }

        // Inside its home: let it out.
        ServerLevel home = levelOf(player, info.getStringOr("HomeDimension", ""));
        // Home needs exactly three ints; a missing or malformed array means no door and skips
        // straight to the last known position.
        int[] pos = info.getIntArray("Home").orElse(new int[0]);
        BlockPos door = home != null && pos.length == 3 ? new BlockPos(pos[0], pos[1], pos[2]) : null;
        if (door != null) {
            // Keep the home's chunk loaded.
            CompanionTeleports.holdChunk(home, door);
            // Until the home's chunk is loaded, the call keeps waiting rather than giving up.
            if (home.isLoaded(door) && home.getBlockEntity(door) instanceof AllayHomeBlockEntity companion
                    && companion.hasOccupant(call.id())) {
                // Removed before coming out, so the call ends here whether the companion comes out
                // or not.
                pending.remove(player.getUUID());
                // The allay that answered, if one came out.
                final AbstractModAllay[] out = new AbstractModAllay[1];
                // false means nothing came out and the companion is reported lost; true with no
                // answering allay ends the call without any message.
                if (!companion.comeOutFor(player, call.id(), allay -> {
                    out[0] = allay.answerCall(player);
                })) {
                    ActionBar.show(player, Component.translatable("message.allayfolks.call_allay.lost", nameOf(player, info)));
                } else if (out[0] != null) {
                    arrived(player, out[0], info);
                }
                return;
            }
        }

        // Keep the area around its last known position loaded.
        ServerLevel seen = levelOf(player, info.getStringOr("Dimension", ""));
        // Only when X was recorded; a missing Y or Z reads as 0.
        if (seen != null && info.getInt("X").isPresent()) {
            CompanionTeleports.holdArea(seen, new BlockPos(info.getIntOr("X", 0), info.getIntOr("Y", 0), info.getIntOr("Z", 0)));
        }

        // Strictly greater: a call due at tick 1300 is reported lost at tick 1301 at the earliest.
        if (player.level().getServer().getTickCount() > call.until()) {
            pending.remove(player.getUUID());
            ActionBar.show(player, Component.translatable("message.allayfolks.call_allay.lost", nameOf(player, info)));
        }
    }

    /**
     * Finishes a call: reports a lost companion, moves one that landed out of sight, and updates the
     * roster.
     */
    private static void arrived(ServerPlayer player, @Nullable AbstractModAllay allay, CompoundTag directions) {
        if (allay == null) {
            ActionBar.show(player, Component.translatable("message.allayfolks.call_allay.lost", nameOf(player, directions)));
            return;
        }
        // Landed close by but below the player or out of sight: move it again.
        if (allay.level() == player.level()
                && allay.distanceTo(player) < 8.0F
                && (allay.getY() < player.getY() - 0.5 || !inSight(player, allay))) {
            AllayFolks.LOGGER.info("allayfolks call: {} landed out of sight at {} (player at {}), moved",
                    allay.getName().getString(), allay.blockPosition(), player.blockPosition());
            // Teleporting can hand back a different entity; the old reference is kept when it
            // returns null.
            var moved = allay.followThroughTeleport(player);
            if (moved != null) {
                allay = moved;
            }
        }
        AllayFolks.LOGGER.info("allayfolks call: {} at {} (player at {}, {})",
                allay.getName().getString(), allay.blockPosition(), player.blockPosition(), allay.level().dimension().identifier());
        // Uses the player's level when the allay's level isn't a ServerLevel.
        allay.updateRoster(allay.level() instanceof ServerLevel level ? level : player.level(), "world");
        PanFluteSongs.echo(allay, 0.9F, PanFluteSongs.ARRIVED_WAIT);
    }

    private static boolean inSight(ServerPlayer player, AbstractModAllay allay) {
        // Ray from the player's eyes to the middle of the allay's box against block colliders,
        // ignoring fluids; MISS means nothing lies between.
        return allay.level().clip(new ClipContext(player.getEyePosition(),
                allay.position().add(0, allay.getBbHeight() / 2, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    public static Component nameOf(ServerPlayer player, CompoundTag info) {
        var name = ComponentJson.fromJson(info.getStringOr("Name", ""), player.registryAccess());
        // "?" when the stored name is missing or doesn't parse.
        return name != null ? name : Component.literal("?");
    }

    @Nullable
    private static ServerLevel levelOf(ServerPlayer player, String dimension) {
        // An empty or malformed id, or a dimension the server doesn't have, gives null.
        Identifier id = dimension.isEmpty() ? null : Identifier.tryParse(dimension);
        return id == null ? null
                : player.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }
}
