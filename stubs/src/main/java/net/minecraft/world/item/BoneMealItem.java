// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Bone meal: grows what it is used on. */
public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) {
        super(properties);
    }

    /** Grows the block at pos with one bone meal from the stack; true if it was a target. */
    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos, @Nullable Player player) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BonemealableBlock grows)
                || !grows.isValidBonemealTarget(level, pos, state, BonemealSource.INTERACTION)) {
            return false;
        }
        if (level instanceof ServerLevel server) {
            if (grows.isBonemealSuccess(level, level.getRandom(), pos, state, BonemealSource.INTERACTION)) {
                grows.performBonemeal(server, level.getRandom(), pos, state, BonemealSource.INTERACTION);
            }
            stack.shrink(1);
        }
        return true;
    }
}
