// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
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

    /**
     * Uses the held item on a block: first on the client's level (the block, then the item, as the
     * server will), then asks the server to do the same on its next tick.
     */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = InteractionResult.PASS;
        if (localPlayerMode != GameType.SPECTATOR) {
            ItemStack stack = player.getItemInHand(hand);
            BlockState state = player.level().getBlockState(hit.getBlockPos());
            boolean skipBlock = player.isSecondaryUseActive()
                    && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
            if (!skipBlock) {
                result = state.useItemOn(stack.copy(), player.level(), player, hand, hit);
                if (!result.consumesAction() && result instanceof InteractionResult.TryEmptyHandInteraction
                        && hand == InteractionHand.MAIN_HAND) {
                    result = state.useWithoutItem(player.level(), player, hit);
                }
            }
            if (!result.consumesAction() && !stack.isEmpty()) {
                result = stack.useOn(new UseOnContext(player, hand, hit));
            }
        }
        if (player.connection.serverPlayer() != null) {
            player.connection.serverPlayer().connection.receiveUseItemOn(hand, hit);
        }
        return result;
    }

    /** Uses the held item (a right click in the air): on the client first, then on the server's next tick. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        InteractionResult result = player.getItemInHand(hand).use(player.level(), player, hand);
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null && connection.serverPlayer() != null) {
            connection.serverPlayer().connection.receiveUseItem(hand);
        }
        return result;
    }

    /** Right-clicks the entity: on the client first, then on the server's next tick. */
    public InteractionResult interact(Player player, net.minecraft.world.entity.Entity entity, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        InteractionResult result = player.interactOn(entity, hand);
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null && connection.serverPlayer() != null) {
            connection.serverPlayer().connection.receiveInteract(entity.getId(), hand);
        }
        return result;
    }

    /** Hits the entity with the attack key: on the client first, then on the server's next tick. */
    public void attack(Player player, net.minecraft.world.entity.Entity target) {
        if (localPlayerMode == GameType.SPECTATOR) {
            return;
        }
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null && connection.serverPlayer() != null) {
            connection.serverPlayer().connection.receiveAttack(target.getId());
        }
        player.attack(target);
    }

    /**
     * Starts breaking the block with the attack key: NeoForge's LeftClickBlock event is posted on the
     * client (a cancel stops it here), then the server breaks it on its next tick.
     */
    public boolean startDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (localPlayerMode == GameType.SPECTATOR || player == null) {
            return false;
        }
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(player, pos, face, player.level(),
                        player.getMainHandItem())).isCanceled()) {
            return false;
        }
        if (player.connection.serverPlayer() != null) {
            player.connection.serverPlayer().connection.receiveStartDestroyBlock(pos, face);
        }
        return true;
    }

    /** Lets go of the item in use (a drawn bow, a raised flute): on the client, then on the server's next tick. */
    public void releaseUsingItem(Player player) {
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null && connection.serverPlayer() != null) {
            connection.serverPlayer().connection.receiveReleaseUsingItem();
        }
        player.releaseUsingItem();
    }

    /** Asks the server to press a button of its open menu (handled on its next tick). */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null && connection.serverPlayer() != null) {
            connection.serverPlayer().connection.receiveMenuButton(containerId, buttonId);
        }
    }

    /**
     * Clicks a slot of the open menu, as a click on a container screen does: first on the client's menu (a
     * menu the client hasn't opened takes no click), then asks the server to do the same on its next tick.
     */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, net.minecraft.world.inventory.ContainerInput input) {
        LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null || player.containerMenu.containerId != containerId) {
            return;
        }
        player.containerMenu.clicked(slotId, button, input, player);
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null && connection.serverPlayer() != null) {
            connection.serverPlayer().connection.receiveContainerClick(containerId, slotId, button, input);
        }
    }
}
