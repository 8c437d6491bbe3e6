// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

/** An item that places its block. */
public class BlockItem extends Item {
    @Nullable
    private Block block;
    /** For the vanilla items made before their blocks: the block's id, looked up on first use. */
    @Nullable
    private final Identifier blockId;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        this.blockId = null;
    }

    /** A block item whose block is found by id in the block registry when first needed. */
    BlockItem(Identifier blockId, Item.Properties properties) {
        super(properties);
        this.blockId = blockId;
    }

    public Block getBlock() {
        if (block == null && blockId != null) {
            try {
                Class.forName("net.minecraft.world.level.block.Blocks");
            } catch (ClassNotFoundException ignored) {
                // no vanilla blocks: the lookup below finds air
            }
            block = BuiltInRegistries.BLOCK.getValue(blockId);
        }
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Sets the block down where the context says, if it can stand there. */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = getPlacementState(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        net.neoforged.neoforge.common.util.BlockSnapshot before =
                net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos);
        if (!level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE)) return InteractionResult.FAIL;
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();
        BlockState placed = level.getBlockState(pos);
        if (placed.is(state.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) be.applyComponentsFromItemStack(stack);
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        // NeoForge hears of the placing on the server; a cancel puts the old block back.
        if (!level.isClientSide() && player != null
                && net.neoforged.neoforge.event.EventHooks.onBlockPlace(player, before, context.getClickedFace())) {
            before.restore(Block.UPDATE_ALL);
            return InteractionResult.FAIL;
        }
        SoundType sound = placed.getBlock().getSoundType(placed);
        level.playSound(player, pos, sound.getPlaceSound(), SoundSource.BLOCKS, 1.0F, 0.8F);
        level.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }

    @Nullable
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = getBlock().getStateForPlacement(context);
        return state != null && state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    /**
     * The block's name; a vanilla item named apart from its block (string for the tripwire, seeds
     * for a crop) has its own.
     */
    @Override
    public String getDescriptionId() {
        if (blockId == null) {
            return getBlock().getDescriptionId();
        }
        Identifier own = BuiltInRegistries.ITEM.getKey(this);
        return own != null && !own.equals(blockId) ? super.getDescriptionId()
                : "block." + blockId.getNamespace() + "." + blockId.getPath();
    }
}
