// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** A particle showing a block state (breaking bits, dust). */
public record BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) implements ParticleOptions {
    public ParticleType<BlockParticleOption> getType() { return type; }
    public BlockState getState() { return state; }
}
