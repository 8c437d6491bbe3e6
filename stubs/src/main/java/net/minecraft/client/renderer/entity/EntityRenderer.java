// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/** Turns an entity into a render state each frame, then submits its draws. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = this.createRenderState();
        this.extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.partialTick = partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.isInvisible = entity.isInvisible();
        state.displayFireAnimation = entity.isOnFire();
        state.shadowRadius = this.shadowRadius;
        BlockPos pos = entity.blockPosition();
        state.lightCoords = net.minecraft.util.LightCoordsUtil.pack(getBlockLightLevel(entity, pos),
                entity.level().getBrightness(net.minecraft.world.level.LightLayer.SKY, pos));
        // This stub never fills distanceToCameraSq, unlike Minecraft, which sets it from the
        // dispatcher earlier in extraction, so the distance passed is whatever the state already
        // held.
        state.nameTag = this.shouldShowName(entity, state.distanceToCameraSq) ? entity.getDisplayName() : null;
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Only the frustum is checked; Minecraft first tests the entity against render distance
        // and skips culling for some entities.
        return frustum.isVisible(entity.getBoundingBox());
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        return this.shouldRender(entity, frustum, camX, camY, camZ);
    }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity.hasCustomName();
    }

    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return entity.isOnFire() ? 15 : entity.level().getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos);
    }

    /** Submits the shadow and name tag (drawing does nothing here). */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector renderTasks, CameraRenderState cameraState) {
    }
}
