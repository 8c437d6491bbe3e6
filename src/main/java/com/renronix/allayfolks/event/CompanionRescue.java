/*
 * Watches for a companion that has gone missing and brings it back, either from a backup the
 * player carries or on a player's request to respawn or delete one roster entry. Both paths run
 * from the post-tick handler. Each tick they check the roster entry and search every loaded level
 * for the entity. They also put chunk tickets on the last recorded spot, the last seen position
 * and the home, and wait until entities there are loaded and the player's own position is
 * entity-ticking. Only then is the companion rebuilt or deleted, unless its home block lists it as
 * an occupant. The two static maps, keyed by player UUID, are cleared on logout or when a watch
 * ends.
 */
package com.renronix.allayfolks.event;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.colony.ComponentJson;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.EntityNbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 找回走丢的同伴：登录或召唤后盯着玩家身上备份的那只同伴，它可能在的地方都加载好了
 * 仍不见它，就从备份把它放出来。
 *
 * <p>玩家也可以主动要求重新生成某只同伴，或把它彻底移除；同伴其实在家里时只提示，
 * 什么都不替它做。
 */
public class CompanionRescue {

    /** 等同伴现身的时间（约 30 秒） */
    private static final int WATCH_TICKS = 600;

    /** 正在等同伴现身的玩家：截止的 tick */
    private static final Map<UUID, Integer> watching = new HashMap<>();

    /** 玩家要找的同伴、截止的 tick、找到后是否移除 */
    private record Wanted(UUID id, int until, boolean remove) {}

    /**
     * One request per player. A new respawn or remove call replaces any earlier one, including its
     * deadline.
     */
    private static final Map<UUID, Wanted> wanted = new HashMap<>();

    /**
     * The deadline is the current server tick count plus 600, so a watch armed at tick 1000 gives
     * up after tick 1600. Calling again while a watch runs restarts the window.
     */
    public static void start(ServerPlayer player) {
        if (AllayCompanions.getBackup(player) != null) {
            // 身上有备份才值得盯着
            watching.put(player.getUUID(), player.level().getServer().getTickCount() + WATCH_TICKS);
        }
    }

    /** 重新生成这只同伴（它还在世界上就只提示一声） */
    public static void respawn(ServerPlayer player, UUID id) {
        lookFor(player, id, false);
    }

    /** 彻底移除这只同伴 */
    public static void remove(ServerPlayer player, UUID id) {
        lookFor(player, id, true);
    }

    /**
     * Ids are accepted only if they are in the roster, owned by this player, and have Place set to
     * "world". Anything else returns with no message.
     */
    private static void lookFor(ServerPlayer player, UUID id, boolean remove) {
        AllayRoster roster = AllayRoster.get(player.level().getServer());
        CompoundTag info = roster.infoOf(id);
        if (info == null || !player.getUUID().equals(roster.ownerOf(id))
            || !"world".equals(info.getStringOr("Place", ""))) {
            return;
        }
        wanted.put(player.getUUID(), new Wanted(id,
            player.level().getServer().getTickCount() + WATCH_TICKS, remove));
        ActionBar.show(player, Component.translatable("message.allayfolks.respawn.looking", nameOf(player, info)));
    }

