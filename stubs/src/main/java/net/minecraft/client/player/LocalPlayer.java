// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/** The player this client controls; its game mode is the one the client's game mode holds. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /**
     * The client moves its own player, as the game does each tick: held jump on the ground jumps; then it moves by its
     * speed, under gravity and drag, until it lands (Entity.move stops it on a block's top, with the fall check). The
     * stand-in's world has no terrain, so a player with no speed (one put in the air) keeps still rather than fall.
     */
    @Override
    public void aiStep() {
        setJumping(input.keyPresses.jump());
        if (jumping && onGround()) {
            jumpFromGround();
        }
        net.minecraft.world.phys.Vec3 speed = getDeltaMovement();
        if (speed.equals(net.minecraft.world.phys.Vec3.ZERO)) {
            return;
        }
        move(net.minecraft.world.entity.MoverType.SELF, speed);
        speed = getDeltaMovement();
        double drag = onGround() ? 0.546 : 0.91;
        double y = onGround() && speed.y == 0 ? 0 : (speed.y - getGravity()) * 0.98;
        setDeltaMovement(still(speed.x * drag), y, still(speed.z * drag));
    }

    /** A speed too small to move by is none. */
    private static double still(double speed) {
        return Math.abs(speed) < 0.003 ? 0 : speed;
    }

    /** How far the player reaches entities, in blocks. */
    public double entityInteractionRange() {
        return 3.0;
    }

    /** A message to this player shows in the client's chat. */
    @Override
    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
        Minecraft.getInstance().gui.getChat().addMessage(message);
    }

    /** A message to this player shows in the client's action bar, over the hotbar. */
    @Override
    public void sendOverlayMessage(net.minecraft.network.chat.Component message) {
        Minecraft.getInstance().gui.setOverlayMessage(message);
    }

    /** Looking through a spyglass. */
    public boolean isScoping() {
        return isUsingItem() && getUseItem().is(Items.SPYGLASS);
    }

    /** Asks the server to respawn this player (the death screen's button); the server answers on its next tick. */
    public void respawn() {
        if (connection.serverPlayer() != null) {
            connection.serverPlayer().connection.receiveRespawn();
        }
    }

    /** The hand was used: its raise restarts. Nothing is drawn here. */
    public void itemUsed(InteractionHand hand) {
    }

    /** Closes the menu here, with its screen, and tells the server to close its own. */
    @Override
    public void closeContainer() {
        if (connection.serverPlayer() != null) {
            connection.serverPlayer().connection.receiveContainerClose(containerMenu.containerId);
        }
        super.closeContainer();
        Minecraft.getInstance().gui.setScreen(null);
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    @Override
    public boolean isCreative() {
        var mode = Minecraft.getInstance().gameMode;
        return mode != null && mode.getPlayerMode() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        var mode = Minecraft.getInstance().gameMode;
        return mode != null && mode.getPlayerMode() == GameType.SPECTATOR;
    }
}
