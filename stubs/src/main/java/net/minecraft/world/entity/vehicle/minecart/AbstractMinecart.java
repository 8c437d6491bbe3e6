// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractMinecart extends Entity {
    public AbstractMinecart(EntityType<? extends AbstractMinecart> type, Level level) {
        super(type, level);
    }

    /** The rail block it stands on, or the one just below it. */
    public net.minecraft.core.BlockPos getCurrentBlockPosOrRailBelow() {
        net.minecraft.core.BlockPos pos = blockPosition();
        return level().getBlockState(pos.below()).getBlock() instanceof net.minecraft.world.level.block.BaseRailBlock
                && !(level().getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.BaseRailBlock) ? pos.below() : pos;
    }

    /** The fastest it rolls on rails, in blocks a tick: 8 blocks a second, half that in water. */
    protected double getMaxSpeed(net.minecraft.server.level.ServerLevel level) {
        return (isInWater() ? 4.0 : 8.0) / 20.0;
    }

    public boolean isOnRails() {
        return level().getBlockState(getCurrentBlockPosOrRailBelow()).getBlock() instanceof net.minecraft.world.level.block.BaseRailBlock;
    }
}
