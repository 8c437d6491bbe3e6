// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.state.level;

/** What the level renderer took for a frame. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public int cloudColor;
}
