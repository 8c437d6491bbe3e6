// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private boolean disconnected;
    private int requestedViewDistance = 2;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** The player's file also names the world they stand in. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("Dimension", level().dimension().identifier().toString());
    }

    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();

    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /** Takes over from the old player object on respawn: listeners of the clone copy what they keep. */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(this, that, !keepEverything));
    }

    private long lastActionTime = System.currentTimeMillis();

    /** Marks the player as active now, so the server does not count it idle. */
    public void resetLastActionTime() {
        lastActionTime = System.currentTimeMillis();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** One server tick of the player, as the connection drives it. */
    public void doTick() {
        tick();
    }

    public boolean setGameMode(GameType mode) {
        if (gameMode.getGameModeForPlayer() == mode) return false;
        gameMode.changeGameModeForPlayer(mode);
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().mayBuild = mode != GameType.ADVENTURE && mode != GameType.SPECTATOR;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        onUpdateAbilities();
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public int requestedViewDistance() {
        return requestedViewDistance;
    }

    public boolean isWithinBlockInteractionRange(BlockPos pos, double extra) {
        double reach = 4.5 + extra;
        return getEyePosition().distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) < reach * reach;
    }

    /** A line the player's client was sent: to chat, or to the action bar above the hotbar. */
    public record ReceivedMessage(net.minecraft.network.chat.Component message, boolean overlay) {
    }

    private final java.util.List<ReceivedMessage> receivedMessages = new java.util.ArrayList<>();

    @Override
    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
        receivedMessages.add(new ReceivedMessage(message, false));
    }

    @Override
    public void sendOverlayMessage(net.minecraft.network.chat.Component message) {
        receivedMessages.add(new ReceivedMessage(message, true));
    }

    /** Everything the player's client was sent to show, oldest first. */
    public java.util.List<ReceivedMessage> receivedMessages() {
        return java.util.List.copyOf(receivedMessages);
    }

    @Override
    public java.util.OptionalInt openMenu(@javax.annotation.Nullable net.minecraft.world.MenuProvider provider) {
        return openMenu(provider, buf -> {
        });
    }

    /** Opens the menu and writes its extra data for the client, which makes its own menu from it. */
    @Override
    public java.util.OptionalInt openMenu(@javax.annotation.Nullable net.minecraft.world.MenuProvider provider,
            java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        java.util.OptionalInt id = super.openMenu(provider);
        if (id.isEmpty()) return id;
        if (connection.client != null) {
            connection.client.openMenu(containerMenu, provider.getDisplayName(), extraData);
        } else {
            extraData.accept(new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(),
                    level().registryAccess()));
        }
        return id;
    }

    /** Ticks after joining in which the player takes no damage. */
    private int spawnInvulnerableTime = 60;

    @Override
    public void tick() {
        super.tick();
        if (spawnInvulnerableTime > 0) spawnInvulnerableTime--;
    }

    /** On the server a player is moved by its client, not by the game's physics: it doesn't fall or slide on its own. */
    @Override
    public void travel(net.minecraft.world.phys.Vec3 travelVector) {
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return (spawnInvulnerableTime <= 0 || source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY))
                && super.hurt(source, amount);
    }
}
