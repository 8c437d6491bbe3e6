// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names one baked model layer: a model and which of its layers. */
public record ModelLayerLocation(Identifier model, String layer) {
}
