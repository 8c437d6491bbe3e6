/*
 * Checks that a drip particle dies when it lands rather than living out its time. Two drops start
 * at y 62.5 from the same seed, one above a stone block at y 60 and one over empty air. After 30
 * ticks, only the drop over stone is gone.
 */
package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** A slime lantern's drop: it hangs, falls, and is gone once it lands. */
class SlimeDripTest {
    private static Particle drop(ClientLevel level) {
        // Each call seeds its own RandomSource with 1, so both drops draw the same random values
        // and differ only in what lies beneath them.
        return new SlimeDripParticle.Provider(random -> null).createParticle(new SimpleParticleType(false), level,
                0.5, 62.5, 0.5, 0, 0, 0, RandomSource.create(1));
    }

    private static void tick(Particle particle, int ticks) {
        for (int i = 0; i < ticks; i++) particle.tick();
    }

    @Test
    void aDropThatLandsIsGoneBeforeItsTimeIsUp() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD, RegistryAccess.EMPTY);
        level.setBlock(new BlockPos(0, 60, 0), Blocks.STONE.defaultBlockState(), 3);
        Particle overStone = drop(level);
        Particle overAir = drop(new ClientLevel(Level.OVERWORLD, RegistryAccess.EMPTY));
        // Its shortest life is 40 ticks; landing a block and a half down takes far less.
        tick(overStone, 30);
        tick(overAir, 30);
        assertFalse(overStone.isAlive());
        assertTrue(overAir.isAlive());
    }
}
