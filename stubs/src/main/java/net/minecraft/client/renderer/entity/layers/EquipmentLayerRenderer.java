// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity.layers;

/** Draws worn equipment models (drawing does nothing here). */
public class EquipmentLayerRenderer {
}
