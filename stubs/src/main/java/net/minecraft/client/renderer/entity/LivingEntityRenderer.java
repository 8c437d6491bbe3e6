// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity's model and then each of its layers. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return this.layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.getYHeadRot() - entity.yBodyRot;
        state.xRot = entity.getXRot();
        state.scale = entity.getScale();
        state.isBaby = entity.isBaby();
        // Minecraft adds partialTick once deathTime is above zero; this stub copies the whole tick
        // count.
        state.deathTime = entity.deathTime;
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector renderTasks, CameraRenderState cameraState) {
        // Only the layers are submitted; Minecraft submits the entity's model before its layers.
        for (RenderLayer<S, M> layer : this.layers) {
            layer.submit(poseStack, renderTasks, state.lightCoords, state, state.yRot, state.xRot);
        }
        super.submit(state, poseStack, renderTasks, cameraState);
    }
}
