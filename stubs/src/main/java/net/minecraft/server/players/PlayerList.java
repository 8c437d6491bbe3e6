// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players on a server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10;
    private int simulationDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** A player joins: they are added to the list and put into their level. */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        if (!players.contains(player)) {
            players.add(player);
        }
        server.services().nameToIdCache().add(new NameAndId(player.getUUID(), player.getGameProfile().name()));
        player.level().addFreshEntity(player);
    }

    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
    }

    /** The players' files, in the world's playerdata folder. */
    private net.minecraft.world.level.storage.PlayerDataStorage playerIo() {
        return new net.minecraft.world.level.storage.PlayerDataStorage(
                server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_DATA_DIR));
    }

    /** Reads the player's file, if they were here before, and puts them in the world it names. */
    private void load(ServerPlayer player) {
        playerIo().load(player).flatMap(saved -> saved.getString("Dimension"))
                .map(net.minecraft.resources.Identifier::tryParse)
                .map(id -> server.getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, id)))
                .ifPresent(player::setLevel);
    }

    protected void save(ServerPlayer player) {
        playerIo().save(player);
    }

    /** Saves every player's file. */
    public void saveAll() {
        for (ServerPlayer player : players) {
            save(player);
        }
    }

    /**
     * Respawns a player as a new player object at the overworld spawn; keepAll is true when they
     * come back from the End rather than from death.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAll, net.minecraft.world.entity.Entity.RemovalReason reason) {
        players.remove(player);
        player.remove(reason);
        net.minecraft.server.level.ServerLevel level = server.overworld();
        ServerPlayer respawned = new ServerPlayer(server, level, player.getGameProfile());
        respawned.snapTo(0.5, 64, 0.5, 0f, 0f);
        respawned.connection.loggedIn = player.connection.loggedIn;
        // The player's client stays connected and plays the new player object.
        if (player.connection.client != null) player.connection.client.respawned(respawned);
        // NeoForge carries the attachments over: on death only those marked copyOnDeath.
        for (net.neoforged.neoforge.attachment.AttachmentType<?> type
                : net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES) {
            if ((keepAll || type.copyOnDeath()) && player.hasData(type)) {
                copy(type, player, respawned);
            }
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(respawned, player, !keepAll));
        players.add(respawned);
        level.addFreshEntity(respawned);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(respawned, keepAll));
        return respawned;
    }

    private static <T> void copy(net.neoforged.neoforge.attachment.AttachmentType<T> type, ServerPlayer from, ServerPlayer to) {
        to.setData(type, from.getData(type));
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(uuid)) {
                return p;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getGameProfile().name().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }
}
