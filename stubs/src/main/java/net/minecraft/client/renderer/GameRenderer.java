// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;

import net.minecraft.client.Camera;

/** Draws the world; here it only holds the camera, the lighting and the main target. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final Lighting lighting = new Lighting();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final net.minecraft.client.renderer.state.GameRenderState gameRenderState =
            new net.minecraft.client.renderer.state.GameRenderState();

    public net.minecraft.client.renderer.state.GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public Lighting lighting() {
        return lighting;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
