// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.fog;

/** How far the fog starts and ends this frame, in blocks. */
public class FogData {
    public float renderDistanceStart;
    public float renderDistanceEnd;
    public float skyEnd;
    public float cloudEnd;
}