    @SubscribeEvent
    public void onLogIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only the backup watch is re-armed on login. A respawn or remove request dropped at
        // logout is not resumed.
        if (event.getEntity() instanceof ServerPlayer player) {
            start(player);
        }
    }

    @SubscribeEvent
    public void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both entries are dropped so that no stale deadline survives into the next session.
        watching.remove(event.getEntity().getUUID());
        wanted.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // The two watches are independent and can both run in the same tick. Dead or dying players
        // are skipped, but their entries stay and are picked up again after respawn.
        if (event.getEntity() instanceof ServerPlayer player
            && watching.containsKey(player.getUUID()) && !player.isDeadOrDying()) {
            tick(player);
        }
        if (event.getEntity() instanceof ServerPlayer player
            && wanted.containsKey(player.getUUID()) && !player.isDeadOrDying()) {
            tickWanted(player);
        }
    }

    /** 找同伴：先看它是否已在加载的世界里，再把它可能在的地方都加载好；都看过还没找着，才重新生成或移除。 */
    private static void tickWanted(ServerPlayer player) {
        // This is non-null because the caller checked containsKey.
        Wanted want = wanted.get(player.getUUID());
        CompoundTag info = AllayRoster.get(player.level().getServer()).infoOf(want.id());
        if (info == null) { // 目录里已经没有它了
            wanted.remove(player.getUUID());
            return;
        }
        // For a removal, a found entity is kept and passed to removeForGood so it is discarded
        // too. For a respawn, a live entity ends the request.
        AbstractModAllay found = CompanionTeleports.findLoaded(player, want.id());
        if (found != null && !want.remove()) { // 要重新生成的同伴还在：只提示一声
            wanted.remove(player.getUUID());
            ActionBar.tell(player, Component.translatable("message.allayfolks.respawn.still_there", nameOf(player, info)));
            return;
        }
        // The deadline is checked only while still waiting. Once every place is loaded, the
        // request goes ahead even if it is past its deadline.
        if (!lookedEverywhere(player, info)) {
            if (player.level().getServer().getTickCount() > want.until()) {
                wanted.remove(player.getUUID());
                ActionBar.tell(player, Component.translatable("message.allayfolks.respawn.failed", nameOf(player, info)));
            }
            return;
        }
        wanted.remove(player.getUUID());
        // The home check applies only when no loaded entity exists. A companion stored inside its
        // home counts as present: a removal reports "inside" and a respawn reports "still_there".
        if (found == null && isInsideHome(player, info, want.id())) {
            ActionBar.tell(player, Component.translatable(want.remove()
                ? "message.allayfolks.respawn.inside" : "message.allayfolks.respawn.still_there", nameOf(player, info)));
            return;
        }
        if (want.remove()) {
            removeForGood(player, want.id(), found, info);
        } else {
            restore(player, want.id(), info);
        }
    }

    /** 彻底移除：家里的登记清掉，在场的放掉，目录和同伴记录里都删去 */
    private static void removeForGood(ServerPlayer player, UUID id,
                                      @Nullable AbstractModAllay allay, CompoundTag info) {
        // If the home dimension is missing, homePos returns null and the block entity lookup is
        // never reached. handOver with null clears the home's registration for this id.
        ServerLevel homeLevel = levelOf(player, info.getStringOr("HomeDimension", ""));
        BlockPos home = homePos(info, homeLevel);
        if (home != null && homeLevel.getBlockEntity(home) instanceof AllayHomeBlockEntity door) {
            door.handOver(id, null);
        }
        if (allay != null) {
            allay.removeByOwner(player);
        }
        // The roster and the player's companion records are forgotten only after the home and any
        // live entity are dealt with.
        AllayRoster.get(player.level().getServer()).forget(player.level().getServer(), id);
        AllayCompanions.forget(player, id);
        ActionBar.tell(player, Component.translatable("message.allayfolks.respawn.removed", nameOf(player, info)));
    }

    /**
     * Name is stored as component JSON. If parsing yields null, "?" is shown instead.
     */
    private static Component nameOf(ServerPlayer player, CompoundTag info) {
        Component name = ComponentJson.fromJson(info.getStringOr("Name", ""), player.registryAccess());
        return name != null ? name : Component.literal("?");
    }

    private static void restore(ServerPlayer player, UUID lost, CompoundTag info) {
        ServerLevel level = player.level();
        AllayRoster roster = AllayRoster.get(player.level().getServer());
        // The roster's full saved tag is preferred and is loaded from a copy, so the stored tag
        // stays unchanged. Without one, a blank entity of the recorded Type is created, and
        // takePlaceOf below gives it the listed name and Look.
        CompoundTag saved = roster.backupOf(lost);
        Entity entity = saved != null
            ? EntityNbt.loadEntityRecursive(saved.copy(), level, e -> e)
            : EntityNbt.typeOf(info.getStringOr("Type", ""))
                .map(type -> type.create(level, EntitySpawnReason.COMMAND)).orElse(null);
        if (entity instanceof AbstractModAllay allay) {
            // The entity is placed one block above the player's feet, facing the player's yaw,
            // with pitch 0.
            allay.snapTo(player.getX(), player.getY() + 1.0, player.getZ(), player.getYRot(), 0.0F);
            allay.skipSpawnAnimation();
            if (saved == null) { // 没有存档：用目录里存的名字和外观
                allay.takePlaceOf(player, nameOf(player, info), info.getCompoundOrEmpty("Look"));
            }
            // If the level refuses the entity, nothing is changed and no message is sent.
            if (!level.addFreshEntity(allay)) {
                return;
            }
            // The roster entry moves from the lost UUID to the new entity. The flag tells replace
            // whether the entity was built without a save.
            roster.replace(lost, allay, saved == null);
            ServerLevel homeLevel = levelOf(player, info.getStringOr("HomeDimension", ""));
            BlockPos home = homePos(info, homeLevel);
            if (home != null && homeLevel.getBlockEntity(home) instanceof AllayHomeBlockEntity door) {
                door.handOver(lost, allay.getUUID()); // 家里改登记新的这只
            }
            // 还跟着玩家就认作同伴；否则丢掉的若是他的同伴，清掉旧备份
            if (allay.isWithPlayer(player)) {
                AllayCompanions.claim(player, allay);
            } else if (lost.equals(AllayCompanions.get(player))) {
                AllayCompanions.clearBackup(player);
            }
            allay.followThroughTeleport(player);
            allay.updateRoster(level, "world");
            AllayFolks.LOGGER.info("{} was lost, respawned for {} ({})", allay.getDisplayName().getString(),
                player.getGameProfile().name(), saved != null ? "from its save" : "no save");
            ActionBar.tell(player, Component.translatable(saved != null ? "message.allayfolks.respawn.done"
                : "message.allayfolks.respawn.done_empty", allay.getDisplayName()));
            return;
        }
        // This is reached when the tag or type did not produce an AbstractModAllay.
        ActionBar.tell(player, Component.translatable("message.allayfolks.respawn.failed", nameOf(player, info)));
    }

    /**
     * The backup's UUID field identifies which companion is being awaited. A backup without one
     * gives a null id and is discarded below.
     */
    private static void tick(ServerPlayer player) {
        CompoundTag backup = AllayCompanions.getBackup(player);
        UUID id = backup != null && backup.read("UUID", UUIDUtil.CODEC).isPresent()
            ? backup.read("UUID", UUIDUtil.CODEC).orElse(null) : null;
        CompoundTag info = id != null
            ? AllayRoster.get(player.level().getServer()).infoOf(id) : null;
        // When info is non-null, id is non-null too, so id.equals cannot throw here.
        if (info == null || !id.equals(AllayCompanions.get(player))
            || !"world".equals(info.getStringOr("Place", ""))) {
            // 已不是他的同伴，或不在世界上：备份作废，不再等
            AllayCompanions.clearBackup(player);
            watching.remove(player.getUUID());
            return;
        }
        // Found anywhere means the companion is fine: the watch ends and the backup is kept.
        if (CompanionTeleports.findLoaded(player, id) != null) {
            watching.remove(player.getUUID());
            return;
        }
        // After the deadline the watch is dropped silently and the backup stays for a later start.
        if (!lookedEverywhere(player, info)) {
            if (player.level().getServer().getTickCount() > watching.get(player.getUUID())) {
                watching.remove(player.getUUID());
            }
            return;
        }
        watching.remove(player.getUUID());
        // letOut rebuilds the companion from the player's own backup, not from the roster's save.
        if (!isInsideHome(player, info, id)) { // 在家里就不放出来
            letOut(player, backup);
        }
    }

    /** 同伴可能在的每个地方（最近的落点、最后见到它的地方、它的家）都加载好了，而且玩家自己也在被刷新的范围里。 */
    private static boolean lookedEverywhere(ServerPlayer player, CompoundTag info) {
        // Every place gets a ticket on every call, and "&=" is used instead of returning early, so
        // all areas load at the same time. For example, if the spot is loaded but the home is not,
        // the result is false and both tickets are refreshed. With no places at all, only the
        // player's own position decides.
        boolean ready = true;
        ServerLevel homeLevel = levelOf(player, info.getStringOr("HomeDimension", ""));
        for (Place place : placesOf(player, info, homeLevel, homePos(info, homeLevel))) {
            CompanionTeleports.holdArea(place.level(), place.pos());
            ready &= isLoaded(place.level(), place.pos());
        }
        return ready && player.level().isPositionEntityTicking(player.blockPosition());
    }

    /** 没有家，或家的维度找不到时为 null */
    @Nullable
    private static BlockPos homePos(CompoundTag info, @Nullable ServerLevel homeLevel) {
        // Home must be exactly three ints (x, y, z). A missing key gives an empty array, and the
        // result is null.
        int[] home = info.getIntArray("Home").orElse(new int[0]);
        return homeLevel != null && home.length == 3
            ? new BlockPos(home[0], home[1], home[2]) : null;
    }

    /** 它就在自己家里 */
    private static boolean isInsideHome(ServerPlayer player, CompoundTag info, UUID id) {
        ServerLevel homeLevel = levelOf(player, info.getStringOr("HomeDimension", ""));
        BlockPos home = homePos(info, homeLevel);
        return home != null && homeLevel.getBlockEntity(home) instanceof AllayHomeBlockEntity door
            && door.hasOccupant(id);
    }

    /**
     * A level and position pair to load and check while searching.
     */
    private record Place(ServerLevel level, BlockPos pos) {}

    /** 同伴可能在的地方，最近的落点排前 */
    private static List<Place> placesOf(ServerPlayer player, CompoundTag info,
                                        @Nullable ServerLevel homeLevel, @Nullable BlockPos home) {
        // The order is the last companion spot, then the last seen position, then the home.
        // Duplicates are not merged, so one chunk may be ticketed twice.
        List<Place> places = new ArrayList<>();
        AllayCompanions.Spot spot = AllayCompanions.getSpot(player);
        ServerLevel spotLevel = spot != null ? player.level().getServer().getLevel(spot.dimension()) : null;
        if (spotLevel != null) {
            places.add(new Place(spotLevel, BlockPos.containing(spot.position())));
        }
        ServerLevel seenLevel = levelOf(player, info.getStringOr("Dimension", ""));
        // The entry needs an X key to count. Y and Z default to 0 if absent.
        if (seenLevel != null && info.contains("X")) {
            places.add(new Place(seenLevel, new BlockPos(
                info.getIntOr("X", 0), info.getIntOr("Y", 0), info.getIntOr("Z", 0))));
        }
        if (home != null) {
            places.add(new Place(homeLevel, home));
        }
        return places;
    }

    @Nullable
    private static ServerLevel levelOf(ServerPlayer player, String dimension) {
        // An empty or unparsable string gives null, and so does a dimension the server does not
        // have.
        Identifier id = Identifier.tryParse(dimension);
        if (id == null || dimension.isEmpty()) {
            return null;
        }
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        return player.level().getServer().getLevel(key);
    }

    /** pos 四周（3x3 区块）的实体都已加载。 */
    public static boolean isLoaded(ServerLevel level, BlockPos pos) {
        // This checks the 3x3 square of chunks around pos. For example, pos in chunk (5,-2) checks
        // x 4..6 and z -3..-1, and fails on the first chunk whose entities are not loaded.
        ChunkPos at = ChunkPos.containing(pos);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (!level.areEntitiesLoaded(ChunkPos.pack(at.x() + x, at.z() + z))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 按玩家身上的备份重新造出同伴，放在玩家身边 */
    private static void letOut(ServerPlayer player, CompoundTag backup) {
        ServerLevel level = player.level();
        // Loading works on a copy, so the backup on the player is unchanged. Unlike restore, the
        // roster UUID and the home registration are not rewritten; only updateRoster runs.
        Entity entity = EntityNbt.loadEntityRecursive(backup.copy(), level, e -> e);
        if (entity instanceof AbstractModAllay allay) {
            allay.snapTo(player.getX(), player.getY() + 1.0, player.getZ(), player.getYRot(), 0.0F);
            allay.skipSpawnAnimation();
            if (!level.addFreshEntity(allay)) {
                return;
            }
            allay.followThroughTeleport(player);
            allay.updateRoster(level, "world");
            AllayFolks.LOGGER.info("{} was lost, brought back from the copy kept with {}",
                allay.getDisplayName().getString(), player.getGameProfile().name());
            ActionBar.say(player, allay, Component.translatable("speech.allayfolks.found_you"));
        }
    }
}
