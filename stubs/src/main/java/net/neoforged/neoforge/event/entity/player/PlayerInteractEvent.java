// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.ICancellableEvent;
import net.minecraft.util.TriState;

/**
 * A player uses a hand on a block, an entity, an item or nothing. The level and the stack in the
 * hand are given by whoever posts the event.
 */
public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final Direction face;
    private final Level level;
    private final ItemStack itemStack;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, Direction face,
            Level level, ItemStack itemStack) {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.face = face;
        this.level = level;
        this.itemStack = itemStack;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getFace() {
        return face;
    }

    /**
     * The level is whatever the poster passed in, whereas NeoForge's getLevel reads the player's
     * current level.
     */
    public Level getLevel() {
        return level;
    }

    /**
     * Returns the stack given when the event was built, whereas NeoForge's version looks up the
     * player's item in this event's hand each time it is called.
     */
    public ItemStack getItemStack() {
        return itemStack;
    }

    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result) {
        this.cancellationResult = result;
    }

    /** Right-click on an entity. */
    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target, BlockPos targetPos,
                Level level, ItemStack itemStack) {
            super(player, hand, targetPos, null, level, itemStack);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    /** Right-click on a block. */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final BlockHitResult hitVec;
        private net.minecraft.util.TriState useBlock = net.minecraft.util.TriState.DEFAULT;
        private net.minecraft.util.TriState useItem = net.minecraft.util.TriState.DEFAULT;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec,
                Direction face, Level level, ItemStack itemStack) {
            super(player, hand, pos, face, level, itemStack);
            this.hitVec = hitVec;
        }

        public BlockHitResult getHitVec() {
            return hitVec;
        }

        public net.minecraft.util.TriState getUseBlock() {
            return useBlock;
        }

        public void setUseBlock(net.minecraft.util.TriState useBlock) {
            this.useBlock = useBlock;
        }

        public net.minecraft.util.TriState getUseItem() {
            return useItem;
        }

        @Override
        public void setCanceled(boolean canceled) {
            ICancellableEvent.super.setCanceled(canceled);
            if (canceled) {
                useBlock = net.minecraft.util.TriState.FALSE;
                useItem = net.minecraft.util.TriState.FALSE;
            }
        }
    }

    /** Right-click with an item in the air. */
    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, InteractionHand hand, BlockPos pos, Level level, ItemStack itemStack) {
            super(player, hand, pos, null, level, itemStack);
        }
    }

    /** Right-click on nothing with an empty hand (client side only). */
    public static class RightClickEmpty extends PlayerInteractEvent {
        public RightClickEmpty(Player player, InteractionHand hand, BlockPos pos, Level level, ItemStack itemStack) {
            super(player, hand, pos, null, level, itemStack);
        }
    }

    /** Left-click on a block. */
    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        /**
         * NeoForge's event also records the stage of the left click (start, stop, abort...) and
         * has use-block and use-item states; this one carries none of them.
         */
        public LeftClickBlock(Player player, BlockPos pos, Direction face, Level level, ItemStack itemStack) {
            super(player, InteractionHand.MAIN_HAND, pos, face, level, itemStack);
        }
    }
}
