// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
