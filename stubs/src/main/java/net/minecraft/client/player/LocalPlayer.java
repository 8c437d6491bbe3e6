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
