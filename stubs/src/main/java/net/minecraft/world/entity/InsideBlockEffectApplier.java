// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

/** Collects the effects of the blocks an entity is inside, applied after its move. */
public interface InsideBlockEffectApplier {
}
