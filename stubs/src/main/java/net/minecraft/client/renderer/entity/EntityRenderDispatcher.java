// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Keeps the renderer of each entity type and hands entities and states to them. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    @Nullable
    private AvatarRenderer<?> playerRenderer;
    private boolean shouldRenderShadow = true;
    private net.minecraft.world.phys.Vec3 cameraPosition = net.minecraft.world.phys.Vec3.ZERO;

    /** Where the camera is, for distances to entities. */
    public void setCameraPosition(net.minecraft.world.phys.Vec3 position) {
        this.cameraPosition = position;
    }

    public double distanceToSqr(Entity entity) {
        return entity.position().distanceToSqr(this.cameraPosition);
    }

    public void register(EntityType<?> type, EntityRenderer<?, ?> renderer) {
        this.renderers.put(type, renderer);
    }

    /** The renderers by entity type. */
    public Map<EntityType<?>, EntityRenderer<?, ?>> renderers() {
        return java.util.Collections.unmodifiableMap(this.renderers);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) this.renderers.get(entity.getType());
    }

    /**
     * playerRenderer is never assigned in this stub, so this always returns null; Minecraft
     * returns the avatar renderer that matches the state's skin model.
     */
    public AvatarRenderer<?> getRenderer(AvatarRenderState state) {
        return this.playerRenderer;
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(S state) {
        return (EntityRenderer<?, ? super S>) this.renderers.get(state.entityType);
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer<? super E, ?> renderer = this.getRenderer(entity);
        return renderer == null ? new EntityRenderState()
                : ((EntityRenderer<E, ?>) renderer).createRenderState(entity, partialTick);
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> void submit(S state, CameraRenderState cameraState, double x, double y,
                                                     double z, PoseStack poseStack, SubmitNodeCollector renderTasks) {
        EntityRenderer<?, ? super S> renderer = this.getRenderer(state);
        if (renderer == null) {
            return;
        }
        // Only a translate wraps the renderer's submit here; Minecraft's dispatcher also applies
        // the renderer's offset and submits fire and the shadow.
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        ((EntityRenderer<?, S>) renderer).submit(state, poseStack, renderTasks, cameraState);
        poseStack.popPose();
    }

    public void setRenderShadow(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }
}
