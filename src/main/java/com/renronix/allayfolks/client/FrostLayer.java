package com.renronix.allayfolks.client;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.AllayFolks;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * A thin veil of ice over a frozen mob.
 *
 * <p>The mob's own model is drawn again, slightly enlarged, with a frost
 * texture. It is translucent while the freeze is slight and grows opaque as
 * the mob freezes fully.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class FrostLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    private static final Identifier ICE = AllayFolks.id("textures/misc/frost_overlay.png");

    /** How frozen the entity was when its render state was taken, or absent when not frozen. */
    private static final ContextKey<Float> FROZEN = new ContextKey<>(AllayFolks.id("frozen"));

    private FrostLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    /** Copies the freeze into the render state; invisible entities get none. */
    @SubscribeEvent
    static void addRenderData(RegisterRenderStateModifiersEvent event) {
        // Registered for every living entity renderer. Null rather than 0 marks no freeze, so
        // submit does no work for unfrozen or invisible mobs.
        event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (entity, state) -> state.setRenderData(FROZEN,
                        entity.getPercentFrozen() > 0 && !entity.isInvisible()
                                ? entity.getPercentFrozen()
                                : null));
    }

    /** Adds the layer to every living entity renderer. */
    @SubscribeEvent
    static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (EntityType<?> type : event.getEntityTypes()) {
            EntityRenderer<?, ?> renderer = event.getRenderer(type);
            if (renderer instanceof LivingEntityRenderer living) {
                living.addLayer(new FrostLayer<>(living));
            }
        }
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                       S state, float yRot, float xRot) {
        Float frozen = state.getRenderData(FROZEN);
        if (frozen == null || frozen <= 0) {
            return;
        }
        // Alpha runs from 45% to full: frozen 0 gives 114, frozen 0.5 gives 255 * 0.725 = 184, and
        // frozen 1 or more gives 255.
        int alpha = (int) (255 * Math.min(1.0F, 0.45F + 0.55F * frozen));
        pose.pushPose();
        // Enlarged 3% so the veil lies just outside the mob's own surface.
        pose.scale(1.03F, 1.03F, 1.03F);
        // The white tint means only alpha changes the texture. Order 1 submits the veil after the
        // model at the base order, so it blends over it.
        collector.order(1).submitModel(getParentModel(), state, pose, RenderTypes.entityTranslucent(ICE),
                light, OverlayTexture.NO_OVERLAY, ARGB.color(alpha, 255, 255, 255), null, state.outlineColor);
        // Restores the scale for the layers drawn after this one.
        pose.popPose();
    }
}
