// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;

/** Fills a frame's level state from the client's level before it is drawn. */
public class LevelExtractor {
    private final LevelRenderState levelRenderState;

    public LevelExtractor(LevelRenderState levelRenderState) {
        this.levelRenderState = levelRenderState;
    }

    /** Where the camera sees from, and the clouds' colour (white, opaque). */
    public void extract(Entity camera) {
        levelRenderState.cameraRenderState.pos = camera.getEyePosition();
        levelRenderState.cloudColor = 0xFFFFFFFF;
    }
}
