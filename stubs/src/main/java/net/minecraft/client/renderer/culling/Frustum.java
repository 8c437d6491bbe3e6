// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
