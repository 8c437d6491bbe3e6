// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import org.joml.Matrix4fc;
import net.neoforged.bus.api.Event;

/** Posted at stages of drawing the level. */
public abstract class RenderLevelStageEvent extends Event {
    private final LevelRenderState levelRenderState;
    private final Matrix4fc modelViewMatrix;

    protected RenderLevelStageEvent(LevelRenderState levelRenderState, Matrix4fc modelViewMatrix) {
        this.levelRenderState = levelRenderState;
        this.modelViewMatrix = modelViewMatrix;
    }

    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }

    public Matrix4fc getModelViewMatrix() {
        return modelViewMatrix;
    }

    /** After the whole level is drawn. */
    public static class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(LevelRenderState levelRenderState, Matrix4fc modelViewMatrix) {
            super(levelRenderState, modelViewMatrix);
        }
    }
}
