// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;

/** Ids of level events sent to clients. */
public final class LevelEvent {
    public static final int PARTICLES_DESTROY_BLOCK = 2001;

    private LevelEvent() {}
}
