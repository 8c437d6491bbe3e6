// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    protected boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        return true;
    }

    public boolean canHurtPlayer() {
        return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE;
    }

    /**
     * The player uses an item on a block: the block answers first (with the item, then with the
     * empty main hand when it asks for that), then the item itself is used on the block.
     */
    public net.minecraft.world.InteractionResult useItemOn(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(hit.getBlockPos());
        if (gameModeForPlayer == GameType.SPECTATOR) return net.minecraft.world.InteractionResult.PASS;
        boolean skipBlock = player.isSecondaryUseActive()
                && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!skipBlock) {
            net.minecraft.world.InteractionResult withItem = state.useItemOn(stack.copy(), level, player, hand, hit);
            if (withItem.consumesAction()) return withItem;
            if (withItem instanceof net.minecraft.world.InteractionResult.TryEmptyHandInteraction
                    && hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
                net.minecraft.world.InteractionResult without = state.useWithoutItem(level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        return stack.useOn(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
    }

    /**
     * The player breaks a block: it is removed, and in survival it drops its loot when the held
     * tool may harvest it. Returns whether the block was removed.
     */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        net.minecraft.server.level.ServerLevel level = player.level();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
        net.minecraft.world.level.block.Block block = state.getBlock();
        net.minecraft.world.level.block.state.BlockState broken = block.playerWillDestroy(level, pos, state, player);
        boolean removed = level.removeBlock(pos, false);
        if (removed) block.destroy(level, pos, broken);
        if (gameModeForPlayer == GameType.CREATIVE) return removed;
        net.minecraft.world.item.ItemStack tool = player.getMainHandItem();
        boolean harvest = !broken.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(broken);
        if (removed && harvest) block.playerDestroy(level, player, pos, broken, blockEntity, tool.copy());
        return removed;
    }
}
