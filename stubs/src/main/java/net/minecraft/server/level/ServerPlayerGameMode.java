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
     * The player uses an item on a block: NeoForge's RightClickBlock event is posted first (a
     * cancel answers with its result; its use-block and use-item answers allow or deny each
     * step), then the block answers (with the item, then with the empty main hand when it asks for
     * that; skipped when sneaking with something in hand, unless the held items let the sneak
     * through), then the item itself is used on the block.
     */
    public net.minecraft.world.InteractionResult useItemOn(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        net.minecraft.core.BlockPos pos = hit.getBlockPos();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event =
                net.neoforged.neoforge.common.CommonHooks.onRightClickBlock(player, hand, pos, hit);
        if (event.isCanceled()) return event.getCancellationResult();
        if (gameModeForPlayer == GameType.SPECTATOR) return net.minecraft.world.InteractionResult.PASS;
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean bypass = sneakBypasses(player.getMainHandItem(), level, pos)
                && sneakBypasses(player.getOffhandItem(), level, pos);
        boolean skipBlock = player.isSecondaryUseActive() && holding && !bypass;
        net.minecraft.util.TriState useBlock = event.getUseBlock();
        if (useBlock == net.minecraft.util.TriState.TRUE || useBlock == net.minecraft.util.TriState.DEFAULT && !skipBlock) {
            net.minecraft.world.InteractionResult withItem = state.useItemOn(stack, level, player, hand, hit);
            if (withItem.consumesAction()) return withItem;
            if (withItem instanceof net.minecraft.world.InteractionResult.TryEmptyHandInteraction
                    && hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
                net.minecraft.world.InteractionResult without = state.useWithoutItem(level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty() || event.getUseItem() == net.minecraft.util.TriState.FALSE) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        return stack.useOn(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
    }

    /** An empty hand lets a sneak through; a held item says for itself. */
    private boolean sneakBypasses(net.minecraft.world.item.ItemStack held, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos) {
        return held.isEmpty() || held.getItem().doesSneakBypassUse(held, level, pos, player);
    }

    /**
     * The player starts breaking the block with the attack key: NeoForge's LeftClickBlock event is
     * posted first (a cancel keeps the block), then the block hears the hit and, in a game mode that
     * may build, breaks at once.
     */
    public void handleBlockBreakAction(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        net.minecraft.server.level.ServerLevel level = player.level();
        if (!player.isWithinBlockInteractionRange(pos, 1.0)) return;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(player, pos, face, level,
                        player.getMainHandItem())).isCanceled()) return;
        if (gameModeForPlayer == GameType.SPECTATOR || !player.mayBuild()) return;
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        state.attack(level, pos, player);
        destroyBlock(pos);
    }

    /**
     * The player breaks a block: NeoForge's BlockEvent.BreakEvent and BreakBlockEvent are posted first (a cancel keeps it), then it is removed, and in survival it drops its loot when the held
     * tool may harvest it. Returns whether the block was removed.
     */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        net.minecraft.server.level.ServerLevel level = player.level();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()
                || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.block.BreakBlockEvent(level, pos, state, player)).isCanceled()) return false;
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
