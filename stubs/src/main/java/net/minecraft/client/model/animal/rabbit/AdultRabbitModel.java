// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.animal.rabbit;

import net.minecraft.client.model.geom.ModelPart;

public class AdultRabbitModel extends RabbitModel {
    public AdultRabbitModel(ModelPart root) {
        super(root);
    }
}
