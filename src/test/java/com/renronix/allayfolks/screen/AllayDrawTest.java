/*
 * Drives AllayDraw with a recording SubmitNodeCollector and VertexConsumer to check how it batches
 * vertices. Each getBuffer call yields a buffer for one render type. flush submits one
 * custom-geometry task per type that has vertices, in the order the types were first used, and
 * replaying a task through Written shows the calls it makes. The tests cover merging, attribute
 * order, repeated flushes and an attribute written before any vertex.
 */
package com.renronix.allayfolks.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.client.renderer.AllayDraw;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.junit.jupiter.api.Test;

/** Layers write vertices through AllayDraw; it hands them on as one geometry task per render type. */
class AllayDrawTest {
    /**
     * Two render types let the tests check that vertices are grouped by type and kept in first-use
     * order.
     */
    private static final RenderType CLOTH = RenderTypes.entityCutout(Identifier.withDefaultNamespace("textures/a.png"));
    private static final RenderType GLOW = RenderTypes.eyes(Identifier.withDefaultNamespace("textures/b.png"));

    /** Keeps the custom geometry submitted, in order. */
    private static final class Tasks implements SubmitNodeCollector {
        /**
         * types and geometry stay index-aligned: entry i of each comes from the same submission.
         */
        final List<RenderType> types = new ArrayList<>();
        final List<CustomGeometryRenderer> geometry = new ArrayList<>();

        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
            types.add(renderType);
            geometry.add(renderer);
        }

        @Override
        public OrderedSubmitNodeCollector order(int order) {
            // Returning the same collector sends any ordered submission into the same two lists.
            return this;
        }

        @Override
        public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                               Font.DisplayMode displayMode, int packedLight, int color, int backgroundColor, int outlineColor) {
            // The other submit paths throw, so a test fails if AllayDraw submits anything through
            // them.
            throw new UnsupportedOperationException();
        }

        @Override
        public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int packedLight,
                                    int packedOverlay, net.minecraft.client.renderer.texture.UvMapping sprite, int color) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                    int packedLight, int packedOverlay, int color, TextureAtlasSprite sprite, int outlineColor) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int order) {
            throw new UnsupportedOperationException();
        }

        /** What geometry task {@code index} writes when the frame is drawn. */
        List<String> replay(int index) {
            Written out = new Written();
            // A fresh PoseStack's pose is the identity, so coordinates come out as given, matching
            // the expected strings below.
            geometry.get(index).render(new PoseStack().last(), out);
            return out.calls;
        }
    }

    /** Writes down every call made on it. */
    private static final class Written implements VertexConsumer {
        final List<String> calls = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            calls.add("v " + x + " " + y + " " + z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs the four channels into one ARGB int and logs it through the other overload, so
            // both forms of setColor record the same line. For example, (255, 128, 0, 255) becomes
            // ff<<24 | ff<<16 | 80<<8 | 00 and is logged as ffff8000.
            return setColor(a << 24 | r << 16 | g << 8 | b);
        }

        @Override
        public VertexConsumer setColor(int argb) {
            calls.add("c " + Integer.toHexString(argb));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            calls.add("uv " + u + " " + v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            calls.add("uv1 " + u + " " + v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            calls.add("uv2 " + u + " " + v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            calls.add("n " + x + " " + y + " " + z);
            return this;
        }
    }

    @Test
    void flushHandsOnEachTypesVerticesAsOneTaskInFirstUseOrder() {
        Tasks tasks = new Tasks();
        AllayDraw draw = new AllayDraw(tasks);
        // CLOTH is used, then GLOW, then CLOTH again. Both CLOTH vertices must end up in one task,
        // with GLOW's vertex in its own task.
        draw.getBuffer(CLOTH).addVertex(1, 2, 3).setUv(0.5F, 1F);
        draw.getBuffer(GLOW).addVertex(4, 5, 6);
        draw.getBuffer(CLOTH).addVertex(7, 8, 9).setNormal(0, 1, 0);
        draw.flush();
        assertEquals(List.of(CLOTH, GLOW), tasks.types);
        assertEquals(List.of("v 1.0 2.0 3.0", "uv 0.5 1.0", "v 7.0 8.0 9.0", "n 0.0 1.0 0.0"), tasks.replay(0));
        assertEquals(List.of("v 4.0 5.0 6.0"), tasks.replay(1));
    }

    @Test
    void attributesReplayInAFixedOrderWithTheColourPacked() {
        Tasks tasks = new Tasks();
        AllayDraw draw = new AllayDraw(tasks);
        // The attributes are set as normal, light, colour, yet the replay writes colour, then
        // light as uv2, then normal. Light 0xF000F0 splits into its low and high 16 bits, 0xF0 and
        // 0xF0, which gives uv2 240 240.
        draw.getBuffer(CLOTH).addVertex(0, 0, 0).setNormal(1, 0, 0).setLight(0xF000F0).setColor(255, 128, 0, 255);
        draw.flush();
        assertEquals(List.of("v 0.0 0.0 0.0", "c ffff8000", "uv2 240 240", "n 1.0 0.0 0.0"), tasks.replay(0));
    }

    @Test
    void aSecondFlushSendsNothingAgain() {
        Tasks tasks = new Tasks();
        AllayDraw draw = new AllayDraw(tasks);
        // A buffer that is fetched but given no vertex submits nothing on flush.
        draw.getBuffer(CLOTH);
        draw.flush();
        assertTrue(tasks.types.isEmpty());
        draw.getBuffer(CLOTH).addVertex(1, 1, 1);
        draw.flush();
        // This second flush finds nothing new, so only one task is counted.
        draw.flush();
        assertEquals(1, tasks.types.size());
    }

    @Test
    void anAttributeBeforeAnyVertexIsAnError() {
        AllayDraw draw = new AllayDraw(new Tasks());
        // setColor with no vertex before it has nothing to attach to, so it must throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> draw.getBuffer(CLOTH).setColor(-1));
    }
}
