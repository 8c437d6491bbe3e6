// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** The entity model layers by name, each baked afresh when asked for. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /**
     * Only these seven layers are known, so baking any other throws. The player and all four armor
     * layers share one plain humanoid mesh, while vanilla gives the player sleeve, jacket and
     * trouser parts and inflates the armor boxes.
     */
    public EntityModelSet() {
        LayerDefinition humanoid = LayerDefinition.create(HumanoidModel.createMesh(), 64, 64);
        roots.put(ModelLayers.PLAYER, humanoid);
        roots.put(ModelLayers.PLAYER_ARMOR.head(), humanoid);
        roots.put(ModelLayers.PLAYER_ARMOR.chest(), humanoid);
        roots.put(ModelLayers.PLAYER_ARMOR.legs(), humanoid);
        roots.put(ModelLayers.PLAYER_ARMOR.feet(), humanoid);
        roots.put(ModelLayers.OAK_BOAT, boat());
        roots.put(ModelLayers.BOAT_WATER_PATCH, waterPatch());
    }

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
        return definition.bakeRoot();
    }

    /** A boat: its floor, four walls and two paddles (a handle with a blade at its end). */
    private static LayerDefinition boat() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("bottom", CubeListBuilder.create().texOffs(0, 0).addBox(-14, -9, -3, 28, 16, 3),
                PartPose.offsetAndRotation(0, 3, 1, (float) (Math.PI / 2), 0, 0));
        root.addOrReplaceChild("back", CubeListBuilder.create().texOffs(0, 19).addBox(-13, -7, -1, 18, 6, 2),
                PartPose.offsetAndRotation(-15, 4, 4, 0, (float) (Math.PI * 3 / 2), 0));
        root.addOrReplaceChild("front", CubeListBuilder.create().texOffs(0, 27).addBox(-8, -7, -1, 16, 6, 2),
                PartPose.offsetAndRotation(15, 4, 0, 0, (float) (Math.PI / 2), 0));
        root.addOrReplaceChild("right", CubeListBuilder.create().texOffs(0, 35).addBox(-14, -7, -1, 28, 6, 2),
                PartPose.offsetAndRotation(0, 4, -9, 0, (float) Math.PI, 0));
        root.addOrReplaceChild("left", CubeListBuilder.create().texOffs(0, 43).addBox(-14, -7, -1, 28, 6, 2),
                PartPose.offset(0, 4, 9));
        // The paddles: the mod poses them; nothing is drawn, so they are bare parts.
        root.addOrReplaceChild("left_paddle", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("right_paddle", CubeListBuilder.create(), PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 64);
    }

    /** The boat's inside, which keeps water out of it. */
    private static LayerDefinition waterPatch() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("water_patch", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-14, -9, -3, 28, 16, 3), PartPose.offsetAndRotation(0, -3, 1, (float) (Math.PI / 2), 0, 0));
        return LayerDefinition.create(mesh, 1, 1);
    }
}
