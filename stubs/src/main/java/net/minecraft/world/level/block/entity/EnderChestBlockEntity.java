// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** An ender chest: how many have it open, and how far its lid stands open. */
public class EnderChestBlockEntity extends BlockEntity {
    public static final BlockEntityType<EnderChestBlockEntity> TYPE = new BlockEntityType<>(EnderChestBlockEntity::new);
    /**
     * Only block event 1 sets this: unlike Minecraft's ender chest, the stub counts no openers and
     * sends no such event.
     */
    private int openCount;
    private float openness;
    private float oOpenness;

    public EnderChestBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        if (id == 1) {
            openCount = param;
            return true;
        }
        return super.triggerEvent(id, param);
    }

    public float getOpenNess(float partialTick) {
        return oOpenness + (openness - oOpenness) * partialTick;
    }

    public static void lidAnimateTick(Level level, BlockPos pos, BlockState state, EnderChestBlockEntity chest) {
        chest.oOpenness = chest.openness;
        chest.openness = Math.max(0.0F, Math.min(1.0F, chest.openness + (chest.openCount > 0 ? 0.1F : -0.1F)));
    }
}
