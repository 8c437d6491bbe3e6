// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid at a place: its kind, whether it is a source, and its amount (8 for a source). */
public final class FluidState {
    private final Fluid type;
    private final boolean source;
    private final int amount;

    FluidState(Fluid type, boolean source, int amount) {
        this.type = type;
        this.source = source;
        this.amount = amount;
    }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean isSource() { return !isEmpty() && source; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public float getOwnHeight() { return getAmount() / 9.0F; }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return level.getFluidState(pos.above()).getType().isSame(type) ? 1.0F : getOwnHeight();
    }

    public boolean is(Fluid fluid) { return type == fluid; }

    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }

    /** The block this fluid stands as when nothing else holds it. */
    public BlockState createLegacyBlock() {
        if (type == Fluids.WATER || type == Fluids.FLOWING_WATER) return Blocks.WATER.defaultBlockState();
        if (type == Fluids.LAVA || type == Fluids.FLOWING_LAVA) return Blocks.LAVA.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString() {
        return "FluidState{" + type + (source ? ", source" : ", " + amount) + "}";
    }
}
