// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity.layers;

/** Draws worn equipment models (drawing does nothing here). */
public class EquipmentLayerRenderer {
    /** Draws the layers of an equipment asset over a model (drawing does nothing here). */
    public <S> void renderLayers(net.minecraft.client.resources.model.EquipmentClientInfo.LayerType layerType,
                                 net.minecraft.resources.ResourceKey<net.minecraft.world.item.equipment.EquipmentAsset> asset,
                                 net.minecraft.client.model.Model<? super S> model, S state,
                                 net.minecraft.world.item.ItemStack stack, com.mojang.blaze3d.vertex.PoseStack poseStack,
                                 net.minecraft.client.renderer.SubmitNodeCollector renderTasks, int packedLight,
                                 int outlineColor) {
    }
}
