package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.model.DefaultedBlockGeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.client.BuilderTrackers;

import java.lang.reflect.Method;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Renderer for the builder crate.
 *
 * <p>The {@code portal} bone is hidden from the normal pass and re-drawn by {@link PortalLayer}:
 * as an end portal without shaders, or as scrolling, fading star layers with a rim on top while
 * an Iris shader pack is in use. It also reports crate labels to {@link BuilderTrackers}.
 */
public class BuilderCrateRenderer extends GeoBlockRenderer<BuilderCrateBlockEntity, BuilderCrateRenderer.State> {
    public static final Identifier MODEL = Identifier.fromNamespaceAndPath("allayfolks", "builder_crate");

    /**
     * Render state carrying how long the portal has been animating, from the level's game-time clock.
     */
    public static class State extends BlockEntityRenderState {
        float seconds;
    }

    private static final String PORTAL = "portal";

    /** Scale applied to the star UVs of the scrolling layers. */
    private static final float STAR_SPAN = 0.5F;

    public BuilderCrateRenderer(BlockEntityRendererProvider.Context context) {
        super(context, new DefaultedBlockGeoModel<>(MODEL));
        withRenderLayer(new PortalLayer(this));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<State> renderPassInfo, BoneSnapshots boneSnapshots) {
        // This hides the portal from the normal pass, so PortalLayer is the only thing that draws
        // it.
        boneSnapshots.get(PORTAL).ifPresent(bone -> bone.skipRender(true));
    }

    /**
     * Draws the cubes of the {@code portal} bone, either as an end portal or as star layers.
     */
    private static final class PortalLayer extends GeoRenderLayer<BuilderCrateBlockEntity, Void, State> {
        PortalLayer(BuilderCrateRenderer renderer) {
            super(renderer);
        }

        @Override
        public void addPerBoneRender(RenderPassInfo<State> pass, BiConsumer<GeoBone, PerBoneRender<State>> renderer) {
            pass.model().getBone(PORTAL).ifPresent(bone -> renderer.accept(bone, (p, b, tasks) -> {
                // Only cuboid bones carry cubes to draw. Any other bone type is skipped.
                if (!(b instanceof CuboidGeoBone cuboid))
                    return;

                int light = p.packedLight();
                int overlay = p.packedOverlay();

                if (!shadersOn()) {
                    // Colour -1 is opaque white. Unlike the star layers, the end portal uses the
                    // block's own light.
                    draw(p, tasks, cuboid, RenderTypes.endPortal(), null, light, overlay, -1);
                    return;
                }

                float t = p.renderState().seconds;
                for (StarLayer layer : STAR_LAYERS) {
                    // The base layer is drawn solid, the others additively on top of it.
                    RenderType rt = layer.base ? RenderTypes.entitySolid(layer.texture) : RenderTypes.eyes(layer.texture);
                    // Java's % keeps the sign, so a negative speed gives an offset in (-1, 0]. For
                    // example, -0.032 * 10 s = -0.32. A positive one, such as 0.01 * 150 s = 1.5,
                    // becomes 0.5.
                    float u = layer.du * t % 1F;
                    float v = layer.dv * t % 1F;

                    // Brightness pulses between layer.low and 1 over the layer's period.
                    float fade = layer.low + (1 - layer.low)
                            * (0.5F + 0.5F * Mth.sin((float) (Math.PI * 2 * (t / layer.period + layer.phase))));
                    // For the far layer, fade spans 0.35 to 1, so c runs from 89 to 255. The base
                    // layer has low 1, so it never dims.
                    int c = Math.round(255 * fade);
                    // Star layers ignore the block's light and use full-bright LightTexture.FULL_BRIGHT. The
                    // colour is always opaque grey.
                    draw(p, tasks, cuboid, rt, new float[] { STAR_SPAN, u, v }, LightTexture.FULL_BRIGHT, overlay,
                            0xFF000000 | c << 16 | c << 8 | c);
                }
                // The rim goes over all star layers, unscrolled and at full brightness.
                draw(p, tasks, cuboid, RenderTypes.entityTranslucent(STAR_RIM),
                        new float[] { 1, 0, 0 }, LightTexture.FULL_BRIGHT, overlay, 0xFFFFFFFF);
            }));
        }

        private static void draw(RenderPassInfo<State> pass, SubmitNodeCollector tasks, CuboidGeoBone bone,
                RenderType rt, @Nullable float[] projection, int light, int overlay, int colour) {
            PoseStack poseStack = pass.poseStack();

            tasks.submitCustomGeometry(poseStack, rt, (pose, consumer) -> {
                // With a null projection the model UVs pass through unchanged, as used for the end
                // portal.
                VertexConsumer out = projection == null ? consumer
                        : new StarUvs(consumer, projection[0], projection[1], projection[2]);
                // The callback gets a pose rather than a stack, so a fresh stack is seeded with it
                // for cube.render.
                PoseStack p = new PoseStack();

                p.last().set(pose);

                for (GeoCube cube : bone.cubes) {
                    // Push and pop keep any pose change one cube makes from reaching the next.
                    p.pushPose();
                    cube.render(p, out, light, overlay, colour);
                    p.popPose();
                }
            });
        }
    }

