package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Base for layers that draw extra geometry at an allay's bones, one draw per wanted bone. */
public abstract class AllayLayer extends GeoRenderLayer<AbstractModAllay, Void, AllayRenderState> {
	protected AllayLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
		super(renderer);
	}

	/** Whether the layer draws without the renderer's size adjustment on the bone. */
	protected boolean keepsRealSize() {
		return false;
	}

	/** Whether the layer draws at the named bone. */
	protected boolean wantsBone(String boneName) {
		return true;
	}

	/** Draws the layer at one bone. */
	public abstract void renderForBone(PoseStack poseStack, AbstractModAllay allay, GeoBone bone,
			RenderType renderType, AllayDraw draw, VertexConsumer buffer, float partialTick,
			int packedLight, int packedOverlay);

	public void addPerBoneRender(RenderPassInfo<AllayRenderState> info,
			BiConsumer<GeoBone, PerBoneRender<AllayRenderState>> consumer) {
		AbstractModAllay allay = info.renderState().allay;
		// Without an allay on the render state, no per-bone draws are added.
		if (allay == null) return;
		for (GeoBone bone : info.model().boneLookup().get().values()) {
			// Bones that ModAllayRenderer marks as skipping layers get nothing from this layer.
			if (wantsBone(bone.name()) && !ModAllayRenderer.skipsLayers(info.renderState(), bone)) {
				consumer.accept(bone, (pass, posed, tasks) -> {
				PoseStack poseStack = pass.poseStack();
				posed.translateAwayFromPivotPoint(poseStack);
				AllayDraw draw = new AllayDraw(tasks);
				// Uses the same render type the model itself is drawn with.
				RenderType renderType = ((ModAllayRenderer) renderer).modelRenderType(pass.renderState());
				// Draw against the same state the model itself was drawn with.
				ModAllayRenderer.asDrawn(pass.renderState(), () -> {
					boolean held = keepsRealSize();
					// The popPose below undoes this push, so both must stay under the same flag.
					if (held) ModAllayRenderer.pushUnbuffed(poseStack, allay, posed);
					renderForBone(poseStack, allay, posed, renderType, draw, draw.getBuffer(renderType),
							pass.renderState().partialTick, pass.packedLight(), pass.packedOverlay());
					if (held) poseStack.popPose();
				});
				// Flushed only after the draw for this bone has finished.
				draw.flush();
			});
			}
		}
	}
}
