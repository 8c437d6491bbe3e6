// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted around the drawing of a player. */
public abstract class RenderPlayerEvent<T> extends Event {
    private final AvatarRenderState renderState;
    private final float partialTick;
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;

    protected RenderPlayerEvent(AvatarRenderState renderState, float partialTick, PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector) {
        this.renderState = renderState;
        this.partialTick = partialTick;
        this.poseStack = poseStack;
        this.submitNodeCollector = submitNodeCollector;
    }

    public AvatarRenderState getRenderState() {
        return renderState;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public SubmitNodeCollector getSubmitNodeCollector() {
        return submitNodeCollector;
    }

    /**
     * This stub has only the cancellable Pre phase; NeoForge also posts RenderPlayerEvent.Post
     * once the player has been drawn.
     */
    public static class Pre<T> extends RenderPlayerEvent<T> implements ICancellableEvent {
        public Pre(AvatarRenderState renderState, float partialTick, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
            super(renderState, partialTick, poseStack, submitNodeCollector);
        }
    }
}
