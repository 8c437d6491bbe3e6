// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
}
