// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.animal.fox;

import net.minecraft.client.model.geom.ModelPart;

public class AdultFoxModel extends FoxModel {
    public AdultFoxModel(ModelPart root) {
        super(root);
    }
}
