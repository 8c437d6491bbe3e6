// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.geom;

import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.resources.Identifier;

/** The names of the vanilla model layers the mod bakes. */
public class ModelLayers {
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = new ArmorModelSet<>(
            layer("player", "helmet"), layer("player", "chestplate"), layer("player", "leggings"),
            layer("player", "boots"));
    public static final ModelLayerLocation OAK_BOAT = main("boat/oak");
    /**
     * The layer here is main, while the game names its boat water patch layer water_patch.
     */
    public static final ModelLayerLocation BOAT_WATER_PATCH = main("boat");

    private static ModelLayerLocation main(String model) {
        return layer(model, "main");
    }

    private static ModelLayerLocation layer(String model, String layer) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(model), layer);
    }
}
