// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.animal.fox;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.FoxRenderState;

public class FoxModel extends EntityModel<FoxRenderState> {
    public FoxModel(ModelPart root) {
        super(root);
    }

    /**
     * Only resets; vanilla animates head and legs.
     */
    @Override
    public void setupAnim(FoxRenderState state) {
        super.setupAnim(state);
    }
}
