// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client;

/** How far the current frame is between two game ticks. The stand-in draws no frames between ticks. */
public class DeltaTracker {
    private float partialTick = 1.0F;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
