package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Cartographer job: its tool is a spyglass, it needs no chest and works
 * in rain. It does no regular work ticks of its own.
 */
public class CartographerJob extends AllayJob {

    public CartographerJob(AbstractModAllay allay) {
        super(allay);
    }

    /** The cartographer's tool is a spyglass. */
    public static boolean isCartographerTool(ItemStack stack) {
        return stack.is(Items.SPYGLASS);
    }

    @Override
    public boolean isTool(ItemStack stack) {
        return isCartographerTool(stack);
    }

    @Override
    public boolean needsChest() {
        // Rewards are built directly as item stacks, not taken from a chest.
        return false;
    }

    @Override
    public boolean worksInRain() {
        return true;
    }

    @Override
    public String id() {
        return "cartographer";
    }

    @Override
    protected String saveTag() {
        return "Cartographer";
    }

    /**
     * There is nothing to reset, because this job keeps no work state.
     */
    @Override
    protected void resetWork() {}

    /**
     * Both tick paths report false, so this job never performs regular work itself.
     */
    @Override
    public boolean tick() {
        return false;
    }

    @Override
    protected boolean tickWork(ServerLevel level) {
        return false;
    }
}
