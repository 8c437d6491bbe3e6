// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before the item in an item frame is drawn; cancelling skips it. */
public class RenderItemInFrameEvent extends Event implements ICancellableEvent {
    private final ItemFrameRenderState frameState;
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;
    private final int packedLight;

    public RenderItemInFrameEvent(ItemFrameRenderState frameState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
            int packedLight) {
        this.frameState = frameState;
        this.poseStack = poseStack;
        this.submitNodeCollector = submitNodeCollector;
        this.packedLight = packedLight;
    }

    public ItemFrameRenderState getItemFrameRenderState() {
        return frameState;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public SubmitNodeCollector getSubmitNodeCollector() {
        return submitNodeCollector;
    }

    public int getPackedLight() {
        return packedLight;
    }
}
