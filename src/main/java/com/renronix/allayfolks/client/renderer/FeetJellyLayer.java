/*
 * Draws translucent slime jelly over the feet of every player that a loaded `SlimeAllay` names as
 * its power player. It works in three stages. Each client tick rebuilds `SLIME_FEET` from the ids
 * of those power players. A render-state modifier copies that membership into the state under
 * `JELLY`. Finally `submit`, which only sees the state, reads the flag and draws. The layer is
 * added to each player skin renderer and to every entity renderer that is a
 * `LivingEntityRenderer`.
 */
package com.renronix.allayfolks.client.renderer;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.variant.SlimeAllay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Shows translucent slime jelly over the feet of any player that a {@link SlimeAllay} has as
 * its power player.
 *
 * The visibility decision is passed through the render state; humanoid models get one wobbling
 * boot per leg, other models a single flattened blob.
 */
@EventBusSubscriber(modid = "allayfolks", value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class FeetJellyLayer<S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState, M extends EntityModel<? super S>>
        extends net.minecraft.client.renderer.entity.layers.RenderLayer<S, M> {

    /**
     * Carries the per-entity decision from the entity into its render state, because `submit` gets
     * no entity.
     */
    private static final ContextKey<Integer> JELLY = new ContextKey<>(AllayFolks.id("feet_jelly"));
    private static final net.minecraft.resources.Identifier SLIME = net.minecraft.resources.Identifier
            .withDefaultNamespace("textures/entity/slime/slime.png");
    /**
     * ARGB colour: white with alpha 0xC8 (200 of 255), so the slime texture shows through at its
     * own colours, partly see-through.
     */
    private static final int SLIME_COLOR = 0xC8FFFFFF;
    /**
     * Arguments are UV 0,0, origin (-3.5, 6.5, -3.5), size 7 x 6.75 x 7, no grow, not mirrored, a
     * 64x32 texture size, and all six faces. In a leg's pixel space it spans y 6.5 to 13.25 and is
     * 7 wide, so it encloses the lower leg.
     */
    private static final net.minecraft.client.model.geom.ModelPart BOOT = part(
            new net.minecraft.client.model.geom.ModelPart.Cube(0, 0, -3.5f, 6.5f, -3.5f, 7f, 6.75f,
                    7f, 0f, 0f, 0f, false, 64f, 32f, java.util.EnumSet.allOf(Direction.class)));
    /**
     * A 16-pixel (one block) cube centred on the origin, so the scale in `submit` gives its size
     * directly in blocks.
     */
    private static final net.minecraft.client.model.geom.ModelPart BLOB = part(
            new net.minecraft.client.model.geom.ModelPart.Cube(0, 0, -8f, -8f, -8f, 16f, 16f, 16f,
                    0f, 0f, 0f, false, 64f, 64f, java.util.EnumSet.allOf(Direction.class)));
    /** Entity ids of players that currently get the jelly, refreshed every client tick. */
    private static final java.util.Set<Integer> SLIME_FEET = new java.util.HashSet<>();

    /**
     * Wraps one cube in a model part with no children.
     */
    private static net.minecraft.client.model.geom.ModelPart part(
            net.minecraft.client.model.geom.ModelPart.Cube cube) {
        return new net.minecraft.client.model.geom.ModelPart(
                java.util.List.of(cube), java.util.Map.of());
    }

    public FeetJellyLayer(
            net.minecraft.client.renderer.entity.RenderLayerParent<S, M> parent) {
        super(parent);
    }

    @SubscribeEvent
    static void addLayers(EntityRenderersEvent.AddLayers event) {
        // There is one player renderer per skin model type, so every player model gets the layer.
        for (PlayerModelType skin : event.getSkins()) {
            addTo(event.getPlayerRenderer(skin));
        }
        for (net.minecraft.world.entity.EntityType<?> type : event.getEntityTypes()) {
            // Non-living renderers are filtered out by `addTo`.
            addTo(event.getRenderer(type));
        }
    }

    private static void addTo(net.minecraft.client.renderer.entity.EntityRenderer<?, ?> renderer) {
        if (renderer instanceof LivingEntityRenderer living) {
            living.addLayer(new FeetJellyLayer<>(living));
        }
    }

    @SubscribeEvent
    static void addRenderData(RegisterRenderStateModifiersEvent event) {
        // Runs for each living entity's render state. Only a `Player` whose id is in `SLIME_FEET`
        // gets 1; every other entity gets null, which `submit` treats as off.
        event.registerEntityModifier(
                new TypeToken<
                        LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (entity, state) -> {
                    int id = entity.getId();
                    state.setRenderData(JELLY, entity instanceof Player && SLIME_FEET.contains(id) ? 1 : null);
                });
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        // The set is cleared first so players no longer tied to a slime allay drop out. It is read
        // while rendering, so it reflects the most recent tick.
        SLIME_FEET.clear();
        var level = Minecraft.getInstance().level;
        // There is no level while on menus; the set stays empty then.
        if (level == null) {
            return;
        }
        for (var entity : level.entitiesForRendering()) {
            if (entity instanceof SlimeAllay slime && slime.getPowerPlayer() != null) {
                SLIME_FEET.add(slime.getPowerPlayer().getId());
            }
        }
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector tasks, int light, S state,
            float yRot, float xRot) {
        Integer active = state.getRenderData(JELLY);
        // The null check must come first, because `active != 1` unboxes the Integer. Invisible
        // entities get no jelly.
        if (active == null || active != 1 || state.isInvisible) {
            return;
        }

        var type = net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(SLIME);
        float tick = state.ageInTicks;
        int color = SLIME_COLOR;
        int overlay = OverlayTexture.NO_OVERLAY;
        // Wobble amount, between -0.04 and 0.04, with a period of about 2π/0.35 ≈ 18 ticks.
        // Widening x/z by 1+s while shrinking y by 1-s gives a squash-and-stretch: at s = 0.04 the
        // boot is 1.04 wide and 0.96 tall.
        float scale = Mth.sin(tick * 0.35f) * 0.04f;
        if (getParentModel() instanceof HumanoidModel<?> humanoid) {
            for (var limb : java.util.List.of(humanoid.leftLeg, humanoid.rightLeg)) {
                poseStack.pushPose();
                // Moves into the leg's own space so the boot follows the leg's swing.
                limb.translateAndRotate(poseStack);
                // Scales about y 0.625 (10 pixels), near the middle of the boot's 6.5–13.25 pixel
                // span, so the boot wobbles in place instead of sliding along the leg.
                poseStack.translate(0f, 0.625f, 0f);
                poseStack.scale(1f + scale, 1f - scale, 1f + scale);
                poseStack.translate(0f, -0.625f, 0f);
                tasks.submitModelPart(BOOT, poseStack, type, light, overlay, null, color);
                poseStack.popPose();
            }
        } else {
            // A non-humanoid model gets one blob slightly wider than the entity's box. For
            // example, width 0.6 gives a blob 0.9 x 0.35 x 0.9 blocks.
            float footWidth = state.boundingBoxWidth + 0.3f;
            float footHeight = 0.35f;
            poseStack.pushPose();
            // In living-entity model space y is flipped and y 1.501 is ground level. Subtracting
            // half the height (0.175) centres the blob so its bottom rests on the ground.
            poseStack.translate(0f, 1.501f - footHeight * 0.5f, 0f);
            poseStack.scale(footWidth * (1f + scale), footHeight * (1f - scale),
                    footWidth * (1f + scale));
            tasks.submitModelPart(BLOB, poseStack, type, light, overlay, null, color);
            poseStack.popPose();
        }
    }
}
