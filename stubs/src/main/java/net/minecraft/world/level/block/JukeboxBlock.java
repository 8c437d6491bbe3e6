// Stand-in for Minecraft: the jukebox block, plain.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxPlayable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A jukebox: a right click with a music disc puts it in and plays it, a right click on one that
 * holds a disc takes it out.
 */
public class JukeboxBlock extends BaseEntityBlock {
    /**
     * Unlike Minecraft's jukebox, this stub declares no has_record state property and gives no
     * comparator output.
     */
    public JukeboxBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(JukeboxBlock::new);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Whether a disc is held comes from the block entity's item here. Minecraft's jukebox
        // reads its has_record state property instead.
        if (level.getBlockEntity(pos) instanceof JukeboxBlockEntity jukebox && !jukebox.getTheItem().isEmpty()) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        InteractionResult inserted = JukeboxPlayable.tryInsertIntoJukebox(level, pos, stack, player);
        return inserted.consumesAction() ? inserted : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof JukeboxBlockEntity jukebox) || jukebox.getTheItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) jukebox.popOutTheItem();
        return InteractionResult.SUCCESS;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new JukeboxBlockEntity(pos, state);
    }

    /** On the server, the song plays on (see JukeboxBlockEntity.serverTick). */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (tickLevel, pos, tickState, blockEntity) -> {
            if (blockEntity instanceof JukeboxBlockEntity jukebox) jukebox.serverTick(tickLevel);
        };
    }
}