    /**
     * One scrolling star layer: its texture, whether it is the solid base, its scroll speed per
     * second on each axis, and the minimum brightness, period and phase of its fade.
     */
    private record StarLayer(Identifier texture, boolean base, float du, float dv, float low, float period, float phase) {}

    /**
     * Array order is draw order. The solid base must come first so the additive layers land on it.
     */
    private static final StarLayer[] STAR_LAYERS = {
            star("builder_crate_stars", true, 0.01F, 0.006F, 1F, 1F, 0),
            star("builder_crate_stars_far", false, 0.018F, -0.012F, 0.35F, 4.3F, 0.5F),
            star("builder_crate_stars_near", false, -0.032F, 0.02F, 0.45F, 3.1F, 0)
    };

    private static final Identifier STAR_RIM = Identifier
            .fromNamespaceAndPath("allayfolks", "textures/block/builder_crate_stars_rim.png");

    private static StarLayer star(String name, boolean base, float du, float dv, float low, float period, float phase) {
        return new StarLayer(
                Identifier.fromNamespaceAndPath("allayfolks", "textures/block/" + name + ".png"),
                base, du, dv, low, period, phase);
    }

    /**
     * A {@link VertexConsumer} that passes everything through except the texture UV, which is
     * remapped onto the star texture, scaled by {@code span} and scrolled by {@code du}/{@code dv}.
     */
    private record StarUvs(VertexConsumer to, float span, float du, float dv) implements VertexConsumer {
        @Override
        public VertexConsumer setUv3(float u, float v) {
            to.setUv3(u, v);
            return this;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            to.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int colour) {
            to.setColor(colour);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            to.setColor(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // Re-centre the model UV (64 px texture, portal region offset by 16/32 px, 12 px wide)
            // before scaling and scrolling it.
            to.setUv((u * 64 - 16) / 12 * span + du, (v * 64 - 32) / 12 * span + dv);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            to.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            to.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            to.setNormal(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            to.setLineWidth(width);
            return this;
        }
    }

    // Distance within which the looked-at crate's label is reported.
    private static final double LABEL_RANGE = 6F;

    // Distance within which crates with labelMissing() == -2 are reported.
    private static final double LEFT_RANGE = 10F;

    private static Method irisInUse;
    private static Object iris;
    private static boolean irisLooked;

    /**
     * Whether an Iris shader pack is in use. Iris is looked up reflectively so it stays optional;
     * the lookup is done once and cached.
     */
    static boolean shadersOn() {
        if (!irisLooked) {
            // This is set before the lookup, so a failed lookup is not retried every frame.
            irisLooked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");

                // getInstance is static, hence the null receiver.
                iris = api.getMethod("getInstance").invoke(null);
                irisInUse = api.getMethod("isShaderPackInUse");
            } catch (ReflectiveOperationException | LinkageError e) {
                // Iris missing or its API changed: treat as no shader pack.
                irisInUse = null;
            }
        }

        if (irisInUse == null)
            return false;

        try {
            // The call is made every frame, so turning a shader pack on or off takes effect at
            // once. Any failure here reads as no shader pack.
            return (boolean) irisInUse.invoke(iris);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public void addRenderData(BuilderCrateBlockEntity animatable, @Nullable Void relatedObject, State state, float partialTick) {
        Level level = animatable.getLevel();

        // Ticks wrap every 240000 (12000 s) so the float seconds keep their fractional precision
        // on old worlds. For example, game time 240010 with partialTick 0.5 gives (10 + 0.5) / 20
        // = 0.525 s. The value is set before any early return, so the portal keeps animating with
        // the HUD hidden.
        state.seconds = ((level == null ? 0L : level.getGameTime() % 240000L) + partialTick) / 20F;

        Minecraft minecraft = Minecraft.getInstance();

        // Labels are only reported while the HUD is shown.
        if (minecraft.gui.hud.isHidden())
            return;

        // This is a squared distance, compared against squared ranges. A range of 6 blocks means
        // 36.
        double distance = minecraft.gameRenderer.mainCamera().position().distanceToSqr(Vec3.atCenterOf(animatable.getBlockPos()));

        // Crates flagged -2 are reported when near, whether or not they are looked at.
        if (animatable.labelMissing() == -2) {
            // Crates that are packing are not reported. For -2 crates the builder is passed as
            // null.
            if (distance <= LEFT_RANGE * LEFT_RANGE && !animatable.isPacking())
                BuilderTrackers.seeCrate(animatable.getBlockPos(), null, animatable.labelName(), animatable.labelMissing(), animatable.labelBuilding(), animatable.labelVariant());

            return;
        }

        // The -2 case has already returned above, so the check for negative missing counts only
        // drops the other negative values.
        if (animatable.labelName().isEmpty() || animatable.labelMissing() < 0 || distance > LABEL_RANGE * LABEL_RANGE)
            return;

        // Otherwise only the crate the player is looking at is reported.
        if (minecraft.hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK && bhr.getBlockPos().equals(animatable.getBlockPos()))
            BuilderTrackers.seeCrate(animatable.getBlockPos(), animatable.labelBuilder(), animatable.labelName(), animatable.labelMissing(), animatable.labelBuilding(), animatable.labelVariant());
    }
}
