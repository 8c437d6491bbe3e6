// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.animal.sheep;

import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.SheepRenderState;

public class SheepModel extends QuadrupedModel<SheepRenderState> {
    public SheepModel(ModelPart root) {
        super(root);
    }

    /**
     * Only resets; vanilla poses head and legs.
     */
    @Override
    public void setupAnim(SheepRenderState state) {
        super.setupAnim(state);
    }
}
