/*
 * Treats a jump of more than 16 blocks in one tick, or a change of dimension, as a teleport, by
 * comparing each tick's position with the previous tick's. For up to 100 ticks after that, it
 * holds chunk tickets on the departure point and the companion's recorded spot until the player's
 * position is entity-ticking. It then moves left-behind followers and the companion to the player.
 * It also registers /allayfolks call, which starts CompanionRescue's backup watch and polls each
 * tick until the companion is found in a loaded level or the deadline passes. keepLoaded and
 * landedBy hold an allay's chunks and record the companion spot that both this class and
 * CompanionRescue read. All three maps are cleared on logout.
 */
package com.renronix.allayfolks.event;

import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.registry.ModTickets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 跟着主人一起被传送走的同伴。
 *
 * <p>主人跳得挺远或换了维度时，把旧位置和同伴落点的区块托住，等主人脚下加载好后，
 * 把落在后面的同伴和跟随者带到主人身边。还提供 /allayfolks call 召唤同伴。
 */
public class CompanionTeleports {

    /** 一拍之内移动超过这么远，就算主人被传送了。 */
    private static final double TELEPORT_DISTANCE = 16.0;

    /** 护送判定的距离。 */
    private static final double ESCORT_RANGE = 32.0;

    /** 上一 tick 主人在哪儿；对比着看这一下跳了多远。 */
    private record Last(ResourceKey<Level> dimension, Vec3 position) {}

    /**
     * The first tick after login has no entry, so no teleport can be detected on it.
     */
    private final Map<UUID, Last> lastSeen = new HashMap<>();

    /** 传送后补追同伴的时限，召唤同伴时等它赶到的时限也是这个 */
    private static final int CATCH_UP_TICKS = 100;

    /** 正在补追的玩家：从哪儿跳走的，以及截止的 tick */
    private record Pending(Last from, int until) {}

