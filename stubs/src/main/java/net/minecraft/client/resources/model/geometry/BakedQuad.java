// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.resources.model.geometry;

public class BakedQuad {
}
