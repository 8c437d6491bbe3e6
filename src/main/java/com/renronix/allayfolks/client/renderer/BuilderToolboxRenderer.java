/*
 * Draws the builder's toolbox with a GeckoLib block model. Each frame, addRenderData copies the
 * block entity's showsTools flag into a State. adjustModelBonesForRender then reads that flag and,
 * when it is false, hides the "tools" bone.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.model.DefaultedBlockGeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.renronix.allayfolks.block.BuilderToolboxBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.resources.Identifier;

/** The builder's toolbox; its tools bone shows only while the box holds tools. */
public class BuilderToolboxRenderer extends GeoBlockRenderer<BuilderToolboxBlockEntity, BuilderToolboxRenderer.State> {

    public static final Identifier MODEL = Identifier.fromNamespaceAndPath("allayfolks", "builder_toolbox");

    /**
     * Filled fresh by addRenderData each frame. The tools field starts false, so a state that
     * never received data draws the box without its tools.
     */
    public static class State extends BlockEntityRenderState {
        boolean tools;
    }

    public BuilderToolboxRenderer(BlockEntityRendererProvider.Context context) {
        super(context, new DefaultedBlockGeoModel<>(MODEL));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void addRenderData(BuilderToolboxBlockEntity box, @Nullable Void relatedObject, State state, float partialTick) {
        state.tools = box.showsTools();
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<State> info, BoneSnapshots snapshots) {
        if (info.renderState().tools) return;
        // Skipping the children as well hides any parts nested under the tools bone. A model with
        // no bone named "tools" draws unchanged, since ifPresent then does nothing.
        snapshots.get("tools").ifPresent(bone -> bone.skipRender(true).skipChildrenRender(true));
    }
}