    /**
     * Holds per-player catch-up state. It is an instance map like lastSeen, while calls is static.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();

    /** 召唤过同伴、还在等它赶到的玩家：截止的 tick */
    private static final Map<UUID, Integer> calls = new HashMap<>();

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // The command returns 1 when a call starts and 0 when there is no companion.
        // getPlayerOrException throws for non-player sources.
        event.getDispatcher().register(Commands.literal("allayfolks")
            .then(Commands.literal("call")
                .executes(context -> call(context.getSource().getPlayerOrException()) ? 1 : 0)));
    }

    /** 召唤同伴：没有同伴就直说；否则托住它的落点、开始盯着它，等它赶到。 */
    public static boolean call(ServerPlayer player) {
        if (AllayCompanions.get(player) == null) {
            ActionBar.tell(player, Component.translatable("message.allayfolks.call.none"));
            return false;
        }
        // A ticket on the last spot lets the companion's chunk load. CompanionRescue.start lets it
        // be rebuilt from the backup if it stays missing after all its places load.
        holdCompanionSpot(player);
        CompanionRescue.start(player);
        // A second call replaces the deadline with a new one 100 ticks ahead.
        calls.put(player.getUUID(), player.level().getServer().getTickCount() + CATCH_UP_TICKS);
        ActionBar.tell(player, Component.translatable("message.allayfolks.call.calling"));
        tickCall(player); // 能立刻接上就别等下一拍
        return true;
    }

    /** 等同伴出现：出现了就接过来说一声，等够了还没见着就说出它最后在哪儿 */
    private static void tickCall(ServerPlayer player) {
        // Null means no call is in progress. This runs for every server player each tick.
        Integer until = calls.get(player.getUUID());
        if (until == null) {
            return;
        }
        UUID companionId = AllayCompanions.get(player);
        AbstractModAllay found = companionId != null ? findLoaded(player, companionId) : null;
        // 玩家脚下的区块已经在内存里
        BlockPos at = player.blockPosition();
        // getChunkNow returns null for a chunk not yet loaded. Shifting block coordinates right by
        // 4 gives chunk coordinates, so x = -1 maps to chunk -1.
        boolean ready = player.level().getChunkSource()
            .getChunkNow(at.getX() >> 4, at.getZ() >> 4) != null;
        if (found != null && ready) {
            calls.remove(player.getUUID());
            if (!found.isWithPlayer(player)) {
                // 找到了，但它不跟着玩家
                ActionBar.tell(player, Component.translatable("message.allayfolks.call.staying", found.getDisplayName()));
                return;
            }
            // followThroughTeleport can return another entity or null, so the message uses moved
            // if present and otherwise found.
            AbstractModAllay moved = found.followThroughTeleport(player);
            ActionBar.tell(player, Component.translatable("message.allayfolks.call.arrived", (moved != null ? moved : found).getDisplayName()));
        } else if (player.level().getServer().getTickCount() > until) {
            calls.remove(player.getUUID());
            AllayCompanions.Spot spot = AllayCompanions.getSpot(player);
            ActionBar.tell(player, spot == null
                ? Component.translatable("message.allayfolks.call.lost")
                : Component.translatable("message.allayfolks.call.lost_at",
                    (int) Math.floor(spot.position().x), (int) Math.floor(spot.position().y),
                    (int) Math.floor(spot.position().z), spot.dimension().identifier().toString()));
        }
    }

    @Nullable
    static AbstractModAllay findLoaded(ServerPlayer player, UUID id) {
        // 所有维度都找
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof AbstractModAllay allay && !allay.isRemoved()) {
                return allay;
            }
        }
        return null;
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Calls are polled before the spectator and config checks, so they finish even when
            // teleport following is disabled.
            tickCall(player);
        }
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()
            || !Config.companionTeleports()) {
            return;
        }

        Last now = new Last(player.level().dimension(), player.position());
        // put returns the previous tick's entry while storing this tick's.
        Last before = lastSeen.put(player.getUUID(), now);
        if (before == null) {
            return;
        }

        // Squared distances are compared: a 17-block jump gives 289, which is above 16² = 256, so
        // it counts as a teleport.
        boolean teleported = before.dimension() != now.dimension()
            || before.position().distanceToSqr(now.position()) > TELEPORT_DISTANCE * TELEPORT_DISTANCE;
        int tick = player.level().getServer().getTickCount();

        // 记下跳走前的位置；已在补追就沿用最初的位置，连着跳算一程
        Pending was = pending.get(player.getUUID());
        if (teleported) {
            // A chained jump keeps the first departure point but pushes the deadline back 100
            // ticks.
            pending.put(player.getUUID(), new Pending(was != null ? was.from() : before, tick + CATCH_UP_TICKS));
        }
        Pending seeingTo = pending.get(player.getUUID());
        // catchUp runs every tick while pending. The entry ends once catchUp reports success or
        // the deadline passes.
        if (seeingTo != null && (catchUp(player, seeingTo.from()) || tick > seeingTo.until())) {
            pending.remove(player.getUUID());
        }
    }

    /** 把跟随者和同伴带到主人身边；办完返回 true，还得再等返回 false */
    private static boolean catchUp(ServerPlayer player, Last from) {
        // A null previous level skips the departure ticket and the follower search.
        ServerLevel previousLevel = player.level().getServer().getLevel(from.dimension());
        if (previousLevel != null) {
            // 托住主人跳走前的位置
            holdChunk(previousLevel, BlockPos.containing(from.position()));
        }
        holdCompanionSpot(player);
        // Returns false until the player's own position is entity-ticking, so nothing is moved
        // into an area that is not yet running.
        if (!player.level().isPositionEntityTicking(player.blockPosition())) {
            return false;
        }
        bringFollowers(player, previousLevel, from.position());
        UUID companionId = AllayCompanions.get(player);
        if (companionId == null) {
            return true;
        }
        AbstractModAllay companion = findLoaded(player, companionId);
        if (companion == null) {
            // 同伴还没加载进来：接着等
            return false;
        }
        // A companion that is found but not following, or already within 16 blocks in the same
        // level, still counts as done.
        if (companion.isWithPlayer(player) && isLeftBehind(companion, player)) {
            companion.followThroughTeleport(player);
        }
        return true;
    }

    /** 同伴还没赶到主人身边。 */
    private static boolean isLeftBehind(AbstractModAllay allay, Player player) {
        // Levels are compared by reference, so a companion in another level always counts as left
        // behind.
        return allay.level() != player.level()
            || allay.distanceToSqr(player) > TELEPORT_DISTANCE * TELEPORT_DISTANCE;
    }

    /** 托住同伴最近记下的落点所在的区块。 */
    private static void holdCompanionSpot(ServerPlayer player) {
        AllayCompanions.Spot spot = AllayCompanions.getSpot(player);
        ServerLevel level = spot != null ? player.level().getServer().getLevel(spot.dimension()) : null;
        if (level != null) {
            holdChunk(level, BlockPos.containing(spot.position()));
        }
    }

    /** 跟着人走时保持所在区块加载，并记下同伴的落点。 */
    public static void keepLoaded(AbstractModAllay allay) {
        // While the allay is along, its chunk ticket is renewed every call.
        boolean along = isAlong(allay);
        if (along) {
            holdChunk(allay);
        }
        // 跟着时每拍都记，否则每 20 拍记一次
        Player owner = allay.getOwner();
        if (owner != null && (along || allay.tickCount % 20 == 0)) {
            noteSpot(allay, owner);
        }
    }

    /** 同伴被玩家带着落地：托住区块、记下落点，并尽快重发数据 */
    public static void landedBy(AbstractModAllay allay, Player player) {
        holdChunk(allay);
        noteSpot(allay, player);
        allay.resendSoon();
    }

    private static void noteSpot(AbstractModAllay allay, Player player) {
        // Only this player's tame, owned, registered companion updates the spot.
        if (allay.isTame() && allay.isOwnedBy(player) && AllayCompanions.isCompanion(player, allay)) {
            AllayCompanions.setSpot(player, allay);
        }
    }

    /** 保持同伴所在区块（半径 3）加载。 */
    public static void holdChunk(AbstractModAllay allay) {
        if (allay.level() instanceof ServerLevel serverLevel) {
            ChunkPos chunk = allay.chunkPosition();
            // Radius 3, larger than the radius 2 used for arbitrary positions below.
            serverLevel.getChunkSource().addTicketWithRadius(ModTickets.ESCORT.get(), chunk, 3);
        }
    }

    /** 保持某处所在区块（半径 2）加载。 */
    public static void holdChunk(ServerLevel level, BlockPos pos) {
        ChunkPos chunk = ChunkPos.containing(pos);
        // Radius 2, used for the departure point and the companion spot during catch-up and calls.
        level.getChunkSource().addTicketWithRadius(ModTickets.ESCORT.get(), chunk, 2);
    }

    /** 保持某处所在区块（半径 3）加载，找同伴时用。 */
    static void holdArea(ServerLevel level, BlockPos pos) {
        ChunkPos chunk = ChunkPos.containing(pos);
        // Radius 3 around each place CompanionRescue checks with isLoaded.
        level.getChunkSource().addTicketWithRadius(ModTickets.ESCORT.get(), chunk, 3);
    }

    /** 同伴现在是不是"跟着人走"的状态，值得保持它所在的区块已加载。 */
    public static boolean isAlong(AbstractModAllay allay) {
        // With the config off, no allay is along, so keepLoaded only records the spot every 20
        // ticks.
        if (!Config.companionTeleports()) {
            return false;
        }
        if (allay.isTame()) {
            Player owner = allay.getOwner();
            // The allay must be following a present owner within 32 blocks (squared: 1024).
            return owner != null && allay.isWithPlayer(owner) && allay.distanceToSqr(owner) < ESCORT_RANGE * ESCORT_RANGE;
        }
        // 野生的：最近的玩家正被它护送着
        Player nearest = allay.level().getNearestPlayer(allay, ESCORT_RANGE);
        return nearest != null && allay.isEscortingWithLight(nearest);
    }

    /** 把主人跳走前位置 32 格内跟着他或护送他的同伴带过来。 */
    private static void bringFollowers(ServerPlayer player, ServerLevel previousLevel, Vec3 from) {
        // Searches a cube reaching 32 blocks in every direction from the departure point, for
        // allays following this player or escorting this player.
        if (previousLevel == null) {
            return;
        }
        List<AbstractModAllay> followers = previousLevel.getEntitiesOfClass(AbstractModAllay.class,
            new AABB(from, from).inflate(ESCORT_RANGE),
            a -> !a.isRemoved()
                && (a.isWithPlayer(player) || a.isEscortingWithLight(player)));
        for (AbstractModAllay allay : followers) {
            // 野生的身边还有玩家就留下
            if (!allay.isTame() && previousLevel.getNearestPlayer(allay, ESCORT_RANGE) != null) {
                continue;
            }
            // Only allays in another level, or more than 16 blocks from the player, are moved.
            if (isLeftBehind(allay, player)) {
                allay.followThroughTeleport(player);
            }
        }
    }

    @SubscribeEvent
    public void onClone(PlayerEvent.Clone event) {
        // Carries companion records from the old player object to the new one that the Clone event
        // creates.
        AllayCompanions.copy(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public void onLogIn(PlayerEvent.PlayerLoggedInEvent event) {
        // 登录时同伴已加载在别的维度且跟着他，就带到身边
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only a companion loaded in another level and set to follow is moved here. Missing
            // companions are left to CompanionRescue's own login watch.
            UUID companionId = AllayCompanions.get(player);
            if (companionId == null) {
                return;
            }
            AbstractModAllay allay = findLoaded(player, companionId);
            if (allay != null && allay.level() != player.level() && allay.isWithPlayer(player)) {
                allay.followThroughTeleport(player);
            }
        }
    }

    @SubscribeEvent
    public void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // All three maps are cleared so a returning player starts with no stale position, catch-up
        // or call.
        lastSeen.remove(event.getEntity().getUUID());
        pending.remove(event.getEntity().getUUID());
        calls.remove(event.getEntity().getUUID());
    }
}
