// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.animal.feline;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.FelineRenderState;

public class AdultFelineModel extends EntityModel<FelineRenderState> {
    public AdultFelineModel(ModelPart root) {
        super(root);
    }

    /**
     * Only resets; vanilla also poses legs, tail and head.
     */
    @Override
    public void setupAnim(FelineRenderState state) {
        super.setupAnim(state);
    }
}
