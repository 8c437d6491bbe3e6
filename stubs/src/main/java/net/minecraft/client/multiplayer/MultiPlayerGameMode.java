// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

/** The local player's game mode, and the actions the client asks the server for. */
public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    /** Survival and adventure players take damage. */
    public boolean canHurtPlayer() {
        return localPlayerMode.isSurvival();
    }

    /** Asks the server to use the held item on a block (done on its next tick); the client predicts nothing. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (player.connection.serverPlayer() != null) {
            player.connection.serverPlayer().connection.receiveUseItemOn(hand, hit);
        }
        return InteractionResult.PASS;
    }

    /** Asks the server to let the player right-click the entity (done on its next tick). */
    public InteractionResult interact(Player player, net.minecraft.world.entity.Entity entity, InteractionHand hand) {
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null && connection.serverPlayer() != null) {
            connection.serverPlayer().connection.receiveInteract(entity.getId(), hand);
        }
        return InteractionResult.PASS;
    }

    /** Lets go of the item in use (a drawn bow, a raised flute). */
    public void releaseUsingItem(Player player) {
        player.releaseUsingItem();
    }

    /** Asks the server to press a button of its open menu (handled on its next tick). */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null && connection.serverPlayer() != null) {
            connection.serverPlayer().connection.receiveMenuButton(containerId, buttonId);
        }
    }
}
