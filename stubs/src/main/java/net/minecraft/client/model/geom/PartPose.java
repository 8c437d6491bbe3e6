// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.geom;

public class PartPose {
}
