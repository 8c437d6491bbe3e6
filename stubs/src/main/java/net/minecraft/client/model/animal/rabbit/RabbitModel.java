// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.animal.rabbit;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.RabbitRenderState;

public class RabbitModel extends EntityModel<RabbitRenderState> {
    public RabbitModel(ModelPart root) {
        super(root);
    }

    /**
     * Only resets; vanilla animates hops and head.
     */
    @Override
    public void setupAnim(RabbitRenderState state) {
        super.setupAnim(state);
    }
}
