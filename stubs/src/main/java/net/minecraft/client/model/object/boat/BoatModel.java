// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.object.boat;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class BoatModel extends EntityModel<EntityRenderState> {
    public BoatModel(ModelPart root) {
        super(root);
    }
}
