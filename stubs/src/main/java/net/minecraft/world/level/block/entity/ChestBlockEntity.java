// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A chest: how many have it open, and how far its lid stands open. */
public class ChestBlockEntity extends BaseContainerBlockEntity {
    public static final BlockEntityType<ChestBlockEntity> TYPE = new BlockEntityType<>(ChestBlockEntity::new);
    private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items =
            net.minecraft.core.NonNullList.withSize(27, net.minecraft.world.item.ItemStack.EMPTY);
    /** The players who have it open: each change is sent as block event 1, which moves the lid. */
    private final ContainerOpenersCounter openersCounter = new ContainerOpenersCounter() {
        @Override
        protected void onOpen(Level level, BlockPos pos, BlockState state) {
        }

        @Override
        protected void onClose(Level level, BlockPos pos, BlockState state) {
        }

        @Override
        protected void openerCountChanged(Level level, BlockPos pos, BlockState state, int oldCount, int newCount) {
            level.blockEvent(pos, state.getBlock(), 1, newCount);
        }

        @Override
        protected boolean isOwnContainer(net.minecraft.world.entity.player.Player player) {
            return player.containerMenu instanceof net.minecraft.world.inventory.ChestMenu menu
                    && (menu.getContainer() == ChestBlockEntity.this
                    || menu.getContainer() instanceof net.minecraft.world.CompoundContainer pair && pair.contains(ChestBlockEntity.this));
        }
    };
    private int openCount;
    private float openness;
    private float oOpenness;

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        this(TYPE, pos, state);
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        if (id == 1) {
            openCount = param;
            return true;
        }
        return super.triggerEvent(id, param);
    }

    /** How many players have the chest at this spot open; 0 when there is none. */
    public static int getOpenCount(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ChestBlockEntity chest ? chest.openersCounter.getOpenerCount() : 0;
    }

    /** A player (not a spectator) opens it: one more viewer. */
    @Override
    public void startOpen(net.minecraft.world.entity.ContainerUser user) {
        if (!remove && level != null && !user.getLivingEntity().isSpectator()) {
            openersCounter.incrementOpeners(user.getLivingEntity(), level, getBlockPos(), getBlockState(),
                    user.getContainerInteractionRange());
        }
    }

    /** A player closes it: one viewer fewer. */
    @Override
    public void stopOpen(net.minecraft.world.entity.ContainerUser user) {
        if (!remove && level != null && !user.getLivingEntity().isSpectator()) {
            openersCounter.decrementOpeners(user.getLivingEntity(), level, getBlockPos(), getBlockState());
        }
    }

    /** Counts again who still has it open (the chest's scheduled tick). */
    public void recheckOpen() {
        if (!remove && level != null) openersCounter.recheckOpeners(level, getBlockPos(), getBlockState());
    }

    public float getOpenNess(float partialTick) {
        return oOpenness + (openness - oOpenness) * partialTick;
    }

    /** Moves the lid a step towards open while someone has it open, else towards shut. */
    public static void lidAnimateTick(Level level, BlockPos pos, BlockState state, ChestBlockEntity chest) {
        chest.oOpenness = chest.openness;
        chest.openness = Math.max(0.0F, Math.min(1.0F, chest.openness + (chest.openCount > 0 ? 0.1F : -0.1F)));
    }

    @Override
    protected net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> getItems() {
        return items;
    }

    @Override
    protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId,
            net.minecraft.world.entity.player.Inventory inventory) {
        return net.minecraft.world.inventory.ChestMenu.threeRows(containerId, inventory, this);
    }

    @Override
    protected net.minecraft.network.chat.Component getDefaultName() {
        return net.minecraft.network.chat.Component.translatable("container.chest");
    }
}
