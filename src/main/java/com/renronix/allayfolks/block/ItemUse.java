package com.renronix.allayfolks.block;

import java.util.function.Supplier;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

/**
 * What happened when a player used an item on a block.
 */
public enum ItemUse {
    SUCCESS(InteractionResult.SUCCESS),
    CONSUME(InteractionResult.CONSUME),
    CONSUME_PARTIAL(InteractionResult.CONSUME_PARTIAL),
    /** Nothing was done, but the block's own handling should run. Main hand only. */
    PASS_TO_DEFAULT_BLOCK_INTERACTION(InteractionResult.PASS),
    /** Nothing was done, and the block's own handling must not run. */
    SKIP_DEFAULT_BLOCK_INTERACTION(InteractionResult.PASS),
    FAIL(InteractionResult.FAIL);

    private final InteractionResult result;

    ItemUse(InteractionResult result) {
        this.result = result;
    }

    public InteractionResult result() {
        return this.result;
    }

    /**
     * The client side gets SUCCESS and the server side gets CONSUME.
     */
    public static ItemUse sidedSuccess(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }

    /**
     * The outcome of a use. The fallback runs only for
     * {@link #PASS_TO_DEFAULT_BLOCK_INTERACTION}, and only on the main hand.
     */
    public static InteractionResult use(ItemUse withItem, InteractionHand hand, Supplier<InteractionResult> withoutItem) {
        // In the off hand, PASS_TO_DEFAULT_BLOCK_INTERACTION never runs the fallback. It returns
        // PASS, the same as SKIP_DEFAULT_BLOCK_INTERACTION.
        if (withItem == PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
            return withoutItem.get();
        }
        // Both PASS constants map to InteractionResult.PASS, so only the check above tells them
        // apart.
        return withItem.result();
    }
}
